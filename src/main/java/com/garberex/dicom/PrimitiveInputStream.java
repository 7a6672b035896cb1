package com.garberex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the primitive values of a DICOM stream: unsigned 16 and 32 bit numbers in the byte order
 * of the transfer syntax (big endian only for Explicit VR Big Endian, 8195) and fixed length
 * strings. mark/reset work for the few bytes the pushback buffer holds.
 */
class PrimitiveInputStream extends OffsetInputStream {

    /**
     * Defaults to Implicit VR Little Endian (8193); only 8195 switches reads to big endian.
     */
    private int transferSyntax = 8193;

    /** bytes read since mark, null when no mark is set */
    private ByteArrayOutputStream marked;

    PrimitiveInputStream(InputStream in) {
        super(in);
    }

    PrimitiveInputStream(InputStream in, int beginoff) {
        super(in, beginoff);
    }

    int getTransferSyntax() {
        return transferSyntax;
    }

    void setTransferSyntax(int transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    private boolean bigEndian() {
        return transferSyntax == 8195;
    }

    public int read() throws IOException {
        int b = super.read();
        // Bytes read while a mark is set are kept so reset can push them back.
        if (marked != null && b >= 0)
            marked.write(b);
        return b;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (marked != null && n > 0)
            marked.write(b, off, n);
        return n;
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readlimit) {
        marked = new ByteArrayOutputStream();
    }

    /** Goes back to the mark; the mark stays, so the same bytes can be read again. */
    public synchronized void reset() throws IOException {
        if (marked == null)
            throw new IOException("reset without mark");
        byte[] b = marked.toByteArray();
        // Pushing the bytes back and starting an empty buffer keeps the mark where it was, because
        // rereading them records them again.
        unread(b);
        marked = new ByteArrayOutputStream();
    }

    private int readByte() throws IOException {
        int b = read();
        if (b < 0)
            throw new EOFException();
        return b;
    }

    int readUInt16() throws IOException {
        int b0 = readByte();
        int b1 = readByte();
        // E.g. bytes 0x34 0x12 give 0x1234 in little endian and 0x3412 in big endian.
        return bigEndian() ? (b0 << 8) | b1 : (b1 << 8) | b0;
    }

    int readUInt32() throws IOException {
        int b0 = readByte();
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        // The result is an int, so values from 0x80000000 up come back negative; readUInt32AsLong
        // gives the unsigned value.
        return bigEndian() ? (b0 << 24) | (b1 << 16) | (b2 << 8) | b3 : (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    long readUInt32AsLong() throws IOException {
        return readUInt32() & 0xffffffffL;
    }

    /** Reads len bytes as a string of single byte characters. */
    String readString(int len) throws IOException {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) readByte();
        // ISO-8859-1 maps each byte to one char, so the string has exactly len characters.
        return new String(b, "ISO-8859-1");
    }

    /** Pushes a 16 bit value back, so that the next readUInt16 returns it. */
    void unreadUInt16(int value) throws IOException {
        byte lo = (byte) value;
        byte hi = (byte) (value >> 8);
        // The byte order mirrors readUInt16: in little endian 0x1234 is pushed back as 0x34, 0x12.
        unread(bigEndian() ? new byte[] { hi, lo } : new byte[] { lo, hi });
    }
}
