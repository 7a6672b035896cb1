package com.ge.med.cse.cvf.roi;

import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.util.List;

/**
 * Measurement rules shared by the ROIs: pixel values, lengths, angles and areas in millimetres
 * from the pixel spacing, and the calibration factor.
 */
final class CvRoiMeasure {

    private CvRoiMeasure() {
    }

    /**
     * Value of one pixel after rescale, or NaN when the point is outside the raster.
     */
    static double pixelValue(Raster r, double slope, double intercept, boolean signed, double x, double y) {
        // floor, not a cast, so -0.5 becomes -1 and falls outside the raster instead of landing on
        // column 0.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        if (r == null || ix < r.getMinX() || iy < r.getMinY() || ix >= r.getMinX() + r.getWidth()
                || iy >= r.getMinY() + r.getHeight()) {
            return Double.NaN;
        }
        // Only band 0 is read.
        int bits = r.getSampleModel().getSampleSize(0);
        return value(r.getSample(ix, iy, 0), bits, signed) * slope + intercept;
    }

    private static double value(int sample, int bits, boolean signed) {
        // Reinterprets the raw sample as signed: a 16-bit 65535 becomes -1 and an 8-bit 200
        // becomes -56. Other bit depths are returned unchanged.
        if (signed && bits == 16) {
            return (short) sample;
        }
        if (signed && bits == 8) {
            return (byte) sample;
        }
        return sample;
    }

    /**
     * Length of the line through the points in mm; a closed path adds the closing edge.
     */
    static double length(List<Point2D> pts, boolean closed, double pdx, double pdy) {
        double len = 0;
        int size = pts.size();
        for (int i = 1; i < size; i++) {
            len += distance(pts.get(i - 1), pts.get(i), pdx, pdy);
        }
        if (closed && size > 2) {
            len += distance(pts.get(size - 1), pts.get(0), pdx, pdy);
        }
        return len;
    }

    static double distance(Point2D a, Point2D b, double pdx, double pdy) {
        // The spacing is applied per axis before squaring, so non-square pixels give true
        // millimetres.
        double dx = (b.getX() - a.getX()) * pdx;
        double dy = (b.getY() - a.getY()) * pdy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle at the vertex between the arms to a and b, in radians (0 to pi), with the pixel
     * spacing applied so non-square pixels give the true angle.
     */
    static double angle(Point2D a, Point2D vertex, Point2D b, double pdx, double pdy) {
        double ax = (a.getX() - vertex.getX()) * pdx;
        double ay = (a.getY() - vertex.getY()) * pdy;
        double bx = (b.getX() - vertex.getX()) * pdx;
        double by = (b.getY() - vertex.getY()) * pdy;
        double la = Math.hypot(ax, ay);
        double lb = Math.hypot(bx, by);
        // If a point lies on the vertex, the angle is 0.
        if (la == 0 || lb == 0) {
            return 0;
        }
        // atan2 of the cross product's size and the dot product gives 0 to pi and stays accurate
        // near 0 and pi. Arms (1, 0) and (0, 1) give pi/2.
        return Math.atan2(Math.abs(ax * by - ay * bx), ax * bx + ay * by);
    }

    /**
     * Angle of the line from a to b against the image's horizontal axis, in radians (0 to pi).
     */
    static double lineAngle(Point2D a, Point2D b, double pdx, double pdy) {
        double dx = (b.getX() - a.getX()) * pdx;
        // Image y grows downward, so it is flipped to make a line rising on screen positive.
        // Negative angles fold into 0 to pi: from (0, 0) to (1, 1) with square pixels gives -pi/4,
        // reported as 3*pi/4.
        double dy = (a.getY() - b.getY()) * pdy;
        double ang = Math.atan2(dy, dx);
        return (ang < 0) ? ang + Math.PI : ang;
    }

    /**
     * Area enclosed by the polygon in mm2 (shoelace rule).
     */
    static double polygonArea(List<Point2D> pts, double pdx, double pdy) {
        int size = pts.size();
        if (size < 3) {
            return 0;
        }
        double a = 0;
        // The modulo wraps the last edge back to the first point.
        for (int i = 0; i < size; i++) {
            Point2D p = pts.get(i);
            Point2D q = pts.get((i + 1) % size);
            a += p.getX() * q.getY() - q.getX() * p.getY();
        }
        // Scaling x by pdx and y by pdy scales the area by pdx * pdy. A 2 by 2 pixel square at 0.5
        // mm gives 4 * 0.25 = 1 mm2.
        return Math.abs(a) * 0.5 * pdx * pdy;
    }

    /** Area of a w by h pixel rectangle in mm2. */
    static double rectangleArea(double w, double h, double pdx, double pdy) {
        return Math.abs(w * pdx * h * pdy);
    }

    /** Area of the ellipse inscribed in a w by h pixel box, in mm2. */
    static double ellipseArea(double w, double h, double pdx, double pdy) {
        // pi/4 * w * h equals pi * a * b with the half axes a = w/2 and b = h/2.
        return Math.PI * 0.25 * Math.abs(w * pdx * h * pdy);
    }

    /**
     * Pixel size (mm per pixel) that makes a line of the given length in pixels measure the
     * known length in mm; -1 when either is not positive.
     */
    static double calibrationFactor(double pixelLength, double knownMm) {
        // The negated tests also reject NaN. A 200 pixel line known to be 50 mm gives 0.25 mm per
        // pixel.
        if (!(pixelLength > 0) || !(knownMm > 0)) {
            return -1;
        }
        return knownMm / pixelLength;
    }
}
