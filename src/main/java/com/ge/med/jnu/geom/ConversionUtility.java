/*
 * Copies transforms and points between java.awt.geom and the Jn geometry types, building a new
 * object each time.
 */
package com.ge.med.jnu.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Conversions between the java.awt.geom types and their Jn counterparts.
 */
public final class ConversionUtility {

	private ConversionUtility() {
	}

	public static AffineTransform toAffineTransform(JnAffineTransform tx) {
		double[] m = new double[6];
		// Both types use the order m00, m10, m01, m11, m02, m12, so the six values pass over
		// unchanged.
		tx.getMatrix(m);
		return new AffineTransform(m);
	}

	public static JnAffineTransform toJnAffineTransform(AffineTransform at) {
		double[] m = new double[6];
		at.getMatrix(m);
		return new JnAffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]);
	}

	public static JnPoint2D toJnPoint2D(Point2D p) {
		return new JnPoint2D.Double(p.getX(), p.getY());
	}
}
