package com.garberex.dicom.codec;

import com.garberex.codec.jpeg.Jpeg14Decoder;
import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Compressed pixel data. decompressFrame turns one frame of encapsulated pixel data into plain
 * samples: JPEG Lossless (8197, 8202), RLE Lossless (8198, PS 3.5 Annex G) and JPEG Baseline (8196,
 * through javax.imageio). Samples of more than 8 bits come two bytes each, low byte first; colour
 * samples come interleaved per pixel (R, G, B, R, ...). decompressFrame uses no DicomObject.
 * <p>
 * An instance compresses the pixel data of a DicomObject to JPEG Lossless (Process 14, first order
 * prediction).
 */
public class Compression {

    private final DicomObject dcm;

    public Compression(DicomObject dcm) {
        this.dcm = dcm;
    }

    public DicomObject getDicomObject() {
        return dcm;
    }

    /**
     * Decompresses one frame.
     *
     * @param transferSyntax the transfer syntax constant of the frame
     * @param frame the encapsulated frame
     * @param width columns of the image
     * @param height rows of the image
     * @return the samples of the frame
     */
    public static byte[] decompressFrame(int transferSyntax, byte[] frame, int width, int height)
            throws DicomException, IOException {
        // width and height are used only for RLE; the JPEG paths get nothing but the frame bytes.
        switch (transferSyntax) {
            case 8197: // JPEG Lossless, selection value 1
            case 8202: // JPEG Lossless, any selection value
                return new Jpeg14Decoder().decode(frame);
            case 8198: // RLE Lossless
                return decodeRLE(frame, width, height);
            case 8196: // JPEG Baseline
                return decodeJPEGBaseline(frame);
            default:
                throw new DicomException("unsupported transfer syntax for decompression: " + transferSyntax);
        }
    }

    /**
     * RLE Lossless (PS 3.5 G.3): a header of 16 little endian longs, the number of segments and
     * the offsets of up to 15 segments, then the segments. Each segment holds one byte of every
     * sample, PackBits coded; per sample the segments go from the most to the least significant
     * byte, so 16 bit grey is (high, low) and 8 bit RGB is (R, G, B).
     */
    static byte[] decodeRLE(byte[] frame, int width, int height) throws DicomException {
        if (frame.length < 64)
            throw new DicomException("RLE frame shorter than its header");
        int segments = readLE32(frame, 0);
        if (segments < 1 || segments > 15)
            throw new DicomException("illegal number of RLE segments: " + segments);
        // 3 segments is 8 bit RGB, 6 is 16 bit RGB and 2 is 16 bit grey; any multiple of 3 is read
        // as three samples.
        int pixels = width * height;
        int samples = (segments % 3 == 0) ? 3 : 1;
        int bytesPerSample = segments / samples;
        // One output byte per segment per pixel: 512 x 512 16 bit grey has 2 segments and gives
        // 524288 bytes.
        byte[] out = new byte[pixels * segments];
        for (int s = 0; s < segments; s++) {
            int start = readLE32(frame, 4 + 4 * s);
            // The header gives only start offsets, so the last segment runs to the end of the
            // frame.
            int end = (s + 1 < segments) ? readLE32(frame, 8 + 4 * s) : frame.length;
            // An offset below 64 would point into the header.
            if (start < 64 || end > frame.length || start > end)
                throw new DicomException("illegal RLE segment offset " + start);
            int sample = s / bytesPerSample;
            // segment 0 of a sample is its most significant byte, which goes last (little endian)
            int byteInSample = bytesPerSample - 1 - (s % bytesPerSample);
            // For 16 bit grey, segment 0 fills byte 1 and segment 1 fills byte 0 of each pixel;
            // with stride 2, pixel p of segment 0 goes to 2p + 1.
            int pos = sample * bytesPerSample + byteInSample;
            int stride = segments;
            unpackBits(frame, start, end, out, pos, stride, pixels);
        }
        return out;
    }

    /** PackBits (G.3.1): n >= 0 copies n+1 literal bytes, -127 <= n <= -1 repeats the next byte 1-n times, -128 is skipped. */
    private static void unpackBits(byte[] in, int start, int end, byte[] out, int pos, int stride, int count)
            throws DicomException {
        int i = start;
        int done = 0;
        // Stops once count bytes are written, even if the segment holds more, such as a trailing
        // pad byte.
        while (done < count && i < end) {
            // in[i++] is a signed byte, so n is already in -128..127.
            int n = in[i++];
            if (n >= 0) {
                for (int k = 0; k <= n && done < count; k++) {
                    if (i >= end)
                        throw new DicomException("RLE literal run past segment end");
                    out[pos + done * stride] = in[i++];
                    done++;
                }
            } else if (n != -128) {
                if (i >= end)
                    throw new DicomException("RLE replicate run past segment end");
                byte b = in[i++];
                // For example, n = -3 repeats the byte 4 times.
                for (int k = 0; k < 1 - n && done < count; k++) {
                    out[pos + done * stride] = b;
                    done++;
                }
            }
        }
        // A short segment is an error, so no zeros are left in out unnoticed.
        if (done < count)
            throw new DicomException("RLE segment holds " + done + " of " + count + " bytes");
    }

    private static int readLE32(byte[] b, int off) {
        // Header fields are little endian: bytes 02 00 00 00 read as 2.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /** JPEG Baseline through the JPEG reader of javax.imageio: grey gives one byte per pixel, colour RGB. */
    private static byte[] decodeJPEGBaseline(byte[] frame) throws IOException {
        Iterator<ImageReader> readers = javax.imageio.ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext())
            throw new IOException("no JPEG reader available");
        ImageReader reader = readers.next();
        ImageInputStream iis = javax.imageio.ImageIO.createImageInputStream(new ByteArrayInputStream(frame));
        try {
            reader.setInput(iis, true, true);
            BufferedImage image = reader.read(0);
            int w = image.getWidth();
            int h = image.getHeight();
            Raster raster = image.getRaster();
            // Only a single-band byte raster is copied directly; any other raster goes through
            // getRGB and gives 3 bytes per pixel.
            if (raster.getNumBands() == 1 && raster.getDataBuffer() instanceof DataBufferByte) {
                byte[] out = new byte[w * h];
                raster.getDataElements(0, 0, w, h, out);
                return out;
            }
            byte[] out = new byte[w * h * 3];
            int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < rgb.length; i++) {
                // getRGB packs ARGB into an int; the shifts and the byte cast keep R, G and B and
                // drop alpha.
                out[3 * i] = (byte) (rgb[i] >> 16);
                out[3 * i + 1] = (byte) (rgb[i] >> 8);
                out[3 * i + 2] = (byte) rgb[i];
            }
            return out;
        } finally {
            // The reader is disposed and the stream closed even when read throws.
            reader.dispose();
            iis.close();
        }
    }

    /**
     * Compresses the pixel data of the object, every frame on its own. Only JPEG Lossless (8197)
     * is supported. The pixel data becomes encapsulated: an empty offset table, then one item per
     * frame.
     */
    public void compress(int transferSyntax) throws DicomException, IOException {
        if (transferSyntax != 8197)
            throw new DicomException("unsupported transfer syntax for compression: " + transferSyntax);
        // A size of 1 means one native value; encapsulated data has several items and is refused.
        if (dcm.getSize(1184) != 1)
            throw new DicomException("no uncompressed pixel data to compress");
        int rows = dcm.getI(466);
        int columns = dcm.getI(467);
        int bitsAllocated = dcm.getI(475);
        // Missing attributes default to 1 sample, planar 0 and 1 frame; Planar Configuration is
        // ignored for a single sample.
        int samples = dcm.getSize(461) > 0 ? dcm.getI(461) : 1;
        int planar = (samples > 1 && dcm.getSize(463) > 0) ? dcm.getI(463) : 0;
        // Number of Frames is IS text, so it is parsed from the string; text that is not a number
        // throws NumberFormatException.
        int frames = dcm.getSize(464) > 0 ? Integer.parseInt(dcm.getS(464).trim()) : 1;
        if (bitsAllocated != 8 && bitsAllocated != 16)
            throw new DicomException("cannot compress " + bitsAllocated + " bits allocated");
        byte[] pixels = pixelBytes(dcm.get(1184));
        int bytesPerSample = bitsAllocated / 8;
        // Bytes per frame: 512 x 512 RGB at 8 bits gives 786432.
        int frameSize = rows * columns * samples * bytesPerSample;
        if (pixels.length < frameSize * frames)
            throw new DicomException("pixel data shorter than " + frames + " frames");

        // pixels still refers to the old data, so the frames can be read after the element is
        // deleted.
        dcm.deleteItem(1184);
        // The first item is the empty offset table, so frame f becomes item f + 1.
        dcm.append(1184, new ByteArray(new byte[][] { new byte[0] }));
        for (int f = 0; f < frames; f++) {
            int[] values = new int[rows * columns * samples];
            int base = f * frameSize;
            for (int i = 0; i < values.length; i++) {
                // samples are stored interleaved per pixel in the JPEG stream
                int src = i;
                if (planar == 1) {
                    int pixel = i / samples;
                    int sample = i % samples;
                    // Planar data stores all of one sample before the next: with 4 pixels of RGB,
                    // i = 4 (pixel 1, G) reads src 5.
                    src = sample * rows * columns + pixel;
                }
                int p = base + src * bytesPerSample;
                // Two-byte samples are read low byte first.
                values[i] = bytesPerSample == 1 ? pixels[p] & 0xff : (pixels[p] & 0xff) | ((pixels[p + 1] & 0xff) << 8);
            }
            byte[] jpeg = encodeLossless(values, columns, rows, samples, bitsAllocated);
            // Items must have even length, so an odd stream gets one zero byte after EOI.
            if (jpeg.length % 2 == 1) {
                byte[] even = new byte[jpeg.length + 1];
                System.arraycopy(jpeg, 0, even, 0, jpeg.length);
                jpeg = even;
            }
            dcm.append(1184, new ByteArray(new byte[][] { jpeg }));
        }
        dcm.setType(1184, DDict.tOB);
        // The encoded stream is interleaved per pixel, so Planar Configuration becomes 0.
        if (planar == 1)
            dcm.set(463, Integer.valueOf(0));
    }

    private static byte[] pixelBytes(Object o) {
        if (o instanceof byte[])
            return (byte[]) o;
        ByteArray b = (ByteArray) o;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.arrays(); i++) {
            byte[] a = b.getArray(i);
            out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }

    /**
     * Encodes samples (interleaved per pixel) as a lossless JPEG stream (ITU T.81 Annex H) with
     * predictor 1 and one Huffman table made from the frequencies of the difference categories
     * (Annex K.2).
     */
    static byte[] encodeLossless(int[] values, int width, int height, int samples, int precision) {
        // Differences are taken modulo 2^16 and then mapped into -32767..32768.
        int modulo = 1 << 16;
        int[] categories = new int[values.length];
        int[] diffs = new int[values.length];
        long[] freq = new long[17];
        for (int i = 0; i < values.length; i++) {
            int pixel = i / samples;
            int row = pixel / width;
            int col = pixel % width;
            int prediction;
            // The very first sample predicts 2^(P-1): 128 for 8 bits, 32768 for 16.
            if (row == 0 && col == 0)
                prediction = 1 << (precision - 1);
            else if (col == 0)
                prediction = values[i - width * samples]; // first column: the sample above
            else
                prediction = values[i - samples]; // the sample to the left
            int diff = (values[i] - prediction) % modulo;
            if (diff < -32767)
                diff += modulo;
            else if (diff > 32768)
                diff -= modulo;
            // ssss is the bit length of |diff|, so -5 is category 3; 32768 is category 16 and
            // sends no extra bits.
            int ssss = (diff == 32768) ? 16 : 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
            categories[i] = ssss;
            diffs[i] = diff;
            freq[ssss]++;
        }
        int[] codeSize = huffmanCodeSizes(freq);
        // BITS and HUFFVAL (K.2 figures K.3, K.4)
        int[] bits = new int[33];
        // The counts include the reserved code point at index 17; adjustBits later removes one
        // code for it.
        for (int v = 0; v < codeSize.length; v++)
            if (codeSize[v] > 0)
                bits[codeSize[v]]++;
        adjustBits(bits);
        int count = 0;
        int[] huffval = new int[17];
        // Categories are listed by increasing code length; v stops at 16, so the reserved point
        // never enters huffval.
        for (int len = 1; len <= 32; len++)
            for (int v = 0; v < 17; v++)
                if (codeSize[v] == len)
                    huffval[count++] = v;
        // code lengths and codes in canonical order (C.1, C.2)
        int[] ehufco = new int[17];
        int[] ehufsi = new int[17];
        int code = 0;
        int k = 0;
        // Codes of one length are consecutive; the shift after each length gives the first code of
        // the next length.
        for (int len = 1; len <= 16; len++) {
            for (int j = 0; j < bits[len]; j++) {
                ehufco[huffval[k]] = code;
                ehufsi[huffval[k]] = len;
                code++;
                k++;
            }
            code <<= 1;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marker(out, 0xD8); // SOI
        marker(out, 0xC3); // SOF3
        // Frame header length is 8 plus 3 per component: 11 for grey, 17 for RGB.
        word(out, 8 + 3 * samples);
        out.write(precision);
        word(out, height);
        word(out, width);
        out.write(samples);
        for (int c = 0; c < samples; c++) {
            out.write(c + 1);
            // 0x11 is 1x1 sampling; the quantization table is 0, since lossless coding uses none.
            out.write(0x11);
            out.write(0);
        }
        marker(out, 0xC4); // DHT
        // DHT length is 2 length bytes, 1 class and id byte, 16 counts, then the values.
        word(out, 2 + 1 + 16 + count);
        out.write(0x00); // DC table 0
        for (int len = 1; len <= 16; len++)
            out.write(bits[len]);
        for (int i = 0; i < count; i++)
            out.write(huffval[i]);
        marker(out, 0xDA); // SOS
        word(out, 6 + 2 * samples);
        out.write(samples);
        for (int c = 0; c < samples; c++) {
            out.write(c + 1);
            out.write(0x00);
        }
        out.write(1); // predictor (Ss)
        out.write(0); // Se
        out.write(0); // Ah, Al (point transform 0)

        BitWriter bw = new BitWriter(out);
        for (int i = 0; i < values.length; i++) {
            int ssss = categories[i];
            bw.write(ehufco[ssss], ehufsi[ssss]);
            if (ssss != 0 && ssss != 16) {
                int d = diffs[i];
                // A negative difference is sent as diff - 1 in the low ssss bits: -5 with ssss 3
                // sends 010.
                if (d < 0)
                    d -= 1;
                bw.write(d & ((1 << ssss) - 1), ssss);
            }
        }
        // flush pads the last byte with one bits before EOI.
        bw.flush();
        marker(out, 0xD9); // EOI
        return out.toByteArray();
    }

    /** Code sizes by the procedure of K.2 figure K.1; the last entry is the reserved code point. */
    private static int[] huffmanCodeSizes(long[] symbolFreq) {
        int n = 17;
        long[] freq = new long[n + 1];
        System.arraycopy(symbolFreq, 0, freq, 0, n);
        freq[n] = 1; // reserves the all-ones code
        int[] size = new int[n + 1];
        int[] others = new int[n + 1];
        java.util.Arrays.fill(others, -1);
        while (true) {
            int v1 = -1;
            // v1 is the least frequent symbol still in use; because of <=, ties go to the highest
            // index.
            for (int i = 0; i <= n; i++)
                if (freq[i] > 0 && (v1 < 0 || freq[i] <= freq[v1]))
                    v1 = i;
            int v2 = -1;
            for (int i = 0; i <= n; i++)
                if (i != v1 && freq[i] > 0 && (v2 < 0 || freq[i] <= freq[v2]))
                    v2 = i;
            // Stops once only one symbol with a nonzero frequency is left; zero-frequency symbols
            // keep size 0 and get no code.
            if (v2 < 0)
                break;
            freq[v1] += freq[v2];
            freq[v2] = 0;
            size[v1]++;
            // Each symbol chained through others below the merged node gets one bit longer.
            while (others[v1] >= 0) {
                v1 = others[v1];
                size[v1]++;
            }
            others[v1] = v2;
            size[v2]++;
            while (others[v2] >= 0) {
                v2 = others[v2];
                size[v2]++;
            }
        }
        return size;
    }

    /** Limits code lengths to 16 bits and drops the reserved code point (K.2 figure K.3). */
    private static void adjustBits(int[] bits) {
        for (int i = 32; i > 16; i--) {
            // Codes longer than 16 bits go two at a time: two of length i become one of i-1, and
            // one code of length j splits into two of length j+1.
            while (bits[i] > 0) {
                int j = i - 2;
                while (bits[j] == 0)
                    j--;
                bits[i] -= 2;
                bits[i - 1]++;
                bits[j + 1] += 2;
                bits[j]--;
            }
        }
        int i = 16;
        // Removes the reserved code from the longest length in use.
        while (bits[i] == 0)
            i--;
        bits[i]--;
    }

    private static void marker(ByteArrayOutputStream out, int m) {
        out.write(0xFF);
        out.write(m);
    }

    private static void word(ByteArrayOutputStream out, int w) {
        out.write(w >> 8);
        out.write(w);
    }

    /** Writes bits most significant first, stuffing a zero byte after every 0xFF (F.1.2.3). */
    private static final class BitWriter {
        private final ByteArrayOutputStream out;
        /**
         * Pending bits sit in the low count bits; count is below 8 after each write, and higher
         * bits are ignored.
         */
        private long buffer;
        private int count;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void write(int value, int nbits) {
            buffer = (buffer << nbits) | (value & ((1L << nbits) - 1));
            count += nbits;
            while (count >= 8) {
                int b = (int) (buffer >> (count - 8)) & 0xff;
                out.write(b);
                // The zero after 0xFF keeps entropy-coded data from reading as a marker.
                if (b == 0xff)
                    out.write(0);
                count -= 8;
            }
        }

        void flush() {
            if (count > 0)
                write((1 << (8 - count)) - 1, 8 - count); // pad with one bits
        }
    }
}
