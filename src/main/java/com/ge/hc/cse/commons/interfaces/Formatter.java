package com.ge.hc.cse.commons.interfaces;

import com.ge.med.terra.tap.dm.DMObject;

/**
 * Makes a displayable value out of a DICOM object (a text page cell, a thumbnail label).
 */
public interface Formatter {

	/**
	 * Returns the formatted value, or null when the object has none.
	 */
	public Object format(DMObject objToFormat);
}
