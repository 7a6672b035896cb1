package com.ge.med.jnu.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ge.med.jnu.JnVector3d;

/**
 * Distances and intersections of points, segments and volumes.
 */
public class JnLineGeometryTest {

	private static final double EPS = 1e-9;

	@Test
	public void pointAndSegmentDistances() {
		JnPoint2D a = new JnPoint2D.Double(0, 0);
		JnPoint2D b = new JnPoint2D.Double(3, 4);
		assertEquals(5.0, a.distance(b), EPS);
		assertEquals(new JnPoint2D.Double(3, 4), b);

		JnLine2D seg = new JnLine2D(a, b);
		assertEquals(a, seg.getP1());
		assertEquals(b, seg.getP2());
		// perpendicular foot inside the segment
		assertEquals(5.0, seg.ptSegDist(new JnPoint2D.Double(4, -3)), EPS);
		// beyond an end the nearest point is the end itself
		assertEquals(5.0, seg.ptSegDist(new JnPoint2D.Double(6, 8)), EPS);
		assertEquals(0.0, seg.ptSegDist(new JnPoint2D.Double(1.5, 2)), EPS);
		// a degenerate segment measures to its single point
		assertEquals(5.0, new JnLine2D(0, 0, 0, 0).ptSegDist(b), EPS);
	}

	@Test
	public void segmentIntersections() {
		JnLine2D diag = new JnLine2D(0, 0, 10, 10);
		assertTrue(diag.intersectsLine(new JnLine2D(0, 10, 10, 0)));
		// touching at an end point counts
		assertTrue(diag.intersectsLine(new JnLine2D(10, 10, 20, 0)));
		// parallel and apart
		assertFalse(diag.intersectsLine(new JnLine2D(0, 1, 10, 11)));
		// collinear, overlapping and disjoint
		assertTrue(diag.intersectsLine(new JnLine2D(5, 5, 15, 15)));
		assertFalse(diag.intersectsLine(new JnLine2D(11, 11, 15, 15)));
		// would cross only if extended
		assertFalse(diag.intersectsLine(new JnLine2D(6, 0, 8, 1)));
	}

	@Test
	public void lineThroughVolume() {
		// a 10 x 20 x 30 box at (1, 2, 3)
		JnVector3d origin = new JnVector3d(1, 2, 3);
		JnVector3d ex = new JnVector3d(10, 0, 0);
		JnVector3d ey = new JnVector3d(0, 20, 0);
		JnVector3d ez = new JnVector3d(0, 0, 30);

		// along x through the middle, starting 4 before the box: enters at t=0.2, leaves at 0.7
		double[] t = GeomUtils.lineParallelepipedIntersection(new JnVector3d(-3, 12, 18),
				new JnVector3d(20, 0, 0), origin, ex, ey, ez);
		assertEquals(0.2, Math.min(t[0], t[1]), EPS);
		assertEquals(0.7, Math.max(t[0], t[1]), EPS);

		// a sheared box: the edges need not be orthogonal
		double[] s = GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 0.5, 0.5),
				new JnVector3d(1, 0, 0), new JnVector3d(0, 0, 0), new JnVector3d(1, 0, 0),
				new JnVector3d(1, 1, 0), new JnVector3d(0, 0, 1));
		assertEquals(0.5, Math.min(s[0], s[1]), EPS);
		assertEquals(1.5, Math.max(s[0], s[1]), EPS);

		// parallel to a face and outside: no hit; flat box: no answer
		assertNull(GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 50, 10),
				new JnVector3d(1, 0, 0), origin, ex, ey, ez));
		assertNull(GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 0, 0),
				new JnVector3d(1, 0, 0), origin, ex, ey, new JnVector3d(5, 0, 0)));
	}
}
