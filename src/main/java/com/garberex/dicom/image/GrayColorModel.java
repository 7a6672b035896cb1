package com.garberex.dicom.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

/**
 * A colour model for grey pixels of up to 32 bits: pixel values 0..max are shown linearly from
 * black to white, larger values as white.
 */
public class GrayColorModel extends ColorModel {

    private final int max;

    /** Grey levels over the whole range of the bits. */
    public GrayColorModel(int bits) {
        // From 31 bits on, 1 << bits overflows, so the largest int is used as white.
        this(bits, bits >= 31 ? Integer.MAX_VALUE : (1 << bits) - 1);
    }

    /** Grey levels from 0 (black) to max (white). */
    public GrayColorModel(int bits, int max) {
        super(bits, new int[] { 8, 8, 8 }, ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, bits <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_INT);
        // At least 1 so gray() never divides by zero.
        this.max = max > 0 ? max : 1;
    }

    private int gray(int pixel) {
        // Read as unsigned 32 bit and held in a long so p * 255 cannot overflow. E.g. max 4095 and
        // pixel 2048 give 127.
        long p = pixel & 0xffffffffL;
        if (p >= max)
            return 255;
        return (int) (p * 255 / max);
    }

    public int getRed(int pixel) {
        return gray(pixel);
    }

    public int getGreen(int pixel) {
        return gray(pixel);
    }

    public int getBlue(int pixel) {
        return gray(pixel);
    }

    public int getAlpha(int pixel) {
        return 255;
    }
}
