package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolumeGeometry;

import java.awt.Cursor;
import java.awt.Point;

/**
 * Mouse controller that pages a 3D port through its volume: each pixel of vertical drag moves
 * the camera one step along the view direction, a step being the smallest voxel spacing.
 */
public class PagingMouseController extends T3DTrackball {

    Cursor dragCursor() {
        return CustomCursor.PAGE_CURSOR;
    }

    void drag(T3DCapable t, Point a, Point b) {
        // Screen y grows downward, so dragging down gives positive steps and moves the camera
        // forward along the view direction.
        int steps = b.y - a.y;
        if (steps != 0) {
            page(t, steps * getStep(t));
        }
    }

    /** The smallest voxel spacing of the target's volume, 1 mm without one. */
    public static double getStep(T3DCapable t) {
        if (t instanceof T3DViewport && ((T3DViewport) t).getVolume() != null) {
            XjVolumeGeometry g = ((T3DViewport) t).getVolume();
            // The length of each direction vector is the spacing along that axis. For example,
            // lengths 0.7, 0.7 and 2.5 give a step of 0.7 mm.
            double[][] dirs = { g.getXDirectionRAS(null), g.getYDirectionRAS(null), g.getZDirectionRAS(null) };
            double min = Double.MAX_VALUE;
            for (double[] d : dirs) {
                double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                // Zero-length directions are skipped, so a degenerate axis cannot make the step
                // zero.
                if (len > 0 && len < min) {
                    min = len;
                }
            }
            // Reached only when all three directions are zero.
            if (min != Double.MAX_VALUE) {
                return min;
            }
        }
        return 1.0;
    }

    /** Moves the eye and look points of t by mm along the view direction. */
    public static void page(T3DCapable t, double mm) {
        double[] eye = t.getEyePoint(null);
        double[] look = t.getLookPoint(null);
        // Eye and look move by the same vector, so the view distance and direction stay the same.
        // If eye equals look, norm leaves a zero vector and nothing moves.
        double[] v = T3DComponent.norm(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
        for (int i = 0; i < 3; i++) {
            eye[i] += v[i] * mm;
            look[i] += v[i] * mm;
        }
        t.setCamera(eye, look, t.getUp(null));
    }
}
