/*
 * Builds a RenderableImage from the raw bytes of one frame. There are two paths. Colour frames are
 * repacked into 8 bit interleaved RGB with an sRGB component colour model. Grey frames are masked
 * to the bits stored and held in a byte or unsigned short buffer, paired with a GrayscaleIndex for
 * the later transformations. The DicomImageObject supplies the layout attributes on every call.
 * dispose() drops it, after which readPixels fails.
 */
package com.garberex.dicom.iioplugin.pixel;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.iioplugin.image.DicomImageObject;
import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;

import javax.imageio.ImageTypeSpecifier;

/**
 * Turns the bytes of a frame into a RenderableImage: grey samples masked to the bits stored, in
 * a byte or unsigned short buffer, or 8 bit RGB interleaved per pixel.
 */
public class PixelReader {

    /**
     * Not final so that dispose() can clear it; a null value marks the reader as disposed.
     */
    private DicomImageObject dicomImageObject;

    /**
     * Fixed at construction; PixelReaderFactory sets it true only for 8 bit RGB with three
     * samples.
     */
    private final boolean rgb;

    PixelReader(DicomImageObject dicomImageObject, boolean rgb) {
        this.dicomImageObject = dicomImageObject;
        this.rgb = rgb;
    }

    /**
     * pixels must be a byte[]; any other type fails the cast with ClassCastException. The result
     * has columns × rows pixels, and longer input is ignored past that count.
     */
    public RenderableImage readPixels(Object pixels, int columns, int rows) throws DicomException {
        // Checked first, because every attribute read below goes through dicomImageObject.
        if (dicomImageObject == null)
            throw new IllegalStateException("already disposed");
        byte[] b = (byte[]) pixels;
        int n = columns * rows;
        if (rgb) {
            byte[] data = new byte[n * 3];
            if (b.length < data.length)
                throw new DicomException("pixel data too short");
            // Planar configuration 1 stores whole planes. With n = 2, b is R0 R1 G0 G1 B0 B1, and
            // data[3*1+1] = b[1*2+1] = G1, giving R0 G0 B0 R1 G1 B1. Any other value is taken as
            // already interleaved.
            if (dicomImageObject.getPlanarConfiguration() == 1) {
                for (int i = 0; i < n; i++)
                    for (int c = 0; c < 3; c++)
                        data[3 * i + c] = b[c * n + i];
            } else {
                // Only the first 3n bytes are copied, so trailing padding in b is dropped.
                System.arraycopy(b, 0, data, 0, data.length);
            }
            ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                    new int[] { 8, 8, 8 }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            // The scanline stride is 3*columns and the band offsets 0, 1, 2 select R, G and B
            // within each pixel triple.
            return new RenderableImage(new DataBufferByte(data, data.length),
                    new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, columns, rows, 3, 3 * columns,
                            new int[] { 0, 1, 2 }), cm);
        }
        int bitsAllocated = dicomImageObject.getBitsAllocated();
        // Capping bitsStored at bitsAllocated keeps the mask within the sample width even if the
        // attributes disagree.
        int bitsStored = Math.min(dicomImageObject.getBitsStored(), bitsAllocated);
        // For 12 bits stored this gives 0xFFF, which clears any overlay or padding bits above the
        // stored ones.
        int mask = (1 << bitsStored) - 1;
        GrayscaleIndex gi = new GrayscaleIndex(bitsStored, bitsAllocated, dicomImageObject.getPixelRepresentation() == 1);
        DataBuffer buffer;
        // Any allocation other than 8 takes the two-byte path below.
        if (bitsAllocated == 8) {
            byte[] data = new byte[n];
            if (b.length < n)
                throw new DicomException("pixel data too short");
            for (int i = 0; i < n; i++)
                data[i] = (byte) (b[i] & mask);
            buffer = new DataBufferByte(data, n);
        } else {
            short[] data = new short[n];
            if (b.length < 2 * n)
                throw new DicomException("pixel data too short");
            // Samples are little endian: bytes 0x34 0x12 give 0x1234, masked with 0xFFF to 0x234.
            for (int i = 0; i < n; i++)
                data[i] = (short) (((b[2 * i] & 0xff) | ((b[2 * i + 1] & 0xff) << 8)) & mask);
            buffer = new DataBufferUShort(data, n);
        }
        // One band per pixel with stride columns; the GrayscaleIndex replaces a colour model so
        // the grey transformations can be applied later.
        return new RenderableImage(buffer, new PixelInterleavedSampleModel(buffer.getDataType(), columns, rows, 1,
                columns, new int[] { 0 }), gi);
    }

    /** The types read() returns by default: 8 bit grey for grey images, RGB for colour. */
    public ImageTypeSpecifier[] getSupportedImageTypes() {
        // These types describe what read() hands out by default, not the raw buffer layout built
        // above.
        if (rgb)
            return new ImageTypeSpecifier[] { ImageTypeSpecifier.createInterleaved(
                    ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 0, 1, 2 }, DataBuffer.TYPE_BYTE, false,
                    false) };
        return new ImageTypeSpecifier[] { ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY) };
    }

    /**
     * After this call readPixels throws IllegalStateException; getSupportedImageTypes still works,
     * because it reads only rgb.
     */
    public void dispose() {
        dicomImageObject = null;
    }
}
