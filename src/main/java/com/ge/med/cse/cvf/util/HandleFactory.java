package com.ge.med.cse.cvf.util;

import java.awt.Shape;

/**
 * Makes the shapes of the handles drawn on graphic objects (ROIs, annotations).
 */
public interface HandleFactory {

	/**
	 * These are the styles for getHandleShape: a plus, the plus turned into an X, or a box.
	 */
	enum HandleStyle {
		CROSSHAIR, ANGLECROSSHAIR, BOX
	}

	/** Handle shape centred on the origin. */
	Shape getHandleShape(HandleStyle style);

	/** The area around the origin in which a handle is hit. */
	Shape getContainmentShape();
}
