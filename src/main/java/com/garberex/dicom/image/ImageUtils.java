package com.garberex.dicom.image;

/**
 * Helpers for pixel data.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /** Returns the byte as an unsigned value 0..255. */
    public static int unsign(byte b) {
        // E.g. (byte) 0xF0, which Java holds as -16, gives 240.
        return b & 0xff;
    }
}
