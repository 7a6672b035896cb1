package com.ge.med.idc;

/**
 * A DICOM sequence: a list of items.
 */
public interface XjSequence {

	public int getNumberOfItems();

	/**
	 * The index runs from 0 to getNumberOfItems() - 1.
	 */
	public XjSeqItem getItem(int index);
}
