package com.ge.med.terra.jami;

import com.ge.med.terra.jami.capable.CTransformCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Geometry helpers on java.awt.geom types: image to display transforms and their inverses.
 */
public class XpGeomUtils extends XpGeomUtilsBase {

    /**
     * This scratch storage is reused by every call, so one instance must serve one thread at a
     * time.
     */
    private final double[] m6 = new double[6];
    private final CPoint tmp = new CPoint();
    private final CPoint c0 = new CPoint();
    private final CPoint c1 = new CPoint();

    /**
     * Inverts an affine transform.
     * @return false (output untouched) when the transform is singular
     */
    public final boolean calcInverse(AffineTransform input, AffineTransform output) {
        input.getMatrix(m6);
        double det = m6[0] * m6[3] - m6[1] * m6[2];
        // A determinant within epsilon of zero counts as singular.
        if (det < epsilon && det > -epsilon) {
            return false;
        }
        double di = 1.0 / det;
        double i00 = m6[3] * di;
        double i10 = -m6[1] * di;
        double i01 = -m6[2] * di;
        double i11 = m6[0] * di;
        // The inverse translation is -A⁻¹·t. For scale 2 and shift (10, 0), the matrix is
        // {2,0,0,2,10,0}, det is 4, and i02 is (0·0 − 2·10)/4 = −5.
        double i02 = (m6[2] * m6[5] - m6[3] * m6[4]) * di;
        double i12 = (m6[4] * m6[1] - m6[0] * m6[5]) * di;
        // The argument order is m00, m10, m01, m11, m02, m12, the same as getMatrix.
        output.setTransform(i00, i10, i01, i11, i02, i12);
        return true;
    }

    public final void calcAffineTransform(Rectangle viewport, XpImageRenderAttributes ira, int imageWidth, int imageHeight,
                                          double azimuth, boolean fitToViewport, double psizeX, double psizeY, AffineTransform tx) {
        // dpmm only matters in true size mode, so the default is passed here.
        calcAffineTransform(viewport, ira, imageWidth, imageHeight, azimuth, fitToViewport, DOTS_PER_MM, psizeX, psizeY, tx);
    }

    /**
     * Image to display transform: the image centre goes to the viewport centre, then the
     * orientation (flip, rotation, pan) and the zoom apply. With fit to viewport (presentation
     * mode 100) zoom 1 fits the whole image; mode 101 shows true size at dpmm dots per mm.
     */
    public final void calcAffineTransform(Rectangle viewport, XpImageRenderAttributes ira, int imageWidth, int imageHeight,
                                          double azimuth, boolean fitToViewport, double dpmm, double psizeX, double psizeY,
                                          AffineTransform tx) {
        int w = imageWidth;
        int h = imageHeight;
        double zoom = ira.getZoom();
        XpImageOrientation orientation = ira.getImageOrientation();
        if (azimuth != 0.0) {
            // A non-zero azimuth builds a combined orientation, and that orientation is used for
            // this transform in place of the stored one.
            XpImageOrientation orient = getEffectiveRotation(azimuth);
            orient.apply(orientation);
            orientation = orient;
        }
        tx.setToIdentity();
        double fitToX = 1.0;
        double fitToY = 1.0;
        int psmode = ira.getPresentationSizeMode();
        // The w and h guard keeps an empty image from dividing by zero; the fit then stays 1.
        if (fitToViewport && psmode == XpImageRenderAttributes.SCALE_TO_FIT && w > 0 && h > 0) {
            fitToX = viewport.getWidth() / w;
            fitToY = viewport.getHeight() / h;
        }
        // True size ignores zoom. The scale is the pixel size in mm times dots per mm: 0.5 mm at 4
        // dpmm gives 2 display pixels per image pixel.
        if (psmode == XpImageRenderAttributes.TRUE_SIZE) {
            zoom = 1.0;
            fitToX = psizeX * dpmm;
            fitToY = psizeY * dpmm;
        }
        double zx = zoom * fitToX;
        double zy = zoom * fitToY;
        // A single uniform scale is used, and the smaller one keeps the whole image visible. A
        // 512×256 viewport with a 256×256 image gives zx 2 and zy 1, so the scale is 1.
        zoom = Math.min(zx, zy);
        // Points pass through these steps in reverse order: the image centre moves to the origin,
        // then orientation, then scale, then the move to the viewport centre.
        tx.translate(viewport.x + 0.5 * viewport.width, viewport.y + 0.5 * viewport.height);
        tx.scale(zoom, zoom);
        orientation.getJnTransform().getMatrix(m6);
        tx.concatenate(new AffineTransform(m6));
        tx.translate(-0.5 * w, -0.5 * h);
    }

    /** Length of the vector p. */
    public static double norm(Point2D p) {
        return Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY());
    }

    /**
     * Whether (x, y) lies within vicinity pixels of the segment p1 p2.
     */
    public static boolean containsCoord(int x, int y, Point2D p1, Point2D p2, int vicinity) {
        return java.awt.geom.Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), x, y) <= vicinity;
    }

    /**
     * The vector from p0 to p1 (display pixels) in coordinate system csystem.
     */
    public final void calcDragVector(Point2D p1, Point2D p0, byte csystem, CTransformCapable ctc, CPoint dragV) {
        if (csystem == 1 || ctc == null) {
            // Display vectors are plain pixel differences. The third coordinate 0 marks a vector,
            // not a point.
            dragV.setPoint(p1.getX() - p0.getX(), p1.getY() - p0.getY(), 0.0, (byte) 1);
            return;
        }
        tmp.setPoint(p0.getX(), p0.getY(), 1.0, (byte) 1);
        ctc.transform(tmp, c0, csystem);
        tmp.setPoint(p1.getX(), p1.getY(), 1.0, (byte) 1);
        ctc.transform(tmp, c1, csystem);
        c1.subtract(c0);
        dragV.setPoint(c1);
    }
}
