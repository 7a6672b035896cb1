/*
 * Checks that rectangle, ellipse, circle, polygon and point ROIs measure an image through its
 * pixel spacing and rescale. A synthetic image is built whose stored pixel value equals its
 * column, which makes every expected value easy to derive by hand. Each ROI gets its image through
 * setImage, and only then do its statistics, areas and values use that image. A clone starts with
 * no image until one is set again.
 */
package com.ge.med.cse.cvf.roi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpSlice;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

import org.junit.Test;

/**
 * The ROIs measure the pixels of the image they lie on, with its spacing and rescale.
 */
public class CvRoiStatisticsTest {

    private static final double EPS = 1e-6;

    /** 20 x 20 image whose pixel (x, y) stores x, 0.5 by 0.25 mm pixels, rescale 2x - 10 */
    private static XpImage image() {
        // The image is unsigned 16-bit, so each stored column index from 0 to 19 is kept exactly.
        final BufferedImage bi = new BufferedImage(20, 20, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster r = bi.getRaster();
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                r.setSample(x, y, 0, x);
            }
        }
        // Only the pixel data, the spacing (0.5 mm across, 0.25 mm down) and the rescale (slope 2,
        // intercept -10) feed the expected numbers below; the window and azimuth values are not
        // checked.
        return new XpImage() {
            public RenderedImage getPixelData() {
                return bi;
            }

            public XpSlice getSlice() {
                return null;
            }

            public double getDefaultWindowWidth() {
                return 100;
            }

            public double getDefaultWindowLevel() {
                return 50;
            }

            public double getPixelDimensionX() {
                return 0.5;
            }

            public double getPixelDimensionY() {
                return 0.25;
            }

            public double getRescaleIntercept() {
                return -10;
            }

            public double getRescaleSlope() {
                return 2;
            }

            public double getAzimuth() {
                return 0;
            }
        };
    }

    @Test
    public void rectangleStatisticsAndArea() {
        // The rectangle starts at x 2 and y 3 and is 4 wide and 5 high, so it covers columns 2 to
        // 5 and rows 3 to 7, which is 4 by 5 = 20 pixels.
        CvRectangularRoi.Rectangle roi = new CvRectangularRoi.Rectangle(new Rectangle2D.Double(2, 3, 4, 5));
        roi.setImage(image());
        XpPixelStatistics ps = roi.getPixelStatistics();
        // columns 2..5, five rows: stored 2..5, rescaled 2x-10 gives -6..0
        assertEquals(20, ps.getNumPixels());
        assertEquals(-6, ps.getMin(), EPS);
        assertEquals(0, ps.getMax(), EPS);
        assertEquals(-3, ps.getMean(), EPS);
        // sample standard deviation of -6,-4,-2,0 five times each
        double sd = Math.sqrt((5 * (9 + 1 + 1 + 9)) / 19.0);
        assertEquals(sd, ps.getStdDev(), EPS);
        // The area is 4 px at 0.5 mm by 5 px at 0.25 mm, so 2 mm by 1.25 mm = 2.5 mm²; the length
        // is the perimeter, 2 × 3.25 = 6.5 mm.
        assertEquals(4 * 0.5 * 5 * 0.25, roi.getIdealArea(), EPS);
        assertEquals(2 * (4 * 0.5 + 5 * 0.25), roi.getLength(), EPS);
    }

    @Test
    public void ellipseAndCircleAreas() {
        CvRectangularRoi.Ellipse e = new CvRectangularRoi.Ellipse(new Ellipse2D.Double(0, 0, 8, 4));
        e.setImage(image());
        // The semi-axes are 4 px × 0.5 = 2 mm and 2 px × 0.25 = 0.5 mm, so the area is π × 2 × 0.5
        // = π mm².
        assertEquals(Math.PI * 4 * 0.5 * 2 * 0.25, e.getIdealArea(), EPS);
        // An 8 by 6 frame given to a circle ends up with 6 by 6 bounds, so a circle is kept round
        // on the smaller side.
        CvRectangularRoi.Circle c = new CvRectangularRoi.Circle(new Ellipse2D.Double(0, 0, 8, 6));
        assertEquals(6, c.getBounds2D().getWidth(), EPS);
        assertEquals(6, c.getBounds2D().getHeight(), EPS);
        // The clone must stay a Circle and not fall back to the general ellipse type.
        Object copy = c.clone();
        assertEquals(CvRectangularRoi.Circle.class, copy.getClass());
    }

    @Test
    public void polygonLineAngleAndArea() {
        CvPolygonRoi line = new CvPolygonRoi(new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(6, 8) });
        line.setImage(image());
        // 6 px at 0.5 mm is 3 mm and 8 px at 0.25 mm is 2 mm, so the line is √13 mm long.
        assertEquals(Math.hypot(6 * 0.5, 8 * 0.25), line.getLength(), EPS);
        CvPolygonRoi angle = new CvPolygonRoi(new Point2D[] { new Point2D.Double(10, 0), new Point2D.Double(0, 0),
            new Point2D.Double(0, 10) });
        assertEquals(90, Math.toDegrees(angle.getAngle()), EPS);
        CvPolygonRoi poly = new CvPolygonRoi(new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(10, 0),
            new Point2D.Double(10, 10), new Point2D.Double(0, 10) });
        poly.setImage(image());
        // The four points start as an open polyline, which encloses no area.
        assertEquals(0, poly.getArea(), EPS);
        poly.setClosed(true);
        // Once closed, the 10 by 10 px square is 5 mm by 2.5 mm = 12.5 mm², and it covers exactly
        // 100 pixels.
        assertEquals(100 * 0.5 * 0.25, poly.getArea(), EPS);
        assertEquals(100, poly.getPixelStatistics().getNumPixels());
    }

    @Test
    public void aCopyMeasuresTheImageItIsPutOn() {
        CvRectangularRoi.Rectangle roi = new CvRectangularRoi.Rectangle(new Rectangle2D.Double(2, 3, 4, 5));
        roi.setImage(image());
        CvRectangularRoi.Rectangle copy = (CvRectangularRoi.Rectangle) roi.clone();
        // The clone does not carry the image over, and without an image it reports zero pixels
        // instead of failing.
        assertNull(copy.getImage());
        assertEquals(0, copy.getPixelStatistics().getNumPixels());
        copy.setImage(image());
        assertEquals(-3, copy.getPixelStatistics().getMean(), EPS);
    }

    @Test
    public void pointReportsItsPixel() {
        CvPointRoi p = new CvPointRoi(new Point2D.Double(7.6, 3.2));
        p.setImage(image());
        // x 7.6 falls in pixel column 7, which stores 7 and rescales to 2 × 7 − 10 = 4.
        assertEquals(2 * 7 - 10, p.getValue(), EPS);
    }

    @Test
    public void pointFollowsSmallDragSteps() {
        CvPointRoi p = new CvPointRoi(new Point2D.Double(7.6, 3.2));
        p.setImage(image());
        // a zoomed view moves the pointer by less than a pixel per event
        for (int i = 0; i < 3; i++) {
            // The three steps of 0.4 must add up to 1.2, moving x from 7.6 to 8.8, which is column
            // 8 (value 6). If each step were rounded to whole pixels, the point would never move.
            p.dragMouse(new CPoint(0.4, 0, 0, (byte) 0));
        }
        assertEquals(2 * 8 - 10, p.getValue(), EPS);
        for (int i = 0; i < 3; i++) {
            p.dragMouse(new CPoint(-0.4, 0, 0, (byte) 0));
        }
        assertEquals(2 * 7 - 10, p.getValue(), EPS);
    }
}
