/*
 * Builds one-row 16-bit grey images from given samples through RenderableImage and
 * DicomBufferedImageFactory. It then checks the reported minimum and maximum, and the 8-bit grey
 * samples of windowed images.
 */
package com.garberex.dicom.iioplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;

import org.junit.Test;

/**
 * A grey image is shown through the VOI window (PS 3.3 C.11.2.1.2) and the lookup of the JAI
 * stand-in.
 */
public class DicomBufferedImageTest {

    private static DicomBufferedImage image(short... samples) {
        return image(12, samples);
    }

    private static DicomBufferedImage image(int bitsStored, short... samples) {
        DataBufferUShort buffer = new DataBufferUShort(samples, samples.length);
        // The sample model has one band, pixel stride 1 and scanline stride n, so the samples form
        // a row of width n and height 1. GrayscaleIndex gets the stored bits with 16 allocated.
        RenderableImage ri = new RenderableImage(buffer,
                new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, samples.length, 1, 1, samples.length,
                        new int[] { 0 }), new GrayscaleIndex(bitsStored, 16, false));
        return DicomBufferedImageFactory.createDicomBufferedImage(ri);
    }

    @Test
    public void windowMapsValuesLinearlyBetweenItsEnds() {
        DicomBufferedImage dbi = image((short) 0, (short) 100, (short) 200, (short) 4095);
        assertEquals(0, dbi.getMinimumPixelValue());
        assertEquals(4095, dbi.getMaximumPixelValue());
        // The expected samples fit centre 100 and width 101 in the PS 3.3 linear function. A value
        // of 100 gives ((100 - 99.5) / 100 + 0.5) * 255 = 128.8, which rounds to 129. A value of 0
        // lies below 49.5 and gives 0, while 200 and 4095 lie above 149.5 and give 255.
        BufferedImage shown = dbi.createImage(100, 101);
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, shown.getType());
        int[] out = shown.getRaster().getSamples(0, 0, 4, 1, 0, (int[]) null);
        assertArrayEquals(new int[] { 0, 129, 255, 255 }, out);
    }

    @Test
    public void eightStoredBitsInSixteenAllocatedBitsMakeAnImage() {
        DicomBufferedImage dbi = image(8, (short) 0, (short) 100, (short) 255);
        assertEquals(0, dbi.getMinimumPixelValue());
        assertEquals(255, dbi.getMaximumPixelValue());
    }

    @Test
    public void autoWindowSpansTheRealValues() {
        DicomBufferedImage dbi = image((short) 1000, (short) 1255, (short) 1100);
        // The auto window spans 1000 to 1255. So 1000 maps to 0 and 1255 to 255, and 1100, being
        // 100 of the 255 steps up, is expected at 100 within 1.
        int[] out = dbi.createDefaultImage(true).getRaster().getSamples(0, 0, 3, 1, 0, (int[]) null);
        assertEquals(0, out[0]);
        assertEquals(255, out[1]);
        assertEquals(Math.round((100 + 0.5 - 0.5) / 255.0 * 255), out[2], 1);
    }
}
