package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.XpMouseController;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Mouse controller that turns the camera of a 3D port about its look point: a horizontal drag
 * turns about the up vector, a vertical drag about the right vector. Dragging the full height of
 * the port turns half a turn.
 */
public class T3DTrackball extends MouseInputAdapter implements XpMouseController {

    private T3DCapable target = null;
    private JComponent component = null;
    private Point last = null;

    public void setTarget(JComponent jc) {
        component = jc;
        // Only T3DCapable components can be turned. Others still get the drag cursor, but their
        // drags do nothing.
        target = (jc instanceof T3DCapable) ? (T3DCapable) jc : null;
    }

    public void mousePressed(MouseEvent e) {
        last = e.getPoint();
        if (component != null) {
            component.setCursor(dragCursor());
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (target == null || last == null) {
            return;
        }
        // Each event turns by the move since the previous event, not since the press.
        Point p = e.getPoint();
        Point from = last;
        last = p;
        drag(target, from, p);
    }

    /** The cursor shown from press to release. */
    Cursor dragCursor() {
        return CustomCursor.ROTATION_3D_CURSOR;
    }

    /** Moves t for a drag from a to b. */
    void drag(T3DCapable t, Point a, Point b) {
        // A drag over the full height turns π. For example, 100 pixels on a 400-pixel port turns
        // 45°. The height is at least 1, so a zero-height component cannot divide by zero.
        int size = Math.max(1, component.getHeight());
        rotate(t, Math.PI * (b.x - a.x) / size, Math.PI * (b.y - a.y) / size);
    }

    public void mouseReleased(MouseEvent e) {
        last = null;
        if (component != null) {
            component.setCursor(null);
        }
    }

    /**
     * Turns the camera of t about its look point by ax about the up vector and ay about the right
     * vector, keeping the eye distance.
     */
    public static void rotate(T3DCapable t, double ax, double ay) {
        double[] eye = t.getEyePoint(null);
        double[] look = t.getLookPoint(null);
        double[] up = T3DComponent.norm(t.getUp(null));
        double[] v = { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] };
        double[] right = T3DComponent.norm(T3DComponent.cross(v, up));
        v = rotate(v, up, -ax);
        v = rotate(v, right, -ay);
        // up turns with v about right, so it stays across the view after a vertical drag.
        up = rotate(up, right, -ay);
        // Rotation keeps v's length, so the eye stays at the old distance from the look point.
        double[] newEye = { look[0] - v[0], look[1] - v[1], look[2] - v[2] };
        t.setCamera(newEye, look, T3DComponent.norm(up));
    }

    /** Rodrigues' rotation of p about the unit axis k by angle a. */
    static double[] rotate(double[] p, double[] k, double a) {
        // With a zero-length k the result is p·cos a.
        double c = Math.cos(a), s = Math.sin(a);
        double[] kxp = T3DComponent.cross(k, p);
        double kdp = k[0] * p[0] + k[1] * p[1] + k[2] * p[2];
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = p[i] * c + kxp[i] * s + k[i] * kdp * (1 - c);
        }
        return r;
    }
}
