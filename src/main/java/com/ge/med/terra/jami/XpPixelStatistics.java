package com.ge.med.terra.jami;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Pixel statistics of an image region, in modality units (rescale slope and intercept applied):
 * count, minimum, maximum, mean, sum, sum of squares and sample variance, and the bounds of the
 * counted pixels. Regions are given as 1 bit per pixel masks (TYPE_BYTE_BINARY, most significant
 * bit first).
 */
public class XpPixelStatistics {

    /** Mask of column x & 7 within a mask byte. */
    public static final int[] bitmasks = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    public double min;
    public double max;
    public double mean;
    public double sum;
    public double sumSq;
    public double diffsumSq;
    public double variance;
    public int npixels;
    public Rectangle bounds = new Rectangle();

    public XpPixelStatistics() {
        resetStatistics();
    }

    /** Statistics of the pixels of img where the mask bitimg is set. */
    public XpPixelStatistics(XpImage img, BufferedImage bitimg) {
        this();
        // Stays 0 unless the image is a header object and element (0028,0103) reads with status 0
        // and a value.
        int pixRep = 0;
        if (img instanceof XpDicomObject) {
            XpDicomElement de = new XpDicomElement(0x28, 0x103);
            if (((XpDicomObject) img).getValue(de) == 0 && de.value != null) {
                pixRep = de.getIntValue();
            }
        }
        java.awt.image.RenderedImage ri = img.getPixelData();
        // The whole image is scanned, with inclusive corners (0, 0) and (width-1, height-1); for
        // 512 x 512 that is (511, 511). Only pixels whose mask bit is set are counted.
        XpImageUtils.calcStats(ri, bitimg, img.getRescaleSlope(), img.getRescaleIntercept(), pixRep, 0, 0,
                               ri.getWidth() - 1, ri.getHeight() - 1, this);
    }

    /**
     * Final, since the constructor calls it and an override would run before a subclass's fields
     * are set.
     */
    public final void resetStatistics() {
        min = 0;
        max = 0;
        mean = 0;
        sum = 0;
        sumSq = 0;
        diffsumSq = 0;
        variance = 0;
        npixels = 0;
        bounds.setBounds(0, 0, 0, 0);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }

    public double getSum() {
        return sum;
    }

    public double getVariance() {
        return variance;
    }

    /** Sample standard deviation. */
    public double getStdDev() {
        // A negative variance yields 0 rather than NaN from sqrt.
        return Math.sqrt(Math.max(0, variance));
    }

    public int getNumPixels() {
        return npixels;
    }

    public String toString() {
        return "n=" + npixels + " min=" + min + " max=" + max + " mean=" + mean + " sd=" + getStdDev();
    }
}
