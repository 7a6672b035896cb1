/*
 * Builds small tag-value objects, sorts arrays of them with the exam, series and image
 * comparators, and checks the order by each object's name; the image test also binary-searches the
 * sorted array with the same comparator.
 */
package com.ge.med.cse.cvf.comparators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The order of the data selector: exams newest first, series and images by number.
 */
public class ExamAndSeriesSortTest {

	/** An object with tag values and a name. */
	private static class Obj implements DMTagValueInterface {
		final String name;
		final HashMap<DMTag, Object> values = new HashMap<DMTag, Object>();

		/**
		 * Arguments come in triples of group, element and value, so ("s2", 0x20, 0x11, "2") stores
		 * "2" under tag (0x20,0x11); group and element must be Integers for the casts to succeed.
		 */
		Obj(String name, Object... groupElementValue) {
			this.name = name;
			for (int i = 0; i < groupElementValue.length; i += 3) {
				values.put(new DMTag((Integer) groupElementValue[i], (Integer) groupElementValue[i + 1]),
						groupElementValue[i + 2]);
			}
		}

		/**
		 * Any tag not given reads as null, which is how the undated and numberless objects are
		 * made.
		 */
		public Object getValue(DMTag t) {
			return values.get(t);
		}

		public String toString() {
			return name;
		}
	}

	private static String[] names(Object[] objs) {
		String[] s = new String[objs.length];
		for (int i = 0; i < objs.length; i++) {
			s[i] = objs[i].toString();
		}
		return s;
	}

	@Test
	public void examsNewestFirstThenUndated() {
		Object[] exams = { new Obj("old", 0x08, 0x20, "20200101", 0x08, 0x30, "101500"),
				new Obj("undated"),
				new Obj("newMorning", 0x08, 0x20, "20240115", 0x08, 0x30, "080000"),
				new Obj("newEvening", 0x08, 0x20, "20240115", 0x08, 0x30, "193000") };
		Arrays.sort(exams, new CVDefaultExamComparator());
		// Both new exams share the date 20240115, so time decides and 193000 comes before 080000;
		// the object with neither tag comes last.
		assertArrayEquals(new String[] { "newEvening", "newMorning", "old", "undated" }, names(exams));
	}

	@Test
	public void seriesByNumberNotByText() {
		Object[] series = { new Obj("s10", 0x20, 0x11, "10"), new Obj("s2", 0x20, 0x11, "2"),
				new Obj("none"), new Obj("s1", 0x20, 0x11, Integer.valueOf(1)) };
		Arrays.sort(series, new SeriesNumberComparator());
		// Text "10" after "2" shows a numeric order, and s1 holds an Integer rather than text.
		assertArrayEquals(new String[] { "s1", "s2", "s10", "none" }, names(series));
	}

	@Test
	public void imageNumberSearchTakesAPlainNumberAsKey() {
		Object[] imgs = { new Obj("i5", 0x20, 0x13, "5"), new Obj("i1", 0x20, 0x13, "1"), new Obj("i3", 0x20, 0x13, "3") };
		DefaultImComparator c = new DefaultImComparator();
		Arrays.sort(imgs, c);
		// The sorted order is i1, i3, i5, so key 3 is at index 1; key 4 would go at index 2,
		// reported as -(2)-1 = -3.
		assertEquals(1, Arrays.binarySearch(imgs, Integer.valueOf(3), c));
		assertEquals(-3, Arrays.binarySearch(imgs, Integer.valueOf(4), c));
	}
}
