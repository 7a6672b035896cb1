package com.garberex.dicom;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Used to read DICOM values (numbers, Strings). Keeps track
 * of how many bytes are read, because this is required by some applications.
 */
class OffsetInputStream extends PushbackInputStream {
    private long offset = 0, temp;
    protected long counter = 0;

    /**
     * Create an OffsetInputStream
     */
    public OffsetInputStream(InputStream in) {
        this(in, 0);
    }

    public OffsetInputStream(InputStream in, int beginoff) {
        // The pushback buffer holds 8 bytes; unreading more bytes than are free throws
        // IOException.
        super(in, 8);

        offset = beginoff;
    }

    public int read() throws IOException {
        offset++;
        return super.read();
    }

    public void unread(int b) throws IOException {
        offset--;
        super.unread(b);
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public void unread(byte[] b) throws IOException {
        unread(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        temp = (long) super.read(b, off, len);
        offset += temp;
        return (int) temp;
    }

    public void unread(byte[] b, int off, int len) throws IOException {
        super.unread(b, off, len);
        offset -= len;
    }

    public long skip(long n) throws IOException {
        temp = super.skip(n);
        offset += temp;
        return temp;
    }

    /**
     * Returns false; mark() and reset() operations are not supported.
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Adds b.length in advance and reads through super.read, so this class's read override does
     * not count the bytes again.
     */
    public void readFully(byte[] b) throws IOException {
        offset += b.length;
        int count = 0;

        for (int n = 0; n < b.length; n += count) {

            if ((count = super.read(b, n, b.length - n)) == -1) {
                throw new EOFException();
            }
        }
    }

    // reads each of the arrays backing the ByteArray in turn
    void readFully(ByteArray byteArray) throws IOException {
        for (int i = 0; i < byteArray.arrays(); i++) {
            readFully(byteArray.getArray(i));
        }
    }

    public int skipBytes(long n) throws IOException {
        long totalBytesSkipped = 0L;

        while ((totalBytesSkipped < n)) {
            long bytesSkipped;

            // When skip makes no progress, one byte is read directly. super.read bypasses the
            // override, so offset is advanced by hand.
            if ((bytesSkipped = skip(n - totalBytesSkipped)) == 0L) {
                int b = super.read();
                if (b == -1) {
                    throw new EOFException();
                } else {
                    totalBytesSkipped++;
                    offset++;
                }
            } else {
                totalBytesSkipped += bytesSkipped;
            }
        }
        return (int) totalBytesSkipped;
    }

    /**
     * Returns the current offset in the stream
     */
    public long getOffset() {
        return offset;
    }

    // starts counting bytes from the current offset
    protected void resetCounter() {
        counter = offset;
    }

    /**
     * Bytes read since resetCounter; 0 if unread moved the offset back before that point.
     */
    protected long getCounter() {
        if (offset > counter) {
            return offset - counter;
        }
        return 0;
    }
}
