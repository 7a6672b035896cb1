/*
 * Tests XpStatisticsRoi and XpFreeHandRoi against one small rescaled image. Each ROI is given the
 * image and then asked for its statistics, area or length. The expected values are computed from
 * the stored pixel values and the header's slope, intercept and spacing. A separate test builds
 * XpPixelStatistics directly from a mask that is narrower than the image.
 */
package com.ge.med.terra.jami.roi;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.image.XpBufferedImage;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * ROIs measure from the image: pixels inside the shape for the statistics (rescaled), the pixel
 * spacing for area and length.
 */
public class XpStatisticsRoiTest {

    /**
     * Box gives the test a concrete XpStatisticsRoi built from a plain rectangle.
     */
    private static class Box extends XpStatisticsRoi {
        Box(Rectangle2D r) {
            super(r);
        }
    }

    /** 64x64 image of 100s with one pixel 200 at (12, 12); spacing 0.5 mm; slope 2, intercept 10. */
    private static XpMedicalImage image() {
        BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY);
        short[] d = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
        java.util.Arrays.fill(d, (short) 100);
        // The data is row-major with a width of 64, so index 12 * 64 + 12 is the pixel at column
        // 12, row 12.
        d[12 * 64 + 12] = 200;
        // Header keys are written as decimal group and element numbers.
        Map m = new HashMap();
        m.put("40,48", "0.5\\0.5");
        m.put("40,4179", "2");
        m.put("40,4178", "10");
        return new XpBufferedImage(bi, m);
    }

    @Test
    public void rectangleStatistics() {
        Box roi = new Box(new Rectangle2D.Double(10, 10, 20, 10));
        roi.setImage(image());
        XpPixelStatistics ps = roi.getPixelStatistics();
        // The rectangle at (10, 10), 20 x 10, covers x = 10..29 and y = 10..19: 200 pixels,
        // including (12, 12). Rescaled, 100 becomes 2 * 100 + 10 = 210 and 200 becomes 410.
        assertEquals(200, ps.npixels);
        assertEquals(210, ps.getMin(), 1e-9);
        assertEquals(410, ps.getMax(), 1e-9);
        double mean = (199 * 210 + 410) / 200.0;
        assertEquals(mean, ps.getMean(), 1e-9);
        // This is the sample variance, so it divides by n - 1 = 199.
        double var = (199 * (210 - mean) * (210 - mean) + (410 - mean) * (410 - mean)) / 199.0;
        assertEquals(Math.sqrt(var), ps.getStdDev(), 1e-9);
        // Area is 200 pixels times 0.5 * 0.5 mm, which is 50. The perimeter is 60 pixels times 0.5
        // mm, which is 30.
        assertEquals(20 * 10 * 0.25, roi.getArea(), 1e-9);
        assertEquals(2 * (20 + 10) * 0.5, roi.getLength(), 1e-9);
    }

    @Test
    public void maskOfANarrowerImageReadsTheMaskedPixels() {
        // a 32x32 mask (drawn on a smaller image) with only (12, 12) set, applied to the 64x64 image
        BufferedImage mask = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_BINARY);
        // Only (12, 12) is set in the 32-wide mask. If the mask were indexed with the image's
        // width of 64, the set bit would land on a different pixel. Finding exactly one pixel with
        // the value 410 confirms that the mask's own width is used.
        mask.getRaster().setSample(12, 12, 0, 1);
        XpPixelStatistics ps = new XpPixelStatistics(image(), mask);
        assertEquals(1, ps.npixels);
        assertEquals(410, ps.getMax(), 1e-9);
    }

    @Test
    public void tracedLineLength() {
        XpFreeHandRoi roi = new XpFreeHandRoi(0, 0);
        roi.setImage(image());
        roi.addPoint(new Point2D.Double(30, 40));
        roi.addPoint(new Point2D.Double(30, 50));
        // The trace goes from (0, 0) to (30, 40), which is 50 pixels, then to (30, 50), which is
        // 10 more. 60 pixels times 0.5 mm gives 30.
        assertEquals((50 + 10) * 0.5, roi.getLength(), 1e-9);
    }
}
