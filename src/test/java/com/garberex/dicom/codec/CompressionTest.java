package com.garberex.dicom.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garberex.codec.jpeg.Jpeg14Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Decompression of the sample frames made by make-frames.sh (dcmtk) and the rules the decoders
 * rest on.
 */
public class CompressionTest {

    /**
     * The sample frames are 24x20 pixels.
     */
    private static final int W = 24;
    private static final int H = 20;

    @Test
    public void jpegLosslessFrameDecodesToSourcePixels() throws Exception {
        byte[] source = pixelData("mono16.dcm").get(0);
        // Item 0 of encapsulated pixel data is the offset table, so the frame is item 1.
        byte[] frame = pixelData("mono16-jpll.dcm").get(1);
        assertArrayEquals(source, Compression.decompressFrame(8197, frame, W, H));
    }

    @Test
    public void rleFrameDecodesToSourcePixels() throws Exception {
        byte[] source = pixelData("mono16.dcm").get(0);
        byte[] frame = pixelData("mono16-rle.dcm").get(1);
        assertArrayEquals(source, Compression.decompressFrame(8198, frame, W, H));
    }

    @Test
    public void baselineJpegFrameDecodesCloseToSourcePixels() throws Exception {
        byte[] source = pixelData("gray8.dcm").get(0);
        byte[] decoded = Compression.decompressFrame(8196, pixelData("gray8-jpeg.dcm").get(1), W, H);
        assertEquals(source.length, decoded.length);
        long error = 0;
        for (int i = 0; i < source.length; i++)
            error += Math.abs((source[i] & 0xff) - (decoded[i] & 0xff));
        // Baseline JPEG is lossy, so only the mean absolute error is bounded: under 4 grey levels
        // per sample.
        assertTrue("mean error " + (double) error / source.length, error < 4L * source.length);
    }

    /** PS 3.5 G.2: per sample the first segment holds the most significant bytes. */
    @Test
    public void rleSegmentsGoFromMostToLeastSignificantByte() throws Exception {
        // two 16 bit pixels 0x1256 and 0x3478; each segment a literal run of two bytes
        byte[] frame = rleFrame(new byte[] { 1, 0x12, 0x34 }, new byte[] { 1, 0x56, 0x78 });
        // The high bytes 0x12 and 0x34 come from segment 0. They are written after the low bytes
        // because the output is little endian per sample.
        assertArrayEquals(new byte[] { 0x56, 0x12, 0x78, 0x34 }, Compression.decompressFrame(8198, frame, 2, 1));
    }

    /** Three segments are the R, G and B planes; the samples come out interleaved per pixel. */
    @Test
    public void rleColourPlanesComeOutInterleaved() throws Exception {
        // replicate runs: -2 repeats the next byte three times; -128 is a no-op
        byte[] frame = rleFrame(new byte[] { -2, 10 }, new byte[] { -128, -2, 20 }, new byte[] { 0, 30, 1, 31, 32 });
        // Header byte n >= 0 copies n + 1 literal bytes. So segment 3 yields 30, then 31 and 32.
        assertArrayEquals(new byte[] { 10, 20, 30, 10, 20, 31, 10, 20, 32 }, Compression.decompressFrame(8198, frame, 3, 1));
    }

    /** The lossless encoder used by compress() gives back the same samples through the decoder. */
    @Test
    public void losslessEncodingRoundTrips() throws Exception {
        int[] values = { 0, 65535, 1, 32768, 32767, 65534, 40000, 0, 12, 13, 65535, 0 };
        byte[] jpeg = Compression.encodeLossless(values, 4, 3, 1, 16);
        byte[] decoded = new Jpeg14Decoder().decode(jpeg);
        // Decoded samples are two bytes each, low byte first.
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i], (decoded[2 * i] & 0xff) | ((decoded[2 * i + 1] & 0xff) << 8));
    }

    private static byte[] rleFrame(byte[]... segments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RLE header is 16 little-endian 32-bit words: the segment count, then up to 15
        // offsets. That is 64 bytes, so the first segment starts at 64.
        int[] header = new int[16];
        header[0] = segments.length;
        int offset = 64;
        for (int i = 0; i < segments.length; i++) {
            header[i + 1] = offset;
            offset += segments[i].length;
        }
        for (int v : header) {
            out.write(v);
            out.write(v >> 8);
            out.write(v >> 16);
            out.write(v >> 24);
        }
        for (byte[] s : segments)
            out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /**
     * Reads the pixel data of a Part 10 file in Explicit VR Little Endian: the value itself, or
     * the items of encapsulated pixel data (offset table first).
     */
    static List<byte[]> pixelData(String name) throws IOException {
        byte[] b;
        try (InputStream in = CompressionTest.class.getResourceAsStream(name)) {
            b = in.readAllBytes();
        }
        List<byte[]> values = new ArrayList<>();
        // Skips the 128-byte preamble and "DICM".
        int p = 132;
        while (p < b.length) {
            int group = u16(b, p);
            int element = u16(b, p + 2);
            String vr = new String(b, p + 4, 2, "ISO-8859-1");
            long length;
            // In explicit VR these VRs have 2 reserved bytes and a 4-byte length; all others have
            // a 2-byte length.
            if (vr.matches("OB|OW|OF|SQ|UT|UN")) {
                length = u32(b, p + 8);
                p += 12;
            } else {
                length = u16(b, p + 6);
                p += 8;
            }
            if (group == 0x7fe0 && element == 0x0010) {
                // Length 0xFFFFFFFF marks encapsulated pixel data.
                if (length != 0xffffffffL) {
                    values.add(java.util.Arrays.copyOfRange(b, p, p + (int) length));
                    return values;
                }
                // Reads items (FFFE,E000) and stops at the first other tag, which is the sequence
                // delimiter.
                while (u16(b, p) == 0xfffe && u16(b, p + 2) == 0xe000) {
                    int len = (int) u32(b, p + 4);
                    values.add(java.util.Arrays.copyOfRange(b, p + 8, p + 8 + len));
                    p += 8 + len;
                }
                return values;
            }
            p += (int) length;
        }
        throw new IOException("no pixel data in " + name);
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int p) {
        return (u16(b, p) | ((long) u16(b, p + 2) << 16));
    }
}
