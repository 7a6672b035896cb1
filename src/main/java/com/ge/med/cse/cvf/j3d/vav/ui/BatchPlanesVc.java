/*
 * Draws each batch image plane as a line where it crosses the port's picture. The model is
 * followed from construction until shutDown, and any of its property changes just repaints. For
 * each image, paintComponent takes the plane through the look point whose normal runs from eye to
 * look, maps it into display coordinates through the port's transform, and clip cuts it to the
 * component's rectangle. The first and last planes get the brighter colour, and grayscale mode
 * swaps in white and grey.
 */
package com.ge.med.cse.cvf.j3d.vav.ui;

import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.GrayScaleCapable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Draws where the images of a batch cut the port's picture: one line per image plane, the first
 * and last brighter. Follows the model's changes until shut down.
 */
abstract class BatchPlanesVc extends XpVisualComponent implements GrayScaleCapable, PropertyChangeListener {

    protected VavBatchModel model;
    private boolean grayScale = false;

    protected BatchPlanesVc(VavBatchModel model) {
        this.model = model;
        // Not opaque, so the port's picture stays visible beneath the lines.
        setOpaque(false);
        if (model != null) {
            model.addPropertyChangeListener(this);
        }
    }

    /** Stops following the model. */
    public void shutDown() {
        // Without this the model keeps this component as a listener and goes on repainting it.
        if (model != null) {
            model.removePropertyChangeListener(this);
        }
    }

    public void setGrayScaleMode(boolean gray) {
        grayScale = gray;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        repaint();
    }

    /** Mouse events pass through to the port. */
    public boolean contains(int x, int y) {
        return false;
    }

    protected Color lineColor(boolean end) {
        if (grayScale) {
            return end ? Color.WHITE : Color.LIGHT_GRAY;
        }
        // In colour mode the end planes are solid yellow and the others a translucent orange
        // (alpha 140), through which the picture shows.
        return end ? Color.YELLOW : new Color(255, 200, 0, 140);
    }

    protected void paintComponent(Graphics g) {
        if (model == null || model.getNumImages() <= 0) {
            return;
        }
        CTransform d2r = getTransform((byte) 1, (byte) 2);
        double[] m = d2r.m;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setStroke(new BasicStroke(1f));
        int n = model.getNumImages();
        double[] eye = new double[3], look = new double[3];
        for (int i = 0; i < n; i++) {
            model.getSliceEyePoint(i, eye);
            model.getSliceLookPoint(i, look);
            double[] v = { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] };
            // plane v.(w - look) = 0 with w = D2R (x, y, 0): a x + b y + c = 0
            double a = v[0] * m[0] + v[1] * m[4] + v[2] * m[8];
            double b = v[0] * m[1] + v[1] * m[5] + v[2] * m[9];
            double c = v[0] * (m[3] - look[0]) + v[1] * (m[7] - look[1]) + v[2] * (m[11] - look[2]);
            Line2D line = clip(a, b, c, getWidth(), getHeight());
            if (line != null) {
                g2.setColor(lineColor(i == 0 || i == n - 1));
                g2.draw(line);
            }
        }
    }

    /** The part of the line a x + b y + c = 0 inside the w x h rectangle, or null. */
    static Line2D clip(double a, double b, double c, int w, int h) {
        java.util.List<double[]> pts = new java.util.ArrayList<double[]>();
        // Each pair of edges is skipped when the line runs parallel to it (coefficient near zero),
        // which avoids a divide by zero.
        if (Math.abs(b) > 1e-12) {
            double y0 = -c / b, y1 = -(a * w + c) / b;
            if (y0 >= 0 && y0 <= h) {
                pts.add(new double[] { 0, y0 });
            }
            if (y1 >= 0 && y1 <= h) {
                pts.add(new double[] { w, y1 });
            }
        }
        if (Math.abs(a) > 1e-12) {
            double x0 = -c / a, x1 = -(b * h + c) / a;
            if (x0 >= 0 && x0 <= w) {
                pts.add(new double[] { x0, 0 });
            }
            if (x1 >= 0 && x1 <= w) {
                pts.add(new double[] { x1, h });
            }
        }
        // With fewer than two crossings nothing is drawn for this plane.
        if (pts.size() < 2) {
            return null;
        }
        // Points are gathered in edge order and only the first and last are kept, so a duplicate
        // at a corner drops out: a=1, b=-1, c=0 in a 100x50 rectangle gives (0,0), (0,0), (50,50)
        // and the segment (0,0)-(50,50).
        double[] p = pts.get(0), q = pts.get(pts.size() - 1);
        return new Line2D.Double(p[0], p[1], q[0], q[1]);
    }
}
