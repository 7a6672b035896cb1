package com.ge.med.terra.jami;

import com.ge.med.jnu.JnVector3d;


/**
 * A 3D point or vector with the tag of its coordinate system (0 image pixel, 1 display,
 * 2 patient RAS, ...).
 */
public abstract class CPointBase extends JnVector3d {

    public byte csystem;

    /**
     * The coordinate system tag stays 0 and the coordinates stay at their defaults.
     */
    protected CPointBase() {
    }

    protected CPointBase(byte csystem) {
        this.csystem = csystem;
    }

    /**
     * Arrays shorter than three fill the missing coordinates with 0.
     */
    protected CPointBase(double[] coords, byte csystem) {
        this.csystem = csystem;
        set(coords);
    }

    protected CPointBase(double x, double y, double z, byte csystem) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.csystem = csystem;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getZ() {
        return z;
    }

    /** Takes up to three coordinates from the array. */
    public final void set(double[] c) {
        // Missing entries become 0 and extra entries are ignored, e.g. {4, 5} gives (4, 5, 0).
        x = c.length > 0 ? c[0] : 0;
        y = c.length > 1 ? c[1] : 0;
        z = c.length > 2 ? c[2] : 0;
    }

    /**
     * Only the coordinates are copied; this point keeps its own csystem.
     */
    public final void set(CPointBase p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /** Copies coordinates and coordinate system. */
    public final void setPoint(CPointBase p) {
        set(p);
        csystem = p.csystem;
    }

    /** This point becomes the vector end - start, tagged like end. */
    public final void setPoint(CPointBase start, CPointBase end) {
        // The tag of start is not checked against that of end.
        x = end.x - start.x;
        y = end.y - start.y;
        z = end.z - start.z;
        csystem = end.csystem;
    }

    public final void setPoint(double x, double y, double z, byte csystem) {
        set(x, y, z);
        this.csystem = csystem;
    }

    /** This point becomes the plane vector end - start, coordinate system 1. */
    public final void setPoint(com.ge.med.jnu.geom.JnPoint2D start, com.ge.med.jnu.geom.JnPoint2D end) {
        set(end.getX() - start.getX(), end.getY() - start.getY(), 0.0);
        // The z coordinate is 0, since the plane points have none.
        csystem = 1;
    }

    public final void setLocation(double x, double y, double z) {
        set(x, y, z);
    }

    public final void add(CPointBase p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    public final void subtract(CPointBase p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    /** this = this - p (the callers use it in place); returns this point. */
    public final CPoint sub(CPointBase p) {
        subtract(p);
        // Throws ClassCastException when this object is not a CPoint.
        return (CPoint) this;
    }

    /** this = a - b */
    public final void sub(CPointBase a, CPointBase b) {
        // Each component reads a and b before it writes, so a or b may be this point.
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;
    }

    /** this = this + s * v */
    public final void scaleAdd(double s, CPointBase v) {
        x += s * v.x;
        y += s * v.y;
        z += s * v.z;
    }

    /** this = s * v + p */
    public final void scaleAdd(double s, CPointBase v, CPointBase p) {
        // As with sub, v or p may be this point, since each component reads its inputs first.
        x = s * v.x + p.x;
        y = s * v.y + p.y;
        z = s * v.z + p.z;
    }

    /** this = this + s * v */
    public final void scaleAdd(double s, JnVector3d v) {
        x += s * v.x;
        y += s * v.y;
        z += s * v.z;
    }

    public final double dot(CPointBase p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public final double sqDistance(CPointBase p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public final double distance(CPointBase p) {
        return Math.sqrt(sqDistance(p));
    }

    public static double distance(double[] a, double[] b) {
        double s = 0;
        // Only the leading coordinates both arrays share count, e.g. {0, 0, 3} and {3, 4} are 5
        // apart.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(s);
    }

    /** Scales to unit length (a zero vector stays zero); returns this. */
    public final CPointBase normalize() {
        super.normalize();
        return this;
    }

    /**
     * Equality looks at the coordinates only; two points in different coordinate systems can be
     * equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CPointBase)) {
            return false;
        }
        CPointBase p = (CPointBase) obj;
        return x == p.x && y == p.y && z == p.z;
    }

    /**
     * Built from the same three coordinates as equals, with csystem left out.
     */
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        h = h * 31 + Double.doubleToLongBits(y);
        h = h * 31 + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    public String toString() {
        // Gives e.g. "(1.0, 2.0, 0.0)[1]" with the tag in brackets.
        return "(" + x + ", " + y + ", " + z + ")[" + csystem + "]";
    }
}
