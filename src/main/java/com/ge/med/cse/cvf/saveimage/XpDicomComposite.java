/*
 * Builds a new DICOM data set for one derived image. The constructor copies the listed patient,
 * exam and equipment elements from a reference composite, then fills series, instance, dates,
 * numbering, slice geometry, pixel data and windowing from an XpSaveParameters. build runs
 * geometry and then pixels; pixels hands the pixel format and bytes to image, and ds formats every
 * decimal value. When params has no series UID, build generates one and stores it back in params,
 * so images built later from the same params object reuse it. setDecorator is called after
 * construction and passes the same reference and params on.
 */
package com.ge.med.cse.cvf.saveimage;

import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpImageUtils;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A new DICOM image made from a rendered image and the save parameters: patient and exam come
 * from the reference composite, series, number, geometry, windowing and pixels from the
 * parameters. A decorator then adds what its image type needs.
 */
public class XpDicomComposite extends DicomComposite {

    /** patient, exam and equipment elements copied from the reference */
    static final int[][] COPIED = {
        { 0x0008, 0x0005 }, { 0x0008, 0x0016 }, { 0x0008, 0x0020 }, { 0x0008, 0x0030 }, { 0x0008, 0x0050 },
        { 0x0008, 0x0060 }, { 0x0008, 0x0070 }, { 0x0008, 0x0080 }, { 0x0008, 0x0090 }, { 0x0008, 0x1030 },
        { 0x0010, 0x0010 }, { 0x0010, 0x0020 }, { 0x0010, 0x0030 }, { 0x0010, 0x0040 }, { 0x0010, 0x1010 },
        { 0x0010, 0x1020 }, { 0x0010, 0x1030 }, { 0x0018, 0x0015 }, { 0x0018, 0x5100 }, { 0x0020, 0x000D },
        { 0x0020, 0x0010 }, { 0x0020, 0x0052 } };

    /**
     * May be null; build then copies nothing, and decorators receive null.
     */
    private final DicomComposite reference;
    /**
     * Read and written: build assigns seriesUID when it is null.
     */
    private final XpSaveParameters params;

    /**
     * @param reference image of the source series
     * @param params what to save; a missing series UID is made here and put back into params
     */
    public XpDicomComposite(DicomComposite reference, XpSaveParameters params) {
        super();
        this.reference = reference;
        this.params = params;
        // All elements exist before setDecorator can be called, so a decorator sees the finished
        // data set.
        build();
    }

    /**
     * Sets the decorator and lets it add its elements.
     */
    public void setDecorator(DicomDecorator dc) {
        // A null decorator is ignored. dc is used for this one decorate call and is not stored, so
        // two calls run both decorators in turn.
        if (dc != null) {
            dc.decorate(this, reference, params);
        }
    }

    private void build() {
        if (reference != null) {
            for (int[] t : COPIED) {
                Object v = reference.getValue(t[0], t[1]);
                // Only non-null values are copied, so elements missing from the reference stay
                // absent rather than empty.
                if (v != null) {
                    setValue(t[0], t[1], v);
                }
            }
        }
        // One Date serves both the date and the time written below, so the two always agree.
        Date now = new Date();
        // A seriesDate of 0 or less counts as unset and falls back to the current time.
        Date seriesDate = (params.seriesDate > 0) ? new Date(params.seriesDate) : now;
        if (params.seriesUID == null) {
            params.seriesUID = UidGenerator.newInstanceUID();
        }
        setValue(0x0008, 0x0008, "DERIVED\\SECONDARY\\REFORMATTED");
        // A fresh instance UID on every build, so each composite is a distinct instance even
        // within one series.
        setValue(0x0008, 0x0018, UidGenerator.newInstanceUID());
        // SimpleDateFormat uses the JVM's default time zone.
        setValue(0x0008, 0x0012, new SimpleDateFormat("yyyyMMdd").format(now));
        setValue(0x0008, 0x0013, new SimpleDateFormat("HHmmss").format(now));
        setValue(0x0008, 0x0021, new SimpleDateFormat("yyyyMMdd").format(seriesDate));
        setValue(0x0008, 0x0031, new SimpleDateFormat("HHmmss").format(seriesDate));
        setValue(0x0020, 0x000E, params.seriesUID);
        // A negative seriesNum counts as unset; 0 is still written.
        if (params.seriesNum >= 0) {
            setValue(0x0020, 0x0011, String.valueOf(params.seriesNum));
        }
        if (params.seriesDescription != null) {
            setValue(0x0008, 0x103E, params.seriesDescription);
        }
        // An imageNum of 0 or less is written as "1".
        setValue(0x0020, 0x0013, String.valueOf(params.imageNum > 0 ? params.imageNum : 1));
        // A thickness or spacing of 0 or less is left out.
        if (params.imageThickness > 0) {
            setValue(0x0018, 0x0050, ds(params.imageThickness));
        }
        if (params.sliceSpacing > 0) {
            setValue(0x0018, 0x0088, ds(params.sliceSpacing));
        }
        geometry();
        pixels();
    }

    /** position, orientation and spacing from the image's slice (RAS) written in patient LPS */
    private void geometry() {
        XpImage img = params.image;
        XpSlice s = (img != null) ? img.getSlice() : null;
        if (img != null && img.getPixelDimensionX() > 0 && img.getPixelDimensionY() > 0) {
            // Y spacing is written before X, and only when both are positive.
            setValue(0x0028, 0x0030, ds(img.getPixelDimensionY()) + "\\" + ds(img.getPixelDimensionX()));
        }
        double[] row = null;
        double[] col = null;
        // Explicit input vectors win over the slice's own vectors, and both must be present.
        if (params.inputSliceI != null && params.inputSliceJ != null) {
            row = lps(params.inputSliceI);
            col = lps(params.inputSliceJ);
        } else if (s != null && s.I != null && s.J != null) {
            // RAS to LPS: x and y are negated and z is kept, so RAS (1,0,0) becomes LPS (-1,0,0).
            row = new double[] { -s.I.x, -s.I.y, s.I.z };
            col = new double[] { -s.J.x, -s.J.y, s.J.z };
        }
        // Zero-length vectors are skipped, so no orientation is written for them.
        if (row != null && col != null && norm(row) > 0 && norm(col) > 0) {
            setValue(0x0020, 0x0037, ds(row[0]) + "\\" + ds(row[1]) + "\\" + ds(row[2]) + "\\" + ds(col[0]) + "\\"
                + ds(col[1]) + "\\" + ds(col[2]));
        }
        // The position always comes from the slice's ul, even when the orientation came from
        // params.
        if (s != null && s.ul != null) {
            CPoint ul = s.ul;
            double[] pos = { -ul.x, -ul.y, ul.z };
            setValue(0x0020, 0x0032, ds(pos[0]) + "\\" + ds(pos[1]) + "\\" + ds(pos[2]));
            if (row != null && col != null) {
                // n is row × col. For row (1,0,0), col (0,1,0) and pos (10,20,30), n is (0,0,1)
                // and the location is pos·n = 30. Vectors that are not unit length scale the
                // result.
                double[] n = { row[1] * col[2] - row[2] * col[1], row[2] * col[0] - row[0] * col[2],
                    row[0] * col[1] - row[1] * col[0] };
                setValue(0x0020, 0x1041, ds(pos[0] * n[0] + pos[1] * n[1] + pos[2] * n[2]));
            }
        }
    }

    /**
     * Same RAS-to-LPS conversion as the slice branch in geometry.
     */
    private static double[] lps(JnVector3d v) {
        return new double[] { -v.x, -v.y, v.z };
    }

    private static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** the pixels: RGB when a coloured image is given, otherwise the image's grey values */
    private void pixels() {
        // A coloured image takes precedence and returns early, so no rescale or window elements
        // are written for it.
        if (params.coloredImage != null) {
            BufferedImage bi = params.coloredImage;
            int w = bi.getWidth();
            int h = bi.getHeight();
            // (n + 1) & ~1 rounds the length up to an even count: a 3×1 image needs 9 bytes and
            // gets 10, with the last byte left 0.
            byte[] b = new byte[(w * h * 3 + 1) & ~1];
            int k = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // getRGB returns packed ARGB; the shifts keep R, G and B and drop alpha.
                    int rgb = bi.getRGB(x, y);
                    b[k++] = (byte) (rgb >> 16);
                    b[k++] = (byte) (rgb >> 8);
                    b[k++] = (byte) rgb;
                }
            }
            image(w, h, 3, "RGB", 8, 0, b);
            return;
        }
        XpImage img = params.image;
        RenderedImage ri = (img != null) ? img.getPixelData() : null;
        // With no pixel data, neither pixel nor rescale and window elements are written.
        if (ri == null) {
            return;
        }
        Raster r = ri.getData();
        int w = r.getWidth();
        int h = r.getHeight();
        // The sample size of band 0 chooses between the 8-bit and 16-bit paths.
        int bits = r.getSampleModel().getSampleSize(0);
        String photometric = params.grayScaleInverted ? "MONOCHROME1" : "MONOCHROME2";
        if (bits <= 8) {
            byte[] b = new byte[(w * h + 1) & ~1];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The getMinX/getMinY offsets handle rasters whose origin is not 0,0.
                    b[y * w + x] = (byte) r.getSample(r.getMinX() + x, r.getMinY() + y, 0);
                }
            }
            image(w, h, 1, photometric, 8, 0, b);
        } else {
            // signed for a signed buffer, or when the image says so, as a 3D port's frame holds
            // the pixel representation of its volume
            boolean signed = r.getDataBuffer().getDataType() == DataBuffer.TYPE_SHORT
                || r.getDataBuffer().getDataType() == DataBuffer.TYPE_INT
                || XpImageUtils.getPixelRepresentation(img) == 1;
            // w*h*2 is already even, so no rounding is needed.
            byte[] b = new byte[w * h * 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int v = r.getSample(r.getMinX() + x, r.getMinY() + y, 0);
                    int k = 2 * (y * w + x);
                    // Low byte first, that is little-endian; bits above 16 are dropped.
                    b[k] = (byte) v;
                    b[k + 1] = (byte) (v >> 8);
                }
            }
            image(w, h, 1, photometric, 16, signed ? 1 : 0, b);
        }
        // img is non-null here, because ri came from it.
        setValue(0x0028, 0x1052, ds(img.getRescaleIntercept()));
        // A slope of 0 is written as 1.
        setValue(0x0028, 0x1053, ds(img.getRescaleSlope() != 0 ? img.getRescaleSlope() : 1));
        double[] wwwl = params.defaultWindowWidthLevel;
        // The params window is used only when it has at least two entries and a positive width,
        // for example {400, 40} as width then level; otherwise the image defaults apply.
        if (wwwl == null || wwwl.length < 2 || wwwl[0] <= 0) {
            wwwl = new double[] { img.getDefaultWindowWidth(), img.getDefaultWindowLevel() };
        }
        // Index 1, the level, goes to the first element and index 0, the width, to the second.
        // Nothing is written unless the width is positive.
        if (wwwl[0] > 0) {
            setValue(0x0028, 0x1050, ds(wwwl[1]));
            setValue(0x0028, 0x1051, ds(wwwl[0]));
        }
    }

    /**
     * Bits stored equals bits allocated, and the high bit is bits - 1, so 16 gives 15. The planar
     * value 0 is written only for multi-sample data, matching the interleaved RGB order that
     * pixels fills.
     */
    private void image(int w, int h, int samples, String photometric, int bits, int signed, byte[] data) {
        setValue(0x0028, 0x0002, Integer.valueOf(samples));
        setValue(0x0028, 0x0004, photometric);
        if (samples > 1) {
            setValue(0x0028, 0x0006, Integer.valueOf(0));
        }
        setValue(0x0028, 0x0010, Integer.valueOf(h));
        setValue(0x0028, 0x0011, Integer.valueOf(w));
        setValue(0x0028, 0x0100, Integer.valueOf(bits));
        setValue(0x0028, 0x0101, Integer.valueOf(bits));
        setValue(0x0028, 0x0102, Integer.valueOf(bits - 1));
        setValue(0x0028, 0x0103, Integer.valueOf(signed));
        setValue(0x7FE0, 0x0010, data);
    }

    /** decimal string of at most 16 characters */
    static String ds(double v) {
        // Magnitudes below 1e-9 become 0, and ".0" is stripped, so 2.0 gives "2" and -0.0 gives
        // "0". Strings over 16 characters fall back to 8 significant digits: 1.0/3 gives
        // "0.3333333333333333", 18 characters, which becomes "0.33333333".
        String s = Double.toString(Math.abs(v) < 1e-9 ? 0.0 : v);
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        if (s.length() > 16) {
            s = String.format(java.util.Locale.ROOT, "%.8g", v).trim();
        }
        return s;
    }
}
