package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;

/**
 * Finds the part of a volume that holds data: the smallest box of voxels whose values (after
 * rescale) lie within the thresholds, so the batch does not reformat surrounding air.
 */
public class VavAutoEdge {

    /**
     * Set by the constructor or setVolume; a null volume makes getAutoEdgedBoundingBox return
     * null.
     */
    private XjVolumeModel volume;
    /**
     * The defaults pass every finite value, so without setThresholding the box holds every voxel.
     */
    private double minThreshold = -Double.MAX_VALUE;
    private double maxThreshold = Double.MAX_VALUE;

    public VavAutoEdge(XjVolumeModel volume) {
        this.volume = volume;
    }

    public void setVolume(XjVolumeModel volume) {
        this.volume = volume;
    }

    /** Values (after rescale) from min to max count as data. */
    public void setThresholding(int min, int max) {
        minThreshold = min;
        maxThreshold = max;
    }

    /**
     * The thresholds of a modality, in rescaled values: CT from -500 HU (above air), PT and NM
     * above 0, MR above 20; anything else takes every value.
     */
    public static int[] getMinMaxThreshold(String modality) {
        // A null modality is treated like an unknown one and gets no threshold.
        String m = (modality == null) ? "" : modality.trim().toUpperCase();
        if (m.equals("CT")) {
            return new int[] { -500, Integer.MAX_VALUE };
        } else if (m.equals("PT") || m.equals("NM")) {
            // Starting at 1 means a voxel of exactly 0 does not count as data.
            return new int[] { 1, Integer.MAX_VALUE };
        } else if (m.equals("MR")) {
            return new int[] { 20, Integer.MAX_VALUE };
        }
        // The full int range, so every voxel counts as data.
        return new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE };
    }

    /** The box of the data, or the whole volume when no voxel is within the thresholds. */
    public XjVolumeGeometry getAutoEdgedBoundingBox() {
        if (volume == null || volume.getVolume() == null) {
            return null;
        }
        XjVolumeInfo vol = volume.getVolume();
        int[] dims = vol.getVolumeDimensions(null);
        // A J3DVolumeModel gives its own JVolume; any other model is wrapped in a new one.
        JVolume jv = (volume instanceof J3DVolumeModel) ? ((J3DVolumeModel) volume).getJVolume() : JVolume.create(vol);
        double slope = jv.rescaleSlope;
        double icpt = jv.rescaleIntercept;
        // lo starts past the last index and hi at -1, so the first voxel in range sets both. If
        // hi[0] is still -1 afterwards, no voxel was in range.
        int[] lo = { dims[0], dims[1], dims[2] };
        int[] hi = { -1, -1, -1 };
        for (int z = 0; z < dims[2]; z++) {
            for (int y = 0; y < dims[1]; y++) {
                for (int x = 0; x < dims[0]; x++) {
                    // Stored value times slope plus intercept; for example 1000 * 1 + (-1024) =
                    // -24.
                    double v = jv.getVoxel(x, y, z) * slope + icpt;
                    if (v >= minThreshold && v <= maxThreshold) {
                        lo[0] = Math.min(lo[0], x);
                        lo[1] = Math.min(lo[1], y);
                        lo[2] = Math.min(lo[2], z);
                        hi[0] = Math.max(hi[0], x);
                        hi[1] = Math.max(hi[1], y);
                        hi[2] = Math.max(hi[2], z);
                    }
                }
            }
        }
        // When nothing is in range, the box is the whole volume: 0 to dims - 1 on each axis.
        if (hi[0] < 0) {
            lo = new int[3];
            hi = new int[] { dims[0] - 1, dims[1] - 1, dims[2] - 1 };
        }
        return new SubVolume(vol, lo, hi);
    }

    /** The voxels lo..hi (inclusive) of a volume, with its voxel steps. */
    static class SubVolume implements XjVolumeGeometry {
        /**
         * The direction vectors are the source volume's, so the voxel steps stay the same and only
         * the origin and size change.
         */
        private final double[] origin = new double[3];
        private final double[] dx, dy, dz;
        private final int[] dims = new int[3];

        SubVolume(XjVolumeGeometry vol, int[] lo, int[] hi) {
            double[] o = vol.getRASOfOrigin(null);
            dx = vol.getXDirectionRAS(null);
            dy = vol.getYDirectionRAS(null);
            dz = vol.getZDirectionRAS(null);
            for (int k = 0; k < 3; k++) {
                // The origin moves lo voxel steps along each axis. For example, lo (10, 0, 5) with
                // dx (0.5, 0, 0) and dz (0, 0, 2) moves it by (5, 0, 10). hi is inclusive, so lo
                // 10 and hi 19 give 10 voxels.
                origin[k] = o[k] + lo[0] * dx[k] + lo[1] * dy[k] + lo[2] * dz[k];
                dims[k] = hi[k] - lo[k] + 1;
            }
        }

        public double[] getRASOfOrigin(double[] v) {
            return J3DGeomUtils.copy3(origin, v);
        }

        public int[] getVolumeDimensions(int[] d) {
            return J3DGeomUtils.copy3(dims, d);
        }

        public double[] getXDirectionRAS(double[] v) {
            return J3DGeomUtils.copy3(dx, v);
        }

        public double[] getYDirectionRAS(double[] v) {
            return J3DGeomUtils.copy3(dy, v);
        }

        public double[] getZDirectionRAS(double[] v) {
            return J3DGeomUtils.copy3(dz, v);
        }
    }
}
