package com.ge.med.cse.cvf.roi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Length, angle, area, pixel value and calibration rules of the ROIs.
 */
public class CvRoiMeasureTest {

    /**
     * Tolerance for values that are exact in decimal but may pick up rounding in the sums.
     */
    private static final double EPS = 1e-9;

    private static Point2D p(double x, double y) {
        return new Point2D.Double(x, y);
    }

    @Test
    public void lengthUsesPixelSpacingPerAxis() {
        // 3 by 4 pixels at 0.5 mm square is a 2.5 mm line
        assertEquals(2.5, CvRoiMeasure.length(Arrays.asList(p(0, 0), p(3, 4)), false, 0.5, 0.5), EPS);
        // non-square pixels: 10 px across at 0.2 mm and 10 px down at 0.4 mm
        assertEquals(Math.hypot(2, 4), CvRoiMeasure.length(Arrays.asList(p(0, 0), p(10, 10)), false, 0.2, 0.4), EPS);
        // a closed square adds its closing edge
        List<Point2D> sq = Arrays.asList(p(0, 0), p(10, 0), p(10, 10), p(0, 10));
        // Open, the square sums only three edges: 10 + 10 + 10 = 30 mm.
        assertEquals(30, CvRoiMeasure.length(sq, false, 1, 1), EPS);
        // Closed, the edge from (0, 10) back to (0, 0) is added: 30 + 10 = 40 mm.
        assertEquals(40, CvRoiMeasure.length(sq, true, 1, 1), EPS);
    }

    @Test
    public void angleAtTheVertex() {
        assertEquals(90, Math.toDegrees(CvRoiMeasure.angle(p(10, 0), p(0, 0), p(0, 10), 1, 1)), EPS);
        assertEquals(45, Math.toDegrees(CvRoiMeasure.angle(p(10, 0), p(0, 0), p(10, 10), 1, 1)), EPS);
        // Arms on opposite sides give 180, so the result spans 0 to 180 degrees.
        assertEquals(180, Math.toDegrees(CvRoiMeasure.angle(p(-5, 0), p(0, 0), p(5, 0), 1, 1)), EPS);
        // pixels twice as tall as wide make the 45 degree pixel diagonal steeper
        assertEquals(Math.toDegrees(Math.atan2(2, 1)), Math.toDegrees(CvRoiMeasure.angle(p(10, 0), p(0, 0), p(10, 10), 1, 2)), EPS);
        // a zero length arm has no angle
        assertEquals(0, CvRoiMeasure.angle(p(0, 0), p(0, 0), p(3, 3), 1, 1), EPS);
    }

    @Test
    public void lineAngleAgainstTheHorizontal() {
        assertEquals(0, Math.toDegrees(CvRoiMeasure.lineAngle(p(0, 0), p(10, 0), 1, 1)), EPS);
        // image rows grow downwards, so a line going up to the right is +45 degrees
        assertEquals(45, Math.toDegrees(CvRoiMeasure.lineAngle(p(0, 10), p(10, 0), 1, 1)), EPS);
        // Going down to the right reads 135 here, not -45.
        assertEquals(135, Math.toDegrees(CvRoiMeasure.lineAngle(p(0, 0), p(10, 10), 1, 1)), EPS);
        // Drawn from bottom to top, a vertical line reads 90.
        assertEquals(90, Math.toDegrees(CvRoiMeasure.lineAngle(p(5, 10), p(5, 0), 1, 1)), EPS);
    }

    @Test
    public void areasInSquareMillimetres() {
        List<Point2D> tri = Arrays.asList(p(0, 0), p(4, 0), p(0, 3));
        assertEquals(6, CvRoiMeasure.polygonArea(tri, 1, 1), EPS);
        // Area scales by both spacings: 6 px² × 0.5 × 2 = 6 mm².
        assertEquals(6 * 0.5 * 2, CvRoiMeasure.polygonArea(tri, 0.5, 2), EPS);
        // order of the points does not change the area
        assertEquals(6, CvRoiMeasure.polygonArea(Arrays.asList(p(0, 3), p(4, 0), p(0, 0)), 1, 1), EPS);
        // Two points enclose nothing, so the area is 0.
        assertEquals(0, CvRoiMeasure.polygonArea(Arrays.asList(p(0, 0), p(4, 0)), 1, 1), EPS);
        // 20 × 10 = 200 px at 0.5 × 0.5 mm each is 50 mm².
        assertEquals(200 * 0.25, CvRoiMeasure.rectangleArea(20, 10, 0.5, 0.5), EPS);
        // Semi-axes are 20 px × 0.5 = 10 mm and 10 px × 1 = 10 mm, so π × 10 × 10.
        assertEquals(Math.PI * 100, CvRoiMeasure.ellipseArea(40, 20, 0.5, 1), EPS);
    }

    @Test
    public void pixelValueAppliesRescaleAndSign() {
        // An unsigned 16-bit raster, so 0xFFFF can be stored as is.
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster r = img.getRaster();
        r.setSample(2, 1, 0, 0xFFFF);
        r.setSample(1, 2, 0, 100);
        // stored 0xFFFF is -1 when signed, 65535 when not
        assertEquals(-1 * 2 - 1024, CvRoiMeasure.pixelValue(r, 2, -1024, true, 2.7, 1.2), EPS);
        // The same stored sample read unsigned, with slope 1 and intercept 0.
        assertEquals(65535, CvRoiMeasure.pixelValue(r, 1, 0, false, 2, 1), EPS);
        // 1.9 and 2.0 fall in column 1, row 2, which holds 100.
        assertEquals(100, CvRoiMeasure.pixelValue(r, 1, 0, true, 1.9, 2.0), EPS);
        // x = 4 is one past the last column of a 4 pixel wide image.
        assertTrue(Double.isNaN(CvRoiMeasure.pixelValue(r, 1, 0, true, 4, 0)));
        // -0.5 is left of column 0; truncating it toward zero would wrongly land inside.
        assertTrue(Double.isNaN(CvRoiMeasure.pixelValue(r, 1, 0, true, -0.5, 0)));
    }

    @Test
    public void calibrationMakesTheLineMeasureTheKnownLength() {
        // a 200 pixel line over a 50 mm object: 0.25 mm per pixel
        double f = CvRoiMeasure.calibrationFactor(200, 50);
        // 50 mm / 200 px = 0.25 mm per pixel.
        assertEquals(0.25, f, EPS);
        assertEquals(50, CvRoiMeasure.length(Arrays.asList(p(0, 0), p(200, 0)), false, f, f), EPS);
        // A zero pixel length, a zero known length or NaN gives -1 rather than a factor.
        assertEquals(-1, CvRoiMeasure.calibrationFactor(0, 50), EPS);
        assertEquals(-1, CvRoiMeasure.calibrationFactor(200, 0), EPS);
        assertEquals(-1, CvRoiMeasure.calibrationFactor(200, Double.NaN), EPS);
    }
}
