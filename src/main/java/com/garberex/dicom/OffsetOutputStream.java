/*
 * Passes bytes through to another stream and counts them from a given starting offset, so
 * getOffset reports the current position in the encoded output.
 */
package com.garberex.dicom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class OffsetOutputStream extends FilterOutputStream {
    private long offset = 0;

    public OffsetOutputStream(OutputStream out) {
        this(out, 0);
    }

    public OffsetOutputStream(OutputStream out, long beginoff) {
        super(out);
        offset = beginoff;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Every array write ends here and single bytes go through write(int), so each byte is
        // counted once.
        offset += len;
        out.write(b, off, len);
    }

    public void write(int b) throws IOException {
        offset++;
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes each backing array in turn.
     */
    public void write(ByteArray byteArray) throws IOException {
        for (int i = 0; i < byteArray.arrays(); i++) {
            write(byteArray.getArray(i));
        }
    }

    long getOffset() {
        return offset;
    }
}
