package com.ge.med.iungo.shape;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle whose four corners are rounded each with its own horizontal and vertical diameter.
 * The diameters are given in the order top-left, bottom-left, bottom-right, top-right; a diameter
 * of 0 gives a square corner. Diameters larger than the side are scaled down so that opposite
 * corners never overlap.
 */
public class RoundCornerRectangle implements Shape {

    private final Path2D.Double path_;

    /**
     * @param x left edge.
     * @param y top edge.
     * @param w width.
     * @param h height.
     * @param arcWidth horizontal corner diameters: top-left, bottom-left, bottom-right, top-right.
     * @param arcHeight vertical corner diameters in the same order.
     */
    public RoundCornerRectangle(double x, double y, double w, double h, double[] arcWidth, double[] arcHeight) {
        // Index order: 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
        double[] rx = new double[4];
        double[] ry = new double[4];
        for (int i = 0; i < 4; ++i) {
            // Negative diameters count as 0, and halving turns the diameters into radii.
            rx[i] = Math.max(0, arcWidth[i]) / 2;
            ry[i] = Math.max(0, arcHeight[i]) / 2;
        }
        // Scale all radii down by the same factor when two corners on one side need more than
        // the side's length (as CSS does).
        double f = 1;
        // f only goes down, so the tightest side wins. For example, w = 10 with top radii 8 and 4
        // gives f = 10 / 12. All eight radii shrink by that same factor, so every corner keeps its
        // shape.
        f = limit(f, w, rx[0] + rx[3]); // top
        f = limit(f, w, rx[1] + rx[2]); // bottom
        f = limit(f, h, ry[0] + ry[1]); // left
        f = limit(f, h, ry[3] + ry[2]); // right
        for (int i = 0; i < 4; ++i) {
            rx[i] *= f;
            ry[i] *= f;
        }
        // Control point factor approximating a quarter ellipse with a cubic curve.
        final double k = 0.5522847498;
        Path2D.Double p = new Path2D.Double();
        double r = x + w;
        double b = y + h;
        // The path starts just after the top-left corner and runs clockwise on screen. It ends
        // with the top-left corner.
        p.moveTo(x + rx[0], y);
        // Top edge to the top-right corner.
        p.lineTo(r - rx[3], y);
        // A corner with a zero radius in either direction is drawn square.
        if (rx[3] > 0 && ry[3] > 0) p.curveTo(r - rx[3] + k * rx[3], y, r, y + ry[3] - k * ry[3], r, y + ry[3]);
        else p.lineTo(r, y);
        // Right edge to the bottom-right corner.
        p.lineTo(r, b - ry[2]);
        if (rx[2] > 0 && ry[2] > 0) p.curveTo(r, b - ry[2] + k * ry[2], r - rx[2] + k * rx[2], b, r - rx[2], b);
        else p.lineTo(r, b);
        // Bottom edge to the bottom-left corner.
        p.lineTo(x + rx[1], b);
        if (rx[1] > 0 && ry[1] > 0) p.curveTo(x + rx[1] - k * rx[1], b, x, b - ry[1] + k * ry[1], x, b - ry[1]);
        else p.lineTo(x, b);
        // Left edge to the top-left corner.
        p.lineTo(x, y + ry[0]);
        if (rx[0] > 0 && ry[0] > 0) p.curveTo(x, y + ry[0] - k * ry[0], x + rx[0] - k * rx[0], y, x + rx[0], y);
        else p.lineTo(x, y);
        // Joins the end of the top-left corner back to the start point.
        p.closePath();
        path_ = p;
    }

    /**
     * Lowers f just enough for sum * f to fit in side; for example, side 10 and sum 20 give 0.5. A
     * negative side gives 0, and a zero sum leaves f as it is.
     */
    private static double limit(double f, double side, double sum) {
        return (sum > 0 && sum * f > side) ? Math.max(0, side) / sum : f;
    }

    /**
     * Every Shape method uses the path built in the constructor, and the path is never changed
     * after that.
     */
    public Rectangle getBounds() {
        return path_.getBounds();
    }

    public Rectangle2D getBounds2D() {
        return path_.getBounds2D();
    }

    public boolean contains(double x, double y) {
        return path_.contains(x, y);
    }

    public boolean contains(Point2D p) {
        return path_.contains(p);
    }

    public boolean intersects(double x, double y, double w, double h) {
        return path_.intersects(x, y, w, h);
    }

    public boolean intersects(Rectangle2D r) {
        return path_.intersects(r);
    }

    public boolean contains(double x, double y, double w, double h) {
        return path_.contains(x, y, w, h);
    }

    public boolean contains(Rectangle2D r) {
        return path_.contains(r);
    }

    public PathIterator getPathIterator(AffineTransform at) {
        return path_.getPathIterator(at);
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return path_.getPathIterator(at, flatness);
    }
}
