package com.ge.med.jnu;

/**
 * Numeric helpers.
 */
public final class JnUtils {

	private JnUtils() {
	}

	/**
	 * The bits of d, with 0.0 and -0.0 giving the same value, so that equal doubles hash alike.
	 */
	public static long doubleToLongBits(double d) {
		// -0.0 == 0.0 is true, so both zeros map to 0L.
		if (d == 0.0) {
			return 0L;
		}
		return Double.doubleToLongBits(d);
	}
}
