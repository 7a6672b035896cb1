package com.ge.med.cse.cvf.j3d.utils;

import com.ge.med.cse.cvf.j3d.DynamicVolume;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.j3d.XjVolumeUtils;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.Component;
import java.awt.Point;

/**
 * Geometry of volumes for the 3D ports and the batch: volume boxes, slice thickness limits, fields
 * of view, plane types and the building of a volume from a series' slices. RAS is right, anterior,
 * superior; DICOM patient coordinates (LPS) have x and y negated.
 */
public final class J3DGeomUtils {

    private J3DGeomUtils() {
    }

    /**
     * The DICOM tags Image Position (Patient), Image Orientation (Patient), Pixel Spacing, Rows,
     * Columns and Slice Thickness.
     */
    private static final DMTag POSITION = new DMTag(0x0020, 0x0032);
    private static final DMTag ORIENTATION = new DMTag(0x0020, 0x0037);
    private static final DMTag SPACING = new DMTag(0x0028, 0x0030);
    private static final DMTag ROWS = new DMTag(0x0028, 0x0010);
    private static final DMTag COLUMNS = new DMTag(0x0028, 0x0011);
    private static final DMTag THICKNESS = new DMTag(0x0018, 0x0050);

    /** Relative spread of the slice gaps that still counts as even spacing. */
    private static final double SPACING_TOLERANCE = 0.1;

    /**
     * Indexed by the codes validateInputVolume returns: 1 for fewer than two slices, 2
     * orientation, 3 image size, 4 slice spacing.
     */
    private static final String[] ERRORS = {
        "DATA_VALID",
        "INVALID_FOR_VOLUME",
        "INVALID_ORIENTATION",
        "INVALID_IMAGE_SIZE",
        "INVALID_SLICE_SPACING",
        "INVALID_PIXEL_SPACING"
    };

    /** The text of a volume check result: 0 is valid, 4 is uneven or zero slice spacing. */
    public static String getErrorString(int code) {
        return (code >= 0 && code < ERRORS.length) ? ERRORS[code] : "UNKNOWN_ERROR";
    }

    // --- Reading slice headers

    private static int toInt(Object v) {
        double[] d = CvImageFusionUtils.toDoubles(v);
        // A missing or empty value gives 0. Other values are truncated toward zero.
        return (d == null || d.length == 0) ? 0 : (int) d[0];
    }

    /** Sorts the slices in place by their position along the slice normal. */
    public static void sortSlicesByLocation(DMTagValueInterface[] slices) {
        CvImageFusionUtils.sortImagesByLocation(slices);
    }

    /**
     * The geometry of a volume stacked from slices sorted by location: the RAS of the first voxel,
     * the RAS steps along a row, down a column and between slices, and the dimensions. The slice
     * step is the mean gap between the first and last slice; a single slice steps by its
     * thickness (or 1 mm) along the normal.
     */
    public static void getVolumeGeometry(DMTagValueInterface[] slices, double[] ras_ulc, double[] ras_dx,
            double[] ras_dy, double[] ras_dz, int[] dims) {
        // The slices must be sorted and nonempty, because an empty array fails here.
        DMTagValueInterface first = slices[0];
        DMTagValueInterface last = slices[slices.length - 1];
        double[] o = CvImageFusionUtils.toDoubles(first.getValue(ORIENTATION));
        if (o == null || o.length < 6) {
            // A missing orientation counts as axial: rows along x, columns along y.
            o = new double[] { 1, 0, 0, 0, 1, 0 };
        }
        double[] sp = CvImageFusionUtils.toDoubles(first.getValue(SPACING));
        // Pixel Spacing lists the gap between rows first. So the step along a row (o[0..2]) uses
        // the second value, and the step down a column uses the first. A missing second value
        // copies the first.
        double rowSp = (sp != null && sp.length > 0 && sp[0] > 0) ? sp[0] : 1.0;
        double colSp = (sp != null && sp.length > 1 && sp[1] > 0) ? sp[1] : rowSp;
        double[] p0 = CvImageFusionUtils.toDoubles(first.getValue(POSITION));
        if (p0 == null || p0.length < 3) {
            p0 = new double[3];
        }
        double[] p1 = CvImageFusionUtils.toDoubles(last.getValue(POSITION));
        if (p1 == null || p1.length < 3) {
            // Without the last position, p1 equals p0, which makes the slice step zero when there
            // is more than one slice.
            p1 = p0;
        }
        dims[0] = toInt(first.getValue(COLUMNS));
        dims[1] = toInt(first.getValue(ROWS));
        dims[2] = slices.length;
        // LPS to RAS: negate x and y
        for (int i = 0; i < 3; i++) {
            double s = (i < 2) ? -1 : 1;
            ras_ulc[i] = s * p0[i];
            ras_dx[i] = s * o[i] * colSp;
            ras_dy[i] = s * o[3 + i] * rowSp;
        }
        if (slices.length > 1) {
            for (int i = 0; i < 3; i++) {
                double s = (i < 2) ? -1 : 1;
                // For example, 11 slices from z 0 to z 50 give a 5 mm step. x and y are negated
                // like the other vectors.
                ras_dz[i] = s * (p1[i] - p0[i]) / (slices.length - 1);
            }
        } else {
            // The normal is row step × column step. When that is zero, the single slice steps
            // along +z.
            double[] n = JnVector3d.cross(ras_dx, ras_dy).generateArray();
            double len = JnVector3d.length(n);
            double[] th = CvImageFusionUtils.toDoubles(first.getValue(THICKNESS));
            double t = (th != null && th.length > 0 && th[0] > 0) ? th[0] : 1.0;
            for (int i = 0; i < 3; i++) {
                ras_dz[i] = (len > 0) ? n[i] / len * t : (i == 2 ? t : 0);
            }
        }
    }

    /**
     * Checks that the slices make a volume: at least two, one size, one orientation and even,
     * nonzero gaps along the normal. Returns 0 when they do, else the code of getErrorString.
     */
    public static int validateInputVolume(DMTagValueInterface[] slices) {
        if (slices == null || slices.length < 2) {
            return 1;
        }
        int rows = toInt(slices[0].getValue(ROWS));
        int cols = toInt(slices[0].getValue(COLUMNS));
        double[] o0 = CvImageFusionUtils.toDoubles(slices[0].getValue(ORIENTATION));
        // Every location is measured along the first slice's normal.
        double[] n = CvImageFusionUtils.getSliceNormal(slices[0]);
        double[] loc = new double[slices.length];
        for (int i = 0; i < slices.length; i++) {
            if (toInt(slices[i].getValue(ROWS)) != rows || toInt(slices[i].getValue(COLUMNS)) != cols) {
                return 3;
            }
            double[] o = CvImageFusionUtils.toDoubles(slices[i].getValue(ORIENTATION));
            if (o0 != null && o != null) {
                // Each direction cosine may differ by up to 1e-3. The check is skipped when either
                // slice lacks an orientation.
                for (int k = 0; k < Math.min(6, Math.min(o.length, o0.length)); k++) {
                    if (Math.abs(o[k] - o0[k]) > 1e-3) {
                        return 2;
                    }
                }
            }
            loc[i] = CvImageFusionUtils.getSliceLocation(slices[i], n);
        }
        return checkSliceSpacing(loc) ? 0 : 4;
    }

    /**
     * True when the sorted locations step evenly: every gap nonzero and within the tolerance of
     * the first gap.
     */
    public static boolean checkSliceSpacing(double[] locations) {
        // Sorts a copy, so the caller's order is kept.
        double[] loc = locations.clone();
        java.util.Arrays.sort(loc);
        if (loc.length < 2) {
            return true;
        }
        // Every gap is compared with the first gap. For example, with a 5 mm first gap the
        // tolerance is 0.5 mm, so 4.6 passes and 5.6 fails. Duplicate locations (gap ≤ 1e-6) fail.
        double first = loc[1] - loc[0];
        if (first <= 1e-6) {
            return false;
        }
        for (int i = 1; i < loc.length; i++) {
            double d = loc[i] - loc[i - 1];
            if (d <= 1e-6 || Math.abs(d - first) > SPACING_TOLERANCE * first) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the volume of a series' composites, sorted by location, loading every slice.
     */
    public static XjVolumeInfo getVolume(DMComposite[] comps, TaskMonitor monitor) {
        // Sorts a copy of the array, so the caller's order is kept. The composites themselves are
        // not copied.
        DMComposite[] sorted = comps.clone();
        sortSlicesByLocation(sorted);
        double[] ulc = new double[3], dx = new double[3], dy = new double[3], dz = new double[3];
        int[] dims = new int[3];
        getVolumeGeometry(sorted, ulc, dx, dy, dz, dims);
        DynamicVolume vol = new DynamicVolume(dims, ulc, dx, dy, dz, sorted);
        if (monitor != null) {
            monitor.taskBegin("VOLUME_LOAD", sorted.length);
        }
        for (int i = 0; i < sorted.length; i++) {
            DMImage[] imgs = sorted[i].getImages(null);
            // Adds one entry per composite, in sorted order, null when a composite holds no image.
            vol.addImage((imgs != null && imgs.length > 0) ? imgs[0] : null);
            if (monitor != null) {
                monitor.taskProgress("VOLUME_LOAD", i + 1);
            }
        }
        vol.setLoadingComplete();
        if (monitor != null) {
            monitor.taskDone("VOLUME_LOAD");
        }
        return vol;
    }

    // --- Volume boxes

    /** The voxel-to-RAS and RAS-to-voxel transforms of a volume. */
    public static void calculateVoxelRASTransforms(XjVolumeGeometry vol, CTransform vox2ras, CTransform ras2vox) {
        XjVolumeUtils.calculateVoxelRASTransform(vol, vox2ras, ras2vox);
    }

    /**
     * The box of a volume: its first corner (half a voxel before the first voxel) and its three
     * edges.
     */
    public static void getWorldBounds(XjVolumeGeometry vol, double[] ulc, double[] xside, double[] yside,
            double[] zside) {
        CTransform v2r = new CTransform();
        CTransform r2v = new CTransform();
        calculateVoxelRASTransforms(vol, v2r, r2v);
        int[] dims = vol.getVolumeDimensions(null);
        // Voxel centres sit at whole indices, so the box corner is at index -0.5 on each axis.
        double[] c = { -0.5, -0.5, -0.5 };
        v2r.transform(c);
        double[] m = v2r.m;
        for (int i = 0; i < 3; i++) {
            ulc[i] = c[i];
            // m is read row by row. Column j holds the RAS step of voxel axis j, and that step
            // times the dimension is the box edge.
            xside[i] = m[i * 4] * dims[0];
            yside[i] = m[i * 4 + 1] * dims[1];
            zside[i] = m[i * 4 + 2] * dims[2];
        }
    }

    public static void getWorldBounds(XjVolumeGeometry vol, JnVector3d ulc, JnVector3d xside, JnVector3d yside,
            JnVector3d zside) {
        double[] u = new double[3], x = new double[3], y = new double[3], z = new double[3];
        getWorldBounds(vol, u, x, y, z);
        ulc.set(u[0], u[1], u[2]);
        xside.set(x[0], x[1], x[2]);
        yside.set(y[0], y[1], y[2]);
        zside.set(z[0], z[1], z[2]);
    }

    /** The RAS of the volume's centre. */
    public static double[] getVolumeCenterRAS(XjVolumeGeometry vol, double[] center) {
        double[] u = new double[3], x = new double[3], y = new double[3], z = new double[3];
        getWorldBounds(vol, u, x, y, z);
        return getVolumeCenterRAS(u, x, y, z, center);
    }

    /** The centre of a box given by a corner and three edges. */
    public static double[] getVolumeCenterRAS(double[] ulc, double[] xside, double[] yside, double[] zside,
            double[] center) {
        if (center == null) {
            center = new double[3];
        }
        for (int i = 0; i < 3; i++) {
            center[i] = ulc[i] + 0.5 * (xside[i] + yside[i] + zside[i]);
        }
        return center;
    }

    /** True when the RAS point lies in the voxel index range [0, dims) after ras2vox. */
    public static boolean isInVolume(double[] ras, int[] dims, CTransform ras2vox) {
        double[] p = { ras[0], ras[1], ras[2] };
        ras2vox.transform(p);
        for (int i = 0; i < 3; i++) {
            // Voxel k covers indices [k - 0.5, k + 0.5), matching the box of getWorldBounds.
            if (p[i] < -0.5 || p[i] >= dims[i] - 0.5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders and flips the three edges so they point right, anterior and superior as nearly as
     * they can; the corner moves so that the box stays the same. Edges are changed in place.
     */
    public static void alignVolumeToRAS(JnVector3d origin, JnVector3d xside, JnVector3d yside, JnVector3d zside) {
        JnVector3d[] in = { new JnVector3d(xside.x, xside.y, xside.z), new JnVector3d(yside.x, yside.y, yside.z),
            new JnVector3d(zside.x, zside.y, zside.z) };
        JnVector3d[] out = new JnVector3d[3];
        boolean[] used = new boolean[3];
        // Greedy: each RAS axis in turn takes the unused edge whose direction lies closest to it.
        for (int axis = 0; axis < 3; axis++) {
            int best = -1;
            double bestVal = -1;
            for (int k = 0; k < 3; k++) {
                if (used[k]) {
                    continue;
                }
                // The 1e-12 floor keeps a zero-length edge from dividing by zero.
                double c = Math.abs(component(in[k], axis)) / Math.max(1e-12, in[k].length());
                if (c > bestVal) {
                    bestVal = c;
                    best = k;
                }
            }
            used[best] = true;
            JnVector3d e = in[best];
            if (component(e, axis) < 0) {
                // Moving the corner to the edge's far end and then negating the edge describes the
                // same box.
                origin.set(origin.x + e.x, origin.y + e.y, origin.z + e.z);
                e = new JnVector3d(-e.x, -e.y, -e.z);
            }
            out[axis] = e;
        }
        xside.set(out[0].x, out[0].y, out[0].z);
        yside.set(out[1].x, out[1].y, out[1].z);
        zside.set(out[2].x, out[2].y, out[2].z);
    }

    /** The RAS-aligned box of a volume: corner and the right, anterior and superior edges. */
    public static void alignVolumeToRAS(XjVolumeGeometry vol, JnVector3d rasOrig, JnVector3d rside, JnVector3d aside,
            JnVector3d sside) {
        getWorldBounds(vol, rasOrig, rside, aside, sside);
        alignVolumeToRAS(rasOrig, rside, aside, sside);
    }

    private static double component(JnVector3d v, int axis) {
        return (axis == 0) ? v.x : (axis == 1) ? v.y : v.z;
    }

    /**
     * The voxel axis (0, 1 or 2) a RAS direction runs along, or -1 when it runs along none.
     */
    public static int alignedToVolumeXYZ(CTransform ras2vox, JnVector3d dir) {
        // Only the 3x3 part is used, since a direction has no translation.
        double[] m = ras2vox.m;
        double[] v = new double[3];
        for (int k = 0; k < 3; k++) {
            v[k] = m[k * 4] * dir.x + m[k * 4 + 1] * dir.y + m[k * 4 + 2] * dir.z;
        }
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len == 0) {
            return -1;
        }
        for (int k = 0; k < 3; k++) {
            // A cosine of 0.9999 allows about 0.8 degrees off an axis.
            if (Math.abs(v[k]) / len > 0.9999) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The kind of plane a normal gives: 2 axial, 4 coronal, 8 sagittal by its largest component,
     * plus 16 when the normal is not exactly along that axis (an oblique near it).
     */
    public static short getPlaneType(CPoint normal) {
        return getPlaneType(normal.x, normal.y, normal.z);
    }

    public static short getPlaneType(JnVector3d normal) {
        return getPlaneType(normal.x, normal.y, normal.z);
    }

    private static short getPlaneType(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // A zero normal gives type 0.
        if (len == 0) {
            return 0;
        }
        double ax = Math.abs(x) / len, ay = Math.abs(y) / len, az = Math.abs(z) / len;
        short type;
        double max;
        // Ties go to axial, then coronal. For example, (1, 0, 1) is axial, and since 0.707 <
        // 0.9999 its type is 18.
        if (az >= ax && az >= ay) {
            type = 2;
            max = az;
        } else if (ay >= ax) {
            type = 4;
            max = ay;
        } else {
            type = 8;
            max = ax;
        }
        if (max < 0.9999) {
            type += 16;
        }
        return type;
    }

    // --- Thickness and spacing

    private static double[] unit(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // A zero vector becomes +z, so callers never divide by zero.
        return (l > 0) ? new double[] { a[0] / l, a[1] / l, a[2] / l } : new double[] { 0, 0, 1 };
    }

    private static double[] viewDir(double[] look, double[] eye) {
        return unit(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
    }

    /**
     * The thinnest slab along a normal that still holds one voxel: the largest projection of a
     * voxel step on the normal, which is the slice spacing for a plane along the volume's axes.
     * For an oblique plane the smallest voxel spacing is used.
     */
    public static double getMinSliceThickness(XjVolumeGeometry vol, double[] normal, boolean oblique) {
        // For example, 0.5 x 0.5 x 2.5 mm voxels seen along the slice axis give 2.5 mm.
        double[][] d = { vol.getXDirectionRAS(null), vol.getYDirectionRAS(null), vol.getZDirectionRAS(null) };
        double[] n = unit(normal);
        if (oblique) {
            double min = Double.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                double l = JnVector3d.length(d[i]);
                if (l > 0) {
                    min = Math.min(min, l);
                }
            }
            // With no nonzero voxel step the result is 1.
            return (min == Double.MAX_VALUE) ? 1.0 : min;
        }
        double max = 0;
        for (int i = 0; i < 3; i++) {
            max = Math.max(max, Math.abs(JnVector3d.dot(d[i], n)));
        }
        return (max > 0) ? max : 1.0;
    }

    public static double getMinSliceThickness(XjVolumeGeometry vol, double[] look, double[] eye, boolean oblique) {
        return getMinSliceThickness(vol, viewDir(look, eye), oblique);
    }

    public static double getMinSliceThickness(XjVolumeGeometry vol, double[] look, double[] eye) {
        return getMinSliceThickness(vol, look, eye, false);
    }

    public static double getMinSliceThickness(XjVolumeGeometry vol, CPoint normal) {
        return getMinSliceThickness(vol, normal.generateArray(), false);
    }

    /** The depth of a box along a direction. */
    public static double getMaxSliceThickness(double[] ulc, double[] xside, double[] yside, double[] zside,
            double[] look, double[] eye) {
        double[] range = depthRange(ulc, xside, yside, zside, viewDir(look, eye));
        return range[1] - range[0];
    }

    /** The depth of the volume along the view direction. */
    public static double getMaxSliceThickness(XjVolumeGeometry vol, double[] look, double[] eye) {
        double[] u = new double[3], x = new double[3], y = new double[3], z = new double[3];
        getWorldBounds(vol, u, x, y, z);
        return getMaxSliceThickness(u, x, y, z, look, eye);
    }

    /** The depth of the volume along the normal (the center does not change it). */
    public static double getMaxSliceThickness(XjVolumeGeometry vol, JnVector3d center, JnVector3d normal) {
        double[] c = center.generateArray();
        double[] n = normal.generateArray();
        // The look point is centre plus normal and the eye is the centre, so the view direction is
        // the normal.
        return getMaxSliceThickness(vol, new double[] { c[0] + n[0], c[1] + n[1], c[2] + n[2] }, c);
    }

    /** The largest spacing allowed between loop images: the longest edge of the volume box. */
    public static double getMaxSpacing(XjVolumeGeometry vol) {
        double[] u = new double[3], x = new double[3], y = new double[3], z = new double[3];
        getWorldBounds(vol, u, x, y, z);
        return Math.max(JnVector3d.length(x), Math.max(JnVector3d.length(y), JnVector3d.length(z)));
    }

    /** The depth range along dir of the box at ulc with edges xs, ys, zs, as {near, far}. */
    public static double[] depthRange(double[] ulc, double[] xs, double[] ys, double[] zs, double[] dir) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of c choose which edges to add, which walks all eight corners. Their
        // projections on dir give near and far.
        for (int c = 0; c < 8; c++) {
            double d = 0;
            for (int k = 0; k < 3; k++) {
                double p = ulc[k] + ((c & 1) != 0 ? xs[k] : 0) + ((c & 2) != 0 ? ys[k] : 0) + ((c & 4) != 0 ? zs[k] : 0);
                d += p * dir[k];
            }
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new double[] { min, max };
    }

    // --- Fields of view

    /**
     * The field of view that shows the whole box in a view with the given up vector: the larger of
     * its spans across and up the screen.
     */
    public static double getDefaultDFOV(double[] ulc, double[] xside, double[] yside, double[] zside, double[] look,
            double[] up, double[] eye) {
        double[] v = viewDir(look, eye);
        // r = view × up and u = r × view, so both are square to the view even when up is not.
        double[] r = unit(JnVector3d.cross(v, up).generateArray());
        double[] u = unit(JnVector3d.cross(r, v).generateArray());
        double[] rr = depthRange(ulc, xside, yside, zside, r);
        double[] ru = depthRange(ulc, xside, yside, zside, u);
        double fov = Math.max(rr[1] - rr[0], ru[1] - ru[0]);
        return (fov > 0) ? fov : 1.0;
    }

    /**
     * Width and height that show the whole volume around a centre in a view from eye to centre
     * with the given up vector.
     */
    public static double[] getBestFitDfov(XjVolumeGeometry vol, double[] center, double[] up, double[] eye) {
        double[] u0 = new double[3], x = new double[3], y = new double[3], z = new double[3];
        getWorldBounds(vol, u0, x, y, z);
        double[] v = viewDir(center, eye);
        double[] r = unit(JnVector3d.cross(v, up).generateArray());
        double[] u = unit(JnVector3d.cross(r, v).generateArray());
        double cr = JnVector3d.dot(center, r), cu = JnVector3d.dot(center, u);
        double[] rr = depthRange(u0, x, y, z, r);
        double[] ru = depthRange(u0, x, y, z, u);
        // The width is twice the farther side from the centre, so a volume off centre still fits.
        double w = 2 * Math.max(Math.abs(rr[0] - cr), Math.abs(rr[1] - cr));
        double h = 2 * Math.max(Math.abs(ru[0] - cu), Math.abs(ru[1] - cu));
        return new double[] { w, h };
    }

    /**
     * The transform from the pixels of a width x height display, fov millimetres wide and centred
     * on center, to RAS: pixel x steps along right, y along down, z along view.
     */
    public static CTransform calculateDispToRASTransform(XjVolumeGeometry vol, double[] center, JnVector3d view,
            JnVector3d down, JnVector3d right, double fov, int width, int height, CTransform ras2vox) {
        // Pixels are square. The height spans fov × height / width millimetres.
        double sp = fov / width;
        double[] r = unit(right.generateArray());
        double[] d = unit(down.generateArray());
        double[] v = unit(view.generateArray());
        double[] o = new double[3];
        for (int i = 0; i < 3; i++) {
            // The origin is pixel (0, 0): the centre minus half the width along right and half the
            // height along down. The z column steps 1 mm along the view.
            o[i] = center[i] - r[i] * sp * width * 0.5 - d[i] * sp * height * 0.5;
        }
        CTransform t = new CTransform();
        t.set(r[0] * sp, d[0] * sp, v[0], o[0],
              r[1] * sp, d[1] * sp, v[1], o[1],
              r[2] * sp, d[2] * sp, v[2], o[2],
              0, 0, 0, 1);
        return t;
    }

    /**
     * Sets the corners and pixel sizes of a slice of width x height pixels showing a view
     * view_height millimetres high, as the reformatter places them: rows grow down the screen.
     */
    public static void updateSlice(XpSlice slice, int width, int height, double view_height, double aratio,
            double[] look, double[] eye, double[] up) {
        double[] v = viewDir(look, eye);
        double[] r = unit(JnVector3d.cross(new double[] { -up[0], -up[1], -up[2] }, v).generateArray());
        // v × r points down the screen, so a is the top-left corner, b the top-right and c the
        // bottom-right.
        double[] u = unit(JnVector3d.cross(v, r).generateArray());
        double view_width = view_height * aratio;
        double spx = view_width / width;
        double spy = view_height / height;
        CPoint ul = new CPoint((byte) 2), ur = new CPoint((byte) 2), br = new CPoint((byte) 2);
        double[] a = new double[3], b = new double[3], c = new double[3];
        for (int i = 0; i < 3; i++) {
            a[i] = look[i] - width * 0.5 * r[i] * spx - height * 0.5 * u[i] * spy;
            b[i] = look[i] + width * 0.5 * r[i] * spx - height * 0.5 * u[i] * spy;
            c[i] = look[i] + width * 0.5 * r[i] * spx + height * 0.5 * u[i] * spy;
        }
        ul.set(a);
        ur.set(b);
        br.set(c);
        slice.width = width;
        slice.height = height;
        slice.setCorners(ul, ur, br);
        slice.pixelSizeX = spx;
        slice.pixelSizeY = spy;
    }

    // --- 3D cursor

    /** Moves the 3D cursor of a port to the RAS point under the given pixel. */
    public static void update3DCursorPosition(T3DViewport vp, Point pt) {
        if (vp == null || pt == null || vp.getVolume() == null) {
            return;
        }
        double[] ras = vp.getRASCoords(pt.x, pt.y, null);
        Component[] comps = vp.getT3DComponent().getComponents();
        for (int i = 0; i < comps.length; i++) {
            // Only the first 3D cursor component found is moved.
            if (comps[i] instanceof Cursor3DVc) {
                ((Cursor3DVc) comps[i]).getCursorModel().setPoint(new CPoint(ras, (byte) 2));
                return;
            }
        }
    }

    /** Copies the three values of src into dst (made when null) and returns dst. */
    public static double[] copy3(double[] src, double[] dst) {
        if (dst == null) {
            dst = new double[3];
        }
        // src must hold at least three values.
        System.arraycopy(src, 0, dst, 0, 3);
        return dst;
    }

    /** Copies the three values of src into dst (made when null) and returns dst. */
    public static int[] copy3(int[] src, int[] dst) {
        if (dst == null) {
            dst = new int[3];
        }
        System.arraycopy(src, 0, dst, 0, 3);
        return dst;
    }

    /**
     * A volume geometry of one voxel per millimetre spanning a parallelepiped: the corner and
     * three edges.
     */
    public static class dummyVolume implements XjVolumeGeometry {
        private final double[] origin;
        private final double[][] dirs = new double[3][];
        private final int[] dims = new int[3];

        public dummyVolume(double[] origin, double[] v0, double[] v1, double[] v2) {
            double[][] v = { v0, v1, v2 };
            for (int i = 0; i < 3; i++) {
                double len = JnVector3d.length(v[i]);
                // Each edge gets its rounded length in voxels, at least 1. For example, 10.4 mm
                // gives 10 voxels of 1.04 mm, and a zero edge gives one voxel of zero size.
                dims[i] = Math.max(1, (int) Math.round(len));
                dirs[i] = new double[] { v[i][0] / dims[i], v[i][1] / dims[i], v[i][2] / dims[i] };
            }
            // the voxel centres start half a step inside the corner
            this.origin = new double[3];
            for (int k = 0; k < 3; k++) {
                this.origin[k] = origin[k] + 0.5 * (dirs[0][k] + dirs[1][k] + dirs[2][k]);
            }
        }

        public double[] getRASOfOrigin(double[] ras_ulc) {
            return copy3(origin, ras_ulc);
        }

        public int[] getVolumeDimensions(int[] d) {
            return copy3(dims, d);
        }

        public double[] getXDirectionRAS(double[] v) {
            return copy3(dirs[0], v);
        }

        public double[] getYDirectionRAS(double[] v) {
            return copy3(dirs[1], v);
        }

        public double[] getZDirectionRAS(double[] v) {
            return copy3(dirs[2], v);
        }
    }
}
