package com.ge.med.cse.cvf.plugins;

import com.ge.med.idc.Capable;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A panel added to the control area from outside the viewer, named in the properties.
 */
public interface CvPlugin {

	/**
	 * Hands the plugin the Capable it is to work with.
	 */
	void setCapable(Capable capable);

	/** The panel shown in the control area. */
	JComponent getPluginUI();

	String getShortDescription();

	Icon getIcon();
}
