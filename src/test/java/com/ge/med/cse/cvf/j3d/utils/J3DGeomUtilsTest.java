/*
 * Tests the geometry helpers: the RAS volume geometry built from sorted DICOM slice headers,
 * slice-spacing checks and validation error codes, slab thickness limits for a view direction, the
 * default display field of view, and plane type codes. The slice and box fixtures supply headers
 * and a volume geometry; box is public and is reused by the other tests.
 */
package com.ge.med.cse.cvf.j3d.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class J3DGeomUtilsTest {

    /** A slice header: 4 x 3 pixels of 0.5 x 0.8 mm, axial, at the given z (LPS). */
    static DMTagValueInterface slice(final double z) {
        // The entries are the DICOM image position, image orientation, pixel spacing (row spacing
        // then column spacing), rows and columns, stored as backslash-separated strings as in a
        // DICOM header.
        final Map<DMTag, Object> v = new HashMap<DMTag, Object>();
        v.put(new DMTag(0x0020, 0x0032), "10\\20\\" + z);
        v.put(new DMTag(0x0020, 0x0037), "1\\0\\0\\0\\1\\0");
        v.put(new DMTag(0x0028, 0x0030), "0.8\\0.5");
        v.put(new DMTag(0x0028, 0x0010), "3");
        v.put(new DMTag(0x0028, 0x0011), "4");
        return new DMTagValueInterface() {
            public Object getValue(DMTag t) {
                return v.get(t);
            }
        };
    }

    /**
     * Like the geometry getters it serves, fill allocates the array when given null and returns
     * the array it wrote.
     */
    private static double[] fill(double[] r, double x, double y, double z) {
        if (r == null) {
            r = new double[3];
        }
        r[0] = x;
        r[1] = y;
        r[2] = z;
        return r;
    }

    /** A volume of nx*ny*nz voxels of sx*sy*sz mm along the RAS axes, first voxel at 0. */
    public static XjVolumeGeometry box(final double sx, final double sy, final double sz, final int nx, final int ny,
            final int nz) {
        // The origin is always zero and each direction vector is an axis scaled by its voxel size,
        // so box(1, 1, 2, ...) puts slice k at z = 2k.
        return new XjVolumeGeometry() {
            public double[] getRASOfOrigin(double[] r) {
                return fill(r, 0, 0, 0);
            }

            public int[] getVolumeDimensions(int[] d) {
                if (d == null) {
                    d = new int[3];
                }
                d[0] = nx;
                d[1] = ny;
                d[2] = nz;
                return d;
            }

            public double[] getXDirectionRAS(double[] r) {
                return fill(r, sx, 0, 0);
            }

            public double[] getYDirectionRAS(double[] r) {
                return fill(r, 0, sy, 0);
            }

            public double[] getZDirectionRAS(double[] r) {
                return fill(r, 0, 0, sz);
            }
        };
    }

    @Test
    public void volumeGeometryFromSortedSlicesIsInRas() {
        DMTagValueInterface[] s = { slice(4), slice(0), slice(2) };
        // The sort works in place, turning locations 4, 0, 2 into 0, 2, 4.
        J3DGeomUtils.sortSlicesByLocation(s);
        double[] ulc = new double[3], dx = new double[3], dy = new double[3], dz = new double[3];
        int[] dims = new int[3];
        J3DGeomUtils.getVolumeGeometry(s, ulc, dx, dy, dz, dims);
        // The dimensions come out as 4 columns, 3 rows and 3 slices.
        assertEquals(4, dims[0]);
        assertEquals(3, dims[1]);
        assertEquals(3, dims[2]);
        // LPS (10, 20, 0) is RAS (-10, -20, 0); rows step 0.5 mm to the left (RAS -x)
        assertEquals(-10, ulc[0], 1e-9);
        assertEquals(-20, ulc[1], 1e-9);
        assertEquals(0, ulc[2], 1e-9);
        assertEquals(-0.5, dx[0], 1e-9);
        // Rows step 0.8 mm along LPS +y, which is RAS -y, and the sorted slices step 2 mm along z.
        assertEquals(-0.8, dy[1], 1e-9);
        assertEquals(2.0, dz[2], 1e-9);
    }

    @Test
    public void sliceSpacingMustBeEvenAndNonzero() {
        // The spacings need not be sorted, and a 0.1 mm deviation (2.1) still passes; a gap of 3
        // among gaps of 2, or a repeated location, fails.
        assertTrue(J3DGeomUtils.checkSliceSpacing(new double[] { 0, 2, 4, 6 }));
        assertTrue(J3DGeomUtils.checkSliceSpacing(new double[] { 6, 0, 4, 2.1 }));
        assertFalse(J3DGeomUtils.checkSliceSpacing(new double[] { 0, 2, 5, 6 }));
        assertFalse(J3DGeomUtils.checkSliceSpacing(new double[] { 0, 2, 2, 4 }));
        // A valid series gives code 0, and gaps of 2 then 5 give code 4.
        assertEquals(0, J3DGeomUtils.validateInputVolume(new DMTagValueInterface[] { slice(0), slice(2), slice(4) }));
        assertEquals(4, J3DGeomUtils.validateInputVolume(new DMTagValueInterface[] { slice(0), slice(2), slice(7) }));
        assertEquals("DATA_VALID", J3DGeomUtils.getErrorString(0));
        // Two slices at the same location give the same error string as code 4.
        assertEquals(J3DGeomUtils.getErrorString(4),
                J3DGeomUtils.getErrorString(J3DGeomUtils.validateInputVolume(
                        new DMTagValueInterface[] { slice(0), slice(0), slice(2) })));
    }

    @Test
    public void slabLimitsFollowTheViewDirection() {
        // The box spans 100 * 0.5 = 50 mm in x and y and 40 * 2.5 = 100 mm in z.
        XjVolumeGeometry vol = box(0.5, 0.5, 2.5, 100, 100, 40);
        double[] look = { 0, 0, 0 };
        // axial view: one slice (2.5 mm) at least, the whole depth (100 mm) at most
        assertEquals(2.5, J3DGeomUtils.getMinSliceThickness(vol, look, new double[] { 0, 0, -1 }), 1e-9);
        assertEquals(100, J3DGeomUtils.getMaxSliceThickness(vol, look, new double[] { 0, 0, -1 }), 1e-9);
        // coronal view
        assertEquals(0.5, J3DGeomUtils.getMinSliceThickness(vol, look, new double[] { 0, 1, 0 }), 1e-9);
        assertEquals(50, J3DGeomUtils.getMaxSliceThickness(vol, look, new double[] { 0, 1, 0 }), 1e-9);
        // oblique planes may be as thin as the smallest voxel side
        assertEquals(0.5, J3DGeomUtils.getMinSliceThickness(vol, look, new double[] { 0, 0, -1 }, true), 1e-9);
    }

    @Test
    public void defaultFieldOfViewShowsTheWholeBox() {
        double[] ulc = { 0, 0, 0 };
        // The box spans 200 x 150 x 300 from the origin, and the look point (100, 75, 150) is its
        // centre.
        double[] xs = { 200, 0, 0 }, ys = { 0, 150, 0 }, zs = { 0, 0, 300 };
        // axial: across 200 (x), up 150 (y)
        assertEquals(200, J3DGeomUtils.getDefaultDFOV(ulc, xs, ys, zs, new double[] { 100, 75, 150 },
                new double[] { 0, 1, 0 }, new double[] { 100, 75, 149 }), 1e-9);
        // coronal: across 200 (x), up 300 (z)
        assertEquals(300, J3DGeomUtils.getDefaultDFOV(ulc, xs, ys, zs, new double[] { 100, 75, 150 },
                new double[] { 0, 0, 1 }, new double[] { 100, 76, 150 }), 1e-9);
    }

    @Test
    public void planeTypeNamesTheNearestAxis() {
        // Normals along z, y and x give 2, 4 and 8; the tilted normal (0.2, 0, 1) gives 18 rather
        // than the axial 2.
        assertEquals(2, J3DGeomUtils.getPlaneType(new CPoint(0, 0, 1, (byte) 2)));
        assertEquals(4, J3DGeomUtils.getPlaneType(new CPoint(0, -1, 0, (byte) 2)));
        assertEquals(8, J3DGeomUtils.getPlaneType(new CPoint(1, 0, 0, (byte) 2)));
        assertEquals(18, J3DGeomUtils.getPlaneType(new CPoint(0.2, 0, 1, (byte) 2)));
    }
}
