/*
 * Configures a 3D viewport from properties: the view-type lists go to any ViewTypeCapable port,
 * and a J3DViewport also gets an application identifier and a set of capables. The number of
 * capables and their class names come from the global CvPropertiesManager entries "Capable" and
 * "Capable.<n>", not from the passed properties. Each capable is built through a constructor that
 * takes the J3DViewport, which is why the viewport field is set before the creation loop.
 */
package com.ge.med.cse.cvf.screenbuilder.helper;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.idc.VolumeDatasetCapable;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class J3DViewportHelper implements Helper {
	private static final String VIEWTYPE = ".viewType";
	private static final String SUPPORTED_VIEWTYPE = ".supportedViewTypes";
	private static final String CAPABLE = "Capable";
	private static final Logger logger = Logger.getLogger(J3DViewportHelper.class.getName());
	/**
	 * config sets it and createInstance reads it as the constructor argument; it holds the last
	 * J3DViewport this instance configured.
	 */
	private J3DViewport viewport = null;
	
	@Override
	public void config(JComponent port, String portName, Properties prop)
			throws Exception {
		
		// The "<portName>.supportedViewTypes" entry must exist, because its value is split
		// directly; e.g. "axial,sagittal" gives two view types. The view type entry may be absent
		// and is then passed on as null.
		if(port!=null && portName!=null && portName!="" && prop!=null){
			//Set supported view types and  view types to capable
			String[] supportedViewTypes = prop.getProperty(portName+SUPPORTED_VIEWTYPE).split(",");
			String viewType = prop.getProperty(portName+VIEWTYPE);
			if(port instanceof ViewTypeCapable){
				((ViewTypeCapable) port).setSupportedViewTypes(supportedViewTypes);
				((ViewTypeCapable) port).setViewType(viewType);
			}
			
			//Set capable to Viewport
			if(port instanceof J3DViewport){
				// This must come before the capable loop, since createInstance passes this field
				// to each constructor.
				viewport = (J3DViewport)port;
				
				//Set application Identifier for each port. This can be used by the capable
				viewport.putClientProperty("APP_IDENTIFIER", prop.getProperty("APP_IDENTIFIER"));
				
				// With Capable=2, the loop reads "Capable.0" and "Capable.1", and every created
				// instance is set under the VolumeDatasetCapable class name key. A missing count
				// means no capables are added.
				int capableCount = Integer.parseInt(CvPropertiesManager.getProperty(CAPABLE,"0"));
				for(int j=0; j<capableCount; j++){
					String capableKeyVal = CvPropertiesManager.getProperty(CAPABLE+"."+j);
					Capable capable = createInstance(capableKeyVal);
					if(capable!=null){
						viewport.setCapable(VolumeDatasetCapable.class.getName(), capable);
					}else{
						// A class that fails to load or construct produces only this log line, and
						// configuration continues with the next index.
						logger.log(Level.INFO, "Capable "+capableKeyVal+" is null.");
					}
				}
			}
		}else{
			logger.log(Level.WARNING, "Either viewport or its name or property is null");
			throw new Exception("Either viewport or its name or property is null");
		}
	}
	
	/**
	 * It creates the instance for given class name
	 * 
	 * @param className
	 * @return
	 */
	private Capable createInstance (String className) {
		Capable capable = null;
		try {
			Class capableClass = CvUtils.getClass(className);
			// The class needs a public constructor with exactly one J3DViewport parameter; without
			// one, getConstructor throws NoSuchMethodException, which is logged and yields null.
			Constructor capableCons = capableClass.getConstructor(J3DViewport.class);
			capable = (Capable) capableCons.newInstance(viewport);
		} catch (IllegalArgumentException e) {
			logger.log(Level.WARNING, "Illegal arguments passed for creating Class " + className + " " + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			logger.log(Level.WARNING, "Unable to instantiate Class " + className + " " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class " + className + " " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			logger.log(Level.WARNING, "Unable to invoke constructor of Class " + className + " " + e.getLocalizedMessage());
		} catch (SecurityException e) {
			logger.log(Level.WARNING, "Illegal access to constructor of Class " + className + " " + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			logger.log(Level.WARNING, "Unable to find constructor of Class " + className + " " + e.getLocalizedMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception creating instance of Class " + className + " " + e.getLocalizedMessage());		}
		return capable;
	}

}
