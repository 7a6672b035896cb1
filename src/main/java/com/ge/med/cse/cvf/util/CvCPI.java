package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpImageScene;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Shape;
import java.util.List;

import javax.swing.JComponent;

/**
 * Puts a presentation state (CPI) back on a display: per frame the rendering attributes, ROIs
 * and user annotations of the state's scenes, the bitmap shutter colour, and the display
 * shutter.
 */
public final class CvCPI {

	/** Client property of a port holding the display shutter (image coordinates) it shows. */
	public static final String DISPLAY_SHUTTER = "DisplayShutter";

	private CvCPI() {
	}

	/** Copies scene i of the state onto scene i of the list, for the frames both have. */
	public static void applyCPI(XpCPI cpi, List scenes) {
		if (cpi == null || scenes == null) {
			return;
		}
		List src = cpi.getScenes();
		// Only frames present in both lists are touched. Extra scenes on either side keep what
		// they have.
		int n = Math.min(src.size(), scenes.size());
		for (int i = 0; i < n; i++) {
			XpImageScene from = (XpImageScene) src.get(i);
			XpImageScene to = (XpImageScene) scenes.get(i);
			if (from == null || to == null) {
				continue;
			}
			if (from.getImageRenderAttributes() != null) {
				// A clone is set, not the state's own attributes object.
				to.setImageRenderAttributes((XpImageRenderAttributes) from.getImageRenderAttributes().clone());
			}
			// ROIs and annotations are added to what the scene already holds; nothing is removed
			// first.
			for (Object roi : from.getRois()) {
				to.add((RoiActor) roi);
			}
			for (Object uam : from.getUserAnnos()) {
				to.add((XpUserAnnotationModel) uam);
			}
		}
	}

	/** Sets the shutter's colour overlay on the rendering attributes. */
	public static void applyBitmapDisplayShutter(XpCPI.BitmapDisplayShutter bds, XpImageRenderAttributes ira) {
		if (bds != null && ira != null) {
			ira.setColorOverlay(bds.getColorOverlay());
		}
	}

	/** Sets the display shutter of frame 0 on each scene that is a component. */
	public static void applyDisplayShutter(XpCPI cpi, List scenes) {
		if (cpi == null || scenes == null) {
			return;
		}
		for (int i = 0; i < scenes.size(); i++) {
			if (scenes.get(i) instanceof JComponent) {
				applyDisplayShutter(cpi, (JComponent) scenes.get(i));
			}
		}
	}

	/** Sets the display shutter of frame 0 on the port and repaints it. */
	public static void applyDisplayShutter(XpCPI cpi, JComponent port) {
		if (cpi == null || port == null) {
			return;
		}
		// Only frame 0's shutter is used, for every scene. A null shutter removes the client
		// property.
		Shape s = cpi.getDisplayShutter(0);
		port.putClientProperty(DISPLAY_SHUTTER, s);
		port.repaint();
	}
}
