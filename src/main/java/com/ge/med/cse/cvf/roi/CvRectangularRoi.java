/*
 * Abstract base for ROIs whose model shape is a box in image coordinates; subclasses choose
 * whether it is elliptic, its GSPS graphic type and whether resizing keeps equal sides. Four
 * handles sit on the box corners, and pressing one records the opposite corner as fixed, after
 * which each drag rebuilds the box from that fixed corner to the clipped dragged corner. Area and
 * perimeter come from the box size and the pixel spacing rather than from counting pixels, while
 * pixel statistics are on from construction.
 */
package com.ge.med.cse.cvf.roi;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpHandle;
import com.ge.med.terra.jami.XpPixelStatistics;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.jami.roi.XpRoiHandleContainer;
import com.ge.med.terra.jami.roi.XpStatisticsRoi;

import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * ROI bounded by a box in image coordinates: a rectangle, an ellipse or a circle. It measures
 * the pixel statistics inside the shape and its area from the pixel spacing. The four corner
 * handles resize the box (a circle keeps equal sides).
 */
public abstract class CvRectangularRoi extends XpStatisticsRoi implements Replicable
{
    private static final long serialVersionUID = 1L;

    /** the model shape, in image coordinates */
    private final RectangularShape box;
    private transient Point2D clipPt = new Point2D.Double();
    /** corner opposite the dragged handle, and the dragged corner, while resizing */
    private transient Point2D fixed = new Point2D.Double();
    /**
     * The dragged corner accumulates drags unclipped, so the box follows the mouse back after
     * leaving the image.
     */
    private transient Point2D moving = new Point2D.Double();

    /**
     * Transient scratch points come back null from default deserialization, so they are recreated.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        clipPt = new Point2D.Double();
        fixed = new Point2D.Double();
        moving = new Point2D.Double();
    }

    protected CvRectangularRoi(RectangularShape shape)
    {
        super(shape);
        box = (RectangularShape) getModelShape();
        // Handle indices 0 to 3 match the corner order used by updateHandles and anchorPressed.
        for (int i = 0; i < 4; i++) {
            XpHandle h = new XpHandle(this, i, 16);
            h.setFilled(true);
            add(h);
        }
        setCalcPixelStats(true);
    }

    /**
     * @return the exact area of the shape in mm2 from its box and the pixel spacing
     */
    public double getIdealArea()
    {
        // Example: a 10 by 20 pixel box at 0.5 mm spacing gives 50 mm2 as a rectangle and about
        // 39.27 mm2 as an ellipse.
        return isElliptic() ? CvRoiMeasure.ellipseArea(box.getWidth(), box.getHeight(), pdx(), pdy())
                : CvRoiMeasure.rectangleArea(box.getWidth(), box.getHeight(), pdx(), pdy());
    }

    @Override
    public double getArea()
    {
        return getIdealArea();
    }

    @Override
    public double getLength()
    {
        // Half the width and height in mm; the rectangle's 4 (a + b) is its full perimeter.
        double a = box.getWidth() * pdx() * 0.5;
        double b = box.getHeight() * pdy() * 0.5;
        if (!isElliptic()) {
            return 4 * (a + b);
        }
        // Ramanujan's perimeter of an ellipse
        return Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
    }

    @Override
    public abstract Object clone();

    /** @return true for the ellipse and circle */
    protected abstract boolean isElliptic();

    /** @return the GSPS graphic type */
    protected abstract String graphicType();

    @Override
    public String createRoiStatLabel(XpPixelStatistics ps)
    {
        return getRoiLabel() + ": area " + statFormat(getIdealArea()) + " mm2, mean " + statFormat(ps.getMean())
                + ", sd " + statFormat(ps.getStdDev()) + ", min " + statFormat0(ps.getMin()) + ", max "
                + statFormat0(ps.getMax());
    }

    @Override
    protected void updateHandles()
    {
        // Corners in order (minX, minY), (maxX, minY), (maxX, maxY), (minX, maxY).
        double[] xs = { box.getMinX(), box.getMaxX(), box.getMaxX(), box.getMinX() };
        double[] ys = { box.getMinY(), box.getMinY(), box.getMaxY(), box.getMaxY() };
        for (int i = 0; i < 4 && i < getNumHandles(); i++) {
            get(i).setLocation(xs[i], ys[i]);
        }
    }

    @Override
    public void anchorPressed(MouseEvent e, Object source)
    {
        super.anchorPressed(e, source);
        int i = ((XpHandle) source).getAnchorPointIndex();
        // Handles 0 and 3 sit on minX and handles 0 and 1 on minY; fixed is the opposite corner,
        // e.g. handle 2 at (maxX, maxY) fixes (minX, minY).
        double x = (i == 0 || i == 3) ? box.getMinX() : box.getMaxX();
        double y = (i < 2) ? box.getMinY() : box.getMaxY();
        moving.setLocation(x, y);
        fixed.setLocation((i == 0 || i == 3) ? box.getMaxX() : box.getMinX(), (i < 2) ? box.getMaxY() : box.getMinY());
    }

    @Override
    public void anchorDragged(MouseEvent e, CPoint drag, Object source)
    {
        super.anchorDragged(e, drag, source);
        moving.setLocation(moving.getX() + drag.x, moving.getY() + drag.y);
        clipPoint(moving.getX(), moving.getY(), clipPt);
        double w = clipPt.getX() - fixed.getX();
        double h = clipPt.getY() - fixed.getY();
        if (keepsSquare()) {
            // Keeps the smaller side and the signs, so the square grows from the fixed corner
            // toward the mouse, e.g. w 8, h -5 gives 5 and -5.
            double s = Math.min(Math.abs(w), Math.abs(h));
            w = Math.signum(w) * s;
            h = Math.signum(h) * s;
        }
        // setFrameFromDiagonal orders the corners, so dragging past the fixed corner flips the box
        // instead of giving it a negative size.
        box.setFrameFromDiagonal(fixed, new Point2D.Double(fixed.getX() + w, fixed.getY() + h));
        syncModel();
    }

    /** @return true when resizing keeps equal sides */
    protected boolean keepsSquare()
    {
        return false;
    }

    @Override
    protected void dragMouse(CPoint drag)
    {
        double x = box.getX() + drag.x;
        double y = box.getY() + drag.y;
        clipPoint(x, y, clipPt);
        // The move is refused only when isClipRoi() is true and either corner would be moved by
        // clipping; the box keeps its size either way.
        boolean inside = clipPt.getX() == x && clipPt.getY() == y;
        clipPoint(x + box.getWidth(), y + box.getHeight(), clipPt);
        inside = inside && clipPt.getX() == x + box.getWidth() && clipPt.getY() == y + box.getHeight();
        if (inside || !isClipRoi()) {
            box.setFrame(x, y, box.getWidth(), box.getHeight());
            syncModel();
        }
    }

    @Override
    public boolean containsROI(XpVisualComponent vc, int x, int y)
    {
        // Tests the drawn shape's interior, so the box corners outside an ellipse do not hit.
        return getDrawShape().contains(x, y);
    }

    @Override
    public GSPSGraphic gspsDescription()
    {
        Point2D[] pts;
        // An ellipse exports its horizontal then vertical axis end points; a rectangle exports
        // five points with the first repeated to close it.
        if (isElliptic()) {
            double cx = box.getCenterX();
            double cy = box.getCenterY();
            pts = new Point2D[] { new Point2D.Double(box.getMinX(), cy), new Point2D.Double(box.getMaxX(), cy),
                new Point2D.Double(cx, box.getMinY()), new Point2D.Double(cx, box.getMaxY()) };
        } else {
            pts = new Point2D[] { new Point2D.Double(box.getMinX(), box.getMinY()),
                new Point2D.Double(box.getMaxX(), box.getMinY()), new Point2D.Double(box.getMaxX(), box.getMaxY()),
                new Point2D.Double(box.getMinX(), box.getMaxY()), new Point2D.Double(box.getMinX(), box.getMinY()) };
        }
        return new XpRoiHandleContainer.GraphicDescriptor(graphicType(), pts);
    }

    /** Rectangular ROI. */
    public static class Rectangle extends CvRectangularRoi
    {
        private static final long serialVersionUID = 1L;

        public Rectangle(Rectangle2D r)
        {
            super(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
        }

        @Override
        protected boolean isElliptic()
        {
            return false;
        }

        @Override
        protected String graphicType()
        {
            return "POLYLINE";
        }

        @Override
        public Object clone()
        {
            Rectangle c = new Rectangle(getBounds2D());
            copyObject(c);
            return c;
        }
    }

    /** Elliptical ROI. */
    public static class Ellipse extends CvRectangularRoi
    {
        private static final long serialVersionUID = 1L;

        public Ellipse(Ellipse2D e)
        {
            super(new Ellipse2D.Double(e.getX(), e.getY(), e.getWidth(), e.getHeight()));
        }

        @Override
        protected boolean isElliptic()
        {
            return true;
        }

        @Override
        protected String graphicType()
        {
            return "ELLIPSE";
        }

        @Override
        public Object clone()
        {
            Rectangle2D b = getBounds2D();
            Ellipse c = new Ellipse(new Ellipse2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
            copyObject(c);
            return c;
        }
    }

    /** Circular ROI: an ellipse whose sides stay equal. */
    public static class Circle extends Ellipse
    {
        private static final long serialVersionUID = 1L;

        public Circle(Ellipse2D e)
        {
            // The smaller side sets the diameter at the same corner, e.g. 10 by 6 gives 6 by 6.
            super(new Ellipse2D.Double(e.getX(), e.getY(), Math.min(e.getWidth(), e.getHeight()),
                    Math.min(e.getWidth(), e.getHeight())));
        }

        @Override
        protected boolean keepsSquare()
        {
            // Makes anchorDragged keep width and height equal, so the circle stays round while
            // resizing.
            return true;
        }

        @Override
        public Object clone()
        {
            Rectangle2D b = getBounds2D();
            Circle c = new Circle(new Ellipse2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
            copyObject(c);
            return c;
        }
    }
}
