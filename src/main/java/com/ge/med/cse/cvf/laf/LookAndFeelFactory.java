package com.ge.med.cse.cvf.laf;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;

/**
 * This class loads control values(look and feel)
 * from the respective look and feel properties file.
 * Uses UIManager.getLookAndFeel() to get the current look and feel.
 * UIManager.getLookAndFeel().getClass().getSimpleName()  
 * maps which is the look and feel class with the look and feel properties
 * file and control values are loaded accordingly.  
 * 
 *
 */
public class LookAndFeelFactory {
	
	/**
	 * Key is the simple class name of the look and feel active when the entry was written. Value
	 * holds its merged properties, and later loads overwrite duplicate keys.
	 */
	private static Map<String, Map<String, String>> LOOK_AND_FEEL_MAP = 
		new HashMap<String, Map<String, String>>();
	
	private static String DEFAULT_PROP_FILE= "Default_LNFProps.properties";
	
	private static String LNFNAMELOOKUP_FILE= "LNFNameLookUp.properties";
	
	private static String DEFAULT_LNF_NAME= "defaultLNF";
	
	private static String LNF_EXT_PROP_FILE= "cvf.LookAndFeel.File";
	
	static{
		//Loads the look and feel prop file from classpath
		loadProperties();
	}
	
	/**
	 * Gets if current look and feel class.
	 *  
	 * @return simple string of look and feel
	 *         returns default look and feel name 
	 *         if look and feel name is null.         
	 */
	private static String getLnfClass(){
		if(null!=(UIManager.getLookAndFeel().getClass().getSimpleName()))
			return UIManager.getLookAndFeel().getClass().getSimpleName();
		else
			return DEFAULT_LNF_NAME; 
	}
	
	/**
	 *	Loads the look and feel values from several property files.
	 *  
	 */
	private static void loadProperties(){
		// Order matters: class-path values load first and the external file from the
		// cvf.LookAndFeel.File system property loads second, so the external file wins on
		// duplicate keys.
		String propFileName = getPropFileName();
		Properties LnFprops = new Properties();
		loadDefaultProperties(propFileName,LnFprops);
		//loads property file specified in VM args.
		loadLnfExtPropFileProps(LnFprops);
		//populates LNF Map.
		populateLNFMap(LnFprops);
		
	}
	
/**
 * Loads and populates all the default properties of 
 * current look and feel.
 * @param propFileName
 * @param LnFprops
 */
private static void loadDefaultProperties(String propFileName,Properties LnFprops){
	if(null!=propFileName){
		InputStream in = null;
		try {
			in = LookAndFeelFactory.class.getResourceAsStream(propFileName);
			if (null != in) {
				// loads constructed file name. 
				LnFprops.load(in);
			} else {
				//Call this metod if corresponding prop file not found
				in = LookAndFeelFactory.class
						.getResourceAsStream(DEFAULT_PROP_FILE);
				if (null != in) {
					//loads default prop file
					LnFprops.load(in);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	}

	/**
	 * Loads the given properties into look and feel map 
	 * @param propToLoad
	 * 				property object which has properties to be loaded.
	 */
	public static void loadProperties(Properties propToLoad) {
		if (propToLoad == null)
			return;
		try {
			Properties LnFprops = new Properties();
			// Copies into a fresh Properties, then merges into the current look and feel's entry,
			// overriding duplicate keys.
			LnFprops.putAll(propToLoad);
			//populates LNF Map.
			populateLNFMap(LnFprops);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Loads look and feel properties from input stream
	 * 
	 * @param lnfFileStream
	 *            input stream of look and feel properties
	 */
	public static void loadPropertyValues(InputStream lnfFileStream) {
		if (lnfFileStream == null)
			return;
		try {
			Properties LnFprops = new Properties();
			// The stream is not closed here and stays with the caller.
			LnFprops.load(lnfFileStream);
			populateLNFMap(LnFprops);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * searches the VM args, to investigate if LnF properties file is specified.
	 * If yes, then populates values 
	 * give the property file returns as Properties object.
	 * 
	 */
	public static void loadAndPopulate_LNFExtPropFile_Properties(){
		String LnFFileLoc = System.getProperty(LNF_EXT_PROP_FILE);
		// Does nothing when the system property is unset.
		if(null==LnFFileLoc)
			return;
		Properties LnFprops = new Properties();
		//loads look and feel props from prop file.
		loadLnfExtPropFileProps(LnFprops);
		//loads properties to lnf map.
		populateLNFMap(LnFprops);
	}
	
	/**
	 * searches the VM args, to investigate if LnF properties file is specified.
	 * If yes, then loads and prop file as Properties object and adds it to LnFprops
	 * object.
	 * @param LnFprops
	 * Property object to be loaded.          
	 */
	private static void loadLnfExtPropFileProps(Properties LnFprops){
		if(LnFprops==null)
			return;
		String LnFFileLoc = System.getProperty(LNF_EXT_PROP_FILE);
		
		File LnfFile;
		if(null!=LnFFileLoc){
			LnfFile = new File(LnFFileLoc);
		}else{
			return;
		}
		
		InputStream lnfFileStream = null;
		// A missing file is skipped silently. Keys read before a read error stay in LnFprops.
		if(LnfFile.exists()){
			try {
				lnfFileStream = new FileInputStream(LnfFile);
				LnFprops.load(lnfFileStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					if (null != lnfFileStream) {
						lnfFileStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Populates the look and feel properties into map.
	 * 
	 * @param LnFprops
	 *            look and feel motif control values
	 */
	private static void populateLNFMap(Properties LnFprops) {
		// Null or empty properties leave the map untouched, so no entry is created for the look
		// and feel.
		if (null != LnFprops && LnFprops.size() > 0) {
			Map<String, String> LnFMap = new HashMap<String, String>();
			// Unchecked cast that assumes every key and value is a String.
			LnFMap.putAll((Map<? extends String, ? extends String>) (Map) LnFprops);
			if (getLnfClass() != null) {
				if (LOOK_AND_FEEL_MAP.get(getLnfClass()) != null) {
					Map<String, String> lnf_existingPropsValue = LOOK_AND_FEEL_MAP
							.get(getLnfClass());
					// Merges in place into the existing map. New values replace old ones for the
					// same key, and other keys are kept.
					lnf_existingPropsValue.putAll(LnFMap);
					LOOK_AND_FEEL_MAP.put(getLnfClass(), lnf_existingPropsValue);
				} else {
					LOOK_AND_FEEL_MAP.put(getLnfClass(), LnFMap);
				}
			}
		}
	}
	
	/**
	 * returns respective look and feel properties file
	 * from the class path.
	 * @return name of the properties file to load
	 */
private static String getPropFileName(){
	String lnfClass = getLnfClass();
	String lnfClassName = null;
	Properties lnfFileNameMap = new Properties();
	InputStream in = LookAndFeelFactory.class.getResourceAsStream(LNFNAMELOOKUP_FILE);
	if (null != in) {
		try {
			lnfFileNameMap.load(in);

		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	if(lnfFileNameMap.size()>0){
	lnfClassName = (String)lnfFileNameMap.get(lnfClass);
	}
	if(null != lnfClassName){
		// The lookup file maps a simple class name to a base name, so value X gives
		// "X_props.properties". An unmapped class uses DEFAULT_PROP_FILE.
		String lnfClassPropFileName = lnfClassName + "_props" + ".properties";
		return lnfClassPropFileName;
	}
	
	return DEFAULT_PROP_FILE;
}

	/**
	 * Sets the specified look and feel class to the ui.
	 * 
	 * @param className
	 * 			look and feel class to be set.
	 * @return true if look and feel class is set successfully.
	 */
public static boolean setupLAFclass(String className) {
	try {
		// Resolving the class first means a missing class fails here with ClassNotFoundException
		// and returns false.
		@SuppressWarnings("unused")
		Class c = Class.forName(className);
		UIManager.setLookAndFeel(className);
		// The map is keyed by look-and-feel name, so properties must be reloaded after the switch
		// to fill the new name's entry.
		loadProperties();
		return true;
	} catch (ClassNotFoundException e) {
		e.printStackTrace();
	} catch (InstantiationException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (UnsupportedLookAndFeelException e) {
		e.printStackTrace();
	}
	return false;
	}

	/**
	 * Gets component class fromm look and feel properties.
	 * Class to be loaded should have default no arg constructor
	 * @param compName
	 * 			key of component class in look and feel properties file.
	 * @return component class
	 */
public static Class getClass(String compName){
	
	String propClassName = getPropertyValue(compName);
	Class propClass = null;
	if(propClassName!=null){
		try {
			propClass = CvUtils.getClass(propClassName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return propClass;
		}
	return null;
		 
}

	/**
	 * Gets property value of look and feel.
	 * 
	 * @param compName
	 * 			Name of the property, which is defined in look and feel properties file.
	 * @return property value.
	 */
public static String getPropertyValue(String compName){
	if (null != compName) {
		// Reloads whenever the current look and feel has no entry. A look and feel whose property
		// files are all missing or empty never gets an entry, so every lookup reloads from disk.
		if (LOOK_AND_FEEL_MAP.size() <= 0
				|| !LOOK_AND_FEEL_MAP.containsKey(getLnfClass())) {
			loadProperties();
		}
		Map<String, String> LnFPropMap = null;
		LnFPropMap = LOOK_AND_FEEL_MAP.get(getLnfClass());
		if (null != LnFPropMap) {
			String propClass = LnFPropMap.get(compName);
			return propClass;
		}
	}
	return null;
}

	/**
	 * Gets border value of look and feel for the specified key.
	 *  
	 * @param compName
	 * 			name of the border type which is define in look and feel.properties file.
	 * @return border
	 */
public static Border getBorder(String compName, String defaultName){
	String propClass = getPropertyValue(compName);
	Border border = null;
	if (propClass != null) 
	{
		// A literal "null" in any case means no border on purpose. A missing key falls back to the
		// UIManager default instead.
		if(propClass.equalsIgnoreCase("null"))
			return null;
		else
		{
		
		try {
			Class compClass = CvUtils.getClass(propClass);
			// The class needs an accessible no-arg constructor. Any failure is printed and null is
			// returned.
			border = (Border) compClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return border;
	}
	} 
	else 
	{
		if(null!=defaultName)
		{
			return UIManager.getBorder(defaultName);
		}
		else
		{
		return null;
		}
	}
	
}

	/**
	 * Gets button instance from the look and feel.
	 * 
	 * @param compName
	 * 			name of the button.		
	 * @return JButton instance.
	 */
public static JButton getButton(String compName){

	String propClass = getPropertyValue(compName);
	JButton button = null;
	if (propClass != null) {
		try {
			Class compClass = CvUtils.getClass(propClass);
			button = (JButton) compClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return button;
	  }
		return null;
	
}

	/**
	 * Gets the font specified in look and feel.
	 * 
	 * @param propName  name of the font defined in look and feel.       
	 * @return font.
	 */
public static Font getFont(String propName, String defaultName){
	String fontName = getPropertyValue(propName);
	// Format is "name,style,size", e.g. "Dialog,1,12" gives Dialog bold 12. A value without two
	// commas returns null, not the UIManager default. Non-numeric style or size throws
	// NumberFormatException.
	String regx = ".*,.*,.*";
	if (null != fontName) {
		List<String> FontSpecifics = new ArrayList<String>();
		if (fontName.matches(regx)) {
			StringTokenizer st = new StringTokenizer(fontName, ",", false);
			int style = -1;
			int size = -1;
			while (st.hasMoreTokens()) {
				FontSpecifics.add(st.nextToken());
			}
			style = Integer.parseInt(FontSpecifics.get(1));
			size = Integer.parseInt(FontSpecifics.get(2));
			return new FontUIResource(FontSpecifics.get(0), style, size);
		}

	}else{
		if(null!=defaultName){
			return (Font) UIManager.get(defaultName);
		}
	}
	return null;
	
}

/**
 * Gets the insets specified in look and feel.
 * 
 * @param propName  name of the insets defined in look and feel.       
 * @return insets.
 */
public static Insets getInsets(String propName, String defaultName){
	String insetName = getPropertyValue(propName);
	if (null != insetName) {
		// Format is "top,left,bottom,right", e.g. "2,4,2,4". Any other count of parts returns
		// null. A non-numeric part throws NumberFormatException.
		List<String> insetDimList = Arrays.asList(insetName.split(","));
		if(insetDimList.size() == 4){
			int top = Integer.parseInt(insetDimList.get(0));
			int left = Integer.parseInt(insetDimList.get(1));
			int bottom = Integer.parseInt(insetDimList.get(2));
			int right = Integer.parseInt(insetDimList.get(3));
			
			return new InsetsUIResource(top,left,bottom,right);
		}

	}else{
		if(null!=defaultName){
			return (Insets) UIManager.get(defaultName);
		}
	}
	return null;
	
}
	/**
	 * Gets color of the key from look and feel.
	 * 
	 * @param propName  name of the color defined in look and feel.       
	 * @return color.
	 */
	public static Color getColor(String propName, String defaultName) {

		String propValue = getPropertyValue(propName);
		Color compColor = null;
		if (propValue != null) {
			// "null" in any case means no color. Otherwise Color.decode takes decimal or hex such
			// as "#FF0000" and throws NumberFormatException on bad input.
			if (propValue.equalsIgnoreCase("null"))
				return null;
			else {
				compColor = Color.decode(propValue);
				return compColor;
			}
		} else {
			if (null != defaultName) {
				return UIManager.getColor(defaultName);
			} else {
				return null;
			}
		}
	}
}
