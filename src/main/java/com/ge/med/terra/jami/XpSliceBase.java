package com.ge.med.terra.jami;

import com.ge.med.jnu.geom.JnPoint2D;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Point2D views of the slice intersections computed by {@link XpSlice}.
 */
public abstract class XpSliceBase implements Cloneable, Serializable {

    private XpSlice self() {
        // Every public method here needs this object to be an XpSlice; any other subclass gets a
        // ClassCastException.
        return (XpSlice) this;
    }

    /** The segment (in this slice's pixel coordinates) where slice s cuts this slice. */
    public final Point2D[] getIntersection(XpSlice s) {
        return toPoint2D(self().getJnIntersection(s));
    }

    /** Fills result[0..1] with the segment where slice s cuts this slice. */
    public final void getIntersection(XpSlice s, Point2D[] result) {
        Point2D[] r = getIntersection(s);
        // Copies at most result.length points; slots beyond the computed segment keep their old
        // values.
        for (int i = 0; i < result.length && i < r.length; i++) {
            result[i] = r[i];
        }
    }

    /** Like getIntersection, with the other slice extended without bounds. */
    public final Point2D[] getIntersectionWithInfinite(XpSlice other) {
        return toPoint2D(self().getJnIntersectionWithInfinite(other));
    }

    private static Point2D[] toPoint2D(JnPoint2D[] p) {
        // A null input gives an empty array, and a null point becomes (0,0).
        Point2D[] r = new Point2D[p == null ? 0 : p.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (p[i] == null) ? new Point2D.Double() : new Point2D.Double(p[i].getX(), p[i].getY());
        }
        return r;
    }
}
