package com.ge.med.cse.cvf.comparators;

import java.util.Comparator;

/**
 * Orders exams newest first by study date (0008,0020) and time (0008,0030), then by study ID
 * (0020,0010) ascending. Exams without a date go last.
 */
public class CVDefaultExamComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		String d1 = dateTime(o1);
		String d2 = dateTime(o2);
		// A dated exam always sorts before an undated one.
		if (d1.isEmpty() != d2.isEmpty()) {
			return d1.isEmpty() ? 1 : -1;
		}
		// Reversed for newest first. Plain string order works because dates are YYYYMMDD and times
		// HHMMSS. A date without time ("...T") sorts after the same date with a time.
		int c = d2.compareTo(d1);
		if (c != 0) {
			return c;
		}
		// Equal date and time, or both undated, fall back to study ID as a number, with
		// unparseable IDs last.
		return TagValues.compare(TagValues.number(TagValues.value(o1, 0x20, 0x10)),
				TagValues.number(TagValues.value(o2, 0x20, 0x10)));
	}

	private static String dateTime(Object o) {
		Object d = TagValues.value(o, 0x08, 0x20);
		Object t = TagValues.value(o, 0x08, 0x30);
		String ds = (d == null) ? "" : d.toString().trim();
		if (ds.isEmpty()) {
			return "";
		}
		String ts = (t == null) ? "" : t.toString().trim();
		return ds + "T" + ts;
	}
}
