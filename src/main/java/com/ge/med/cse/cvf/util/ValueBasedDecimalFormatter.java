package com.ge.med.cse.cvf.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a number with fewer decimals as it grows: below 1 three decimals, below 10 two, below
 * 100 one, none from 100 up.
 */
public class ValueBasedDecimalFormatter {

	/**
	 * US symbols keep the separator a point whatever the default locale.
	 */
	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

	public String customFormat(double value) {
		double a = Math.abs(value);
		String pattern;
		// The size is taken without sign, so -5.5 gives "-5.50" and 12.34 gives "12.3".
		if (a < 1) {
			pattern = "0.000";
		} else if (a < 10) {
			pattern = "0.00";
		} else if (a < 100) {
			pattern = "0.0";
		} else {
			pattern = "0";
		}
		return new DecimalFormat(pattern, SYMBOLS).format(value);
	}
}
