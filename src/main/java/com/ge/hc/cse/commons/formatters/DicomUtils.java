package com.ge.hc.cse.commons.formatters;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.terra.tap.dm.DMObject;

/**
 * Attribute helpers shared by the formatters.
 */
public final class DicomUtils {

	private DicomUtils() {
	}

	/**
	 * The modality (0008,0060), trimmed, or null when it is absent.
	 */
	public static String getModality(XjDicomObject dmo) {
		if (dmo == null) {
			return null;
		}
		// Decimal 0x0008, 0x0060 is the modality tag; a value that is present but blank gives ""
		// rather than null.
		Object v = dmo.getValue(0x0008, 0x0060);
		return (v == null) ? null : v.toString().trim();
	}

	/**
	 * True when the manufacturer (0008,0070) names GE, for instance "GE MEDICAL SYSTEMS".
	 */
	public static boolean manufactureByGE(DMObject dmo) {
		if (dmo == null) {
			return false;
		}
		Object v = dmo.getValue(0x0008, 0x0070);
		if (v == null) {
			return false;
		}
		// Trimmed and upper-cased, so lower-case and padded values match too. A longer word that
		// only starts with the same two letters matches only through the listed prefixes.
		String m = v.toString().trim().toUpperCase();
		return m.equals("GE") || m.startsWith("GE ") || m.startsWith("GE_") || m.startsWith("GEMS")
				|| m.startsWith("GE MEDICAL") || m.startsWith("GE HEALTHCARE");
	}
}
