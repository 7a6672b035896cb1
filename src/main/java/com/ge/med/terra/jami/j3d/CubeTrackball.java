/*
 * Draws a shaded orientation cube in the lower-right corner of a 3D view and turns the camera when
 * the cube is dragged. setT3DCapable moves a "camera" property listener from the old view to the
 * new one, so each camera change repaints the cube. paintComponent builds a camera frame from the
 * eye, look and up vectors and projects the faces that face the viewer onto it. Mouse drags pass
 * their pixel motion, scaled to angles, to T3DTrackball.rotate.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.MouseInputAdapter;

/**
 * An orientation cube in the lower right corner of a 3D port: its faces carry the patient
 * directions (R, L, A, P, S, I) as the camera sees them, and dragging on it turns the camera.
 */
public class CubeTrackball extends XpVisualComponent {

    /**
     * SIZE is the cube area in pixels; a drag across its whole width is half a turn.
     */
    private static final int SIZE = 70;
    private static final String[] LABELS = { "R", "L", "A", "P", "S", "I" };
    /**
     * Face normals are in the same order as LABELS, so face f carries LABELS[f].
     */
    private static final double[][] NORMALS = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };

    private T3DCapable capable = null;
    private final PropertyChangeListener cameraListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            repaint();
        }
    };

    public CubeTrackball() {
        setOpaque(false);
        MouseInputAdapter drag = new MouseInputAdapter() {
            private Point last = null;

            public void mousePressed(MouseEvent e) {
                last = e.getPoint();
            }

            public void mouseDragged(MouseEvent e) {
                if (capable == null || last == null) {
                    return;
                }
                Point p = e.getPoint();
                // Angles follow the motion since the previous drag event, e.g. 35 pixels to the
                // right gives pi/2 as the first angle.
                T3DTrackball.rotate(capable, Math.PI * (p.x - last.x) / SIZE, Math.PI * (p.y - last.y) / SIZE);
                last = p;
            }

            public void mouseReleased(MouseEvent e) {
                last = null;
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public void setT3DCapable(T3DCapable cap) {
        // The listener comes off the old view first so that view's camera changes stop repainting
        // this cube.
        if (capable != null) {
            capable.removePropertyChangeListener("camera", cameraListener);
        }
        capable = cap;
        if (capable != null) {
            capable.addPropertyChangeListener("camera", cameraListener);
        }
        repaint();
    }

    /** Only the cube takes the mouse. */
    public boolean contains(int x, int y) {
        // Inside means the square of SIZE plus its 10 pixel margin at the lower right; everything
        // else is outside.
        return x >= getWidth() - SIZE - 10 && y >= getHeight() - SIZE - 10 && x < getWidth() && y < getHeight();
    }

    protected void paintComponent(Graphics g) {
        if (capable == null) {
            return;
        }
        double[] eye = capable.getEyePoint(null);
        double[] look = capable.getLookPoint(null);
        // v is the unit view direction; up is rebuilt as r cross v, so r, up and v are orthonormal
        // even when the stored up vector is not perpendicular to v.
        double[] v = T3DComponent.norm(new double[] { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] });
        double[] up = T3DComponent.norm(capable.getUp(null));
        double[] r = T3DComponent.norm(T3DComponent.cross(v, up));
        up = T3DComponent.norm(T3DComponent.cross(r, v));
        // The centre sits SIZE/2+10 from the right and bottom edges; half is half an edge in
        // pixels, 21 for a SIZE of 70.
        int cx = getWidth() - SIZE / 2 - 10;
        int cy = getHeight() - SIZE / 2 - 10;
        double half = SIZE * 0.3;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // faces facing the viewer: normal against the view direction
        for (int f = 0; f < 6; f++) {
            double[] n = NORMALS[f];
            // facing is the cosine between the normal and the reverse view direction; faces at or
            // below 0.05, including edge-on ones, are skipped.
            double facing = -(n[0] * v[0] + n[1] * v[1] + n[2] * v[2]);
            if (facing <= 0.05) {
                continue;
            }
            int[] xs = new int[4];
            int[] ys = new int[4];
            // a is an axis not parallel to n, and b = n cross a, so a and b span the face.
            double[] a = (Math.abs(n[0]) > 0) ? new double[] { 0, 1, 0 } : new double[] { 1, 0, 0 };
            double[] b = T3DComponent.cross(n, a);
            double[][] corners = { { 1, 1 }, { 1, -1 }, { -1, -1 }, { -1, 1 } };
            for (int c = 0; c < 4; c++) {
                double[] p = new double[3];
                for (int k = 0; k < 3; k++) {
                    // Each corner is the face centre n plus or minus a and b, scaled by half, then
                    // projected with dot products on r and up, with screen y flipped.
                    p[k] = (n[k] + corners[c][0] * a[k] + corners[c][1] * b[k]) * half;
                }
                xs[c] = cx + (int) Math.round(dot(p, r));
                ys[c] = cy - (int) Math.round(dot(p, up));
            }
            // Brightness grows with facing, reaching 200 for a face seen head on; the colour is
            // bluish with alpha 200.
            int shade = (int) (80 + 120 * facing);
            g2.setColor(new Color(shade / 3, shade / 3, shade, 200));
            g2.fillPolygon(xs, ys, 4);
            g2.setColor(Color.WHITE);
            g2.drawPolygon(xs, ys, 4);
            int lx = cx + (int) Math.round(dot(n, r) * half);
            int ly = cy - (int) Math.round(dot(n, up) * half);
            // The label sits at the projected face centre, nudged by a small fixed offset.
            g2.drawString(LABELS[f], lx - 3, ly + 4);
        }
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
