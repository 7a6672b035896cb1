package com.ge.med.jnu;

import java.io.Serializable;

/**
 * A 4x4 matrix of doubles for homogeneous 3D transforms; points are columns transformed as
 * M * (x, y, z, 1).
 */
public class JnMatrix4d implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The elements, row by row. */
	private final double[] m = new double[16];

	/** The identity matrix. */
	public JnMatrix4d() {
		// 0, 5, 10 and 15 are the diagonal indices of the row-major array.
		m[0] = m[5] = m[10] = m[15] = 1.0;
	}

	/** Sets the 16 values, row by row. */
	public void set(double m00, double m01, double m02, double m03,
			double m10, double m11, double m12, double m13,
			double m20, double m21, double m22, double m23,
			double m30, double m31, double m32, double m33) {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
		m[12] = m30; m[13] = m31; m[14] = m32; m[15] = m33;
	}

	/**
	 * Sets this to the inverse of src (src may be this). A singular matrix throws
	 * IllegalArgumentException.
	 */
	public void invert(JnMatrix4d src) {
		// inverse works on a copy, so src may be this.
		double[] inv = inverse(src.m);
		if (inv == null) {
			throw new IllegalArgumentException("singular matrix");
		}
		// m is written only after the inverse has succeeded, so a singular src leaves this
		// unchanged.
		System.arraycopy(inv, 0, m, 0, 16);
	}

	/**
	 * The inverse of the 16 values (row by row), by Gauss-Jordan elimination with partial
	 * pivoting, or null when the matrix is singular.
	 */
	public static double[] inverse(double[] values) {
		// Cloned so that the caller's values are not reduced in place.
		double[] a = values.clone();
		double[] inv = new double[16];
		inv[0] = inv[5] = inv[10] = inv[15] = 1.0;
		for (int col = 0; col < 4; col++) {
			// Partial pivoting picks the row with the largest entry in this column, which limits
			// rounding error.
			int piv = col;
			for (int r = col + 1; r < 4; r++) {
				if (Math.abs(a[r * 4 + col]) > Math.abs(a[piv * 4 + col])) {
					piv = r;
				}
			}
			// A pivot this close to zero means the column has no usable entry left, so the matrix
			// is taken as singular.
			if (Math.abs(a[piv * 4 + col]) < 1e-300) {
				return null;
			}
			// inv gets the same row swaps, so it keeps tracking every row operation.
			if (piv != col) {
				swapRows(a, piv, col);
				swapRows(inv, piv, col);
			}
			double d = a[col * 4 + col];
			// Scales the pivot row so that its pivot becomes 1.
			for (int c = 0; c < 4; c++) {
				a[col * 4 + c] /= d;
				inv[col * 4 + c] /= d;
			}
			for (int r = 0; r < 4; r++) {
				if (r == col) {
					continue;
				}
				// Clears this column from every other row, above and below. In the end a is the
				// identity and inv is the inverse.
				double f = a[r * 4 + col];
				if (f != 0.0) {
					for (int c = 0; c < 4; c++) {
						a[r * 4 + c] -= f * a[col * 4 + c];
						inv[r * 4 + c] -= f * inv[col * 4 + c];
					}
				}
			}
		}
		return inv;
	}

	private static void swapRows(double[] a, int r1, int r2) {
		for (int c = 0; c < 4; c++) {
			double t = a[r1 * 4 + c];
			a[r1 * 4 + c] = a[r2 * 4 + c];
			a[r2 * 4 + c] = t;
		}
	}

	/** Transforms the point (pt[0], pt[1], pt[2]) in place, dividing by w when it is not 1. */
	public void transform(double[] pt) {
		double x = pt[0], y = pt[1], z = pt[2];
		double tx = m[0] * x + m[1] * y + m[2] * z + m[3];
		double ty = m[4] * x + m[5] * y + m[6] * z + m[7];
		double tz = m[8] * x + m[9] * y + m[10] * z + m[11];
		double w = m[12] * x + m[13] * y + m[14] * z + m[15];
		// Projective division; for example, w = 2 halves each coordinate. A w of 0 leaves the
		// point undivided.
		if (w != 1.0 && w != 0.0) {
			tx /= w;
			ty /= w;
			tz /= w;
		}
		pt[0] = tx;
		pt[1] = ty;
		pt[2] = tz;
	}
}
