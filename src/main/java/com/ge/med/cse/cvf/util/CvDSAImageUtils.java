package com.ge.med.cse.cvf.util;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import javax.swing.JComponent;

/**
 * Frames and subtraction (mask) state of X-ray angiography images.
 */
public final class CvDSAImageUtils {

	public static final String MASK_APPLIED = "mask_applied_property";
	private static final DMTag NUM_FRAMES = new DMTag(0x28, 0x08);
	private static final DMTag SOP_CLASS = new DMTag(0x08, 0x16);
	private static final DMTag VIEWING_MODE = new DMTag(0x28, 0x1090);
	private static final String XA_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.12.1";

	private CvDSAImageUtils() {
	}

	/** Number of frames (0028,0008); 1 when absent or not a number. */
	public static int getNumFrames(DMTagValueInterface dmo) {
		Object v = (dmo == null) ? null : dmo.getValue(NUM_FRAMES);
		if (v == null) {
			return 1;
		}
		try {
			int n = (v instanceof Number) ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
			return Math.max(1, n);
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Subtraction applies to multi-frame X-ray angiography images. */
	public static boolean isDSASupported(DMTagValueInterface dmo) {
		if (dmo == null) {
			return false;
		}
		Object sop = dmo.getValue(SOP_CLASS);
		return sop != null && XA_SOP_CLASS.equals(sop.toString().trim()) && getNumFrames(dmo) > 1;
	}

	/** True when the recommended viewing mode (0028,1090) is "SUB". */
	public static boolean isRecommendedViewingModeSUB(DMTagValueInterface dmo) {
		if (!isDSASupported(dmo)) {
			return false;
		}
		Object v = dmo.getValue(VIEWING_MODE);
		return v != null && "SUB".equalsIgnoreCase(v.toString().trim());
	}

	/** Marks the mask as applied on the port; the port's frames then show subtracted. */
	public static void applymask(JComponent port) {
		if (port != null) {
			port.putClientProperty(MASK_APPLIED, Boolean.TRUE);
			port.firePropertyChange("MaskRemoved", true, false);
			port.repaint();
		}
	}

	/** Removes the mask of the port. */
	public static void unapplyMask(JComponent port) {
		if (port != null) {
			port.putClientProperty(MASK_APPLIED, Boolean.FALSE);
			port.firePropertyChange("MaskRemoved", false, true);
			port.repaint();
		}
	}
}
