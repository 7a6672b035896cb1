package com.ge.med.jnu.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpSlice;

/**
 * Points and segments of slices in image coordinates, and lines through volumes.
 */
public class JnLineGeometryTest {

	private static final double EPS = 1e-9;

	@Test
	public void sliceCrossingsInImageCoordinates() {
		byte ras = 2;
		// an 11 x 11 pixel axial slice over 10 x 10 mm: pixel centres on half-integers
		XpSlice axial = new XpSlice(new CPoint(0, 0, 0, ras), new CPoint(10, 0, 0, ras),
				new CPoint(10, 10, 0, ras), 11, 11);
		// The corners map to pixel centres. Eleven pixels over 10 mm put the centres 1 mm apart,
		// so 4 mm lands at 4.5.
		assertEquals(new JnPoint2D.Double(0.5, 0.5), axial.transformToSlice(new CPoint(0, 0, 0, ras)));
		assertEquals(new JnPoint2D.Double(4.5, 7.5), axial.transformToSlice(new CPoint(4, 7, 0, ras)));

		// a sagittal slice at x = 4 crosses it along its whole extent, which may run off the image
		XpSlice sagittal = new XpSlice(new CPoint(4, -5, 5, ras), new CPoint(4, 15, 5, ras),
				new CPoint(4, 15, -5, ras), 11, 11);
		// The segment covers the sagittal slice's full span from -5 to 15 mm and is not clipped to
		// the 11 pixels.
		JnPoint2D[] cut = axial.getJnIntersection(sagittal);
		assertEquals(new JnPoint2D.Double(4.5, -4.5), cut[0]);
		assertEquals(new JnPoint2D.Double(4.5, 15.5), cut[1]);

		// a parallel slice gives a zero-length segment at the origin
		JnPoint2D[] none = axial.getJnIntersection(new XpSlice(new CPoint(0, 0, 3, ras),
				new CPoint(10, 0, 3, ras), new CPoint(10, 10, 3, ras), 11, 11));
		// A parallel slice yields an array, not null, so callers must check for equal ends.
		assertEquals(none[0], none[1]);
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
		// The parameters may come back in either order. Here -3 + 20t reaches 1 at t=0.2 and 11 at
		// t=0.7.
		assertEquals(0.2, Math.min(t[0], t[1]), EPS);
		assertEquals(0.7, Math.max(t[0], t[1]), EPS);

		// a sheared box: the edges need not be orthogonal
		double[] s = GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 0.5, 0.5),
				new JnVector3d(1, 0, 0), new JnVector3d(0, 0, 0), new JnVector3d(1, 0, 0),
				new JnVector3d(1, 1, 0), new JnVector3d(0, 0, 1));
		// The y value 0.5 fixes the ey coefficient at 0.5, so x must run from 0.5 to 1.5 to stay
		// within the box.
		assertEquals(0.5, Math.min(s[0], s[1]), EPS);
		assertEquals(1.5, Math.max(s[0], s[1]), EPS);

		// parallel to a face and outside: no hit; flat box: no answer
		assertNull(GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 50, 10),
				new JnVector3d(1, 0, 0), origin, ex, ey, ez));
		// A flat box also returns null, the same as a miss, so the two cases look alike to
		// callers.
		assertNull(GeomUtils.lineParallelepipedIntersection(new JnVector3d(0, 0, 0),
				new JnVector3d(1, 0, 0), origin, ex, ey, new JnVector3d(5, 0, 0)));
	}
}
