/*
 * Reads annotation settings for each modality and image type from the given properties and
 * registers each annotation style class with XpCVAnnotation. It keeps the per-image-type results
 * in annotprops and activeAnnotmap. config must run first: configActiveAnnotations later rebuilds
 * control instances from activeAnnotmap, finds the image type of the shown object, and attaches
 * the matching controls to the port as active annotation listeners. A switch read once at class
 * load can turn that active annotation step off for all instances.
 */
package com.ge.med.cse.cvf.screenbuilder.helper;

import com.ge.med.StdAnno.DefaultApStyle;
import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.annotation.XpCVAnnotation;
import com.ge.med.cse.cvf.annotation.XpCVAnnotationGenerator;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class AnnotationHelper implements Helper {
	private static final Logger logger = Logger
			.getLogger(AnnotationHelper.class.getName());
	
	//Active annotation control property 
	private static final String ACTIVEANNOTATION ="ActiveAnnotation";

	
	/**
	 * Keyed by image type: the bare type maps to its style class name, and the type plus
	 * ".CUSTOM_ANNOT_ITEMS" or ".LARGEFONT_ANNOT_ITEMS" maps to the raw comma list from the
	 * configuration.
	 */
	public Properties annotprops = new Properties();

	/**
	 * Static, so it is shared by all instances; the static block sets it from the
	 * "cvf.ActiveAnnotation" entry, and it stays true when that entry is absent.
	 */
	private static boolean enableActiveAnnot = true;
	
	/**
	 * Image type to a map of listener key to control instance; it is rebuilt from activeAnnotmap
	 * on each configActiveAnnotations call.
	 */
	private HashMap<String, Map<String, ActiveAnnotationControl>> activeAnnotcontrols = 
		new HashMap<String, Map<String,ActiveAnnotationControl>>();
	/**
	 * Image type to properties that map each listener key to a control class name;
	 * configureAnnotations fills it.
	 */
	private HashMap<String, Properties> activeAnnotmap = new HashMap<String, Properties>();

	// Maintain annotation generator
	public String annotGenerator = null;

	static {
		enableActiveAnnot = CvPropertiesManager.getBoolean("cvf."+ACTIVEANNOTATION, true);
	}
	
	@Override
	public void config(JComponent port, String name, Properties prop)
			throws Exception {
		// Only a non-null port, name and properties get past this check; a port that is not an
		// XpViewport is logged and ignored without an exception.
		if ( port != null && name != null && name != "" && prop != null) {
			if ( port instanceof XpViewport) {
				configureAnnotations((XpViewport)port, name, prop);
			} else {
				logger.log(Level.INFO, "port is not instance of XpViewport.");
			}
		} else {
			logger.log(Level.WARNING, "Either viewport or property name or property is null");
			throw new Exception("Either viewport or property name or property is null");
		}
	}
	
	/*
	 * Configure annotations from CVF properties file
	 */
	private void configureAnnotations(XpViewport port, String propName, Properties prop) {
		// Modality codes are lower-cased before they are built into keys, so "CT" in this list
		// reads entries such as "cvf.annotation.apstyle.ct.imagetype".
		String mods = prop.getProperty("cvf.modalities", "mr,ct,pr,sc");
		
		if ( mods != null ) {
			// Get supported modalities into an array
			String modalities[] = mods.split(",");
			
			if ( modalities != null && modalities.length > 0 ) {
				// Get image types for each modality
				for ( int i = 0; i < modalities.length; i++ ) {
					String imT = prop.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase() + ".imagetype");
					if ( imT != null ) {
						String imgTypes[] = imT.split(",");
						
						// Get annotation class
						if ( imgTypes != null && imgTypes.length > 0 ) {
							for ( int j = 0; j < imgTypes.length; j++ ) {
								String apstyleclass =  prop.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j] + ".apstyleclass");
										
								String configclass = prop.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j] + ".configclass" );
								// A style class is registered only when both its class entry and
								// its config entry exist; a failure to load or register is
								// printed, and the loop goes on with the next image type.
								if ( apstyleclass != null && configclass != null ) {
										// Register with annotation generator
										try {
											XpCVAnnotation.registerAnnotationConfig(
													CvUtils.getClass(apstyleclass),
													configclass);
											// Keys here and in activeAnnotmap are the image type
											// alone, so when two modalities list the same image
											// type, the later modality overwrites the earlier
											// one's entries.
											annotprops.setProperty(imgTypes[j], apstyleclass);
										} catch ( Exception e ) {
											e.printStackTrace();
										}
								}
								// Get custom item and set it to properties
								String citems = prop.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j] + ".custom.item" );
								String propKey = imgTypes[j] + ".CUSTOM_ANNOT_ITEMS";
								// Properties.setProperty throws a NullPointerException when citems
								// is null, so it is only set when a ".custom.item" entry exists;
								// the same holds for ".largefont.item" below.
								if ( citems != null ) {
									annotprops.setProperty(propKey, citems);
								}

								// Get Large font item and set it to properties
								String lfitems = prop.getProperty("cvf.annotation.apstyle." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j] + ".largefont.item" );
								propKey = imgTypes[j] + ".LARGEFONT_ANNOT_ITEMS" ;
								if ( lfitems != null ) {
									annotprops.setProperty(propKey, lfitems);
								}

								// Get active annotation control from CVF properties file.
								int activeAnnotationCount = Integer.parseInt(prop.getProperty(ACTIVEANNOTATION + "." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j], "0"));
								// With "ActiveAnnotation.ct.AXIAL=2", the loop reads the keys
								// ending ".0" and ".1". Each value is "className,key", so "X,WL"
								// is stored as WL -> X, and every indexed entry must exist and
								// contain a comma. A count that is not an integer throws
								// NumberFormatException out of config.
								if(activeAnnotationCount>0){
									Properties aap = new Properties();
									for(int a = 0; a<activeAnnotationCount; a++){
										String key = ACTIVEANNOTATION + "." + modalities[i].toLowerCase(Locale.ENGLISH)+"." + imgTypes[j]+"." + a;
										String[] activeKeyVal = prop.getProperty(key).split(",");
										aap.setProperty(activeKeyVal[1], activeKeyVal[0]);
									}
									activeAnnotmap.put(imgTypes[j], aap);
								}
							}									
						}
					}
				}
			}
		}
	
		// Register all the configurations from the files and create annotation generator
		XpCVAnnotation.registerAnnotationConfig(
				DefaultApStyle.class,
				"com.ge.med.cse.cvf.annotation.XpCvApdAnnotationConfig$Default");
		// Only the generator's class name is kept; this helper never creates the generator itself.
		annotGenerator = prop.getProperty("cvf.annotation.generator",XpCVAnnotationGenerator.class.getName());
	}

	private void loadActiveAnnotationControls(){
		// Each call creates fresh control instances and replaces the earlier map for each image
		// type; a class that cannot be created is stored as null and skipped later when listeners
		// are attached.
		if(activeAnnotmap == null || activeAnnotmap.size() <= 0){
			return;
		}
		
		Iterator<Map.Entry<String, Properties>> it = activeAnnotmap.entrySet().iterator();
		
		while(it.hasNext()){
			String imagetype = it.next().getKey();
			Properties p = activeAnnotmap.get(imagetype);
			HashMap<String, ActiveAnnotationControl> aacs = new HashMap<String, ActiveAnnotationControl>(activeAnnotmap.size());
			if(p!=null){
				Iterator keyIt = p.keySet().iterator();
				while(keyIt.hasNext()){
					String key = (String) keyIt.next();
					ActiveAnnotationControl aac = (ActiveAnnotationControl) createInstance(p.getProperty(key));
					aacs.put(key, aac);
				}
			}
			
			activeAnnotcontrols.put(imagetype, aacs);
		}
	}

	/**
	 * It configures the active annotation controls and sets them to the viewport
	 * @param port
	 * @param dicomObj
	 */
	public void configActiveAnnotations(XpViewport port, XpDicomObject dicomObj) {
		// Return if active annotations are disabled in the CVF properties
		
		if(!enableActiveAnnot){
			return;
		}
		// The rebuild runs before the lookup, so each call attaches new control instances rather
		// than ones already bound to another port.
		loadActiveAnnotationControls();
		String imgType = null;
		
		XpAnnotationGenerator ag = port.getAnnotationGenerator();
		if ( ag instanceof XpApdAnnotationGenerator ) {
			// The generator's own image type key is preferred. Without it, the modality of the
			// port's frame is upper-cased, e.g. "ct" becomes "CT", and it must match the image
			// type names used in the properties.
			imgType = ((XpApdAnnotationGenerator)ag).getImageTypeKey(dicomObj);
		}
		if(imgType == null){
			// The casts require the port to be an XpCompositePort whose frame is an
			// XpMedicalImage; otherwise a ClassCastException ends the call.
			imgType = DicomUtils.getModality(((XpMedicalImage) ((XpCompositePort) port).getFrame()));
			if(imgType!=null){
				imgType = imgType.toUpperCase(Locale.ENGLISH);
			}
		}
		
		// When no image type matches, including a null type, the port gets no active annotation
		// listeners.
		Map<String, ActiveAnnotationControl> aacs = activeAnnotcontrols.get(imgType);
		if(aacs!=null && aacs.size()>0){
			Iterator<Map.Entry<String, ActiveAnnotationControl>> it = aacs.entrySet().iterator();
			while(it.hasNext()){
				String key = it.next().getKey();
				ActiveAnnotationControl aac = aacs.get(key);
				if(aac!=null){
					((XpCompositePort)port).setActiveAnnotationListener(key, aac, aac.getShortDescription());
					// Each control is registered under its key, with its short description as the
					// text, and is then bound to this port as its capable.
					aac.setCapable(port);
				}
			}
		}
	}

	/**
	 * It creates the instance for given class name
	 * 
	 * @param className
	 * @return
	 */
	private Object createInstance (String className) {

		try {
			// Uses the no-argument constructor. Any failure is logged and null is returned, so
			// callers must handle null.
			return CvUtils.getClass(className).newInstance();
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, "Unable to instantiate Class " + className + " " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class " + className + " " + e.getLocalizedMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception creating instance of Class " + className + " " + e.getLocalizedMessage());
		}
		return null;
	}
}
