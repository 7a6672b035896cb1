package com.ge.med.cse.cvf.comparators;

/**
 * Orders series by series number (0020,0011).
 */
public class SeriesNumberComparator extends NumberComparator {

	public SeriesNumberComparator() {
		// Series without a number sort last.
		super(0x20, 0x11);
	}
}
