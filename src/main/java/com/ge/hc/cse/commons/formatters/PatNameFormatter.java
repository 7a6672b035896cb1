package com.ge.hc.cse.commons.formatters;

import com.ge.hc.cse.commons.interfaces.Formatter;
import com.ge.med.terra.tap.dm.DMObject;

/**
 * Formats the patient name (0010,0010), stored as "Family^Given^Middle^Prefix^Suffix", as
 * "Family, Given Middle"; for example "DOE^JOHN^Q" gives "DOE, JOHN Q".
 */
public class PatNameFormatter implements Formatter {

	public PatNameFormatter() {
	}

	public Object format(DMObject objToFormat) {
		if (objToFormat == null) {
			return null;
		}
		Object v = objToFormat.getValue(0x0010, 0x0010);
		return (v == null) ? null : formatName(v.toString());
	}

	/**
	 * Formats a DICOM person name; only the first (alphabetic) component group is used.
	 */
	public static String formatName(String dicomName) {
		// dicomName must not be null; format() returns before calling this when the value is
		// missing.
		String name = dicomName;
		int eq = name.indexOf('=');
		// '=' separates the component groups, so "DOE^JOHN=xxx" keeps only "DOE^JOHN".
		if (eq >= 0) {
			name = name.substring(0, eq);
		}
		// The limit of -1 keeps empty components, so "DOE^^Q" still puts Q at index 2.
		String[] parts = name.split("\\^", -1);
		String family = parts[0].trim();
		StringBuilder given = new StringBuilder();
		// Only given (1) and middle (2) are taken; prefix and suffix are dropped. Empty ones are
		// skipped, so "DOE^^Q" gives "DOE, Q".
		for (int i = 1; i < parts.length && i < 3; i++) {
			String p = parts[i].trim();
			if (p.length() > 0) {
				if (given.length() > 0) {
					given.append(' ');
				}
				given.append(p);
			}
		}
		// "DOE" alone gives "DOE", and "^JOHN" gives "JOHN", without a comma.
		if (given.length() == 0) {
			return family;
		}
		if (family.length() == 0) {
			return given.toString();
		}
		return family + ", " + given;
	}
}
