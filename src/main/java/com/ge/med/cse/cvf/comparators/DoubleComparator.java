package com.ge.med.cse.cvf.comparators;

/**
 * Orders objects by the decimal value of one tag (for example slice location), ascending.
 */
public class DoubleComparator extends NumberComparator {

	public DoubleComparator(int group, int element) {
		// Accepts any tag whose value reads as a number.
		super(group, element);
	}
}
