package com.ge.med.jnu;

import java.io.Serializable;

/**
 * A unit quaternion (x, y, z, w) representing a rotation.
 */
public class JnQuaternion implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;
	public double z;
	/**
	 * w = 1 with x, y and z at 0 is the identity rotation.
	 */
	public double w = 1.0;

	/** The identity rotation. */
	public JnQuaternion() {
	}

	/**
	 * Sets this to the rotation by angle (radians) about axis; the axis need not be of length 1.
	 * A zero axis gives the identity.
	 */
	public void set(JnVector3d axis, double angle) {
		double len = axis.length();
		if (len == 0.0) {
			x = y = z = 0.0;
			w = 1.0;
			return;
		}
		// Dividing by len normalizes the axis. The sine and cosine of half the angle then give a
		// unit quaternion.
		double s = Math.sin(angle / 2.0) / len;
		x = axis.x * s;
		y = axis.y * s;
		z = axis.z * s;
		w = Math.cos(angle / 2.0);
	}

	/** The 3x3 rotation matrix of this quaternion. */
	public JnMatrix3d build3dRotationMatrix() {
		double n = x * x + y * y + z * z + w * w;
		// Scaling by 2 / n keeps the matrix a rotation for a quaternion that is not of unit
		// length. A zero quaternion gives s = 0 and so the identity.
		double s = (n > 0.0) ? 2.0 / n : 0.0;
		double xx = x * x * s, yy = y * y * s, zz = z * z * s;
		double xy = x * y * s, xz = x * z * s, yz = y * z * s;
		double wx = w * x * s, wy = w * y * s, wz = w * z * s;
		JnMatrix3d m = new JnMatrix3d();
		m.set(1.0 - (yy + zz), xy - wz, xz + wy,
			xy + wz, 1.0 - (xx + zz), yz - wx,
			xz - wy, yz + wx, 1.0 - (xx + yy));
		return m;
	}
}
