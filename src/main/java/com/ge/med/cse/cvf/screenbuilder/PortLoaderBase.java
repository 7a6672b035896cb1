package com.ge.med.cse.cvf.screenbuilder;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Builds the port of the given name from the screen properties.
 */
public interface PortLoaderBase {

	/**
	 * Failures to find or create the port's class go to the caller.
	 */
	JComponent loadPort(String name, Properties prop) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException;
}
