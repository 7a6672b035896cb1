package com.ge.med.jnu.geom;

import com.ge.med.jnu.JnVector3d;

/**
 * 3D geometry helpers.
 */
public final class GeomUtils {

	private GeomUtils() {
	}

	/**
	 * Intersects the line p + t*d with the parallelepiped origin + a*e0 + b*e1 + c*e2
	 * (0 &lt;= a, b, c &lt;= 1). Returns {tEnter, tExit}, or null when the line misses it or the
	 * edges are not independent.
	 */
	public static double[] lineParallelepipedIntersection(JnVector3d p, JnVector3d d,
			JnVector3d origin, JnVector3d e0, JnVector3d e1, JnVector3d e2) {
		// Express the line in the parallelepiped's own coordinates, where it is the unit cube.
		double det = e0.x * (e1.y * e2.z - e1.z * e2.y)
				- e1.x * (e0.y * e2.z - e0.z * e2.y)
				+ e2.x * (e0.y * e1.z - e0.z * e1.y);
		// A near-zero determinant means the edges are coplanar or degenerate, so there is no solid
		// to hit.
		if (Math.abs(det) < 1e-12) {
			return null;
		}
		// The direction is solved without subtracting the origin, because it is not a position.
		double[] p0 = solve(e0, e1, e2, det, p.x - origin.x, p.y - origin.y, p.z - origin.z);
		double[] dv = solve(e0, e1, e2, det, d.x, d.y, d.z);

		double tmin = Double.NEGATIVE_INFINITY;
		double tmax = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(dv[i]) < 1e-15) {
				// Parallel to this pair of faces: inside the slab or no intersection at all.
				if (p0[i] < 0.0 || p0[i] > 1.0) {
					return null;
				}
			} else {
				// Slab method: t0 and t1 are where the line crosses coordinate 0 and coordinate 1
				// on this axis. The latest entry and the earliest exit over all axes are kept.
				double t0 = -p0[i] / dv[i];
				double t1 = (1.0 - p0[i]) / dv[i];
				tmin = Math.max(tmin, Math.min(t0, t1));
				tmax = Math.min(tmax, Math.max(t0, t1));
			}
		}
		// An empty overlap is a miss. A direction that is zero on every axis leaves tmin infinite
		// and also gives null. Example: a unit cube with p = (-1, .5, .5) and d = (1, 0, 0) gives
		// {1, 2}.
		if (tmin > tmax || Double.isInfinite(tmin)) {
			return null;
		}
		return new double[] {tmin, tmax};
	}

	/** Solves [e0 e1 e2] * (a, b, c) = (x, y, z) by Cramer's rule. */
	private static double[] solve(JnVector3d e0, JnVector3d e1, JnVector3d e2, double det,
			double x, double y, double z) {
		double a = (x * (e1.y * e2.z - e1.z * e2.y)
				- e1.x * (y * e2.z - z * e2.y)
				+ e2.x * (y * e1.z - z * e1.y)) / det;
		double b = (e0.x * (y * e2.z - z * e2.y)
				- x * (e0.y * e2.z - e0.z * e2.y)
				+ e2.x * (e0.y * z - e0.z * y)) / det;
		double c = (e0.x * (e1.y * z - e1.z * y)
				- e1.x * (e0.y * z - e0.z * y)
				+ x * (e0.y * e1.z - e0.z * e1.y)) / det;
		return new double[] {a, b, c};
	}
}
