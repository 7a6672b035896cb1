package com.ge.med.cse.cvf.j3d.utils;

import com.ge.med.idc.XjVolumeInfo;

/**
 * Estimates the heap (in MB) a batch session needs for its volume.
 */
public abstract class VavMemoryResourceCalculator {

    /** The least a session is counted to need, in MB. */
    public static int memoryUsageMin = 64;

    /** MB needed for the volume. */
    public abstract int calRequiredMemUnits(XjVolumeInfo vol);

    /**
     * The voxels at their bits per voxel, plus the same again for the renderer's working copies,
     * rounded up to whole MB.
     */
    public static class DefaultMemoryResourceCalculator extends VavMemoryResourceCalculator {
        public int calRequiredMemUnits(XjVolumeInfo vol) {
            if (vol == null) {
                return 0;
            }
            int[] d = vol.getVolumeDimensions(null);
            int bits = vol.getBitsPerVoxel();
            // Bits round up to whole bytes, never below one, so 12 bits count as 2 bytes.
            long bytes = (long) d[0] * d[1] * d[2] * Math.max(1, (bits + 7) / 8);
            long total = bytes * 2;
            // Rounds up to whole MB. For example, 512x512x400 voxels at 16 bits is 209715200
            // bytes, doubled to 419430400, which gives 400.
            return (int) ((total + (1 << 20) - 1) >> 20);
        }
    }
}
