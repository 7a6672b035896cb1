/*
 * Maps grey values linearly onto 0..255 through a window given by centre and width, clipping below
 * and above it. It rewrites the values of the GrayscaleIndex in place and resets its pixel range
 * to 0..255.
 */
package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;

/**
 * The VOI window of PS 3.3 C.11.2.1.2: values up to c - 0.5 - (w-1)/2 become 0, values above
 * c - 0.5 + (w-1)/2 become 255, values between go linearly from 0 to 255.
 */
public class VoiLutWindowTransformation implements GrayscaleTransformation {

    private final double windowCenter;

    private final double windowWidth;

    public VoiLutWindowTransformation(double windowCenter, double windowWidth) {
        this.windowCenter = windowCenter;
        // Widths under 1, including 0 and negatives, are raised to 1 so the (w - 1) divisor below
        // is never negative.
        this.windowWidth = Math.max(windowWidth, 1);
    }

    public GrayscaleIndex transform(GrayscaleIndex grayscaleIndex) {
        int[] values = grayscaleIndex.getGrayscaleValues();
        int[] out = new int[values.length];
        // With c = 40 and w = 400, low is 40 - 0.5 - 199.5 = -160 and high is 40 - 0.5 + 199.5 =
        // 239.
        double low = windowCenter - 0.5 - (windowWidth - 1) / 2;
        double high = windowCenter - 0.5 + (windowWidth - 1) / 2;
        for (int i = 0; i < values.length; i++) {
            double x = values[i];
            if (x <= low)
                out[i] = 0;
            else if (x > high)
                out[i] = 255;
            else if (windowWidth <= 1)
                out[i] = 255;
            else
                out[i] = (int) Math.round(((x - (windowCenter - 0.5)) / (windowWidth - 1) + 0.5) * 255);
        }
        grayscaleIndex.setGrayscaleValues(out);
        // Later steps, such as the presentation LUT inversion, read this range, so it has to match
        // the new 0..255 values.
        grayscaleIndex.setPixelRange(new GrayscaleIndex.PixelRange(0, 255));
        return grayscaleIndex;
    }
}
