package com.ge.med.terra.jami;

import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.terra.jami.j3d.XjVolumeUtils;

/**
 * The voxel block of a volume as the 3D renderers read it: dx*dy*dz samples, x fastest, with the
 * default window and the rescale of the volume. The linear kinds keep all slices in one array after
 * PAD leading entries; Short keeps one array per slice.
 */
public abstract class JVolume {

    /** The volume this block was taken from. */
    public XjVolumeInfo vol = null;

    /**
     * The dimensions stay 0 when the block has no volume.
     */
    public int dx = 0;
    public int dy = 0;
    public int dz = 0;

    /** Entries before the first voxel of a linear array. */
    public int PAD = 0;

    /**
     * Window and rescale are read once here, so later changes to the volume do not show in them.
     */
    public double initWW = 0;
    public double initWL = 0;
    public double rescaleSlope = 1.0;
    public double rescaleIntercept = 0.0;

    /**
     * True when every slice holds values of the one volume window and rescale; false when the
     * slices keep their own header values.
     */
    public boolean normalize = false;

    protected JVolume(XjVolumeInfo vol) {
        this.vol = vol;
        if (vol != null) {
            int[] dims = vol.getVolumeDimensions(null);
            dx = dims[0];
            dy = dims[1];
            dz = dims[2];
            rescaleSlope = XjVolumeUtils.calcVolumeRescaleSlope(vol);
            rescaleIntercept = XjVolumeUtils.calcVolumeRescaleIntercept(vol);
            initWW = XjVolumeUtils.calcVolumeDefWW(vol);
            initWL = XjVolumeUtils.calcVolumeDefWL(vol);
        }
    }

    /** The stored value of voxel (x,y,z); the indices must lie inside the volume. */
    public abstract int getVoxel(int x, int y, int z);

    /**
     * Wraps the voxels of a volume: the array of a contiguous memory volume is shared, not copied,
     * so slices that arrive later show through. Other volumes get an empty block of their size.
     */
    public static JVolume create(XjVolumeInfo vol) {
        if (vol instanceof XjMemVolume) {
            XjMemVolume mv = (XjMemVolume) vol;
            // A contiguous volume holds all slices in the array of slice 0, starting at that
            // slice's offset.
            Object data = mv.isContiguous() ? mv.getSliceData(0) : null;
            if (data instanceof short[]) {
                return new LinearShort(vol, (short[]) data, mv.getSliceOffset(0));
            }
            if (data instanceof byte[]) {
                return new LinearByte(vol, (byte[]) data, mv.getSliceOffset(0));
            }
            // Non-contiguous volumes are copied slice by slice into new arrays, so later changes
            // to their slices do not show.
            if (!mv.isContiguous()) {
                int[] dims = vol.getVolumeDimensions(null);
                short[][] slices = new short[dims[2]][];
                for (int z = 0; z < dims[2]; z++) {
                    Object sd = mv.getSliceData(z);
                    int off = mv.getSliceOffset(z);
                    short[] s = new short[dims[0] * dims[1]];
                    if (sd instanceof short[]) {
                        // Copies dims[0] * dims[1] values from the slice's offset; slice data of
                        // another type leaves the slice all 0.
                        System.arraycopy((short[]) sd, off, s, 0, s.length);
                    } else if (sd instanceof byte[]) {
                        byte[] b = (byte[]) sd;
                        for (int i = 0; i < s.length; i++) {
                            // The mask keeps the bytes unsigned, so 200 stays 200 instead of
                            // turning into -56.
                            s[i] = (short) (b[off + i] & 0xFF);
                        }
                    }
                    slices[z] = s;
                }
                return new Short(vol, slices);
            }
        }
        // Any other case, a null volume included, gets a zero-filled block; a null volume gives an
        // array of length 0.
        int[] dims = (vol != null) ? vol.getVolumeDimensions(null) : new int[3];
        return new LinearShort(vol, new short[dims[0] * dims[1] * dims[2]], 0);
    }

    /** All slices in one short array. */
    public static class LinearShort extends JVolume {
        public short[] volume;

        public LinearShort(XjVolumeInfo vol, short[] volume, int pad) {
            super(vol);
            this.volume = volume;
            this.PAD = pad;
        }

        public int getVoxel(int x, int y, int z) {
            // For dx = dy = 512, voxel (3, 2, 1) is at PAD + (1 * 512 + 2) * 512 + 3 = PAD +
            // 263171.
            return volume[PAD + (z * dy + y) * dx + x];
        }
    }

    /** One short array per slice. */
    public static class Short extends JVolume {
        public short[][] volume;

        public Short(XjVolumeInfo vol, short[][] volume) {
            super(vol);
            this.volume = volume;
        }

        public int getVoxel(int x, int y, int z) {
            // Each slice array starts at index 0, so PAD plays no part here.
            return volume[z][y * dx + x];
        }
    }

    /** All slices in one byte array; values are 0..255. */
    public static class LinearByte extends JVolume {
        public byte[] volume;

        public LinearByte(XjVolumeInfo vol, byte[] volume, int pad) {
            super(vol);
            this.volume = volume;
            this.PAD = pad;
        }

        public int getVoxel(int x, int y, int z) {
            // The mask reads the stored byte as 0..255.
            return volume[PAD + (z * dy + y) * dx + x] & 0xFF;
        }
    }
}
