package com.ge.med.terra.jami;

import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;

import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * A 4x4 homogeneous transform between coordinate systems, stored row major in m.
 */
public class CTransform implements Cloneable, Serializable {

    /**
     * Element (row, col) is m[row * 4 + col]; the translation is in m[3], m[7] and m[11], the
     * projective row in m[12..15].
     */
    public double[] m = new double[16];

    public CTransform() {
        loadIdentity();
    }

    public final void loadIdentity() {
        for (int i = 0; i < 16; i++) {
            // The diagonal entries 0, 5, 10 and 15 are exactly those with i % 5 == 0.
            m[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
    }

    /** The live element array (row major). */
    public final double[] getElements() {
        // Writes to the returned array change this transform.
        return m;
    }

    public final void set(double m00, double m01, double m02, double m03,
                          double m10, double m11, double m12, double m13,
                          double m20, double m21, double m22, double m23,
                          double m30, double m31, double m32, double m33) {
        m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
        m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
        m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
        m[12] = m30; m[13] = m31; m[14] = m32; m[15] = m33;
    }

    public final void set(CTransform t) {
        // t may be this; the copy then changes nothing.
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    /** Loads a 2D affine transform acting on x and y; z passes through. */
    public final void load(AffineTransform at) {
        double[] f = new double[6];
        at.getMatrix(f);
        loadIdentity();
        // getMatrix fills {m00, m10, m01, m11, m02, m12}, column by column, so f[1] goes to row 1
        // and f[4], f[5] to the translation column.
        m[0] = f[0]; m[1] = f[2]; m[3] = f[4];
        m[4] = f[1]; m[5] = f[3]; m[7] = f[5];
    }

    /** The x/y part as a 2D affine transform. */
    public final AffineTransform getTransform2D() {
        // The AffineTransform constructor takes (m00, m10, m01, m11, m02, m12); the z row and
        // column and the projective row are dropped.
        return new AffineTransform(m[0], m[4], m[1], m[5], m[3], m[7]);
    }

    /** result = left * this; result may be this or left. */
    public final CTransform leftMultiply(CTransform left, CTransform result) {
        // The product is built in a new array before it is copied, so result may be this or left
        // without corrupting the inputs.
        double[] r = multiply(left.m, m);
        System.arraycopy(r, 0, result.m, 0, 16);
        return result;
    }

    /** this = this * right */
    public final CTransform multiply(CTransform right) {
        // The product applies right to a point first, then this.
        System.arraycopy(multiply(m, right.m), 0, m, 0, 16);
        return this;
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        return r;
    }

    /** A new transform holding the inverse. */
    public final CTransform inverse() {
        CTransform t = new CTransform();
        inverse(t);
        return t;
    }

    /** Writes the inverse into result (Gauss-Jordan); a singular matrix gives identity. */
    public final CTransform inverse(CTransform result) {
        // A null array marks a singular matrix.
        double[] inv = JnMatrix4d.inverse(m);
        if (inv == null) {
            result.loadIdentity();
        } else {
            System.arraycopy(inv, 0, result.m, 0, 16);
        }
        return result;
    }

    /** Transforms the point in place. */
    public final void transform(CPointBase p) {
        transform(p, p);
    }

    /** dst = this * src (as a point, w = 1); dst may be src. */
    public final void transform(CPointBase src, CPointBase dst) {
        // The coordinates are read before anything is written, so dst may be src.
        double x = src.x, y = src.y, z = src.z;
        double w = m[12] * x + m[13] * y + m[14] * z + m[15];
        // A w of 0 would divide by zero; the result is then left undivided.
        if (w == 0) {
            w = 1;
        }
        dst.x = (m[0] * x + m[1] * y + m[2] * z + m[3]) / w;
        dst.y = (m[4] * x + m[5] * y + m[6] * z + m[7]) / w;
        dst.z = (m[8] * x + m[9] * y + m[10] * z + m[11]) / w;
    }

    /** Transforms the vector in place as a point. */
    public final void transform(JnVector3d v) {
        // No projective divide here, so the result agrees with the point overload only when the
        // bottom row is 0 0 0 1.
        double x = v.x, y = v.y, z = v.z;
        v.x = m[0] * x + m[1] * y + m[2] * z + m[3];
        v.y = m[4] * x + m[5] * y + m[6] * z + m[7];
        v.z = m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    /** Transforms the first three values of p in place as a point. */
    public final void transform(double[] p) {
        // Arrays of length 1 or 2 are treated as having 0 in the missing coordinates, and only the
        // entries present are written; an empty array throws.
        double x = p[0], y = p.length > 1 ? p[1] : 0, z = p.length > 2 ? p[2] : 0;
        p[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
        if (p.length > 1) {
            p[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        }
        if (p.length > 2) {
            p[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }
    }

    public Object clone() {
        CTransform t = new CTransform();
        // The copy gets its own element array, so later changes to either transform do not reach
        // the other.
        t.set(this);
        return t;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CTransform[");
        for (int i = 0; i < 16; i++) {
            sb.append(m[i]).append(i == 15 ? "]" : (i % 4 == 3 ? "; " : ", "));
        }
        return sb.toString();
    }
}
