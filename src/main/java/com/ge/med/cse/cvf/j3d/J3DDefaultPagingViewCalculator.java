package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolumeGeometry;

/**
 * Paging through a volume: the frames are the planes perpendicular to the port's view direction
 * that cross the volume box, one spacing apart, the first at the box's near face. The spacing is
 * the smallest slice thickness along the view direction. Each frame keeps the port's up vector,
 * eye distance and in-plane look point.
 */
public class J3DDefaultPagingViewCalculator implements ViewCalculator {

    private final T3DCapable port;
    private final XjVolumeGeometry volume;
    private final boolean oblique;

    /**
     * @param port the port whose camera gives the direction
     * @param volume the volume paged through
     * @param oblique whether the planes may lie at any angle (spacing from the smallest voxel side)
     */
    public J3DDefaultPagingViewCalculator(T3DCapable port, XjVolumeGeometry volume, boolean oblique) {
        this.port = port;
        this.volume = volume;
        this.oblique = oblique;
    }

    /** Distance between frames. */
    public double getSpacing() {
        // Without a volume, frames are one unit apart.
        if (volume == null) {
            return 1.0;
        }
        return J3DGeomUtils.getMinSliceThickness(volume, port.getLookPoint(null), port.getEyePoint(null), oblique);
    }

    /** The depth range of the volume along the view direction, as {near, far}. */
    private double[] depthRange(double[] dir) {
        double[] ulc = new double[3], xs = new double[3], ys = new double[3], zs = new double[3];
        J3DGeomUtils.getWorldBounds(volume, ulc, xs, ys, zs);
        return J3DGeomUtils.depthRange(ulc, xs, ys, zs, dir);
    }

    private double[] viewDir() {
        double[] e = port.getEyePoint(null);
        double[] l = port.getLookPoint(null);
        // Direction from eye to look point, normalised. Its sign decides which face is "near".
        double[] v = { l[0] - e[0], l[1] - e[1], l[2] - e[2] };
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Eye on the look point: page along +z instead of dividing by zero.
        if (len == 0) {
            return new double[] { 0, 0, 1 };
        }
        return new double[] { v[0] / len, v[1] / len, v[2] / len };
    }

    public int getNumFrames() {
        if (volume == null) {
            return 1;
        }
        double[] r = depthRange(viewDir());
        double sp = getSpacing();
        // frame centres half a spacing inside each face
        return Math.max(1, (int) Math.floor((r[1] - r[0]) / sp + 1e-6));
    }

    /** The frame nearest the port's current look point. */
    public int getFrameIndex() {
        if (volume == null) {
            return 0;
        }
        double[] v = viewDir();
        double[] r = depthRange(v);
        double[] l = port.getLookPoint(null);
        // Depth of the look point along the view direction, measured like the range.
        double d = l[0] * v[0] + l[1] * v[1] + l[2] * v[2];
        // The -0.5 undoes the half-spacing offset of frame centres. With spacing 2 and the look
        // point 5 past the near face: 5/2 - 0.5 = 2, and frame 2's centre is at 2.5 * 2 = 5.
        int i = (int) Math.round((d - r[0]) / getSpacing() - 0.5);
        return Math.max(0, Math.min(getNumFrames() - 1, i));
    }

    public void getView(int index, double[] eye, double[] look, double[] up) {
        double[] e = port.getEyePoint(null);
        double[] l = port.getLookPoint(null);
        double[] u = port.getUp(null);
        double[] v = viewDir();
        double shift = 0;
        if (volume != null) {
            double[] r = depthRange(v);
            // Centre of frame index, half a spacing past the near face.
            double target = r[0] + (index + 0.5) * getSpacing();
            shift = target - (l[0] * v[0] + l[1] * v[1] + l[2] * v[2]);
        }
        // Eye and look move by the same shift along the view direction, so the eye distance and
        // the in-plane position are kept.
        for (int k = 0; k < 3; k++) {
            look[k] = l[k] + shift * v[k];
            eye[k] = e[k] + shift * v[k];
            up[k] = u[k];
        }
    }
}
