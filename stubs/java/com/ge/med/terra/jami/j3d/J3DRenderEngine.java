/*
 * Stand-in for the native 3D render engine of the 3D ports (a renderer that can't be had).
 * It keeps the camera, fires the events its listeners read, and resamples the volume plainly:
 * nearest-neighbour reformat of the view plane, max/min/average over the view clip slab for the
 * MIP styles and over the whole depth for the full-body styles, the background value outside the
 * volume. Stored values are written into the luminance buffer.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DRenderEngine;
import com.ge.med.idc.XjChangeListener;
import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.JVolume;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class J3DRenderEngine implements T3DRenderEngine {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<XjChangeListener> changeListeners = new ArrayList<XjChangeListener>();

    private XjVolumeModel volumeModel = null;
    private XjVolumeInfo volume = null;
    private String renderStyle = "REFORMAT";

    private short[] lum = null;
    private int width = 0;
    private int height = 0;

    private double[] eye = { 0, 0, 1 };
    private double[] look = { 0, 0, 0 };
    private double[] up = { 0, 1, 0 };
    private double viewHeight = 100.0;
    private double aspect = 1.0;
    private double[] viewClip = { 0, 0 };
    private boolean perspective = false;

    private int backgroundValue = 0;

    /** Rays are not jittered here. */
    public void setRayJitter(boolean b) {
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addChangeListener(XjChangeListener l) {
        if (l != null && !changeListeners.contains(l)) {
            changeListeners.add(l);
        }
    }

    private void fireStateChanged() {
        EventObject e = new EventObject(this);
        for (XjChangeListener l : new ArrayList<XjChangeListener>(changeListeners)) {
            l.stateChanged(e);
        }
    }

    public void setVolume(XjVolumeInfo vol) {
        XjVolumeInfo old = volume;
        volume = vol;
        pcs.firePropertyChange("volume", old, vol);
    }

    public void setVolumeModel(XjVolumeModel vm) {
        XjVolumeModel old = volumeModel;
        volumeModel = vm;
        volume = (vm != null) ? vm.getVolume() : null;
        pcs.firePropertyChange("volumeModel", old, vm);
        fireStateChanged();
    }

    public XjVolumeModel getVolumeModel() {
        return volumeModel;
    }

    public void setRenderStyle(String style) {
        String old = renderStyle;
        renderStyle = (style == null) ? "REFORMAT" : style;
        pcs.firePropertyChange("renderStyle", old, renderStyle);
    }

    public String getRenderStyle() {
        return renderStyle;
    }

    public void setOutput(int[] rgb, short[] lum, int width, int height) {
        this.lum = lum;
        this.width = width;
        this.height = height;
    }

    public int getBufferWidth() {
        return width;
    }

    public int getBufferHeight() {
        return height;
    }

    public void setBackground(int color, int value) {
        backgroundValue = value;
    }

    /** The stored value written outside the volume. */
    public long getBackgroundColor() {
        return backgroundValue;
    }

    // Camera

    private static double[] copy(double[] src, double[] dst) {
        if (dst == null) {
            dst = new double[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    public void setLookPoint(double[] p) {
        double[] old = look.clone();
        copy(p, look);
        pcs.firePropertyChange("lookPoint", old, look.clone());
        pcs.firePropertyChange("camera", null, this);
    }

    public double[] getLookPoint(double[] p) {
        return copy(look, p);
    }

    public void setEyePoint(double[] p) {
        double[] old = eye.clone();
        copy(p, eye);
        pcs.firePropertyChange("eyePoint", old, eye.clone());
        pcs.firePropertyChange("camera", null, this);
    }

    public double[] getEyePoint(double[] p) {
        return copy(eye, p);
    }

    public void setUp(double[] v) {
        double[] old = up.clone();
        copy(v, up);
        pcs.firePropertyChange("up", old, up.clone());
        pcs.firePropertyChange("camera", null, this);
    }

    public double[] getUp(double[] v) {
        return copy(up, v);
    }

    public void setCamera(double[] e, double[] l, double[] u) {
        double[] oe = eye.clone(), ol = look.clone(), ou = up.clone();
        copy(e, eye);
        copy(l, look);
        copy(u, up);
        pcs.firePropertyChange("eyePoint", oe, eye.clone());
        pcs.firePropertyChange("lookPoint", ol, look.clone());
        pcs.firePropertyChange("up", ou, up.clone());
        pcs.firePropertyChange("camera", null, this);
    }

    public void setViewHeight(double h) {
        double old = viewHeight;
        viewHeight = h;
        pcs.firePropertyChange("viewHeight", Double.valueOf(old), Double.valueOf(h));
    }

    public double getViewHeight() {
        return viewHeight;
    }

    public void setAspectRatio(double a) {
        double old = aspect;
        aspect = a;
        pcs.firePropertyChange("aspectRatio", Double.valueOf(old), Double.valueOf(a));
    }

    public double getAspectRatio() {
        return aspect;
    }

    public void setViewClip(double[] clip) {
        double[] old = viewClip.clone();
        viewClip[0] = clip[0];
        viewClip[1] = clip.length > 1 ? clip[1] : -clip[0];
        pcs.firePropertyChange("viewClip", old, viewClip.clone());
    }

    public double[] getViewClip(double[] clip) {
        return copy(viewClip, clip);
    }

    public void setPerspective(boolean b) {
        boolean old = perspective;
        perspective = b;
        pcs.firePropertyChange("perspective", old, b);
    }

    public boolean isPerspective() {
        return perspective;
    }

    /**
     * The volume box: its first corner and the three edges, from the voxel geometry (half a voxel
     * beyond the outer voxel centres). All zero without a volume.
     */
    public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside) {
        XjVolumeInfo vol = getVolumeInfo();
        if (vol == null) {
            for (int i = 0; i < 3; i++) {
                ulc[i] = 0;
                xside[i] = 0;
                yside[i] = 0;
                zside[i] = 0;
            }
            return;
        }
        CTransform vox2ras = new CTransform();
        CTransform ras2vox = new CTransform();
        XjVolumeUtils.calculateVoxelRASTransform(vol, vox2ras, ras2vox);
        int[] dims = vol.getVolumeDimensions(null);
        double[] c = { -0.5, -0.5, -0.5 };
        vox2ras.transform(c);
        double[] m = vox2ras.m;
        for (int i = 0; i < 3; i++) {
            ulc[i] = c[i];
            xside[i] = m[i * 4] * dims[0];
            yside[i] = m[i * 4 + 1] * dims[1];
            zside[i] = m[i * 4 + 2] * dims[2];
        }
    }

    private XjVolumeInfo getVolumeInfo() {
        if (volumeModel != null && volumeModel.getVolume() != null) {
            return volumeModel.getVolume();
        }
        return volume;
    }

    // Rendering

    private JVolume jvol = null;
    private XjMemVolume memvol = null;
    private int[] dims = null;
    private CTransform ras2vox = null;
    private double minStep = 1.0;

    public void initRender() {
        jvol = null;
        memvol = null;
        XjVolumeInfo vol = getVolumeInfo();
        if (vol == null) {
            dims = null;
            return;
        }
        if (volumeModel instanceof J3DVolumeModel) {
            jvol = ((J3DVolumeModel) volumeModel).getJVolume();
        } else if (vol instanceof XjMemVolume) {
            memvol = (XjMemVolume) vol;
        }
        dims = vol.getVolumeDimensions(null);
        CTransform vox2ras = new CTransform();
        ras2vox = new CTransform();
        XjVolumeUtils.calculateVoxelRASTransform(vol, vox2ras, ras2vox);
        double[] m = vox2ras.m;
        minStep = Double.MAX_VALUE;
        for (int c = 0; c < 3; c++) {
            double len = Math.sqrt(m[c] * m[c] + m[4 + c] * m[4 + c] + m[8 + c] * m[8 + c]);
            if (len > 0 && len < minStep) {
                minStep = len;
            }
        }
        if (minStep == Double.MAX_VALUE) {
            minStep = 1.0;
        }
    }

    /** Nearest voxel value at the voxel index point, or null outside. */
    private boolean sample(double vx, double vy, double vz, int[] out) {
        int x = (int) Math.floor(vx + 0.5);
        int y = (int) Math.floor(vy + 0.5);
        int z = (int) Math.floor(vz + 0.5);
        if (x < 0 || y < 0 || z < 0 || x >= dims[0] || y >= dims[1] || z >= dims[2]) {
            return false;
        }
        if (jvol != null) {
            out[0] = jvol.getVoxel(x, y, z);
            return true;
        }
        if (memvol != null) {
            Object data = memvol.getSliceData(z);
            int off = memvol.getSliceOffset(z);
            if (memvol.isContiguous()) {
                off = memvol.getSliceOffset(0) + z * dims[0] * dims[1];
            }
            int idx = off + y * dims[0] + x;
            if (data instanceof short[]) {
                out[0] = ((short[]) data)[idx];
                return true;
            }
            if (data instanceof byte[]) {
                out[0] = ((byte[]) data)[idx] & 0xFF;
                return true;
            }
        }
        return false;
    }

    public void render(int level) {
        if (lum == null || width <= 0 || height <= 0) {
            return;
        }
        if (dims == null || ras2vox == null) {
            java.util.Arrays.fill(lum, 0, Math.min(lum.length, width * height), (short) backgroundValue);
            fireStateChanged();
            return;
        }
        // camera basis as the reformatter builds it: r right, u down the rows, v into the screen;
        // pixel (i,j) lies at ul + i*sp*r + j*sp*u, the corners the reformatter gives the slice
        double[] v = T3DComponent.norm(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
        double[] u0 = T3DComponent.norm(new double[] { -up[0], -up[1], -up[2] });
        double[] r = T3DComponent.norm(T3DComponent.cross(u0, v));
        double[] u = T3DComponent.norm(T3DComponent.cross(v, r));
        double sp = viewHeight / height;
        double[] ul = new double[3];
        for (int i = 0; i < 3; i++) {
            ul[i] = look[i] - (width * 0.5) * r[i] * sp - (height * 0.5) * u[i] * sp;
        }
        String style = renderStyle.toUpperCase();
        int mode = 0; // 0 plane, 1 max, 2 min, 3 average
        boolean fullDepth = style.startsWith("FULLBODY");
        if (style.endsWith("MINIP")) {
            mode = 2;
        } else if (style.endsWith("MIP")) {
            mode = 1;
        } else if (style.endsWith("AVERAGE")) {
            mode = 3;
        }
        double t0 = 0, t1 = 0;
        if (mode != 0) {
            if (fullDepth) {
                double[] depth = depthRange(v);
                t0 = depth[0];
                t1 = depth[1];
            } else {
                t0 = Math.min(viewClip[0], viewClip[1]);
                t1 = Math.max(viewClip[0], viewClip[1]);
            }
        }
        int nsteps = (mode == 0) ? 1 : Math.max(1, (int) Math.floor((t1 - t0) / minStep) + 1);
        double step = (nsteps > 1) ? (t1 - t0) / (nsteps - 1) : 0;
        if (nsteps == 1) {
            t0 = (mode == 0) ? 0 : (t0 + t1) * 0.5;
        }
        // voxel-space steps
        double[] pv = dirToVox(v, step);
        double[] p = new double[3];
        int[] val = new int[1];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                for (int k = 0; k < 3; k++) {
                    p[k] = ul[k] + i * sp * r[k] + j * sp * u[k] + t0 * v[k];
                }
                ras2vox.transform(p);
                int out;
                if (mode == 0) {
                    out = sample(p[0], p[1], p[2], val) ? val[0] : backgroundValue;
                } else {
                    long sum = 0;
                    int n = 0;
                    int best = 0;
                    for (int s = 0; s < nsteps; s++) {
                        if (sample(p[0] + s * pv[0], p[1] + s * pv[1], p[2] + s * pv[2], val)) {
                            if (n == 0 || (mode == 1 && val[0] > best) || (mode == 2 && val[0] < best)) {
                                best = val[0];
                            }
                            sum += val[0];
                            n++;
                        }
                    }
                    if (n == 0) {
                        out = backgroundValue;
                    } else if (mode == 3) {
                        out = (int) Math.round((double) sum / n);
                    } else {
                        out = best;
                    }
                }
                lum[j * width + i] = (short) out;
            }
        }
        fireStateChanged();
    }

    /** The direction d times length s expressed in voxel index steps. */
    private double[] dirToVox(double[] d, double s) {
        double[] m = ras2vox.m;
        double[] o = new double[3];
        for (int k = 0; k < 3; k++) {
            o[k] = (m[k * 4] * d[0] + m[k * 4 + 1] * d[1] + m[k * 4 + 2] * d[2]) * s;
        }
        return o;
    }

    /** The span of the volume box along v, relative to the look point. */
    private double[] depthRange(double[] v) {
        double[] ulc = new double[3], xs = new double[3], ys = new double[3], zs = new double[3];
        getWorldBounds(ulc, xs, ys, zs);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int c = 0; c < 8; c++) {
            double d = 0;
            for (int k = 0; k < 3; k++) {
                double pk = ulc[k] + ((c & 1) != 0 ? xs[k] : 0) + ((c & 2) != 0 ? ys[k] : 0) + ((c & 4) != 0 ? zs[k] : 0);
                d += (pk - look[k]) * v[k];
            }
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new double[] { min, max };
    }
}
