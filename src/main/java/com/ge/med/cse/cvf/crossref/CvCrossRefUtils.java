package com.ge.med.cse.cvf.crossref;

import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Rules for choosing a reference series (usually a localizer) whose images can show the
 * position of the slices of another series as lines. A result status of -1 means valid; other
 * values name the failed rule: 0 no valid series in the exam, 1 other exam, 2 series not usable
 * (same series, or no position and orientation), 3 other patient position, 4 other frame of
 * reference, 6 same scan plane, 7 series not found.
 */
public final class CvCrossRefUtils {

    /** Result of a reference series check. */
    public static class CrossRefResult {
        /** -1 when valid, otherwise the failed rule */
        public int status = -1;
        /** the reference series */
        public DMObject refSeries = null;
        /** the image of the reference series the lines are drawn on */
        public DMObject refImage = null;
    }

    /** cosine above which two planes count as the same scan plane */
    static final double SAME_PLANE_COS = Math.cos(Math.toRadians(10));

    private CvCrossRefUtils() {
    }

    /**
     * @return -1 when the image has a position and an orientation, 2 otherwise
     */
    public static int isSeriesTypeValidforReference(DMImage target) {
        if (target == null) {
            return 2;
        }
        // Needs six orientation values (0020,0037) and three position values (0020,0032).
        return (numbers(target.getValue(0x0020, 0x0037), 6) != null && numbers(target.getValue(0x0020, 0x0032), 3) != null)
            ? -1 : 2;
    }

    /**
     * Checks one series as the reference of the target image.
     */
    public static CrossRefResult isSeriesValidForCrossReference(DMObject series, DMImage target) {
        CrossRefResult r = new CrossRefResult();
        // The target is checked first, so a target without geometry gives 2 whatever the series.
        r.status = isSeriesTypeValidforReference(target);
        if (r.status != -1) {
            return r;
        }
        if (series == null) {
            r.status = 7;
            return r;
        }
        // A study UID (0020,000D) missing on either side counts as another exam.
        if (!same(series.getValue(0x0020, 0x000D), target.getValue(0x0020, 0x000D))) {
            r.status = 1;
            return r;
        }
        // The target's own series cannot be its reference.
        if (same(series.getValue(0x0020, 0x000E), target.getValue(0x0020, 0x000E))) {
            r.status = 2;
            return r;
        }
        DMObject[] imgs = series.getRelated("image");
        if (imgs == null || imgs.length == 0) {
            r.status = 7;
            return r;
        }
        // The middle image is the reference: index 2 of 5 images, and also of 4.
        DMObject ref = imgs[imgs.length / 2];
        double[] iop = numbers(ref.getValue(0x0020, 0x0037), 6);
        if (iop == null || numbers(ref.getValue(0x0020, 0x0032), 3) == null) {
            r.status = 2;
            return r;
        }
        // Patient position (0018,5100) and frame of reference below fail only when both sides have
        // a value and they differ.
        Object pp1 = ref.getValue(0x0018, 0x5100);
        Object pp2 = target.getValue(0x0018, 0x5100);
        if (pp1 != null && pp2 != null && !same(pp1, pp2)) {
            r.status = 3;
            return r;
        }
        Object f1 = ref.getValue(0x0020, 0x0052);
        Object f2 = target.getValue(0x0020, 0x0052);
        if (f1 != null && f2 != null && !same(f1, f2)) {
            r.status = 4;
            return r;
        }
        // Status 6 is returned when the planes are within about 10 degrees, including when they
        // face opposite ways.
        if (isSamePlane(iop, numbers(target.getValue(0x0020, 0x0037), 6))) {
            r.status = 6;
            return r;
        }
        r.status = -1;
        r.refSeries = series;
        r.refImage = ref;
        return r;
    }

    /**
     * Looks through the other series of the target's exam, localizers first and then by series
     * number, for the first valid reference.
     */
    public static CrossRefResult fetchValidReferenceSeries(DMSession session, DMImage target) {
        CrossRefResult r = new CrossRefResult();
        r.status = isSeriesTypeValidforReference(target);
        if (r.status != -1) {
            return r;
        }
        // Stays 7 when no session or no other series is found.
        r.status = 7;
        if (session == null) {
            return r;
        }
        Object examuid = target.getValue(0x0020, 0x000D);
        DMObject[] series = session.getRelated("series", new DMQuery("(0x0020, 0x000D) = " + examuid));
        if (series == null || series.length == 0) {
            return r;
        }
        // Sorted on a copy so the array from the session keeps its order.
        series = series.clone();
        Arrays.sort(series, new Comparator<DMObject>() {
            @Override
            public int compare(DMObject a, DMObject b) {
                // Localizers first, then by series number; a series whose number does not parse
                // goes last.
                int la = isLocalizer(a) ? 0 : 1;
                int lb = isLocalizer(b) ? 0 : 1;
                if (la != lb) {
                    return la - lb;
                }
                return Integer.compare(seriesNumber(a), seriesNumber(b));
            }
        });
        boolean any = false;
        for (DMObject s : series) {
            // The target's own series is skipped.
            if (same(s.getValue(0x0020, 0x000E), target.getValue(0x0020, 0x000E))) {
                continue;
            }
            any = true;
            CrossRefResult c = isSeriesValidForCrossReference(s, target);
            if (c.status == -1) {
                return c;
            }
        }
        // 0 when other series existed but none was valid, 7 when there were none.
        r.status = any ? 0 : 7;
        return r;
    }

    /**
     * @return true when the two orientations (row and column direction cosines) lie in nearly
     *         the same plane
     */
    static boolean isSamePlane(double[] iop1, double[] iop2) {
        if (iop1 == null || iop2 == null) {
            return false;
        }
        // A normal of zero length, from parallel or zero row and column vectors, never counts as
        // the same plane.
        double[] n1 = normal(iop1);
        double[] n2 = normal(iop2);
        double l1 = Math.sqrt(n1[0] * n1[0] + n1[1] * n1[1] + n1[2] * n1[2]);
        double l2 = Math.sqrt(n2[0] * n2[0] + n2[1] * n2[1] + n2[2] * n2[2]);
        if (l1 == 0 || l2 == 0) {
            return false;
        }
        // The absolute value makes opposite normals equal: axial (1,0,0,0,1,0) has normal (0,0,1),
        // coronal (1,0,0,0,0,-1) has normal (0,1,0), and their cosine is 0, so they are not the
        // same plane.
        double cos = Math.abs(n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2]) / (l1 * l2);
        return cos >= SAME_PLANE_COS;
    }

    private static double[] normal(double[] iop) {
        // Cross product of the row cosines (0..2) and column cosines (3..5).
        return new double[] { iop[1] * iop[5] - iop[2] * iop[4], iop[2] * iop[3] - iop[0] * iop[5],
            iop[0] * iop[4] - iop[1] * iop[3] };
    }

    private static boolean isLocalizer(DMObject series) {
        DMObject[] imgs = series.getRelated("image");
        if (imgs == null || imgs.length == 0) {
            return false;
        }
        // Decided by the image type (0008,0008) of the first image, ignoring case.
        Object t = imgs[0].getValue(new DMTag(0x0008, 0x0008));
        String s = (t == null) ? "" : text(t).toUpperCase();
        return s.contains("LOCALIZER") || s.contains("SCOUT");
    }

    private static int seriesNumber(DMObject s) {
        try {
            return Integer.parseInt(text(s.getValue(0x0020, 0x0011)).trim());
        } catch (RuntimeException e) {
            // A missing or unparseable series number sorts last.
            return Integer.MAX_VALUE;
        }
    }

    private static boolean same(Object a, Object b) {
        // Null never equals anything, not even null, and values are compared as trimmed text.
        return a != null && b != null && text(a).trim().equals(text(b).trim());
    }

    private static String text(Object v) {
        // Double arrays are joined with backslashes so that numbers() can split them like text
        // values.
        if (v instanceof double[]) {
            StringBuilder b = new StringBuilder();
            for (double d : (double[]) v) {
                if (b.length() > 0) {
                    b.append('\\');
                }
                b.append(d);
            }
            return b.toString();
        }
        return DMQuery.toText(v);
    }

    /** @return the count numbers of a multi-valued element, or null */
    static double[] numbers(Object v, int count) {
        if (v == null) {
            return null;
        }
        // The regex matches one backslash.
        String[] p = text(v).split("\\\\");
        // Extra values are ignored and fewer give null: with count 6, "1\0\0\0\1\0" gives six
        // numbers.
        if (p.length < count) {
            return null;
        }
        double[] out = new double[count];
        try {
            for (int i = 0; i < count; i++) {
                out[i] = Double.parseDouble(p[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }
}
