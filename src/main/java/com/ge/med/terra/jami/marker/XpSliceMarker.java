/*
 * Draws, over an image, the line where the active slice of a slice source cuts that image, and
 * lets a drag on the line change the source's active slice. setSliceSourceCapable registers this
 * marker as the source's slice listener, and each active-slice change only triggers a repaint.
 * Painting, hit testing and picking all go through segment, which intersects the image's slice
 * with another slice in image pixels. displayLine then maps that segment into display coordinates.
 * contains answers true only near the drawn line, so Swing sends mouse events to this marker only
 * there.
 */
package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.MouseInputListener;

/**
 * A cross reference line: where the active slice of a slice source cuts the image under this
 * marker. Dragging near the line picks the source's nearest slice.
 */
public class XpSliceMarker extends XpMarker implements SliceListener, MouseInputListener {

    /**
     * Hit tolerance in display pixels around the drawn line, used by contains.
     */
    private static final int PICK = 5;
    /** Intersection segments (image pixels) per slice source, one per slice. */
    protected Map intPtsMap = new HashMap();
    private SliceSourceCapable ssc = null;
    private Stroke markerStroke = new BasicStroke(1.5f);

    public XpSliceMarker(double x, double y) {
        super(x, y);
        setForeground(Color.YELLOW);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /** The image the lines are drawn on. */
    public XpImage getImage() {
        return getFrame();
    }

    public Stroke getMarkerStroke() {
        return markerStroke;
    }

    public void setMarkerStroke(Stroke s) {
        markerStroke = s;
    }

    public void setSliceSourceCapable(SliceSourceCapable ssc) {
        // Unregisters from the old source first, so it stops sending slice events to this marker
        // once replaced.
        if (this.ssc != null) {
            this.ssc.removeSliceListener(this);
        }
        this.ssc = ssc;
        // Cached segments belong to the previous source and are dropped with it.
        intPtsMap.clear();
        if (ssc != null) {
            ssc.addSliceListener(this);
        }
        repaint();
    }

    public SliceSourceCapable getSliceSourceCapable() {
        return ssc;
    }

    public void setActiveSlice(Object source, XpSlice slice) {
        repaint();
    }

    /** The segment (image pixels) where slice s cuts the image, or null. */
    private Point2D[] segment(XpSlice s) {
        XpImage img = getImage();
        // Without an image, a slice, or a slice on the image, there is nothing to intersect.
        if (img == null || s == null || img.getSlice() == null) {
            return null;
        }
        Point2D[] p = img.getSlice().getIntersection(s);
        // When the intersection collapses to a single point, the code tries
        // getIntersectionWithInfinite instead before giving up.
        if (p.length == 2 && p[0].equals(p[1])) {
            p = img.getSlice().getIntersectionWithInfinite(s);
        }
        // Any result other than exactly two points counts as no line.
        return p.length == 2 ? p : null;
    }

    private Line2D displayLine(Point2D[] seg) {
        // Maps image pixels (system 0) to display (system 1) using only the 2D affine part of the
        // component's transform.
        AffineTransform at = getTransform((byte) 0, (byte) 1).getTransform2D();
        Point2D a = at.transform(seg[0], null), b = at.transform(seg[1], null);
        return new Line2D.Double(a, b);
    }

    /** Index of the slice of scc whose line passes nearest the display point p, or -1. */
    public int getNearestSliceIndex(SliceControlledCapable scc, Point p) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < scc.getNumSlices(); i++) {
            Point2D[] seg = segment(scc.getSlice(i));
            // Segments with equal ends have no direction to measure against, so they are skipped.
            if (seg == null || seg[0].equals(seg[1])) {
                continue;
            }
            // Measures distance to the finite segment, not the infinite line, so slices whose
            // lines end far from p lose. On equal distances the lower index wins, because only a
            // strictly smaller d replaces it.
            double d = displayLine(seg).ptSegDist(p);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    public boolean contains(int x, int y) {
        if (ssc == null) {
            return false;
        }
        Point2D[] seg = segment(ssc.getActiveSlice());
        // Uses the same display-space segment as paintComponent, so the pick area matches what is
        // drawn.
        return seg != null && displayLine(seg).ptSegDist(x, y) <= PICK;
    }

    protected void paintComponent(Graphics g) {
        if (ssc == null) {
            return;
        }
        Point2D[] seg = segment(ssc.getActiveSlice());
        // A degenerate segment would draw as a dot, so nothing is painted.
        if (seg == null || seg[0].equals(seg[1])) {
            return;
        }
        // Works on a copy, so the colour and stroke set here do not leak into the caller's
        // Graphics; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getForeground());
        g2.setStroke(getMarkerStroke());
        g2.draw(displayLine(seg));
        g2.dispose();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /** Picks the nearest slice of a controllable source. */
    public void mouseDragged(MouseEvent e) {
        // Only a source that lets its active slice be set can be steered; for other sources a drag
        // does nothing.
        if (ssc instanceof SliceControlledCapable) {
            SliceControlledCapable scc = (SliceControlledCapable) ssc;
            int idx = getNearestSliceIndex(scc, e.getPoint());
            // Sets the index only when a slice was found and it differs from the current one,
            // which avoids needless slice events while dragging along one line.
            if (idx != -1 && idx != scc.getActiveSliceIndex()) {
                scc.setActiveSliceIndex(idx);
            }
            repaint();
        }
    }

    public void mouseMoved(MouseEvent e) {
    }
}
