package com.ge.med.cse.cvf.comparators;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * Reads a tag value from the objects the comparators sort: DM objects, jami DICOM objects, DM
 * images (XjDicomObject), or a plain number or string given as a search key.
 */
final class TagValues {

	private TagValues() {
	}

	/**
	 * The checks run in this order; any other object, such as a search key, is returned as it is.
	 */
	static Object value(Object o, int group, int element) {
		if (o instanceof DMTagValueInterface) {
			return ((DMTagValueInterface) o).getValue(new DMTag(group, element));
		}
		if (o instanceof XpDicomObject) {
			XpDicomElement el = new XpDicomElement(group, element);
			((XpDicomObject) o).getValue(el);
			return el.value;
		}
		if (o instanceof XjDicomObject) {
			return ((XjDicomObject) o).getValue(group, element);
		}
		return o;
	}

	/** The first number of the value; NaN when there is none. */
	static double number(Object v) {
		if (v == null) {
			return Double.NaN;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof int[]) {
			int[] a = (int[]) v;
			// Arrays give their first element; an empty array counts as missing.
			return a.length > 0 ? a[0] : Double.NaN;
		}
		if (v instanceof double[]) {
			double[] a = (double[]) v;
			return a.length > 0 ? a[0] : Double.NaN;
		}
		String s = v.toString().trim();
		// Multi-valued strings are split at the backslash and only the first value is read:
		// "3.5\4.0" gives 3.5.
		int bs = s.indexOf('\\');
		if (bs >= 0) {
			s = s.substring(0, bs).trim();
		}
		try {
			// Text that is not a number counts as missing (NaN).
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Orders numbers ascending with missing values (NaN) last. */
	static int compare(double a, double b) {
		boolean na = Double.isNaN(a);
		boolean nb = Double.isNaN(b);
		if (na || nb) {
			// Two missing values are equal; a missing value sorts after any number.
			return na == nb ? 0 : (na ? 1 : -1);
		}
		return Double.compare(a, b);
	}
}
