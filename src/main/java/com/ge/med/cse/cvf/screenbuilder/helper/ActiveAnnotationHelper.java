package com.ge.med.cse.cvf.screenbuilder.helper;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * Configures the active annotation listeners of a viewport from a comma-separated list of
 * "class#key#name" items read from the properties.
 */
public class ActiveAnnotationHelper implements Helper {
	private static final Logger logger = Logger
			.getLogger(ActiveAnnotationHelper.class.getName());
	
	//Active annotation control property 
	private static final String ACTIVEANNOTATION ="ActiveAnnotation";
	//Active annotation items
	private static final String ACTIVEANNOTATION_ITEMS = ACTIVEANNOTATION +".items";
			
	@Override
	public void config(JComponent port, String name, Properties prop)
			throws Exception {
		// The name test compares references, so only the literal empty string is rejected; an
		// empty string built at runtime passes.
		if ( port != null && name != null && name != "" && prop != null) {
			if ( port instanceof XpViewport) {
				configActiveAnnotations ((XpViewport)port, name, prop);
			} else {
				logger.log(Level.INFO, "port is not instance of XpViewport.");
			}
		} else {
			logger.log(Level.WARNING, "Either viewport or property name or property is null");
			// Any null argument fails the whole configuration; a port that is not an XpViewport is
			// only logged and skipped.
			throw new Exception("Either viewport or property name or property is null");
		}
	}
	
	private void configActiveAnnotations (XpViewport viewport, String propname, Properties prop) {
		ActiveAnnotationCapable aaCap = null;

		// A viewport that is not ActiveAnnotationCapable leaves aaCap null and ends the method, so
		// no listeners are cleared.
		if ( viewport instanceof ActiveAnnotationCapable ) {
			aaCap = (ActiveAnnotationCapable)viewport.getCapable(ActiveAnnotationCapable.class.getName());
		}
		if ( aaCap == null ) {
			logger.log(Level.INFO, "Unable to configure active annotation controls to viewport, as it is not active annotation capable");
			return;
		}

		//Remove Active annotation 
		aaCap.clearActiveAnnotationListeners ();

		// Get active annotations items and split into individual items
		String[] aannot = prop.getProperty(propname,prop.getProperty(ACTIVEANNOTATION_ITEMS))
									.split(",");

		// split never returns null, so this check and the one on aaitem always pass.
		if ( aannot != null ) {
			// Loop through each annotation items
			for ( int i = 0; i < aannot.length; i++ ) {
				// Separate class, key and name of the active annotation control.
				String[] aaitem = aannot[i].split("#");
				if ( aaitem != null ) {
					// Index 0 is the class name, index 1 the key which identifies each active annotation,
					// index 2 the resource key of the name for controls that are only mouse listeners.
					// When you mouse over on annotation, the name is displayed as tooltip
					Object aac = createInstance (aaitem[0]);
					if ( aac != null ) {
						// Key is used to identify active annotation 
						if (aac instanceof ActiveAnnotationControl) {
							// The key is looked up in CvPropertiesManager and used as is when no
							// mapping exists; an ActiveAnnotationControl supplies its own tooltip,
							// so index 2 is not read.
							aaCap.setActiveAnnotationListener (CvPropertiesManager.getProperty(aaitem[1],aaitem[1]), (MouseInputListener)aac, ((ActiveAnnotationControl)aac).getShortDescription());
							// the control acts on this port
							((ActiveAnnotationControl)aac).listenTo(viewport);
						} else if (aac instanceof MouseInputListener) {
							// A plain MouseInputListener needs all three parts; an item such as
							// "pkg.Cls#key" without a name throws ArrayIndexOutOfBoundsException
							// here.
							aaCap.setActiveAnnotationListener (CvPropertiesManager.getProperty(aaitem[1],aaitem[1]), (MouseInputListener)aac, CvUtils.getResourceBundle().getString(aaitem[2]));
						} else {
							logger.log(Level.INFO, aaitem[0] + " active annotation control not supported.");
						}
					} else {
						// createInstance returns null on any failure, so a bad class name skips
						// that item and the loop goes on.
						logger.log(Level.WARNING, "Unable to set active annotation control : " + aaitem[0] + ", as it is null.");
					}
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

		// Needs a public no-argument constructor; every failure is logged and turned into a null
		// result.
		try {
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
