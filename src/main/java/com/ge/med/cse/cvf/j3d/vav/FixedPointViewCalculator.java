package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.j3d.ViewCalculator;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolumeInfo;

/**
 * The views of a loop batch: a number of images from a start camera, each moved by a stride
 * along the view direction (PAGE), turned by an angle step about the up vector through the look
 * point (ROTATE), or both. setStart and setEnd take the start or end from the port's camera; the
 * stride then spreads the images evenly between them.
 */
public class FixedPointViewCalculator implements ViewCalculator {

    private T3DCapable capable;
    private LoopMode mode = LoopMode.NONE;
    private int numImages = 1;
    private double strideMM = 1.0;
    private double angleStepDegrees = 0.0;
    private double[] startEye = null, startLook = null, startUp = null;
    private double[] endLook = null;

    public FixedPointViewCalculator(T3DCapable capable) {
        this.capable = capable;
    }

    public void setT3DCapable(T3DCapable capable) {
        this.capable = capable;
    }

    /** The views follow the port's camera alone; the volume isn't needed. */
    public void setVolume(XjVolumeInfo volume) {
    }

    public void setMode(LoopMode mode) {
        this.mode = (mode == null) ? LoopMode.NONE : mode;
    }

    public void setNumberOfImages(int n) {
        numImages = Math.max(1, n);
        // A changed image count changes the spacing between a set start and end.
        spreadToEnd();
    }

    public int getNumFrames() {
        return numImages;
    }

    public void setStrideMM(double mm) {
        strideMM = mm;
    }

    public double getStrideMM() {
        return strideMM;
    }

    public void setAngleStepDegrees(double deg) {
        angleStepDegrees = deg;
    }

    public double getAngleStepDegrees() {
        return angleStepDegrees;
    }

    /** Takes the first image's camera from the port. */
    public void setStart() {
        if (capable != null) {
            startFromSlice(capable.getEyePoint(null), capable.getLookPoint(null), capable.getUp(null));
        }
    }

    /** Takes the last image's position from the port. */
    public void setEnd() {
        if (capable != null) {
            endToSlice(capable.getEyePoint(null), capable.getLookPoint(null), capable.getUp(null));
        }
    }

    public void startFromSlice(double[] eye, double[] look, double[] up) {
        // The copies keep the start fixed when the caller later changes its arrays.
        startEye = eye.clone();
        startLook = look.clone();
        startUp = up.clone();
        spreadToEnd();
    }

    public void endToSlice(double[] eye, double[] look, double[] up) {
        // Only the end look point is used. The end eye and up are ignored.
        endLook = look.clone();
        spreadToEnd();
    }

    /** With a start and an end, the stride divides their distance along the view evenly. */
    private void spreadToEnd() {
        // Without both ends, or with fewer than two images, the stride keeps its set value.
        if (startLook == null || endLook == null || numImages < 2) {
            return;
        }
        double[] v = viewDir();
        double d = 0;
        for (int k = 0; k < 3; k++) {
            // Only the offset along the view counts. For example, looks (0,0,0) and (0,0,90) with
            // view (0,0,1) and 10 images give a stride of 90 / 9 = 10 mm.
            d += (endLook[k] - startLook[k]) * v[k];
        }
        strideMM = d / (numImages - 1);
    }

    private void ensureStart() {
        if (startLook == null && capable != null) {
            startEye = capable.getEyePoint(null);
            startLook = capable.getLookPoint(null);
            startUp = capable.getUp(null);
        }
        // Without a port or a start, the camera looks along +z from (0,0,-1) at the origin, with
        // up +y.
        if (startLook == null) {
            startEye = new double[] { 0, 0, -1 };
            startLook = new double[3];
            startUp = new double[] { 0, 1, 0 };
        }
    }

    private double[] viewDir() {
        ensureStart();
        double[] v = { startLook[0] - startEye[0], startLook[1] - startEye[1], startLook[2] - startEye[2] };
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // An eye on the look point gives no direction, so +z is used.
        return (l > 0) ? new double[] { v[0] / l, v[1] / l, v[2] / l } : new double[] { 0, 0, 1 };
    }

    public void getView(int i, double[] eye, double[] look, double[] up) {
        ensureStart();
        double[] v = viewDir();
        boolean page = (mode == LoopMode.PAGE || mode == LoopMode.BOTH);
        boolean rotate = (mode == LoopMode.ROTATE || mode == LoopMode.BOTH);
        double shift = page ? i * strideMM : 0;
        double[] d = new double[3];
        for (int k = 0; k < 3; k++) {
            look[k] = startLook[k] + shift * v[k];
            // The eye keeps its offset from the look point, so paging moves the eye with the look
            // point.
            d[k] = startEye[k] - startLook[k];
            up[k] = startUp[k];
        }
        if (rotate) {
            // The look-to-eye offset is turned about the up axis through the look point, so the
            // look point and up stay put. With a step of 10 degrees, image 3 is turned 30 degrees.
            double a = Math.toRadians(i * angleStepDegrees);
            double l = Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]);
            // A zero up vector falls back to the z axis.
            double[] kk = (l > 0) ? new double[] { up[0] / l, up[1] / l, up[2] / l } : new double[] { 0, 0, 1 };
            double c = Math.cos(a), s = Math.sin(a);
            double[] kxd = { kk[1] * d[2] - kk[2] * d[1], kk[2] * d[0] - kk[0] * d[2], kk[0] * d[1] - kk[1] * d[0] };
            double kd = kk[0] * d[0] + kk[1] * d[1] + kk[2] * d[2];
            for (int k = 0; k < 3; k++) {
                d[k] = d[k] * c + kxd[k] * s + kk[k] * kd * (1 - c);
            }
        }
        for (int k = 0; k < 3; k++) {
            eye[k] = look[k] + d[k];
        }
    }
}
