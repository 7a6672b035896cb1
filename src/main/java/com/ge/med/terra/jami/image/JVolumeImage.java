/*
 * Presents one z slice of an in-memory JVolume as an XpMedicalImage. getImages builds one wrapper
 * per slice index. The constructor records the volume and its XjVolumeInfo, creates the XpSlice,
 * then has initImage set the window, rescale, azimuth and slice size. Those come from the volume's
 * own settings when it is normalized, or else from per-slice header values read through
 * getVSliceValue by slice index. getPixelData lazily wraps the slice's region of the volume array
 * in a BufferedImage made by the static builders, which other code may also call directly.
 */
package com.ge.med.terra.jami.image;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class JVolumeImage implements XpMedicalImage {

    /**
     * Zero-based slice index within the volume, used both as the header lookup key and to locate
     * the slice's pixels.
     */
    protected int sliceIdx = 0;

    protected JVolume jv = null;
    protected XjVolumeInfo xj_vol = null;
    protected XpSlice slice = null;

    protected double deflevel = 0;
    protected double defwidth = 0;
    protected double rescaleIntercept = 0;
    protected double rescaleSlope = 1;
    protected double azimuth = 0;
    protected boolean loadedDefWL = false;
    protected boolean loadedDefWW = false;
    /**
     * Scratch array filled by XpImageUtils.getMinMax: index 0 holds the minimum, index 1 the
     * maximum.
     */
    protected double[] minmax = new double[2];
    /**
     * Cached pixel image, built once by getPixelData and reused afterwards.
     */
    protected BufferedImage bimg = null;

    /**
     * Fields are set in this order so that xj_vol and sliceIdx already hold values when the
     * XpSlice is made from this object, and the slice exists before initImage reads and possibly
     * fills its width and height.
     */
    public JVolumeImage(JVolume jv, int idx) {
        this.jv = jv;
        sliceIdx = idx;
        xj_vol = jv.vol;
        slice = new XpSlice(this);
        initImage();
    }

    /**
     * Creates one image per z slice, for indices 0 to jv.dz - 1; a dz of zero yields an empty
     * array.
     */
    public static XpMedicalImage[] getImages(JVolume jv) {
        XjVolumeInfo vol = jv.vol;
        int nimgs = jv.dz;
        XpMedicalImage[] imgs = new XpMedicalImage[nimgs];
        for (int i = 0; i < nimgs; i++) {
            imgs[i] = new JVolumeImage(jv, i);
        }
        return imgs;
    }

    /**
     * Queries every element even after a miss, so each element that exists gets its value filled;
     * returns 0 when all were found, an empty array included, and 1 when at least one came back
     * null.
     */
    public final int getValues(XpDicomElement[] values) {
        boolean allLoaded = true;
        for (int i = 0; i < values.length; i++) {
            int result = getValue(values[i]);
            if (result == 1) {
                allLoaded = false;
            }
        }
        if (allLoaded) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Stores this slice's header value for the element's group and element in the element itself;
     * 0 means found, 1 means null.
     */
    public final int getValue(XpDicomElement value) {
        value.value = xj_vol.getVSliceValue(sliceIdx, value.group, value.element);
        return (value.value != null) ? 0 : 1;
    }

    /**
     * For linear volumes the slice starts at PAD plus sliceIdx * dx * dy, so 512 by 512 slices put
     * slice 2 at PAD + 524288; the per-slice short layout needs no offset. The AWT data buffers
     * use the given array directly, so the image shares storage with the volume. For a volume of
     * none of the three handled types bimg stays null, null is returned and the check repeats on
     * later calls.
     */
    public RenderedImage getPixelData() {
        if (this.bimg == null) {
            int dx = jv.dx;
            int dy = jv.dy;
            if (jv instanceof JVolume.LinearShort) {
                JVolume.LinearShort jls = (JVolume.LinearShort) jv;
                int offset = jls.PAD + (sliceIdx * (dx * dy));
                bimg = build16bitImage(dx, dy, jls.volume, offset, new Hashtable());
            } else if (jv instanceof JVolume.Short) {
                JVolume.Short js = (JVolume.Short) jv;
                short[][] vol = js.volume;
                bimg = build16bitImage(dx, dy, vol[sliceIdx], 0, new Hashtable());
            } else if (jv instanceof JVolume.LinearByte) {
                JVolume.LinearByte jlb = (JVolume.LinearByte) jv;
                int offset = jlb.PAD + (sliceIdx * (dx * dy));
                bimg = build8bitImage(dx, dy, jlb.volume, offset, new Hashtable());
            }
        }
        return bimg;
    }

    public final double getPixelDimensionX() {
        return slice.pixelSizeX;
    }

    public final double getPixelDimensionY() {
        return slice.pixelSizeY;
    }

    public final XpSlice getSlice() {
        return slice;
    }

    public final double getDefaultWindowWidth() {
        if (!loadedDefWW) {
            XpImageUtils.getMinMax(this, minmax);
            double min = minmax[0];
            double max = minmax[1];
            // Width is max minus min and level is their midpoint, so min -1000 and max 3000 give
            // width 4000 and level 1000; both flags are then set so neither getter scans the
            // pixels again.
            double ww = max - min;
            double wl = (max + min) / 2;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return defwidth;
    }

    public final double getDefaultWindowLevel() {
        if (!loadedDefWL) {
            XpImageUtils.getMinMax(this, minmax);
            double min = minmax[0];
            double max = minmax[1];
            double ww = max - min;
            double wl = (max + min) / 2;
            defwidth = ww;
            deflevel = wl;
            loadedDefWL = true;
            loadedDefWW = true;
        }
        return deflevel;
    }

    public final double getRescaleIntercept() {
        return rescaleIntercept;
    }

    public final double getRescaleSlope() {
        return rescaleSlope;
    }

    public final double getAzimuth() {
        return azimuth;
    }

    protected void initImage() {

        // A normalized volume supplies one window and rescale for every slice; otherwise each
        // slice's own header values are parsed.
        if (jv.normalize == true) {
            this.deflevel = jv.initWL;
            loadedDefWL = true;
            this.defwidth = jv.initWW;
            loadedDefWW = true;
            this.rescaleSlope = jv.rescaleSlope;
            this.rescaleIntercept = jv.rescaleIntercept;
        } else {
            this.deflevel = XpImageUtils.parseImageWL(xj_vol.getVSliceValue(sliceIdx, 0x28, 0x1050));
            // A level at or below MIN_WL_VALUE counts as absent and is replaced by the volume's
            // initial level, just as a negative width falls back to jv.initWW; either way both
            // loaded flags end up true.
            if (deflevel <= XpImageUtils.MIN_WL_VALUE) {
                this.deflevel = jv.initWL;
            }
            loadedDefWL = true;

            this.defwidth = XpImageUtils.parseImageWL(xj_vol.getVSliceValue(sliceIdx, 0x28, 0x1051));
            if (defwidth < 0) {
                this.defwidth = jv.initWW;
            }
            loadedDefWW = true;
            this.rescaleIntercept =
                    XpImageUtils.parseImageRescaleIntercept(xj_vol.getVSliceValue(sliceIdx, 0x28, 0x1052));
            this.rescaleSlope =
                    XpImageUtils.parseImageRescaleSlope(xj_vol.getVSliceValue(sliceIdx, 0x28, 0x1053));
        }

        // Azimuth is computed only after window and rescale are set. A slice whose width or height
        // is zero takes the volume's dx and dy.
        this.azimuth = XpImageUtils.gehcAzimuth(this);
        if (this.slice.width == 0 || this.slice.height == 0) {
            this.slice.width = jv.dx;
            this.slice.height = jv.dy;
        }
    }

    /**
     * Build a BufferedImage representing RGB slice.
     */
    public static BufferedImage buildRGBImage(int dimx, int dimy, byte[] data, int offset, Hashtable properties) {
        // RGB bytes are interleaved: each row holds dimx * 3 bytes and each pixel 3 bytes at band
        // offsets 0, 1 and 2, with the buffer spanning dimx * dimy * 3 bytes from offset.
        DataBufferByte dbs = new DataBufferByte(data, dimx * dimy * 3, offset);
        int[] bandOffsets = {0, 1, 2};
        WritableRaster wr =
                Raster.createInterleavedRaster(dbs, dimx, dimy, dimx * 3, 3, bandOffsets, null);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        int[] bits = new int[]{8, 8, 8};
        ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);
        try {
            // Records the table's key enumeration under PROPERTY_HASH; an exception from put, such
            // as with a null table, is swallowed so the image is still built.
            properties.put("PROPERTY_HASH", properties.keys());
        } catch (Exception e) {
        }
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);
    }

    /**
     * Build a BufferedImage representing slice.
     */
    public static BufferedImage build16bitImage(int dimx, int dimy, short[] data, int offset, Hashtable properties) {
        // One unsigned 16-bit sample per pixel, dimx samples per row, read from data starting at
        // offset.
        DataBufferUShort dbs = new DataBufferUShort(data, dimx * dimy, offset);
        int[] bandOffsets = {0};
        WritableRaster wr =
                Raster.createInterleavedRaster(dbs, dimx, dimy, dimx, 1, bandOffsets, null);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        int[] bits = new int[]{16};
        ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false,
                Transparency.OPAQUE,
                DataBuffer.TYPE_USHORT);
        try {
            properties.put("PROPERTY_HASH", properties.keys());
        } catch (Exception e) {
        }
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);
    }

    /**
     * Build a BufferedImage representing slice.
     */
    public static BufferedImage build8bitImage(int dimx, int dimy, byte[] data, int offset, Hashtable properties) {
        // Same single-band grey layout as the 16-bit builder, with unsigned 8-bit samples.
        DataBufferByte dbs = new DataBufferByte(data, dimx * dimy, offset);
        int[] bandOffsets = {0};
        WritableRaster wr =
                Raster.createInterleavedRaster(dbs, dimx, dimy, dimx, 1, bandOffsets, null);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        int[] bits = new int[]{8};
        ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false,
                Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);
        try {
            properties.put("PROPERTY_HASH", properties.keys());
        } catch (Exception e) {
        }
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);
    }

    /**
     * Build a BufferedImage representing slice.
     */
    public static BufferedImage build32bitImage(int dimx, int dimy, int[] data, int offset, Hashtable properties) {
        DataBufferInt dbs = new DataBufferInt(data, dimx * dimy, offset);
        int[] bandOffsets = {0};
        // Raster.createInterleavedRaster accepts only byte and ushort buffers, so the int raster
        // is built from an explicit pixel-interleaved sample model with pixel stride 1 and
        // scanline stride dimx.
        WritableRaster wr = Raster.createWritableRaster(
                new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, dimx, dimy, 1, dimx, bandOffsets), dbs, null);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        int[] bits = new int[]{32};
        ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false,
                Transparency.OPAQUE,
                DataBuffer.TYPE_INT);
        try {
            properties.put("PROPERTY_HASH", properties.keys());
        } catch (Exception e) {
        }
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);
    }

}
