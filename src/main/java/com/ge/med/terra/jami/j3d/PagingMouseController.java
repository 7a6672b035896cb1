package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse controller that pages a 3D port through its volume: each pixel of vertical drag moves
 * the camera one step along the view direction, a step being the smallest voxel spacing.
 */
public class PagingMouseController extends MouseInputAdapter implements XpMouseController {

    private T3DCapable target = null;
    private JComponent component = null;
    private Point last = null;

    public void setTarget(JComponent jc) {
        component = jc;
        target = (jc instanceof T3DCapable) ? (T3DCapable) jc : null;
    }

    public void mousePressed(MouseEvent e) {
        last = e.getPoint();
        if (component != null) {
            component.setCursor(CustomCursor.PAGE_CURSOR);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (target == null || last == null) {
            return;
        }
        Point p = e.getPoint();
        int steps = p.y - last.y;
        last = p;
        if (steps != 0) {
            page(target, steps * getStep(target));
        }
    }

    public void mouseReleased(MouseEvent e) {
        last = null;
        if (component != null) {
            component.setCursor(null);
        }
    }

    /** The smallest voxel spacing of the target's volume, 1 mm without one. */
    public static double getStep(T3DCapable t) {
        if (t instanceof T3DViewport && ((T3DViewport) t).getVolume() != null) {
            XjVolumeGeometry g = ((T3DViewport) t).getVolume();
            double[][] dirs = { g.getXDirectionRAS(null), g.getYDirectionRAS(null), g.getZDirectionRAS(null) };
            double min = Double.MAX_VALUE;
            for (double[] d : dirs) {
                double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                if (len > 0 && len < min) {
                    min = len;
                }
            }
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
        double[] v = T3DComponent.norm(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
        for (int i = 0; i < 3; i++) {
            eye[i] += v[i] * mm;
            look[i] += v[i] * mm;
        }
        t.setCamera(eye, look, t.getUp(null));
    }
}
