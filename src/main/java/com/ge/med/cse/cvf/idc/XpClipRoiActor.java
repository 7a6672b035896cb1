package com.ge.med.cse.cvf.idc;

import java.awt.Shape;

/**
 * An ROI that clips the image it is drawn on.
 */
public interface XpClipRoiActor {

	/**
	 * The clip in image coordinates, or null.
	 */
	public Shape getImageClip();
}
