package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 *
 * This class will manage all the common properties across projects. Unless
 * there is legitimate reason, existing properties should not be
 * modified/deleted/marked as deprecated
 */
public class CvPropertiesManager {
    /** The prop. */
    private static Properties prop = null;

    /** The logger. */
	private static Logger logger = Logger.getLogger("com.ge.med.cse.cvf");
    
    /** Look and feel key of the icon properties file for the UI. */
    private static String ICON_PROPERTIES_FILE = "IconsPropertiesFile";
    
    /** Look and feel key of the external icon properties file. */
    private static String ICON_EXTERNAL_PROPFILE = "IconsExternalFile";
    
    
    /** The user prefs. */
    private static Preferences userPrefs;

    /**
     * Static initializer.
     */
    static {
        init();
    }

    /**
     * Initializes the properties.
     */
    private static void init() {
        try {
        	
            // Load order sets precedence: class path defaults first, then JVM system properties,
            // then the files named in cvf.properties, each later source overwriting earlier keys.
            prop = new Properties();
            
            //Load defaults into properties
            loadDefaults();

            // Load/override all the JVM properties into this Properties object
            prop.putAll(System.getProperties());
            
            //Now load the property files listed in the cvf.properties property, separated by '#'
            if (getProperty("cvf.properties") != null) {
                // Each '#'-separated entry is read as a file path; an empty entry or a missing
                // file is logged by loadPropertyValues(String) and skipped, so one bad path does
                // not stop the remaining files.
                String[] propertyFiles = getProperty("cvf.properties").split("#");
                for (int i = 0; i < propertyFiles.length; i++) {
                    loadPropertyValues(propertyFiles[i]);
                }
            }
           
        } catch (Exception exp) {
            // Any failure here is only logged, so the class still initializes and prop stays
            // usable with whatever was loaded before the failure.
            logger.log(Level.WARNING, "Error during init", exp);
        }
    }

    /**
     * Instantiates a new cv properties manager.
     */
    private CvPropertiesManager() {

    }

    /**
     * Load defaults.
     */
    static void loadDefaults() {
        InputStream inStream = CvPropertiesManager.class.getResourceAsStream("cvf.properties");
        InputStream iconDefaultStream = CvPropertiesManager.class.getResourceAsStream("Icons.properties");
        InputStream iconUIStream = null;
        InputStream iconStream = null;
        
        // The icon file path comes from the look and feel properties, so that factory must be
        // usable before this class finishes static initialization.
        String iconUIFilePath = LookAndFeelFactory.getPropertyValue(ICON_PROPERTIES_FILE);
        try {
        	
			if (null != iconUIFilePath) {
				// An existing file is read from disk, otherwise the path is
				// looked up as a class path resource.
				try {
					File iconFile = new File(iconUIFilePath);
					if (iconFile.exists()) {
						// An existing file without the .properties extension is ignored and is not
						// tried as a class path resource.
						if (iconUIFilePath.endsWith(".properties")) {
							// Only files with the .properties extension are loaded.
							try {
								iconUIStream = new FileInputStream(iconUIFilePath);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					} else {
						iconUIStream = CvPropertiesManager.class.getResourceAsStream(iconUIFilePath);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			// here I will load the properties which are defined specifically
			// for this user.
			String iconFilePath = LookAndFeelFactory.getPropertyValue(ICON_EXTERNAL_PROPFILE);
			if (null != iconFilePath) {
				// An existing file is read from disk, otherwise the path is
				// looked up as a class path resource.
				try {
					File iconFile = new File(iconFilePath);
					if (iconFile.exists()) {
						if (iconFilePath.endsWith(".properties")) {
							// Only files with the .properties extension are loaded.
							// Else it will do nothing.
							try {
								iconStream = new FileInputStream(iconFilePath);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					} else {
						iconStream = CvPropertiesManager.class.getResourceAsStream(iconFilePath);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}	
			}
			
			// Defaults are loaded before the UI and external icon files so that those files
			// override matching keys; swapping this order would let the defaults win.
			loadPropertyValues(inStream);
			loadPropertyValues(iconDefaultStream);
			// Now, as the properties have been loaded from default, if something
			// set in
			// properties file u must consider that part as well.
			// If user has defined any values, then we must load the externall
			// file and override the properties.
			if(null != iconUIStream ) {
				loadPropertyValues(iconUIStream);
			}
			if(null != iconStream ) {
				loadPropertyValues(iconStream);
			}
			// inStream is closed only on the success path, and iconDefaultStream is closed in
			// finally; either close is skipped when its resource is missing.
			if (null != inStream) {
				inStream.close();
			}
            
        } catch (IOException e) {
            // The exception message is passed as a log parameter, not as the throwable, so the
            // stack trace comes only from printStackTrace.
            logger.log(Level.WARNING, "Exception while loading the properties", e.getLocalizedMessage());
            e.printStackTrace();
            
        } finally {
			try {
				if (null != iconUIStream) {
					iconUIStream.close();
				}
				if (null != iconDefaultStream) {
					iconDefaultStream.close();
				}

				if (null != iconStream) {
					iconStream.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Loads information from a properties file, such as the ones listed in the
     * cvf.properties property.
     * 
     * @param propertyFile
     *            the path of the properties file
     */
    public static void loadPropertyValues(String propertyFile) {
        try {
            // A missing or unreadable path is logged, not thrown; the stream is not closed if
            // loading throws before close.
            FileInputStream fis = new FileInputStream(propertyFile);
            loadPropertyValues(fis);
            fis.close();
        } catch (Exception exp) {
        	logger.log(Level.WARNING, "Error during external property load, exception stack trace ", exp);
        }
    }
	

    /**
     * This method helps user to load properties file from any stream.
     * 
     * @param is
     */
    public static void loadPropertyValues(InputStream is) {
        try {
            // Keys already present are overwritten, so the last stream loaded wins for duplicate
            // keys.
            prop.load(is);
        } catch (Exception exp) {
        	logger.log(Level.WARNING, "Error during external property load, exception stack trace ", exp);
        }
    }

    /**
     * Load properties.
     * 
     * @param propToLoad
     *            the prop to load
     */
    public static void loadProperties(Properties propToLoad) {
        // Merges into the shared properties, overwriting existing keys; a null argument throws
        // NullPointerException.
        prop.putAll(propToLoad);
    }

    /**
     * Get properties.
     * 
     * @return the properties
     */
    public static Properties getProperties() {
        // Returns the live shared object, so changes by callers affect every later lookup.
        return prop;
    }

    /**
     * Get property by name.
     * 
     * @param propName
     *            the property name
     * @return property value
     */
    public static String getProperty(String propName) {

        return getProperty(propName, null);
    }
    
   

    /**
     * Get property by name and default value.
     * 
     * @param propName
     *            the property name
     * @param defaultValue
     *            the default value
     * @return property value
     */
    public static String getProperty(String propName, String defaultValue) {

        return prop.getProperty(propName, defaultValue);
    }

    /**
     * 
     * Method to get a boolean value of the property with the specified key in
     * this property list. If the key is not found, the default value is
     * returned
     * 
     * The property values considered to be true will be "true" or "yes"
     * regardless of case
     * 
     * @param strkey
     *            key to find in properties
     * @param defValue
     *            value to return if the key is not found
     * @return value of property or defValue
     * 
     */
    public static boolean getBoolean(String strkey, boolean defValue) {
        // A missing key falls back to the default's text form, so the default is returned
        // unchanged; any value other than "true" or "yes", ignoring case, gives false.
        String val = getProperty(strkey, Boolean.toString(defValue));
        return ((val != null) && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")));
    }

    /**
     * Set property by name.
     * 
     * @param propName
     *            the property name
     * @param value
     *            the value
     */
    public static void setProperty(String propName, String value) {
        prop.setProperty(propName, value);
        logger.finer("Setting Key=" + propName + "  Value=" + value);

    }

    /**
     * Gets the user preferences.
     * 
     * @return the user preferences
     */
    public static Preferences getUserPreferences() {

        // Created lazily on first call; unsynchronized, so concurrent first calls may each assign,
        // which is harmless because userRoot returns the same node.
        return userPrefs != null ? userPrefs : (userPrefs = Preferences.userRoot());
    }
}
