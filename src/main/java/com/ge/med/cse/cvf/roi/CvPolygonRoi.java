/*
 * A polyline ROI kept as a list of image-space points, mirrored into the GeneralPath model shape
 * by generateModelPolygon after every change, with one handle per point whose anchor index equals
 * the point's list index. Measurements go through CvRoiMeasure with the pixel spacing, and the
 * label picks area and statistics, an angle, or a length from the point count and the closed flag.
 * Handle drags move one point; body drags move all points only when none would be clipped. The
 * nested creator builds a polygon press by press and finishes it on a double click, and while it
 * draws, contains reports no hit so the clicks reach the creator.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpRoiComponentCreator;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Polyline ROI: two points measure a line (length and angle to the horizontal), three open
 * points an angle at the middle point, and a closed polygon an area with pixel statistics.
 */
public class CvPolygonRoi extends XpStatisticsRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    /**
     * Degree sign appended to angles in the label.
     */
    private static final String DEG = "\u00B0";

    /** distance in image pixels within which a click hits an edge */
    private static final int LINE_SENSITIVITY = 4;

    /**
     * Owns copies of the given points; handle i's anchor index is read back as an index into this
     * list, so the two must stay in step.
     */
    private final List<Point2D> points = new ArrayList<Point2D>();
    private transient GeneralPath polygon;
    private transient Point2D tmp = new Point2D.Double();
    /**
     * Unclipped position of the handle being dragged; keeping it apart from the clipped point lets
     * a handle dragged off the image and back follow the mouse instead of sticking at the edge.
     */
    private transient Point2D accum = new Point2D.Double();
    private transient Point2D clipPt = new Point2D.Double();
    /**
     * Serialized with the points, while drawing is transient, so a deserialized ROI is never in
     * drawing mode.
     */
    private boolean closed = false;
    /** true while the creator adds points: clicks then pass through to the creator */
    private transient boolean drawing = false;

    /**
     * The path reference is transient, so it is fetched again from the model shape and scratch
     * points are recreated.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        polygon = (GeneralPath) getModelShape();
        tmp = new Point2D.Double();
        accum = new Point2D.Double();
        clipPt = new Point2D.Double();
    }

    public CvPolygonRoi(Point2D[] pts)
    {
        super(new GeneralPath());
        polygon = (GeneralPath) getModelShape();
        // A null array gives an empty ROI with no handles.
        if (pts != null) {
            for (int i = 0; i < pts.length; i++) {
                points.add(new Point2D.Double(pts[i].getX(), pts[i].getY()));
                XpHandle h = new XpHandle(this, i, 16);
                h.setFilled(true);
                add(h);
            }
        }
        // Statistics stay off until setClosed closes a polygon of three or more points.
        setCalcPixelStats(false);
        generateModelPolygon();
    }

    @Override
    public Object clone()
    {
        // The copy gets fresh point copies; copyObject then carries over the closed flag.
        CvPolygonRoi c = new CvPolygonRoi(points.toArray(new Point2D[points.size()]));
        copyObject(c);
        return c;
    }

    @Override
    protected void copyObject(Object o)
    {
        super.copyObject(o);
        CvPolygonRoi c = (CvPolygonRoi) o;
        // Going through setClosed makes the copy recompute its statistics flag and path, not only
        // the field.
        c.setClosed(closed);
    }

    public final int getNumPoints()
    {
        return points.size();
    }

    /**
     * Returns the live point; changing it needs generateModelPolygon and syncModel afterwards, as
     * the creator's mouseDragged does.
     */
    public final Point2D getPoint(int i)
    {
        return points.get(i);
    }

    public final void addPoint(Point2D p)
    {
        points.add(new Point2D.Double(p.getX(), p.getY()));
        // The new handle's index is the new point's list index, size minus one.
        XpHandle h = new XpHandle(this, points.size() - 1, 16);
        h.setFilled(true);
        add(h);
        generateModelPolygon();
        syncModel();
    }

    public final boolean isClosed()
    {
        return closed;
    }

    /**
     * A closed polygon of three or more points measures area and pixel statistics.
     */
    public final void setClosed(boolean closed)
    {
        this.closed = closed;
        // Only evaluated here, not in addPoint, so closing must come after the points are in; a
        // closed two-point ROI gets no statistics.
        setCalcPixelStats(closed && points.size() > 2);
        generateModelPolygon();
    }

    /**
     * @return angle of the first segment to the image horizontal, in radians
     */
    public final double getLineAngle()
    {
        // Fewer than two points has no line, so the angle is 0.
        if (points.size() < 2) {
            return 0;
        }
        // Example: (0,0) to (10,-10) with 1 mm square pixels gives 45 degrees, since lineAngle
        // flips y to point up.
        return CvRoiMeasure.lineAngle(points.get(0), points.get(1), pdx(), pdy());
    }

    /**
     * Three open points: the angle at the middle point; otherwise the line angle. Radians.
     */
    @Override
    public double getAngle()
    {
        // A closed triangle falls through to the angle of its first segment.
        if (points.size() == 3 && !closed) {
            return CvRoiMeasure.angle(points.get(0), points.get(1), points.get(2), pdx(), pdy());
        }
        return getLineAngle();
    }

    @Override
    public double getLength()
    {
        return CvRoiMeasure.length(points, closed, pdx(), pdy());
    }

    @Override
    public double getArea()
    {
        // An open line encloses nothing, so its area is 0.
        return closed ? CvRoiMeasure.polygonArea(points, pdx(), pdy()) : 0;
    }

    @Override
    public String createRoiStatLabel(XpPixelStatistics ps)
    {
        String label = getRoiLabel() + ": ";
        int n = points.size();
        // Order matters: a closed triangle shows area here before the three-point angle branch; a
        // single point falls through to the last line and shows 0 mm.
        if (closed && n > 2) {
            return label + "area " + statFormat(getArea()) + " mm2, mean " + statFormat(ps.getMean())
                    + ", sd " + statFormat(ps.getStdDev());
        }
        if (n == 3) {
            return label + statFormat(Math.toDegrees(getAngle())) + DEG;
        }
        if (n == 2) {
            return label + statFormat(getLength()) + " mm, " + statFormat(Math.toDegrees(getLineAngle())) + DEG;
        }
        return label + statFormat(getLength()) + " mm";
    }

    private void generateModelPolygon()
    {
        // Rebuilt from scratch each time in float precision; the closing edge is added only for
        // three or more points.
        polygon.reset();
        for (int i = 0; i < points.size(); i++) {
            Point2D p = points.get(i);
            if (i == 0) {
                polygon.moveTo((float) p.getX(), (float) p.getY());
            } else {
                polygon.lineTo((float) p.getX(), (float) p.getY());
            }
        }
        if (closed && points.size() > 2) {
            polygon.closePath();
        }
    }

    @Override
    protected void updateHandles()
    {
        // Bounded by both counts because points and handles are added one at a time.
        for (int i = 0; i < points.size() && i < getNumHandles(); i++) {
            get(i).setLocation(points.get(i));
        }
    }

    @Override
    public void anchorPressed(MouseEvent e, Object source)
    {
        super.anchorPressed(e, source);
        // Starts the unclipped accumulator at the pressed point.
        accum.setLocation(points.get(((XpHandle) source).getAnchorPointIndex()));
    }

    @Override
    public void anchorDragged(MouseEvent e, CPoint drag, Object source)
    {
        super.anchorDragged(e, drag, source);
        Point2D p = points.get(((XpHandle) source).getAnchorPointIndex());
        accum.setLocation(accum.getX() + drag.x, accum.getY() + drag.y);
        // Clipping only the written point keeps it on the image while accum stays free.
        clipPoint(accum.getX(), accum.getY(), clipPt);
        p.setLocation(clipPt);
        generateModelPolygon();
        syncModel();
    }

    @Override
    protected void dragMouse(CPoint drag)
    {
        // the whole ROI moves only when every point stays on the image
        for (Point2D p : points) {
            clipPoint(p.getX() + drag.x, p.getY() + drag.y, clipPt);
            // Any difference means clipPoint moved this point, so the whole drag is dropped and
            // the shape keeps its form instead of flattening against the edge.
            if (clipPt.getX() != p.getX() + drag.x || clipPt.getY() != p.getY() + drag.y) {
                return;
            }
        }
        for (Point2D p : points) {
            p.setLocation(p.getX() + drag.x, p.getY() + drag.y);
        }
        generateModelPolygon();
        syncModel();
    }

    @Override
    public boolean contains(XpVisualComponent vc, int x, int y)
    {
        // While the creator draws, the ROI reports no hit so presses add points instead of
        // grabbing it.
        return !drawing && super.contains(vc, x, y);
    }

    @Override
    public boolean containsROI(XpVisualComponent vc, int x, int y)
    {
        // Works in image coordinates, so LINE_SENSITIVITY is four image pixels whatever the zoom.
        getImagePoint(x, y, tmp);
        double xx = tmp.getX();
        double yy = tmp.getY();
        // The interior counts only for a closed polygon of three or more points; otherwise only
        // the edges hit.
        if (closed && points.size() > 2 && polygon.contains(tmp)) {
            return true;
        }
        for (int i = 1; i < points.size(); i++) {
            if (Line2D.ptSegDist(points.get(i - 1).getX(), points.get(i - 1).getY(), points.get(i).getX(), points.get(i).getY(), xx, yy) <= LINE_SENSITIVITY) {
                return true;
            }
        }
        // The closing edge from the last point back to the first hits only when the polygon is
        // closed.
        return closed && points.size() > 2
                && Line2D.ptSegDist(points.get(points.size() - 1).getX(), points.get(points.size() - 1).getY(), points.get(0).getX(), points.get(0).getY(), xx, yy) <= LINE_SENSITIVITY;
    }

    @Override
    public GSPSGraphic gspsDescription()
    {
        // A closed polygon repeats its first point to close the polyline, e.g. A, B, C becomes A,
        // B, C, A.
        List<Point2D> pts = new ArrayList<Point2D>(points);
        if (closed && !pts.isEmpty()) {
            pts.add(pts.get(0));
        }
        return new XpRoiHandleContainer.GraphicDescriptor("POLYLINE", pts.toArray(new Point2D[pts.size()]));
    }

    /**
     * @param ccid 0: a closed polygon drawn by clicks and ended by a double click
     */
    public static ComponentCreator getComponentCreator(int ccid)
    {
        // Any id other than 0 gives no creator.
        return (ccid == 0) ? new PolygonCreator() : null;
    }

    /** Creator drawing a polygon point by point. */
    private static class PolygonCreator extends XpRoiComponentCreator
    {
        /**
         * The polygon being drawn; null between polygons.
         */
        private CvPolygonRoi pm;

        @Override
        public RoiActor getRoiActor(double x, double y)
        {
            // The press point becomes the first point, and drawing stays on until the double
            // click.
            pm = new CvPolygonRoi(new Point2D[] { new Point2D.Double(x, y) });
            pm.drawing = true;
            return pm;
        }

        @Override
        public void mousePressed(MouseEvent me)
        {
            XpVisualComponent vc = (XpVisualComponent) me.getSource();
            // Only presses with the first button act.
            if ((me.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) {
                return;
            }
            // With no polygon in progress the press drops a new one; later single presses add
            // points, and the second press of a double click adds none.
            if (pm == null) {
                dropRoi(me);
            } else if (me.getClickCount() < 2) {
                CPoint p = getImgPt(vc, me.getX(), me.getY());
                pm.addPoint(new Point2D.Double(p.x, p.y));
            }
            vc.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent me)
        {
            XpVisualComponent vc = (XpVisualComponent) me.getSource();
            if (pm != null) {
                CPoint p = getImgPt(vc, me.getX(), me.getY());
                // Dragging moves the newest point, so the last edge follows the mouse.
                pm.getPoint(pm.getNumPoints() - 1).setLocation(p.x, p.y);
                pm.generateModelPolygon();
                pm.syncModel();
                vc.repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent me)
        {
        }

        @Override
        public void mouseClicked(MouseEvent me)
        {
            XpVisualComponent vc = (XpVisualComponent) me.getSource();
            if (pm != null && me.getClickCount() >= 2) {
                // The double click's first press already added a point there; a polygon closes
                // only with three or more points, so two points stay a line.
                pm.setClosed(pm.getNumPoints() > 2);
                pm.drawing = false;
                pm.syncModel();
                vc.repaint();
                // Cleared so the next press starts a new polygon; a creator that is not perpetual
                // then shuts itself down.
                pm = null;
                if (!isPerpetual()) {
                    ComponentCapable cc = getComponentCapable(vc);
                    shutdown(cc);
                }
            }
        }
    }
}
