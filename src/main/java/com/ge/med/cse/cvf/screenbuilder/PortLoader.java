/*
 * Turns one named entry of a screen Properties table into a port component. The component is the
 * class under name+".portClass", or an empty port when that key is absent. Row/column-capable
 * ports are reset to a 1x1 grid, and annotation-capable ports get a generator built from the
 * annotation keys. Each comma-separated helper is then instantiated, registered and configured, in
 * list order. Helper names without a dot are resolved in Helper's own package.
 */
package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.cse.cvf.screenbuilder.helper.Helper;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class PortLoader implements PortLoaderBase {
	private static final String HelperPackageName = Helper.class.getPackage().getName() + ".";
	private static ClassLoader cl = ClassLoader.getSystemClassLoader();
	private static final String HELPERS = ".helpers";
	private static final String PORT_CLASS = ".portClass";
	private static final String ANNOTATION_CLASS = ".annotationClass";
	private static final String ANNOTATION_PROP = ".annotationProperties";
	private static final String ANNOTATION_GROUP = ".annotationGroup";

	private static final Logger logger = Logger.getLogger(PortLoader.class.getName());

	public JComponent loadPort(String name, Properties prop) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		// This local loader shadows the static one and is used only to read the annotation
		// properties resource.
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		JComponent comp = null;
		String type = prop.getProperty(name + PORT_CLASS);
		if (type != null) {
			Class c = CvUtils.getClass(type);
			comp = (JComponent) c.newInstance();
			// The component is named after its screen key.
			comp.setName(name);
		}
		else {
			comp = new XPscreen.EmptyPort();
		}
		
		// default each port to 1x1 grid
		if (comp instanceof RowColCapable) {
			((RowColCapable) comp).setRowCol(1, 1);
		}
		
		if(comp instanceof AnnotCapable) {
        	String annotClassName=prop.getProperty(name+ANNOTATION_CLASS);
        	String annotPropName=prop.getProperty(name+ANNOTATION_PROP);
        	String annotGroupName=prop.getProperty(name+ANNOTATION_GROUP);
        	// Annotation setup runs only when a non-empty generator class is given. The properties
        	// resource and the group are both optional.
        	if (annotClassName != null && annotClassName.length() > 0) {
        		Properties annotProp=new Properties();
        		if (annotPropName != null && annotPropName.length() > 0) {
					// Returns null if the resource is missing; the port then gets empty
					// annotation properties and a warning is logged.
					InputStream inStream=cl.getResourceAsStream(annotPropName);
					try {
						if (inStream != null) {
							annotProp.load(inStream);
						} else {
							logger.log(Level.WARNING,"annotation properties not found: " + annotPropName);
						}
					} catch (IOException ex) {
						logger.log(Level.WARNING,"exception while loading the annotation properties",ex);
						ex.printStackTrace();
					}finally{
						try {
							if (inStream != null) {
								inStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
        		}
        		// The generator is handed over as a Class together with its properties, not as an
        		// instance.
        		Class annotClass=CvUtils.getClass(annotClassName);
        		((AnnotCapable)comp).setAnnotationGenerator(annotClass, annotProp);
        		if (annotGroupName != null) {
        			((AnnotCapable)comp).setAnnotationGroup(annotGroupName, true);
        		}
        	}
        }
		
		String helperLst = prop.getProperty(name + HELPERS);
		if (helperLst != null) {
			String[] helpers = helperLst.split(",");
			for (int i = 0; i < helpers.length; i++) {
				Helper hlp = getHelper(helpers[i]);
				// Only PropertyPortState ports keep a reference to their helpers, and they get it
				// before config runs.
				if (comp instanceof PropertyPortState) {
					((PropertyPortState) comp).addHelper(hlp);
				}
				try {
					hlp.config(comp, name, prop);
				} catch (Exception e) {
					InstantiationException e2 = new InstantiationException("Failed to configure port " + name +
							" with helper " + helpers[i]);
					e2.initCause(e);
					throw e2;
				}
			}
		}

		return comp;
	}
	
	/**
	 * A name without a dot gets the helper package prefixed; for example, "portState" becomes that
	 * package plus "portState". Fully qualified names are used as given, and newInstance needs an
	 * accessible no-argument constructor.
	 */
	private Helper getHelper(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Helper rc;
		String className;
		if (name.indexOf('.') < 0) {
			className = HelperPackageName + name;
		}
		else {
			className = name;
		}
		Class c = CvUtils.getClass(className);
		rc = (Helper) c.newInstance();
		return rc;
	}
}
