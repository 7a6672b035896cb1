/*
 * Checks that RoundCornerRectangle takes a separate diameter for each corner, by testing points
 * just inside each corner, and that diameters too large for the rectangle are scaled down so the
 * shape stays within its bounds.
 */
package com.ge.med.iungo.shape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundCornerRectangleTest {

    @Test
    public void eachCornerHasItsOwnRadius() {
        // diameters: top-left 20, bottom-left 0, bottom-right 0, top-right 8
        RoundCornerRectangle r = new RoundCornerRectangle(0, 0, 100, 50,
                new double[] { 20, 0, 0, 8 }, new double[] { 20, 0, 0, 8 });
        assertFalse(r.contains(1, 1));       // cut off by the top-left arc
        assertTrue(r.contains(0.5, 49.5));   // square bottom-left corner
        assertTrue(r.contains(99.5, 49.5));  // square bottom-right corner
        assertFalse(r.contains(99.5, 0.5));  // small top-right arc
        // (97, 3) is about 1.4 from the centre (96, 4) of the radius-4 top-right arc, so it is
        // inside, while (99.5, 0.5) is about 4.95 away and outside.
        assertTrue(r.contains(97, 3));
        assertTrue(r.contains(50, 25));
    }

    @Test
    public void tooLargeRadiiAreScaledDown() {
        RoundCornerRectangle r = new RoundCornerRectangle(0, 0, 10, 10,
                new double[] { 40, 40, 40, 40 }, new double[] { 40, 40, 40, 40 });
        // Diameters of 40 on a 10x10 box would overlap, so they are shrunk; the centre stays
        // inside and the width does not exceed 10.
        assertTrue(r.contains(5, 5));
        assertTrue(r.getBounds2D().getWidth() <= 10.0001);
    }
}
