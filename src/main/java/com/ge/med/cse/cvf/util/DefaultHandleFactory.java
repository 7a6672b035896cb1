/*
 * Builds handle outlines centred on the origin from one size read from the property at
 * construction; a value that is not a number makes the constructor throw NumberFormatException.
 */
package com.ge.med.cse.cvf.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Handles of size cvf.handle.size (default 8 pixels): a cross, a diagonal cross or a box.
 */
public class DefaultHandleFactory implements HandleFactory {

	private final double size = Double.parseDouble(CvPropertiesManager.getProperty("cvf.handle.size", "8").trim());

	@Override
	public Shape getHandleShape(HandleStyle style) {
		double h = size / 2.0;
		switch (style) {
		case BOX:
			return new Rectangle2D.Double(-h, -h, size, size);
		case ANGLECROSSHAIR: {
			Shape cross = cross(h);
			// The diagonal cross is the plain cross turned 45 degrees, so its arms keep the length
			// size.
			return AffineTransform.getRotateInstance(Math.PI / 4).createTransformedShape(cross);
		}
		case CROSSHAIR:
		default:
			return cross(h);
		}
	}

	@Override
	public Shape getContainmentShape() {
		// The hit area reaches twice as far as the handle: with size 8 it is the 16 by 16 square
		// from -8 to 8.
		double h = size;
		return new Rectangle2D.Double(-h, -h, 2 * h, 2 * h);
	}

	private static Shape cross(double h) {
		GeneralPath p = new GeneralPath();
		p.moveTo(-h, 0);
		p.lineTo(h, 0);
		p.moveTo(0, -h);
		p.lineTo(0, h);
		return p;
	}
}
