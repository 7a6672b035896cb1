package com.ge.med.jnu;

import java.io.Serializable;

/**
 * A 3D vector (x, y, z) of doubles, with vector algebra on vectors and on double[3] arrays.
 */
public class JnVector3d implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;
	public double z;

	public JnVector3d() {
	}

	public JnVector3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Takes the first three values of the array. */
	public JnVector3d(double[] v) {
		// Values after the third are ignored.
		this(v[0], v[1], v[2]);
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(JnVector3d v) {
		set(v.x, v.y, v.z);
	}

	/** A new array {x, y, z}. */
	public double[] toArray() {
		return new double[] {x, y, z};
	}

	/** A new array {x, y, z}. */
	public double[] generateArray() {
		return toArray();
	}

	public double lengthSquared() {
		return x * x + y * y + z * z;
	}

	public double length() {
		return Math.sqrt(lengthSquared());
	}

	/** Same as length(). */
	public double magnitude() {
		return length();
	}

	/** Makes this vector of length 1 (a zero vector is left as it is); returns this. */
	public JnVector3d normalize() {
		double len = length();
		if (len > 0.0) {
			x /= len;
			y /= len;
			z /= len;
		}
		return this;
	}

	public void scale(double s) {
		x *= s;
		y *= s;
		z *= s;
	}

	/** Same as scale(s). */
	public void multiplyBy(double s) {
		scale(s);
	}

	/** this = this + s * v, v being an array of three values. */
	public void scaleAdd(double s, double[] v) {
		// v must hold at least three values.
		x += s * v[0];
		y += s * v[1];
		z += s * v[2];
	}

	public double dot(JnVector3d v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/** The angle between this vector and v in radians, 0 to pi. */
	public double angle(JnVector3d v) {
		// A vector of zero length on either side gives an angle of 0.
		double d = length() * v.length();
		if (d == 0.0) {
			return 0.0;
		}
		double c = dot(v) / d;
		// Rounding can push the cosine just past ±1, where acos returns NaN.
		if (c > 1.0) {
			c = 1.0;
		} else if (c < -1.0) {
			c = -1.0;
		}
		return Math.acos(c);
	}

	/** this = this - v; returns this. */
	public JnVector3d sub(JnVector3d v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
		return this;
	}

	/** this = a - b; returns this. */
	public JnVector3d sub(JnVector3d a, JnVector3d b) {
		set(a.x - b.x, a.y - b.y, a.z - b.z);
		return this;
	}

	public boolean equals(Object o) {
		if (!(o instanceof JnVector3d)) {
			return false;
		}
		JnVector3d v = (JnVector3d) o;
		// Exact comparison of the components, with no tolerance.
		return x == v.x && y == v.y && z == v.z;
	}

	public int hashCode() {
		long b = Double.doubleToLongBits(x);
		b = 31 * b + Double.doubleToLongBits(y);
		b = 31 * b + Double.doubleToLongBits(z);
		return (int) (b ^ (b >>> 32));
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}

	// ---- static forms ----

	/** result = a x b; result may be a or b. */
	public static void cross(JnVector3d a, JnVector3d b, JnVector3d result) {
		// All three components are computed before set, so result may be a or b.
		double cx = a.y * b.z - a.z * b.y;
		double cy = a.z * b.x - a.x * b.z;
		double cz = a.x * b.y - a.y * b.x;
		result.set(cx, cy, cz);
	}

	/** A new vector a x b. */
	public static JnVector3d cross(JnVector3d a, JnVector3d b) {
		JnVector3d r = new JnVector3d();
		cross(a, b, r);
		return r;
	}

	/** A new vector a x b of two arrays of three values. */
	public static JnVector3d cross(double[] a, double[] b) {
		// Only the first three values of each array are used.
		return cross(new JnVector3d(a), new JnVector3d(b));
	}

	public static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static double length(double[] v) {
		return Math.sqrt(dot(v, v));
	}

	/** Makes v of length 1 in place; a zero vector is left as it is. */
	public static void normalize(double[] v) {
		double len = length(v);
		if (len > 0.0) {
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
	}

	/** v = s * v in place. */
	public static void scale(double[] v, double s) {
		v[0] *= s;
		v[1] *= s;
		v[2] *= s;
	}

	/** result = a - b; result may be a or b. */
	public static void sub(double[] a, double[] b, double[] result) {
		// Each component reads a and b before it writes result, so the arrays may be the same.
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
		result[2] = a[2] - b[2];
	}
}
