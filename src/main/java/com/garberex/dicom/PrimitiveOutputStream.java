package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the primitive values of a DICOM stream in the byte order of the transfer syntax (big
 * endian only for Explicit VR Big Endian, 8195).
 */
class PrimitiveOutputStream extends OffsetOutputStream {

    private int transferSyntax = 8193;

    PrimitiveOutputStream(OutputStream out) {
        super(out);
    }

    PrimitiveOutputStream(OutputStream out, long beginoff) {
        super(out, beginoff);
    }

    int getTransferSyntax() {
        return transferSyntax;
    }

    void setTransferSyntax(int transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    /**
     * Only the low 16 bits of v are written.
     */
    void writeInt16(int v) throws IOException {
        if (transferSyntax == 8195) {
            write((v >> 8) & 0xff);
            write(v & 0xff);
        } else {
            write(v & 0xff);
            write((v >> 8) & 0xff);
        }
    }

    void writeInt32(int v) throws IOException {
        if (transferSyntax == 8195) {
            // v >>> 16 moves the high half down, and writeInt16 drops the rest. E.g. 0x12345678 in
            // little endian gives bytes 78 56 34 12.
            writeInt16(v >>> 16);
            writeInt16(v);
        } else {
            writeInt16(v);
            writeInt16(v >>> 16);
        }
    }

    /** Writes the characters of s as single bytes. */
    void writeString(String s) throws IOException {
        write(s.getBytes("ISO-8859-1"));
    }
}
