package com.garberex.dicom;

/** 
 * 'DicomException' can be used to indicate exceptional conditions in Dicom 
 * related methods.
 * 
 * @see java.lang.Exception
 */
public class DicomException extends java.lang.Exception {

	/**
	 * Constructs a DicomException with no detail message.
	 */
	public DicomException() {
		super();
	}
	
	/**
	 * Constructs a DicomException with a detail message.
	 * 
	 * @param s A String containing the exception description.
	 */
	public DicomException(String s) {
		super(s);
	}
	
	/**
	 * Constructs a DicomException using a specific tag and a detail message.
	 * 
	 * @param group the group of the tag.
	 * @param element the element of the tag.
	 * @param detail A String containing the exception description.
	 */
	public DicomException(int group, int element, String detail) {
		// The message starts with the tag as formatted by DumpUtils.tagString, followed by ": "
		// and the detail.
		super(DumpUtils.tagString(group, element) + ": " + detail);
	}
	
	/**
	 * Constructs a DicomException using the description of a data dictionary entry and a detail message.
	 * 
	 * @param dname the data dictionary entry.
	 * @param detail A String containing the exception description.
	 */
	public DicomException(int dname, String detail) {
		// The message starts with the dictionary description of dname, followed by ": " and the
		// detail.
		super(DDict.getDescription(dname) + ": " + detail);
	}
}
