package com.ge.med.cse.cvf.comparators;

/**
 * Orders images by image (instance) number (0020,0013). An Integer may be the search key.
 */
public class DefaultImComparator extends NumberComparator {

	public DefaultImComparator() {
		// An Integer search key is used as the instance number itself.
		super(0x20, 0x13);
	}
}
