package com.ge.med.idc;

/**
 * A DICOM tag with the value read for it.
 */
public class XjTagValue {

	public int group;
	public int element;
	/**
	 * Filled by getValues; null until it is read, or when the attribute is absent.
	 */
	public Object value;

	public XjTagValue() {
	}

	public XjTagValue(int group, int element) {
		this.group = group;
		this.element = element;
	}
}
