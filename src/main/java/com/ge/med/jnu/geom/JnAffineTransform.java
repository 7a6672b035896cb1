package com.ge.med.jnu.geom;

import java.io.Serializable;

/**
 * A 2D affine transform: x' = m00*x + m01*y + m02, y' = m10*x + m11*y + m12. Composition
 * follows java.awt.geom.AffineTransform: concatenate(T) applies T first, preConcatenate(T) last.
 */
public class JnAffineTransform implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as the identity; m02 and m12 are the translation.
	 */
	private double m00 = 1.0;
	private double m10;
	private double m01;
	private double m11 = 1.0;
	private double m02;
	private double m12;

	/** The identity transform. */
	public JnAffineTransform() {
	}

	public JnAffineTransform(JnAffineTransform tx) {
		setTransform(tx);
	}

	/** The transform of the six values, in the order of getMatrix. */
	public JnAffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
		// The arguments go column by column, as in getMatrix, not row by row.
		setTransform(m00, m10, m01, m11, m02, m12);
	}

	public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
		this.m00 = m00;
		this.m10 = m10;
		this.m01 = m01;
		this.m11 = m11;
		this.m02 = m02;
		this.m12 = m12;
	}

	public void setTransform(JnAffineTransform tx) {
		setTransform(tx.m00, tx.m10, tx.m01, tx.m11, tx.m02, tx.m12);
	}

	/** Writes {m00, m10, m01, m11, m02, m12} into the first six values of flatmatrix. */
	public void getMatrix(double[] flatmatrix) {
		flatmatrix[0] = m00;
		flatmatrix[1] = m10;
		flatmatrix[2] = m01;
		flatmatrix[3] = m11;
		flatmatrix[4] = m02;
		flatmatrix[5] = m12;
	}

	public double getTranslateX() {
		return m02;
	}

	public double getTranslateY() {
		return m12;
	}

	public void setToIdentity() {
		setTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0);
	}

	public void setToTranslation(double tx, double ty) {
		setTransform(1.0, 0.0, 0.0, 1.0, tx, ty);
	}

	/** Sets this to the rotation by theta radians about the origin. */
	public void setToRotation(double theta) {
		double s = Math.sin(theta);
		double c = Math.cos(theta);
		// (c, s) is the first column, so a positive theta turns the x axis towards the y axis.
		setTransform(c, s, -s, c, 0.0, 0.0);
	}

	/** this = this * T, T applied first. */
	public void concatenate(JnAffineTransform t) {
		// All six values are computed from the old ones before setTransform writes, so t may be
		// this.
		double n00 = m00 * t.m00 + m01 * t.m10;
		double n01 = m00 * t.m01 + m01 * t.m11;
		double n02 = m00 * t.m02 + m01 * t.m12 + m02;
		double n10 = m10 * t.m00 + m11 * t.m10;
		double n11 = m10 * t.m01 + m11 * t.m11;
		double n12 = m10 * t.m02 + m11 * t.m12 + m12;
		setTransform(n00, n10, n01, n11, n02, n12);
	}

	/** this = T * this, T applied last. */
	public void preConcatenate(JnAffineTransform t) {
		// All six values are computed before setTransform writes, so t may be this.
		double n00 = t.m00 * m00 + t.m01 * m10;
		double n01 = t.m00 * m01 + t.m01 * m11;
		double n02 = t.m00 * m02 + t.m01 * m12 + t.m02;
		double n10 = t.m10 * m00 + t.m11 * m10;
		double n11 = t.m10 * m01 + t.m11 * m11;
		double n12 = t.m10 * m02 + t.m11 * m12 + t.m12;
		setTransform(n00, n10, n01, n11, n02, n12);
	}

	/** Concatenates a translation (applied before this). */
	public void translate(double tx, double ty) {
		// Only the translation changes; the offset goes through the linear part. For example, a
		// scale of 2 with translate(3, 0) adds 6 to m02.
		m02 = m00 * tx + m01 * ty + m02;
		m12 = m10 * tx + m11 * ty + m12;
	}

	/** Concatenates a scaling (applied before this). */
	public void scale(double sx, double sy) {
		// Scales the columns, so the scaling acts on the input coordinates before the current
		// transform.
		m00 *= sx;
		m10 *= sx;
		m01 *= sy;
		m11 *= sy;
	}

	/** Concatenates a rotation by theta radians about (cx, cy). */
	public void rotate(double theta, double cx, double cy) {
		// Each step applies before the previous ones, so points move to the origin, rotate, then
		// move back to (cx, cy).
		translate(cx, cy);
		JnAffineTransform r = new JnAffineTransform();
		r.setToRotation(theta);
		concatenate(r);
		translate(-cx, -cy);
	}

	/**
	 * Transforms src into dst and returns dst; a null dst gets a new point. src and dst may be the
	 * same point.
	 */
	public JnPoint2D transform(JnPoint2D src, JnPoint2D dst) {
		if (dst == null) {
			dst = new JnPoint2D.Double();
		}
		// src is read before dst is written, so they may be the same point.
		double x = src.getX();
		double y = src.getY();
		dst.setLocation(m00 * x + m01 * y + m02, m10 * x + m11 * y + m12);
		return dst;
	}

	public boolean equals(Object o) {
		if (!(o instanceof JnAffineTransform)) {
			return false;
		}
		JnAffineTransform t = (JnAffineTransform) o;
		// Exact comparison of all six values, with no tolerance.
		return m00 == t.m00 && m10 == t.m10 && m01 == t.m01 && m11 == t.m11 && m02 == t.m02 && m12 == t.m12;
	}

	public int hashCode() {
		long b = Double.doubleToLongBits(m00);
		b = b * 31 + Double.doubleToLongBits(m10);
		b = b * 31 + Double.doubleToLongBits(m01);
		b = b * 31 + Double.doubleToLongBits(m11);
		b = b * 31 + Double.doubleToLongBits(m02);
		b = b * 31 + Double.doubleToLongBits(m12);
		return (int) b ^ (int) (b >> 32);
	}

	public String toString() {
		return "JnAffineTransform[[" + m00 + ", " + m01 + ", " + m02 + "], [" + m10 + ", " + m11 + ", " + m12 + "]]";
	}
}
