/*
 * Sets a VOI window from the grey values the pixels actually hold. It looks up each buffer sample
 * in the GrayscaleIndex, takes the smallest and largest result, and hands the centre and width of
 * that span to VoiLutWindowTransformation.
 */
package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;

import java.awt.image.DataBuffer;

/**
 * A window over the grey values the pixels really have: from the smallest to the largest.
 */
public class AutoWindowTransformation implements GrayscaleTransformation {

    private final DataBuffer dataBuffer;

    public AutoWindowTransformation(DataBuffer dataBuffer) {
        this.dataBuffer = dataBuffer;
    }

    public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
        // The range is measured after earlier steps such as the modality LUT, because it reads the
        // index values as they stand now.
        GrayscaleIndex.PixelRange range = getRealPixelRange(dataBuffer, grayscaleIndex);
        double width = range.getLength();
        // The centre is the minimum plus half the width. If getLength gives 200 for a minimum of
        // 100, the centre is 200.
        double center = range.getMinimum() + width / 2;
        return new VoiLutWindowTransformation(center, width).transform(grayscaleIndex);
    }

    /** Returns the smallest and largest grey value of the samples in the buffer. */
    public static GrayscaleIndex.PixelRange getRealPixelRange(DataBuffer dataBuffer, GrayscaleIndex grayscaleIndex) {
        int[] values = grayscaleIndex.getGrayscaleValues();
        // Masking by length - 1 keeps each element in 0..2^k-1 when the table has 2^k entries.
        int mask = values.length - 1;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int n = dataBuffer.getSize();
        for (int i = 0; i < n; i++) {
            int v = values[dataBuffer.getElem(i) & mask];
            if (v < min)
                min = v;
            if (v > max)
                max = v;
        }
        // With an empty buffer, min and max are still at their start values, so the index's own
        // range is returned instead.
        if (n == 0)
            return grayscaleIndex.getPixelRange();
        return new GrayscaleIndex.PixelRange(min, max);
    }
}
