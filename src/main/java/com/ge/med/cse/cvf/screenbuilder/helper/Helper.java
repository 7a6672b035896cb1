package com.ge.med.cse.cvf.screenbuilder.helper;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Configures one aspect of a port from the screen properties, under the port's name.
 */
public interface Helper {

	/**
	 * Any failure is thrown; the caller decides what it means.
	 */
	void config(JComponent port, String name, Properties prop) throws Exception;
}
