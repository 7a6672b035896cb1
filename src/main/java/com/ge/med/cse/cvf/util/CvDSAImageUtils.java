package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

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
			// Zero or negative counts also give 1.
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
		// Subtraction needs the XA SOP class and more than one frame.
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

	/**
	 * Subtracts the mask frame from every frame of the port: the frame in the port's client
	 * property "manual_mask_index" when the user chose one, else the first frame.
	 */
	public static void applymask(JComponent port) {
		if (port == null) {
			return;
		}
		if (port instanceof XpCompositePort) {
			XpCompositePort cp = (XpCompositePort) port;
			if (cp.getNumFrames() > 0) {
				Object idx = port.getClientProperty("manual_mask_index");
				// A missing or non-Integer property means frame 0.
				int maskIndex = (idx instanceof Integer) ? (Integer) idx : 0;
				// Kept within the frames: index 7 of 5 frames gives 4, and -2 gives 0.
				maskIndex = Math.max(0, Math.min(maskIndex, cp.getNumFrames() - 1));
				XpImage mask = cp.getFrame(maskIndex);
				RenderedImage pixels = (mask == null) ? null : mask.getPixelData();
				if (pixels != null) {
					// The offset depends on the sample type: 128 for byte data, 2048 otherwise.
					int offset = (pixels.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) ? 128 : 2048;
					setMaskOp(cp, new DSAImageOp(pixels, offset));
				}
			}
		}
		// The flag and event are set even when no operation was added: not a composite port, no
		// frames, or no pixel data.
		port.putClientProperty(MASK_APPLIED, Boolean.TRUE);
		// The same event name is used for applying and removing the mask; the old and new values
		// tell which.
		port.firePropertyChange("MaskRemoved", true, false);
		port.repaint();
	}

	/** Removes the subtraction from the frames of the port. */
	public static void unapplyMask(JComponent port) {
		if (port == null) {
			return;
		}
		if (port instanceof XpCompositePort) {
			setMaskOp((XpCompositePort) port, null);
		}
		port.putClientProperty(MASK_APPLIED, Boolean.FALSE);
		port.firePropertyChange("MaskRemoved", false, true);
		port.repaint();
	}

	/** Replaces the subtraction of every scene of the port by op (none when null). */
	private static void setMaskOp(XpCompositePort cp, DSAImageOp op) {
		for (int i = 0; i < cp.getNumScenes(); i++) {
			XpImageScene scene = cp.getScene(i);
			XpImageRenderAttributes ira = (scene == null) ? null : scene.getImageRenderAttributes();
			if (ira == null) {
				continue;
			}
			List<Object> ops = new ArrayList<Object>();
			for (Object o : ira.getImageOperations()) {
				// Earlier subtraction operations are dropped, so a scene has at most one. Other
				// operations keep their order, and the new one goes last.
				if (!(o instanceof DSAImageOp)) {
					ops.add(o);
				}
			}
			if (op != null) {
				ops.add(op);
			}
			ira.setImageOperationList(ops);
			// The changed attributes are set back on the scene.
			scene.setImageRenderAttributes(ira);
		}
		// The refresh is done once, after every scene is updated.
		cp.refreshImageRenderAttributes();
	}
}
