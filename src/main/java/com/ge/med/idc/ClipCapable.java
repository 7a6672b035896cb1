package com.ge.med.idc;

import java.awt.Shape;

/**
 * Clipping of the displayed image: the clip of the image itself and the shape drawn through.
 */
public interface ClipCapable extends Capable {

	public Shape getImageClip();

	/**
	 * This is the shape drawn through, apart from the image's own clip returned above.
	 */
	public void setClipShape(Shape clip);

	public Shape getClipShape();
}
