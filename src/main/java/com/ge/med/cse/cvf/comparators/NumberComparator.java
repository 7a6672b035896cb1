package com.ge.med.cse.cvf.comparators;

import java.util.Comparator;

/**
 * Orders objects by the numeric value of one tag, ascending; objects without it go last. A
 * plain number may stand for an object (binary search key).
 */
public class NumberComparator implements Comparator<Object> {

	protected final int group;
	protected final int element;

	/**
	 * group and element name the tag read from both objects.
	 */
	public NumberComparator(int group, int element) {
		this.group = group;
		this.element = element;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Missing or unparseable values become NaN and sort last; a plain Number key passes
		// through TagValues.value unchanged.
		return TagValues.compare(TagValues.number(TagValues.value(o1, group, element)),
				TagValues.number(TagValues.value(o2, group, element)));
	}
}
