package com.ge.med.idc;

/**
 * One item of a DICOM sequence.
 */
public interface XjSeqItem {

	/**
	 * Returns the value of the item's attribute (group, element), or null when it is absent.
	 */
	public Object getValue(int group, int element);
}
