package com.garberex.dicom.data;

/**
 * Helpers for bytes and bits.
 */
public final class BitTools {

    private BitTools() {
    }

    /** Returns the unsigned 16 bit number made of a high and a low byte. */
    public static int toInt(byte high, byte low) {
        // Masking with 0xff drops sign extension: high 0x80 and low 0x01 give 32769.
        return ((high & 0xff) << 8) | (low & 0xff);
    }
}
