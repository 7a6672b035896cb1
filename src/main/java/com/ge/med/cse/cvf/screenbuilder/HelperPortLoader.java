package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.cse.cvf.screenbuilder.helper.Helper;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.base.XPscreen;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * 
 * Advanced port loader.  It is capable of load port specific helper to a port.
 * 
 * When screen filed contained the following statements:
 * 
 * left_mpr.helpers=portState,layoutAndContent
 * left_mpr.portClass=com.ge.med.cse.cvf.mpr.EnhancedOrthoMPRPort
 * left_mpr.label=MPR (MRT)
 * 
 * It will tell the <code>HelperPortLoader</code> to create and initialize a port as EnhancedOrthoMPRPort.
 * It will also load in <code>PortState</code> and <code>LayoutAndContent</code> helpers and initialize it with
 * port specific information from the screen file entry.
 * 
 * if the helper does not have a package name, it is assumed to be in the CVF package (com.ge.med.cse.cvf.screenbuilder.helper.*)
 * 
 *
 */
public class HelperPortLoader implements PortLoaderBase {
	/**
	 * Prefix for helper names without a dot, so "portState" resolves to a class in the package of
	 * Helper.
	 */
	private static final String HelperPackageName = Helper.class.getPackage().getName() + ".";
	private static ClassLoader cl = ClassLoader.getSystemClassLoader();
	private static final String HELPERS = ".helpers";
	private static final String LABEL = ".label";
	private static final String PORT_CLASS = ".portClass";
	private Helper getHelper(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Helper rc;
		String className;
		// Any dot marks the name as fully qualified, so it is used unchanged.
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
	
	public JComponent loadPort(String name, Properties prop) throws ClassNotFoundException,
		IllegalAccessException, InstantiationException {
		JComponent comp = null;
		String type = prop.getProperty(name + PORT_CLASS);
		if (type != null) {
			Class c = CvUtils.getClass(type);
			comp = (JComponent) c.newInstance();
			// Unlike PortLoader, the component name is the configured label, which may be null
			// when no label entry exists.
			String label = prop.getProperty(name + LABEL);
			comp.setName(label);
		}
		else {
			comp = new XPscreen.EmptyPort();
		}
		
		String helperLst = prop.getProperty(name + HELPERS);
		if (helperLst != null) {
			// Entries are not trimmed, so a space after a comma becomes part of the class name and
			// loading fails.
			String[] helpers = helperLst.split(",");
			for (int i = 0; i < helpers.length; i++) {
				Helper hlp = getHelper(helpers[i]);
				// The helper is added to the port before config runs; a later config failure
				// leaves it attached.
				if (comp instanceof PropertyPortState) {
					((PropertyPortState) comp).addHelper(hlp);
				}
				try {
					hlp.config(comp, name, prop);
				} catch (Exception e) {
					// Any config failure is wrapped so the caller sees which port and helper
					// failed, with the cause kept.
					InstantiationException e2 = new InstantiationException("Failed to configure port " + name +
							" with helper " + helpers[i]);
					e2.initCause(e);
					throw e2;
				}
			}
		}
		return comp;
	}
}
