package com.ge.med.terra.jami;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjSlice;
import com.ge.med.idc.XjTagValue;
import com.ge.med.jnu.geom.JnPoint2D;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class Slice<br>
 * Slice defines a geometrical slice.
 */
public class XpSlice extends XpSliceBase implements XjSlice {
    public CPoint ul = new CPoint(
            (byte) 2);
    public CPoint ur = new CPoint(
            (byte) 2);
    public CPoint br = new CPoint(
            (byte) 2);
    public CPoint bl = new CPoint(
            (byte) 2);
    public CPoint I = new CPoint(
            (byte) 2);
    public CPoint J = new CPoint(
            (byte) 2);
    public CPoint N = new CPoint(
            (byte) 2);
    public CTransform imageToRas = new CTransform();
    public CTransform rasToImage = new CTransform();
    public double pixelSizeX = 0.0;
    public double pixelSizeY = 0.0;
    public int width = 0;
    public int height = 0;
    private static final int ULHC = 0;
    private static final int URBRHC = 1;
    private static final int ROWS = 2;
    private static final int COLUMNS = 3;
    private static final int PIXEL_SPACING_GE[] = {0x0028, 0x0030};
    private static final int IMAGER_PIXEL_SPACING_GE[] = {0x0018, 0x1164};
    private static final int NOMINNAL_SCANNER_PIXEL_SPACING_GE[] = {0x0018, 0x2010};
    private XpDicomElement[] dcm = null;
    private CPoint OA = new CPoint();
    private CPoint OB = new CPoint();
    private CPoint OC = new CPoint();
    private CPoint OD = new CPoint();

    private XpSlice() {
        dcm = new XpDicomElement[4];
        dcm[ULHC] = new XpDicomElement(0x0020, 0x0032);
        dcm[URBRHC] = new XpDicomElement(0x0020, 0x0037);
        dcm[ROWS] = new XpDicomElement(0x0028, 0x0010);
        dcm[COLUMNS] = new XpDicomElement(0x0028, 0x0011);
        pixelSizeY = 1.0;
        pixelSizeX = 1.0;
    }

    public XpSlice(CPoint upperLeft, CPoint urhc, CPoint brhc) {
        this(upperLeft,
                urhc,
                brhc,
                2, 2);
    }

    public XpSlice(CPoint _ul, CPoint ur, CPoint br, int width, int height) {
        this();
        // bl is computed as ul + br - ur, which is the same corner rule that setCorners applies.
        CPoint bl = new CPoint(ur, br);
        bl.add(_ul);
        this.bl = bl;
        this.width = width;
        this.height = height;
        double vx = _ul.x - bl.x;
        double vy = _ul.y - bl.y;
        double vz = _ul.z - bl.z;
        double lv = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // This derivation is repeated inside setCorners, and that later result is the one that
        // stays in the fields.
        pixelSizeY = lv / (height - 1);
        double hx = _ul.x - ur.x;
        double hy = _ul.y - ur.y;
        double hz = _ul.z - ur.z;
        double lh = Math.sqrt(hx * hx + hy * hy + hz * hz);
        pixelSizeX = lh / (width - 1);
        setCorners(new CPoint(_ul),
                new CPoint(ur),
                new CPoint(br));
    }

    public XpSlice(XpDicomObject image) {
        this();
        loadMedicalImage(image);
    }

    public XpSlice(int w, int h) {
        this();
        makeDefaultSlice(w, h, 0);
    }

    /**
     * This constructor does not call the private constructor, so the XpDicomElement array is never
     * created, and a later loadMedicalImage on this object would fail on a null array.
     */
    public XpSlice(XjDicomObject image) {
        loadXjImage(image);
    }

    private void makeDefaultSlice(int w, int h, double zval) {
        // The corners are fixed at 0 to 511 whatever w and h are, so setCorners derives pixel
        // sizes from w and h first; the next lines then reset both sizes to 1.
        width = w;
        height = h;
        setCorners(new CPoint(0, 0, zval, (byte) 2),
                new CPoint(511, 0, zval, (byte) 2),
                new CPoint(511, 511, zval, (byte) 2));
        pixelSizeX = 1.0;
        pixelSizeY = 1.0;
    }

    public void loadMedicalImage(XpDicomObject image) {
        double[] ulhc = null;
        double[] urbrhc = null;
        double[] spacing = null;
        // A nonzero return from getValues means that at least one of position, orientation, rows
        // or columns could not be read.
        if (0 != image.getValues(dcm)) //NOPMD
        {
            // there is no image position information
            // try to use image size information at least
            XpLog.logger().warning("Fields missing while loading XpDicomObject!!!!");
            Integer iW, iH;
            int w = 0, h = 0;
            try {
                // Prepending "" turns a null value into the text "null", which fails to parse and
                // is caught below, leaving the size at 0.
                iW = new Integer("" + dcm[COLUMNS].value);
                iH = new Integer("" + dcm[ROWS].value);
                w = iW.intValue();
                h = iH.intValue();
            } catch (java.lang.NumberFormatException ex) {
                XpLog.logger().fine("Row/Column Info broken: cols=" + dcm[COLUMNS].value +
                        " rows=" + dcm[ROWS].value);
            }
            // use custom dimensions
            if ((w == 0) || (h == 0)) {
                if (image instanceof XpImage) {
                    w = ((XpImage) image).getPixelData().getWidth();
                    h = ((XpImage) image).getPixelData().getHeight();
                }
            }
            width = w;
            height = h;
            ulhc = new double[]{0, 0, 0};
            // The fallback orientation uses the identity axes: rows run along +x and columns along
            // +y.
            urbrhc = new double[]{1, 0, 0, 0, 1, 0};
        } else {
            ulhc = dcm[ULHC].getDoubleArrayValue();
            urbrhc = dcm[URBRHC].getDoubleArrayValue();
            width = dcm[COLUMNS].getIntValue();
            height = dcm[ROWS].getIntValue();
        }
        // Spacing is looked up in this order: Pixel Spacing, then Imager Pixel Spacing, then
        // Nominal Scanned Pixel Spacing. The first tag that reads successfully wins, and spacing
        // defaults to 1 x 1.
        XpDicomElement de1 = new XpDicomElement(PIXEL_SPACING_GE[0], PIXEL_SPACING_GE[1]);
        double[] pixelSpacing = image.getValue(de1) == 0 ?
                de1.getDoubleArrayValue() : null;
        if (pixelSpacing == null) { // try again, different Tag
            de1 = new XpDicomElement(IMAGER_PIXEL_SPACING_GE[0],
                    IMAGER_PIXEL_SPACING_GE[1]);
            pixelSpacing = image.getValue(de1) == 0 ?
                    de1.getDoubleArrayValue() : null;
        }
        if (pixelSpacing == null) { // try again, different Tag
            de1 = new XpDicomElement(NOMINNAL_SCANNER_PIXEL_SPACING_GE[0],
                    NOMINNAL_SCANNER_PIXEL_SPACING_GE[1]);
            pixelSpacing = image.getValue(de1) == 0 ?
                    de1.getDoubleArrayValue() : null;
        }
        if (pixelSpacing == null) {
            spacing = new double[]{1, 1};
        } else {
            spacing = pixelSpacing;
        }
        initSlice(ulhc, urbrhc, spacing);
    }

    private void initSlice(double[] ulhc, double[] urbrhc, double[] spacing) {
        CPoint ul, dur, dbr; // in RAS
        // Position needs three values and orientation needs six; anything shorter falls back to an
        // identity plane at the origin.
        if ((ulhc != null) && (ulhc.length >= 3) &&
                (urbrhc != null) && (urbrhc.length >= 6)) {
            ul = new CPoint(ulhc, (byte) 2);
            // DICOM patient coordinates are converted to RAS by negating x and y, and the
            // direction cosines are negated the same way.
            ul.x *= -1.0;
            ul.y *= -1.0;
            dur = new CPoint(urbrhc, (byte) 2);
            dur.x *= -1;
            dur.y *= -1;
            double[] brhc = new double[3];
            System.arraycopy(urbrhc, 3, brhc, 0, 3);
            dbr = new CPoint(brhc, (byte) 2);
            dbr.x *= -1;
            dbr.y *= -1;
        } else {
            ul = new CPoint();
            dur = new CPoint(1.0, 0, 0, (byte) 2);
            dbr = new CPoint(0, 1, 0, (byte) 2);
        }
        // if we have pixel spacing we use it
        // otherwise we make up a spacing of 1
        if (spacing == null || spacing.length < 2) {
            spacing = new double[2];
            spacing[1] = 1;
            spacing[0] = 1;
        }

        // A width or height of 0 makes W or H equal to -1, so the corners fold back past ul.
        int W = width - 1;
        int H = height - 1;
        CPoint ur = new CPoint(dur);
        // spacing[1] is the column spacing and is applied along the row direction, while
        // spacing[0] is the row spacing and is applied along the column direction, following the
        // DICOM Pixel Spacing order.
        ur.multiplyBy(spacing[1] * W);
        ur.add(ul);
        CPoint br = new CPoint(dbr);
        br.multiplyBy(spacing[0] * H);
        br.add(ur);
        // These values are overwritten by setCorners, which derives pixel sizes from the corner
        // distances; the block after it restores the DICOM spacing only when both entries are
        // positive.
        pixelSizeX = spacing[1];
        pixelSizeY = spacing[0];
        // This call rebuilds I, J, N, bl and both transforms from the new corners.
        setCorners(ul, ur, br); // set transforms REALLY
        if (spacing[0] > 0 && spacing[1] > 0) {
            pixelSizeX = spacing[1];
            pixelSizeY = spacing[0];
        }
    }

    private void setXjTag(XjTagValue value, int group, int element) {
        value.group = group;
        value.element = element;
    }

    private double[] getDoubleArrayValue(XjTagValue tag) {
        String s = (String) tag.value;
        return getDoubleArray(s);
    }

    private static double[] getDoubleArray(String s) {
        if (s != null) {
            ArrayList l = new ArrayList();
            // Separators include the DICOM multi-value backslash as well as spaces, commas, tabs
            // and newlines, so "0.5\0.5" gives {0.5, 0.5}.
            StringTokenizer st = new StringTokenizer(s, " ,\\\t\n");
            while (st.hasMoreTokens()) {
                l.add(st.nextToken());
            }
            double[] result = new double[l.size()];
            for (int i = 0; i < l.size(); i++) {
                try {
                    result[i] = Double.parseDouble((String)
                            l.get(i));
                } catch (NumberFormatException e) {
                    // A single unparsable token rejects the whole value, and the caller treats a
                    // null result as "tag absent".
                    return null;
                }
            }
            return result;
        }
        return null;
    }

    private int getIntValue(XjTagValue tag) {
        if (tag.value instanceof Integer) {
            return ((Integer) tag.value).intValue();
        } else if (tag.value instanceof String) {
            try {
                return Integer.parseInt((String) tag.value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public void loadXjImage(XjDicomObject image) {
        XjTagValue[] dcm = new XjTagValue[4];
        for (int i = 0; i < dcm.length; i++) {
            dcm[i] = new XjTagValue();
        }
        setXjTag(dcm[ULHC], 0x0020, 0x0032);
        setXjTag(dcm[URBRHC], 0x0020, 0x0037);
        setXjTag(dcm[ROWS], 0x0028, 0x0010);
        setXjTag(dcm[COLUMNS], 0x0028, 0x0011);

        pixelSizeY = 1.0;
        pixelSizeX = 1.0;
        double[] ulhc = null;
        double[] urbrhc = null;
        double[] spacing = null;
        // Here a result of zero or less from getValues is treated as failure, which is the
        // opposite convention from loadMedicalImage.
        if (image.getValues(dcm) <= 0) //NOPMD
        {
            // there is no image position information
            // try to use image size information at least
            XpLog.logger().warning("Fields missing in XjDicomObject!");
            Integer iW, iH;
            int w = 0, h = 0;
            try {
                iW = new Integer("" + dcm[COLUMNS].value);
                iH = new Integer("" + dcm[ROWS].value);
                w = iW.intValue();
                h = iH.intValue();
            } catch (java.lang.NumberFormatException ex) {
                XpLog.logger().fine("Row/Column Info broken: cols=" +
                        dcm[COLUMNS].value +
                        " rows=" + dcm[ROWS].value);
            }
            // use custom dimensions
            if ((w == 0) || (h == 0)) {
                if (image instanceof XpImage) {
                    w = ((XpImage) image).getPixelData().getWidth();
                    h = ((XpImage) image).getPixelData().getHeight();
                }
            }
            width = w;
            height = h;
            ulhc = new double[]{0, 0, 0};
            urbrhc = new double[]{1, 0, 0, 0, 1, 0};
        } else {
            ulhc = getDoubleArrayValue(dcm[ULHC]);
            urbrhc = getDoubleArrayValue(dcm[URBRHC]);
            width = getIntValue(dcm[COLUMNS]);
            height = getIntValue(dcm[ROWS]);
        }
        Object value = image.getValue(PIXEL_SPACING_GE[0], PIXEL_SPACING_GE[1]);
        // This cast assumes that the spacing value arrives as a String; any other type throws
        // ClassCastException.
        double[] pixelSpacing = value != null ? getDoubleArray((String) value) : null;
        if (pixelSpacing == null) { // try again, different Tag
            value = image.getValue(IMAGER_PIXEL_SPACING_GE[0], IMAGER_PIXEL_SPACING_GE[1]);
            pixelSpacing = value != null ? getDoubleArray((String) value) : null;
        }
        if (pixelSpacing == null) { // try again, different Tag
            value = image.getValue(NOMINNAL_SCANNER_PIXEL_SPACING_GE[0], NOMINNAL_SCANNER_PIXEL_SPACING_GE[1]);
            pixelSpacing = value != null ? getDoubleArray((String) value) : null;
        }
        spacing = pixelSpacing == null ? new double[]{1, 1} : pixelSpacing;
        initSlice(ulhc, urbrhc, spacing);
    }

    public Object clone() {
        // The constructor recomputes the corners, and the pixel sizes are then copied over so that
        // loaded DICOM spacing survives even when it differs from what the corner distances imply.
        XpSlice newSlice = new XpSlice(ul, ur, br, width, height);
        newSlice.pixelSizeX = pixelSizeX;
        newSlice.pixelSizeY = pixelSizeY;
        return newSlice;
    }

    /**
     * Get the transform matrix from image space to RAS.
     */
    public final CTransform getImageToRasTransform() {
        return imageToRas;
    }

    /**
     * Get the inverse transform matrix from RAS to image space.
     */
    public final CTransform getRasToImageTransform() {
        return rasToImage;
    }

    public final void setCorners(CPoint ul, CPoint ur, CPoint br) {
        // A point whose csystem is 4 has its x and y negated on entry, so every corner stored here
        // is in RAS.
        if (ul.csystem == 4) {
            this.ul.set(-ul.x, -ul.y, ul.z);
        } else {
            this.ul.set(ul);
        }
        if (ur.csystem == 4) {
            this.ur.set(-ur.x, -ur.y, ur.z);
        } else {
            this.ur.set(ur);
        }
        if (br.csystem == 4) {
            this.br.set(-br.x, -br.y, br.z);
        } else {
            this.br.set(br);
        }
        // bl is the fourth corner of the parallelogram: bl = ul + (br - ur).
        bl.sub(br, ur);
        bl.add(ul);
        I.sub(ur, ul); // X versor
        J.sub(br, ur); // Y versor
        double lengthI = I.magnitude();
        I.multiplyBy((1.0) / lengthI);
        double lengthJ = J.magnitude();
        J.multiplyBy((1.0) / lengthJ);

        I.cross(J, N); // N versor
        double vx = ul.x - bl.x;
        double vy = ul.y - bl.y;
        double vz = ul.z - bl.z;
        double lv = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Corners mark pixel centres, so the span covers height - 1 gaps; for example, ul and bl
        // 255.5 apart with height 512 give 0.5 per pixel. A height of 1 divides by zero here.
        pixelSizeY = lv / (height - 1);

        double hx = ul.x - ur.x;
        double hy = ul.y - ur.y;
        double hz = ul.z - ur.z;
        double lh = Math.sqrt(hx * hx + hy * hy + hz * hz);
        pixelSizeX = lh / (width - 1);

        imageToRas.loadIdentity();
        double m[] = imageToRas.getElements();
        m[0] = I.x * pixelSizeX;
        m[4] = I.y * pixelSizeX;
        m[8] = I.z * pixelSizeX;
        m[1] = J.x * pixelSizeY;
        m[5] = J.y * pixelSizeY;
        m[9] = J.z * pixelSizeY;
        m[2] = N.x;
        m[6] = N.y;
        m[10] = N.z;
        double hpx = pixelSizeX * 0.5;
        double hpy = pixelSizeY * 0.5;
        m[3] = ul.x - I.x * hpx - J.x * hpy;
        m[7] = ul.y - I.y * hpx - J.y * hpy;
        m[11] = ul.z - I.z * hpx - J.z * hpy;
        // rasToImage is recomputed on every call, so the two transforms stay consistent only when
        // corners are changed through this method.
        imageToRas.inverse(rasToImage);
    }

    public final CPoint getUpperLeft() {
        return ul;
    }

    public final CPoint getUpperRight() {
        return ur;
    }

    public final CPoint getBottomRight() {
        return br;
    }

    public final CPoint getBottomLeft() {
        return bl;
    }

    /**
     * Get the Euclidean center of the slice.
     */
    public final void getSliceCenter(CPoint center) {
        center.csystem = 2;
        center.x = (ul.x + ur.x + br.x + bl.x) / 4.0;
        center.y = (ul.y + ur.y + br.y + bl.y) / 4.0;
        center.z = (ul.z + ur.z + br.z + bl.z) / 4.0;
    }

    /**
     * Get the absolute dimension, in millimeter, of the X axis of the slice.
     */
    public final double getSliceDimensionX() {
        return pixelSizeX * width;
    }

    /**
     * Get the absolute dimension, in millimeter, of the Y axis of the slice.
     */
    public final double getSliceDimensionY() {
        return pixelSizeY * height;
    }

    /**
     * Verify if given point lies inside the slice.
     */
    public final boolean isInsideSlice(CPoint p) {
        CPoint AP = new CPoint(ul, p);
        double dist = N.dot(AP);
        // A point counts as in-plane within 0.01 of the plane along N.
        if ((dist < -1E-2) || (dist > 1E-2)) {
            return false;
        }
        double Xp = I.dot(AP);
        double Yp = J.dot(AP);
        return !(Xp > pixelSizeX * width) && !(Xp < 0) && !(Yp > pixelSizeY * height) && !(Yp < 0);
    }

    /**
     * Convert an euclidean point to coordinates in slice space.
     *
     * @param P CPoint the origin point to convert.
     * @return com.ge.med.jnu.geom.JnPoint2D the point in slice coordinates.
     */
    public final com.ge.med.jnu.geom.JnPoint2D transformToSlice(CPoint P) {
        CPoint imgPt = new CPoint((byte) 0);
        // The result is in image coordinates, where pixel centres sit on half-integers, following
        // the half-pixel offset built in setCorners.
        rasToImage.transform(P, imgPt);
        final double Xp = imgPt.x;
        final double Yp = imgPt.y;
        return new com.ge.med.jnu.geom.JnPoint2D.Double(Xp, Yp);
    }

    private final void segment(CPoint start, CPoint end, com.ge.med.jnu.geom.JnPoint2D[] result) {
        result[0] = transformToSlice(start);
        result[1] = transformToSlice(end);
    }

    private final com.ge.med.jnu.geom.JnPoint2D[] segment(CPoint start, CPoint end) {
        com.ge.med.jnu.geom.JnPoint2D[] result = new com.ge.med.jnu.geom.JnPoint2D.Double[2];
        segment(start, end, result);
        return result;
    }

    private final com.ge.med.jnu.geom.JnPoint2D[] solve2InsideConfiguration(XpSlice s, double nA, double nB, double nC, double nD) {
        com.ge.med.jnu.geom.JnPoint2D[] result = new com.ge.med.jnu.geom.JnPoint2D.Double[2];
        solve2InsideConfiguration(s, nA, nB, nC, nD, result);
        return result;
    }

    /**
     * This handles the case where exactly two corners of s lie on this plane: the edge joining
     * them is the intersection. nD is not consulted.
     */
    private final void solve2InsideConfiguration(XpSlice s, double nA, double nB, double nC, double nD,
                                                 com.ge.med.jnu.geom.JnPoint2D[] result) {
        CPoint X, Y;
        if (nA == 0.0) {
            X = s.getUpperLeft();
            if (nB == 0.0) {
                Y = s.getUpperRight();
            } else {
                if (nC == 0.0) {
                    Y = s.getBottomLeft();
                } else {
                    Y = s.getBottomRight();
                }
            }
        } else {
            if (nB == 0.0) {
                X = s.getUpperRight();
                if (nC == 0.0) {
                    Y = s.getBottomLeft();
                } else {
                    Y = s.getBottomRight();
                }
            } else {
                X = s.getBottomLeft();
                Y = s.getBottomRight();
            }
        }
        segment(X, Y, result);
    }

    private com.ge.med.jnu.geom.JnPoint2D[] solve2x2Configuration(XpSlice s, double nA, double nB, double nC, double nD) {
        com.ge.med.jnu.geom.JnPoint2D[] result = new com.ge.med.jnu.geom.JnPoint2D.Double[2];
        solve2x2Configuration(s, nA, nB, nC, nD, result);
        return result;
    }

    private void solve2x2Configuration(XpSlice s, double nA, double nB, double nC, double nD, com.ge.med.jnu.geom.JnPoint2D[] result) {
        CPoint X, Y;
        // The test compares nA against nB: when the two have the same sign, the plane splits s
        // between its top and bottom edges, so the crossing points are found on the left and right
        // edges. Otherwise the split is along the columns.
        if (((nA >= 0.0) && (nB >= 0.0)) || ((nA < 0.0) && (nB <= 0.0))) {
            X = pointIntersection(s.getUpperLeft(), s.getBottomLeft());
            Y = pointIntersection(s.getUpperRight(), s.getBottomRight());
            segment(X, Y, result);
            return;
        }
        if (((nA >= 0.0) && (nC >= 0.0)) || ((nA < 0.0) && (nC <= 0.0))) {
            X = pointIntersection(s.getUpperLeft(), s.getUpperRight());
            Y = pointIntersection(s.getBottomLeft(), s.getBottomRight());
            segment(X, Y, result);
            return;
        }
        // IMPOSSIBLE CASE
        X = Y = new CPoint();
        segment(X, Y, result);
    }

    private com.ge.med.jnu.geom.JnPoint2D[] solve3x1Configuration(XpSlice s, double nA, double nB, double nC, double nD) {
        com.ge.med.jnu.geom.JnPoint2D[] result = new com.ge.med.jnu.geom.JnPoint2D.Double[2];
        solve3x1Configuration(s, nA, nB, nC, nD, result);
        return result;
    }

    private void solve3x1Configuration(XpSlice s, double nA, double nB, double nC, double nD,
                                       com.ge.med.jnu.geom.JnPoint2D[] result) {
        CPoint X, Y;
        int pointsAbove = 0;
        if (nA > 0.0) {
            pointsAbove++;
        }
        if (nB > 0.0) {
            pointsAbove++;
        }
        if (nC > 0.0) {
            pointsAbove++;
        }
        if (nD > 0.0) {
            pointsAbove++;
        }
        // The single corner that lies on the minority side of the plane is cut off, and the
        // crossings are found on the two edges that meet at that corner.
        if (((pointsAbove == 1) && (nA > 0.0)) || ((pointsAbove == 3) && (nA < 0.0))) {
            X = pointIntersection(s.getUpperLeft(), s.getUpperRight());
            Y = pointIntersection(s.getUpperLeft(), s.getBottomLeft());
        } else if (((pointsAbove == 1) && (nB > 0.0)) || ((pointsAbove == 3) && (nB < 0.0))) {
            X = pointIntersection(s.getUpperRight(), s.getBottomRight());
            Y = pointIntersection(s.getUpperRight(), s.getUpperLeft());
        } else if (((pointsAbove == 1) && (nC > 0.0)) || ((pointsAbove == 3) && (nC < 0.0))) {
            X = pointIntersection(s.getBottomLeft(), s.getUpperLeft());
            Y = pointIntersection(s.getBottomLeft(), s.getBottomRight());
        } else {
            X = pointIntersection(s.getBottomRight(), s.getUpperRight());
            Y = pointIntersection(s.getBottomRight(), s.getBottomLeft());
        }
        segment(X, Y, result);
    }

    /**
     * Get the intersection between slice and given slice.
     */
    public final void getIntersection(XpSlice s, com.ge.med.jnu.geom.JnPoint2D[] result) {
        // These scratch points are shared fields, so concurrent calls on the same slice overwrite
        // each other.
        CPoint OA, OB, OC, OD;
        OA = this.OA;
        OB = this.OB;
        OC = this.OC;
        OD = this.OD;
        OA.setPoint(ul, s.getUpperLeft());
        OB.setPoint(ul, s.getUpperRight());
        OC.setPoint(ul, s.getBottomLeft());
        OD.setPoint(ul, s.getBottomRight());

        // Each value is the signed distance from this plane to a corner of s. The case is chosen
        // by how many corners lie on the plane, then by how many lie above it.
        double nA = N.dot(OA);
        double nB = N.dot(OB);
        double nC = N.dot(OC);
        double nD = N.dot(OD);
        int pointsAbove = 0, pointsInside = 0;
        if (nA > 0.0) {
            pointsAbove++;
        }
        if (nB > 0.0) {
            pointsAbove++;
        }
        if (nC > 0.0) {
            pointsAbove++;
        }
        if (nD > 0.0) {
            pointsAbove++;
        }
        if (nA == 0.0) {
            pointsInside++;
        }
        if (nB == 0.0) {
            pointsInside++;
        }
        if (nC == 0.0) {
            pointsInside++;
        }
        if (nD == 0.0) {
            pointsInside++;
        }
        if (pointsInside == 2) {
            solve2InsideConfiguration(s, nA, nB, nC, nD, result);
            return;
        }
        if (pointsAbove == 2) {
            solve2x2Configuration(s, nA, nB, nC, nD, result);
            return;
        }
        if ((pointsAbove == 1) || (pointsAbove == 3)) {
            solve3x1Configuration(s, nA, nB, nC, nD, result);
            return;
        } // Degenerate case
        // A slice that is parallel, or that lies entirely on one side, yields a zero-length
        // segment at the RAS origin.
        CPoint zero = new CPoint((byte) 2);
        segment(zero, zero, result);
    }

    /**
     * Get the intersection between slice and given slice.
     */
    public final com.ge.med.jnu.geom.JnPoint2D[] getJnIntersection(XpSlice s)
    {
        com.ge.med.jnu.geom.JnPoint2D[] result = new com.ge.med.jnu.geom.JnPoint2D.Double[2];
        getIntersection(s, result);
        return result;
    }

    private static void compute_crossing(CPoint N,
                                         double dA,
                                         CPoint A, CPoint B,
                                         ArrayList crossing) {
        CPoint J = new CPoint(A, B);
        double dNJ = N.dot(J);
        if (dNJ != 0) {
            // The crossing is found by solving N·(A + xJ) = dA offset to zero. x must lie in [0,
            // 1), so a crossing at B is left for the next edge, which avoids adding the same
            // corner twice.
            double x = -1 * dA / dNJ;
            if (x >= 0 && x < 1) {
                CPoint p = new CPoint(J);
                p.multiplyBy(x);
                p.add(A);
                crossing.add(p);
            }
        }
    }

    /**
     * Get the intersection between slice and given slice.
     * Intersection might be on infinite extension slice 2.
     */
    public final com.ge.med.jnu.geom.JnPoint2D[] getJnIntersectionWithInfinite(XpSlice other)
    {
        this.OA.setPoint(other.ul, ul);
        this.OB.setPoint(other.ul, ur);
        this.OC.setPoint(other.ul, bl);
        this.OD.setPoint(other.ul, br);

        double dA = other.N.dot(this.OA);
        double dB = other.N.dot(this.OB);
        double dC = other.N.dot(this.OC);
        double dD = other.N.dot(this.OD);

        ArrayList crossing = new ArrayList();

        // The edges are walked ul→ur→br→bl, and only edges whose endpoints lie on opposite sides
        // of other's plane are tested; a corner lying exactly on the plane is not counted.
        if (dA * dB < 0) {
            compute_crossing(other.N, dA, ul, ur, crossing);
        }
        if (dB * dD < 0) {
            compute_crossing(other.N, dB, ur, br, crossing);
        }
        if (dD * dC < 0) {
            compute_crossing(other.N, dD, br, bl, crossing);
        }
        if (dC * dA < 0) {
            compute_crossing(other.N, dC, bl, ul, crossing);
        }
        // Only the first two crossings are used. The segment is then expressed in this slice's
        // image coordinates, even though the plane is other's.
        if (crossing.size() > 1) {
            CPoint p0 = (CPoint) crossing.get(0);
            CPoint p1 = (CPoint) crossing.get(1);
            return segment(p0, p1);
        }
        // Degenerate case
        CPoint zero = new CPoint((byte) 2);
        return segment(zero, zero);
    }

    CPoint pointIntersection(CPoint X, CPoint Y) {
        CPoint OX = new CPoint(ul, X); // Vectors from origin to points X and Y
        CPoint OY = new CPoint(ul, Y);

        CPoint XY = new CPoint(X, Y); // Vector from X to Y;

        double nX = N.dot(OX); /* Scalar product N.(O-X) */
        double nY = N.dot(OY);
        double nXY = N.dot(XY);

        boolean signX = nX >= 0.0;
        boolean signY = nY >= 0.0;

        if (nXY == 0.0) // Vector XY is parallel to the plane
        {
            if (nX == 0.0) // Point X lies on the plane
            {
                return X;
            } else // Vector XY is parallel to the plane, but X is not on plane
            {
                // The zero point signals that there is no intersection; callers cannot tell it
                // apart from a real crossing at the origin.
                return new CPoint(0.0, 0.0, 0.0, X.csystem);
            }
        }
        if (nX == 0.0) // Point X is on the plane
        {
            return X;
        }
        if (nY == 0.0) // Point Y is on the plane
        {
            return Y;
        }
        if (signX != signY) /* Different signs */
        {
            // lambda is the fraction of XY at which the signed distance reaches zero; for example,
            // nX = -2 and nXY = 8 give 0.25.
            double lambda = -1.0 * (nX / nXY);
            CPoint a = new CPoint(XY);
            a.multiplyBy(lambda);
            a.add(X);
            return a;
        }
        // return a zero point in case of no solution
        return new CPoint(0.0, 0.0, 0.0, X.csystem);
    }

    /**
     * Get the distance of a point from the current slice.
     */
    public final double getPointToSliceDistance(CPoint p) {
        // The result is positive on the side that N points to, and it is in RAS units because N
        // has unit length.
        return N.dot(p) - N.dot(ul);
    }

    public String toString() {
        return "Slice(" + ul + "," + ur + "," + br + ")" + width + "x" + height
                + " PixDim(" + pixelSizeX + "," + pixelSizeY + ")";
    }

    /**
     * Return the slice normal coordinates in RAS.
     * If the array <i>ras_normal</i> of a size equal or greater
     * than 3 is given, it will be filled with the required values,
     * otherwise a new array is allocated and returned, filled with values.
     *
     * @param ras_normal double[] the array of size at least 3, will be filled with RAS coordinates of normal
     * @return double[] the RAS coordinates fo the normal
     */
    public double[] getNormalRAS(double[] ras_normal) {
        // The array is not checked for length, so one shorter than 3 throws.
        if (ras_normal == null) ras_normal = new double[3];
        ras_normal[0] = N.x;
        ras_normal[1] = N.y;
        ras_normal[2] = N.z;
        return ras_normal;
    }

    /**
     * Return the origin of the slice.
     * If the array <i>ras_ulc</i> of a size equal or greater
     * than 3 is given, it will be filled with the required values,
     * otherwise a new array is allocated and returned, filled with values.
     *
     * @param ras_ulc double[] the array of size at least 3, will be filled with RAS coordinates of origin
     * @return double[] the RAS coordinates fo the origin
     */
    public double[] getRASOfOrigin(double[] ras_ulc) {
        if (ras_ulc == null) ras_ulc = new double[3];
        ras_ulc[0] = ul.x;
        ras_ulc[1] = ul.y;
        ras_ulc[2] = ul.z;
        return ras_ulc;
    }

    public int getSliceColumns() {
        return width;
    }

    public int getSliceRows() {
        return height;
    }

    /**
     * Return the slice X direction coordinates in RAS.
     * The length of the vector gives the pixel size.
     * If the array <i>ras_dx</i> of a size equal or greater
     * than 3 is given, it will be filled with the required values,
     * otherwise a new array is allocated and returned, filled with values.
     *
     * @param ras_dx double[] the array of size at least 3, will be filled with RAS coordinates of X dir.
     * @return double[] the RAS coordinates fo the X direction
     */
    public double[] getXDirectionRAS(double[] ras_dx) {
        if (ras_dx == null) ras_dx = new double[3];
        // The vector's length equals pixelSizeX, and its direction is the slice's
        // column-increasing axis.
        ras_dx[0] = I.x * pixelSizeX;
        ras_dx[1] = I.y * pixelSizeX;
        ras_dx[2] = I.z * pixelSizeX;
        return ras_dx;
    }

    /**
     * Return the slice Y direction coordinates in RAS.
     * The length of the vector gives the pixel size.
     * If the array <i>ras_dy</i> of a size equal or greater
     * than 3 is given, it will be filled with the required values,
     * otherwise a new array is allocated and returned, filled with values.
     *
     * @param ras_dy double[] the array of size at least 3, will be filled with RAS coordinates of Y dir.
     * @return double[] the RAS coordinates fo the Y direction
     */
    public double[] getYDirectionRAS(double[] ras_dy) {
        if (ras_dy == null) ras_dy = new double[3];
        ras_dy[0] = J.x * pixelSizeY;
        ras_dy[1] = J.y * pixelSizeY;
        ras_dy[2] = J.z * pixelSizeY;
        return ras_dy;
    }
}
