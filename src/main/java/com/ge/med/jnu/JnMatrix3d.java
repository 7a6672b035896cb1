package com.ge.med.jnu;

import java.io.Serializable;

/**
 * A 3x3 matrix of doubles; mRC is the element at row R, column C. Vectors are columns and are
 * transformed as M * v.
 */
public class JnMatrix3d implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public fields; set writes all nine of them at once.
	 */
	public double m00, m01, m02;
	public double m10, m11, m12;
	public double m20, m21, m22;

	/** A zero matrix. */
	public JnMatrix3d() {
	}

	/** The matrix of the 9 values given row by row. */
	public JnMatrix3d(double[] v) {
		set(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
	}

	/** Sets the 9 values, row by row. */
	public void set(double m00, double m01, double m02,
			double m10, double m11, double m12,
			double m20, double m21, double m22) {
		this.m00 = m00; this.m01 = m01; this.m02 = m02;
		this.m10 = m10; this.m11 = m11; this.m12 = m12;
		this.m20 = m20; this.m21 = m21; this.m22 = m22;
	}

	public void setIdentity() {
		set(1, 0, 0, 0, 1, 0, 0, 0, 1);
	}

	/** Sets this to the rotation by angle (radians) about the z axis. */
	public void rotZ(double angle) {
		// A positive angle turns x towards y; for example, pi/2 maps (1, 0, 0) to (0, 1, 0).
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		set(c, -s, 0, s, c, 0, 0, 0, 1);
	}

	/** this = this * m. */
	public void mul(JnMatrix3d m) {
		// This works with this as an operand because mul(a, b) computes all nine values as
		// arguments before set assigns any of them.
		mul(this, m);
	}

	/** this = a * b; a or b may be this. */
	public void mul(JnMatrix3d a, JnMatrix3d b) {
		set(a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20,
			a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21,
			a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22,
			a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20,
			a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21,
			a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22,
			a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20,
			a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21,
			a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22);
	}

	/** result = this * v; result may be v. */
	public void transform(JnVector3d v, JnVector3d result) {
		// The components go to locals first, so result may be v.
		double x = m00 * v.x + m01 * v.y + m02 * v.z;
		double y = m10 * v.x + m11 * v.y + m12 * v.z;
		double z = m20 * v.x + m21 * v.y + m22 * v.z;
		result.set(x, y, z);
	}

	public String toString() {
		return "[" + m00 + ", " + m01 + ", " + m02 + "; " + m10 + ", " + m11 + ", " + m12 + "; "
				+ m20 + ", " + m21 + ", " + m22 + "]";
	}
}
