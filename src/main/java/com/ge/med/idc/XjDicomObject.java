package com.ge.med.idc;

/**
 * An object that holds DICOM attributes, read by group and element.
 */
public interface XjDicomObject {

	/**
	 * Returns the value of the attribute (group, element), or null when it is absent.
	 */
	public Object getValue(int group, int element);

	/**
	 * Fills the value of each given tag; returns the number of tags filled.
	 */
	public int getValues(XjTagValue[] tv);
}
