package com.garberex.dicom.iioplugin.image;

import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;

import java.io.IOException;

/**
 * A DICOM image to read frames from, with the presentation state to show it with (or null).
 */
public class DicomImageObject {

    private final DicomObject image;

    private final DicomObject presentationState;

    DicomImageObject(DicomObject image, DicomObject presentationState) {
        this.image = image;
        this.presentationState = presentationState;
    }

    /**
     * getI reports a missing element as Integer.MAX_VALUE, so a stored value of Integer.MAX_VALUE
     * also counts as missing.
     */
    private int required(int dname, String name) throws DicomException {
        int v = image.getI(dname);
        if (v == Integer.MAX_VALUE)
            throw new DicomException(name + " missing");
        return v;
    }

    private int optional(int dname, int def) throws DicomException {
        int v = image.getI(dname);
        return v == Integer.MAX_VALUE ? def : v;
    }

    public int getNumberOfFrames() throws DicomException {
        return optional(464, 1);
    }

    public int getColumns() throws DicomException {
        return required(467, "Columns");
    }

    public int getRows() throws DicomException {
        return required(466, "Rows");
    }

    public int getSamplesPerPixel() throws DicomException {
        return optional(461, 1);
    }

    public String getPhotometricInterpretation() throws DicomException {
        String pi = image.getS(462);
        // A missing Photometric Interpretation counts as MONOCHROME2, so isInverse is false unless
        // the presentation state says INVERSE.
        return pi == null ? "MONOCHROME2" : pi.trim();
    }

    public int getPlanarConfiguration() throws DicomException {
        return optional(463, 0);
    }

    public int getBitsAllocated() throws DicomException {
        return required(475, "Bits Allocated");
    }

    public int getBitsStored() throws DicomException {
        return optional(476, getBitsAllocated());
    }

    public int getPixelRepresentation() throws DicomException {
        return optional(478, 0);
    }

    /**
     * Returns the samples of a frame as bytes (two per sample, low byte first, above 8 bits);
     * encapsulated frames are decompressed. copy false may return the object's own array.
     */
    public Object getPixels(boolean copy, int frame) throws DicomException, IOException {
        // Bytes per sample are rounded up: 512 x 512 with 1 sample and 12 bits allocated gives
        // 524288 bytes.
        int frameSize = getRows() * getColumns() * getSamplesPerPixel() * ((getBitsAllocated() + 7) / 8);
        int items = image.getSize(1184);
        if (items < 1)
            throw new DicomException("no pixel data");
        // More than one item means encapsulated data; a single item is read as native pixel data.
        if (items > 1) {
            // encapsulated: item 0 is the offset table, then one item per frame
            DicomObject fmi = image.getFileMetaInformation();
            String ts = fmi == null ? null : fmi.getS(31);
            if (ts == null)
                throw new DicomException("transfer syntax of encapsulated pixel data unknown");
            int constant;
            try {
                constant = UID.getUIDEntry(ts).getConstant();
            } catch (UnknownUIDException ex) {
                throw new DicomException("unknown transfer syntax " + ts);
            }
            // frame counts from 0, and frame + 1 skips the offset table item.
            return Compression.decompressFrame(constant, toBytes(image.get(1184, frame + 1)), getColumns(), getRows());
        }
        byte[] all = toBytes(image.get(1184));
        // Without copy, the object's own array comes back only when it holds exactly one frame.
        if (!copy && getNumberOfFrames() == 1 && all.length == frameSize)
            return all;
        // The long product keeps (frame + 1) * frameSize from overflowing on large multi-frame
        // data.
        if ((long) (frame + 1) * frameSize > all.length)
            throw new DicomException("pixel data too short for frame " + frame);
        byte[] out = new byte[frameSize];
        System.arraycopy(all, frame * frameSize, out, 0, frameSize);
        return out;
    }

    private static byte[] toBytes(Object o) {
        if (o instanceof byte[])
            return (byte[]) o;
        ByteArray b = (ByteArray) o;
        byte[] out = new byte[(int) b.length()];
        int p = 0;
        for (int i = 0; i < b.arrays(); i++) {
            byte[] a = b.getArray(i);
            System.arraycopy(a, 0, out, p, a.length);
            p += a.length;
        }
        return out;
    }

    private static double[] pair(DicomObject dcm, int g1, int e1, int g2, int e2) throws DicomException {
        String a = dcm.getS_ge(g1, e1);
        String b = dcm.getS_ge(g2, e2);
        // Missing or blank values give null rather than zero; text that is not a number throws
        // NumberFormatException.
        if (a == null || b == null || a.trim().length() == 0 || b.trim().length() == 0)
            return null;
        return new double[] { Double.parseDouble(a.trim()), Double.parseDouble(b.trim()) };
    }

    /** Rescale slope and intercept, from the presentation state if usePS and it has them; null if none. */
    public double[] getRescale(boolean usePS) throws DicomException {
        double[] r = null;
        // The presentation state is used only when it has both slope and intercept; otherwise the
        // image's own pair is used.
        if (usePS && presentationState != null)
            r = pair(presentationState, 0x0028, 0x1053, 0x0028, 0x1052);
        return r != null ? r : pair(image, 0x0028, 0x1053, 0x0028, 0x1052);
    }

    /**
     * The first window center and width, from the presentation state's Softcopy VOI LUT Sequence
     * if usePS and it has one; null if none.
     */
    public double[] getWindow(boolean usePS) throws DicomException {
        if (usePS && presentationState != null && presentationState.getSize_ge(0x0028, 0x3110) > 0) {
            // Only item 0 of the Softcopy VOI LUT Sequence is used.
            DicomObject voi = presentationState.getSequenceItem_ge(0x0028, 0x3110, 0);
            double[] w = pair(voi, 0x0028, 0x1050, 0x0028, 0x1051);
            if (w != null)
                return w;
        }
        return pair(image, 0x0028, 0x1050, 0x0028, 0x1051);
    }

    /** true if the lowest value is to be shown white: Presentation LUT Shape INVERSE, or MONOCHROME1. */
    public boolean isInverse(boolean usePS) throws DicomException {
        if (usePS && presentationState != null) {
            String shape = presentationState.getS_ge(0x2050, 0x0020);
            // A non-blank shape decides alone: IDENTITY gives false even for a MONOCHROME1 image.
            if (shape != null && shape.trim().length() > 0)
                return shape.trim().equals("INVERSE");
        }
        return getPhotometricInterpretation().equals("MONOCHROME1");
    }
}
