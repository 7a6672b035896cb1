package com.ge.med.jnu.geom;

import static org.junit.Assert.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import org.junit.Test;

/**
 * Rules of the 2D transforms the display builds image-to-screen mappings from.
 */
public class JnAffineTransformTest {

	private static final double EPS = 1e-9;

	private static JnPoint2D apply(JnAffineTransform t, double x, double y) {
		return t.transform(new JnPoint2D.Double(x, y), null);
	}

	private static void assertPoint(double x, double y, JnPoint2D p) {
		assertEquals(x, p.getX(), EPS);
		assertEquals(y, p.getY(), EPS);
	}

	@Test
	public void compositionAppliesInTheDocumentedOrder() {
		// concatenate(T): T is applied first; preConcatenate(T): T is applied last.
		JnAffineTransform scale = new JnAffineTransform();
		scale.scale(2, 3);
		JnAffineTransform move = new JnAffineTransform();
		move.setToTranslation(10, 20);

		JnAffineTransform moveThenScale = new JnAffineTransform(scale);
		// Here (1,1) is first moved to (11,21) and then scaled to (22,63).
		moveThenScale.concatenate(move);
		assertPoint(22, 63, apply(moveThenScale, 1, 1));

		JnAffineTransform scaleThenMove = new JnAffineTransform(scale);
		// Here (1,1) is first scaled to (2,3) and then moved to (12,23).
		scaleThenMove.preConcatenate(move);
		assertPoint(12, 23, apply(scaleThenMove, 1, 1));

		// The viewport mapping: centre of a 100x50 image lands on the viewport centre (200, 150)
		// whatever the zoom and rotation.
		JnAffineTransform tx = new JnAffineTransform();
		// Each call multiplies on the right, so a point meets these steps in reverse: shift the
		// centre to the origin, rotate, scale by 1.5, then move to (200,150).
		tx.translate(200, 150);
		tx.scale(1.5, 1.5);
		JnAffineTransform rot = new JnAffineTransform();
		rot.setToRotation(Math.PI / 2);
		tx.concatenate(rot);
		tx.translate(-50, -25);
		assertPoint(200, 150, apply(tx, 50, 25));
		// one pixel right of the centre goes 1.5 pixels down after a quarter turn
		assertPoint(200, 151.5, apply(tx, 51, 25));

		// rotate about a point keeps that point fixed; a horizontal flip mirrors x only
		JnAffineTransform r = new JnAffineTransform();
		// A half turn about (5,5) sends (0,0) to the opposite side of that point, which is
		// (10,10).
		r.rotate(Math.PI, 5, 5);
		assertPoint(5, 5, apply(r, 5, 5));
		assertPoint(10, 10, apply(r, 0, 0));
		JnAffineTransform flip = new JnAffineTransform(-1, 0, 0, 1, 0, 0);
		assertPoint(-3, 4, apply(flip, 3, 4));

		// the same operations agree with java.awt.geom.AffineTransform
		AffineTransform awt = ConversionUtility.toAffineTransform(tx);
		Point2D q = awt.transform(new Point2D.Double(7, -2), null);
		assertPoint(q.getX(), q.getY(), apply(tx, 7, -2));
		double[] m = new double[6];
		// The translation comes last in the six values, at indices 4 and 5.
		tx.getMatrix(m);
		assertEquals(tx.getTranslateX(), m[4], EPS);
		assertEquals(tx.getTranslateY(), m[5], EPS);
	}

	@Test
	public void inverseUndoesTheTransform() throws NoninvertibleTransformException {
		JnAffineTransform tx = new JnAffineTransform();
		tx.translate(30, -12);
		tx.rotate(0.7, 4, 9);
		tx.scale(2.5, 0.5);

		// AWT's createInverse throws NoninvertibleTransformException for a singular matrix.
		JnAffineTransform inv = ConversionUtility.toJnAffineTransform(
				ConversionUtility.toAffineTransform(tx).createInverse());
		JnAffineTransform both = new JnAffineTransform(tx);
		// tx times its inverse must give the identity, flattened as 1,0,0,1,0,0.
		both.concatenate(inv);
		double[] m = new double[6];
		both.getMatrix(m);
		double[] identity = {1, 0, 0, 1, 0, 0};
		for (int i = 0; i < 6; i++) {
			assertEquals(identity[i], m[i], EPS);
		}
		JnPoint2D p = apply(tx, 3, 8);
		// With the same point as source and destination, the result overwrites the input.
		assertPoint(3, 8, inv.transform(p, p));

		// setToIdentity resets and setTransform copies
		JnAffineTransform copy = new JnAffineTransform();
		copy.setTransform(tx);
		// A separate object compares equal, so equals compares matrix values.
		assertEquals(tx, copy);
		copy.setToIdentity();
		assertPoint(3, 8, apply(copy, 3, 8));
	}
}
