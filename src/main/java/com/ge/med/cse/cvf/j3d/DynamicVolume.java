package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.idc.XjChangeListener;
import com.ge.med.idc.XjDynamicVolume;
import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * A volume that fills slice by slice while its images load: the geometry is known at once, the
 * voxels of slice i arrive with the i-th addImage. Stored values are kept as 16 bit samples in
 * one array, x fastest. Header values come from the slice images; listeners hear each new slice.
 */
public class DynamicVolume implements XjDynamicVolume, XjMemVolume, XpDicomObject {

    private final int[] dims;
    private final double[] origin;
    private final double[] xdir;
    private final double[] ydir;
    private final double[] zdir;
    private final DMTagValueInterface[] slices;
    /**
     * One array for all slices. The voxel (x, y, z) is at x + y*dims[0] + z*dims[0]*dims[1].
     */
    private final short[] data;
    /**
     * Slices filled so far, and also the index of the next slice.
     */
    private int loaded = 0;
    private String modality = null;
    private final List<XjChangeListener> listeners = new ArrayList<XjChangeListener>();

    /**
     * @param dims columns, rows and slices
     * @param ras_ulc RAS of the first voxel
     * @param ras_dx one voxel step along a row, in RAS mm
     * @param ras_dy one voxel step down a column
     * @param ras_dz one slice step
     * @param images the slices' header sources, in slice order
     */
    public DynamicVolume(int[] dims, double[] ras_ulc, double[] ras_dx, double[] ras_dy, double[] ras_dz,
            DMTagValueInterface[] images) {
        // Cloned, so later changes to the caller's arrays do not move the geometry.
        this.dims = dims.clone();
        this.origin = ras_ulc.clone();
        this.xdir = ras_dx.clone();
        this.ydir = ras_dy.clone();
        this.zdir = ras_dz.clone();
        this.slices = (images != null) ? images.clone() : new DMTagValueInterface[0];
        // Example: 512x512x300 gives 78,643,200 samples. Unfilled voxels stay 0.
        this.data = new short[dims[0] * dims[1] * dims[2]];
    }

    /** Copies the pixels of the next slice in; slices past the last are ignored. */
    public void addImage(DMImage image) {
        // A null image does not advance the count. Images past the last slice are dropped.
        if (image == null || loaded >= dims[2]) {
            return;
        }
        RenderedImage ri = image.getPixelData();
        // An image without pixels still takes its slice, which stays 0, so later slices keep their
        // index.
        if (ri != null) {
            setSlice(loaded, ri.getData());
        }
        loaded++;
        // Listeners run on the calling thread after every slice.
        fireStateChanged();
    }

    /** Copies a raster's first band into slice z, cropped to the volume's size. */
    public synchronized void setSlice(int z, Raster r) {
        // A larger raster is cropped. A smaller one leaves the rest of the slice as it was.
        int w = Math.min(dims[0], r.getWidth());
        int h = Math.min(dims[1], r.getHeight());
        int base = z * dims[0] * dims[1];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            // Band 0 only, one row at a time. It starts at the raster's min corner, which need not
            // be (0,0).
            r.getSamples(r.getMinX(), r.getMinY() + y, w, 1, 0, row);
            int off = base + y * dims[0];
            for (int x = 0; x < w; x++) {
                // Keeps the low 16 bits: 40000 is stored as -25536. getPixelType tells readers
                // whether to read the value unsigned.
                data[off + x] = (short) row[x];
            }
        }
    }

    /** All slices are in: listeners render once more. */
    public void setLoadingComplete() {
        // Does not change the slice count.
        fireStateChanged();
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void addChangeListener(XjChangeListener l) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored.
            if (l != null && !listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removeChangeListener(XjChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private void fireStateChanged() {
        List<XjChangeListener> copy;
        synchronized (listeners) {
            // Listeners are called on a copy, so they may add or remove listeners while being
            // notified.
            copy = new ArrayList<XjChangeListener>(listeners);
        }
        EventObject e = new EventObject(this);
        for (XjChangeListener l : copy) {
            l.stateChanged(e);
        }
    }

    // XjVolumeGeometry

    public double[] getRASOfOrigin(double[] ras_ulc) {
        return J3DGeomUtils.copy3(origin, ras_ulc);
    }

    public int[] getVolumeDimensions(int[] d) {
        return J3DGeomUtils.copy3(dims, d);
    }

    public double[] getXDirectionRAS(double[] v) {
        return J3DGeomUtils.copy3(xdir, v);
    }

    public double[] getYDirectionRAS(double[] v) {
        return J3DGeomUtils.copy3(ydir, v);
    }

    public double[] getZDirectionRAS(double[] v) {
        return J3DGeomUtils.copy3(zdir, v);
    }

    // XjMemVolume

    public Object getSliceData(int sliceNo) {
        // The same array for every slice; use it with getSliceOffset.
        return data;
    }

    public int getSliceOffset(int sliceNo) {
        // Example: slice 2 of a 256x256 volume starts at 131072.
        return sliceNo * dims[0] * dims[1];
    }

    public boolean isContiguous() {
        // True because every slice lives in the one data array.
        return true;
    }

    public int getBitsPerVoxel() {
        return 16;
    }

    /** The pixel representation (0028,0103): 0 unsigned, 1 signed. */
    public int getPixelType() {
        // Read from the first slice. Missing or non-numeric values give 0.
        Object o = getValue(0x0028, 0x0103);
        try {
            return (o == null) ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Header values

    /** The file of the first slice. */
    public String getRelatedComposite() {
        if (slices.length == 0) {
            return null;
        }
        // Only the first slice's file is reported.
        Object s = slices[0];
        if (s instanceof DMComposite) {
            return ((DMComposite) s).getFilePath();
        }
        if (s instanceof DMObject) {
            DMComposite[] comps = ((DMObject) s).getComposites();
            return (comps != null && comps.length > 0) ? comps[0].getFilePath() : null;
        }
        return null;
    }

    public Object getVSliceValue(int sliceNo, int group, int element) {
        if (slices.length == 0) {
            return null;
        }
        // Out-of-range slice numbers are clamped: -1 reads slice 0, and past the end reads the
        // last slice.
        int i = Math.max(0, Math.min(slices.length - 1, sliceNo));
        // A modality set by setModality answers (0008,0060) for every slice.
        if (group == 0x0008 && element == 0x0060 && modality != null) {
            return modality;
        }
        return slices[i].getValue(new DMTag(group, element));
    }

    public Object getValue(int group, int element) {
        return getVSliceValue(0, group, element);
    }

    public int getValues(XjTagValue[] tv) {
        int missing = 0;
        for (int i = 0; i < tv.length; i++) {
            tv[i].value = getValue(tv[i].group, tv[i].element);
            if (tv[i].value == null) {
                // Every element is still filled. Returns 1 if any value is missing, 0 if all are
                // found.
                missing = 1;
            }
        }
        return missing;
    }

    public int getValue(XpDicomElement e) {
        e.value = getValue(e.group, e.element);
        // 0 when found, 1 when missing.
        return (e.value != null) ? 0 : 1;
    }

    public int getValues(XpDicomElement[] es) {
        int missing = 0;
        for (int i = 0; i < es.length; i++) {
            // OR-ed, so the result is 1 if any element is missing.
            missing |= getValue(es[i]);
        }
        return missing;
    }
}
