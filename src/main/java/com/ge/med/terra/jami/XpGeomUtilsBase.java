package com.ge.med.terra.jami;

import com.ge.med.jnu.geom.JnAffineTransform;
import com.ge.med.jnu.geom.JnLine2D;
import com.ge.med.jnu.geom.JnPoint2D;
import com.ge.med.jnu.geom.JnRectangle;
import com.ge.med.terra.jami.capable.CTransformCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

/** JAMI Internal Class
 *
 */
public abstract class XpGeomUtilsBase
{
    /**
     * Used as the parallel test in intersect2DSegments; |D| below this is treated as zero so
     * perp(t2,t3)/D never divides by a vanishing determinant.
     */
    protected static final double SMALL_NUM = 0.00000001; // anything that avoids division overflow
    /**
     * Singularity threshold for calcInverse: a determinant within (-epsilon, epsilon) is reported
     * as non-invertible.
     */
    protected static final double epsilon = 0.00001;
    public static double MM_PER_INCH = 25.4;
    /**
     * Points per millimetre at 72 per inch, about 2.835; default dpmm for calcAffineTransform when
     * no explicit value is given.
     */
    protected static double DOTS_PER_MM = 72.0 / MM_PER_INCH;

    /**
     * Scratch buffers and points are reused across calls to avoid allocation, so one instance must
     * not be used by several threads at once.
     */
    private double[] buff1    = new double[6];
    private double[] buff2    = new double[6];
    private CPoint _cp0       = new CPoint();
    private CPoint _cp1       = new CPoint();
    private CPoint tmpPoint   = new CPoint();

    private JnPoint2D t1 = new JnPoint2D.Double();
    private JnPoint2D t2 = new JnPoint2D.Double();
    private JnPoint2D t3 = new JnPoint2D.Double();
    private JnPoint2D t4 = new JnPoint2D.Double();
    private JnPoint2D t5 = new JnPoint2D.Double();
    private JnPoint2D t6 = new JnPoint2D.Double();
    private JnAffineTransform temp   = new JnAffineTransform();
    protected XpImageOrientation ior = new XpImageOrientation();

    /**
     * Cache for rotate(): sin/cos are recomputed only when the angle differs from prevAngle.
     * Defaults match angle 0.
     */
    protected double sinangle = 0.0;
    protected double cosangle = 1.0;
    protected double prevAngle = 0.0;

    //------------------------------------------------------------------------------------------------------
    /** inverts a java JnAffineTransform - java doesn't have this implemented - only c++
     *  @param input input affine transform
     *  @param output output affine transform
     *  @return true if transform is invertible, false if is singular
     */
    //------------------------------------------------------------------------------------------------------
    public final boolean calcInverse(JnAffineTransform input, JnAffineTransform output) {
        // getMatrix order is {m00, m10, m01, m11, m02, m12}; the unpacking below relies on that
        // order.
        input.getMatrix(buff1); // get input transform matrix

        double m00 = buff1[0];
        double m10 = buff1[1];
        double m01 = buff1[2];
        double m11 = buff1[3];
        double m02 = buff1[4];
        double m12 = buff1[5];

        // Determinant of the 2x2 linear part; translation does not affect invertibility.
        double det = m00 * m11 - m10 * m01;
        if (det < epsilon && det > -epsilon) {
            return false;
        }
        double detinv = 1.0 / det;
        double i00 = m11 * detinv;
        double i10 = -m10 * detinv;
        double i01 = -m01 * detinv;
        double i11 = m00 * detinv;
        // Inverse translation is -(A^-1 * t). For a pure translation by (3,4) with identity A this
        // gives (-3,-4).
        double i02 = (m01 * m12 - m11 * m02) * detinv;
        double i12 = (m02 * m10 - m00 * m12) * detinv;
        // Output is only written when the inverse exists; on false it is left untouched. input and
        // output may be the same object since input was copied to buff1 first.
        output.setTransform(i00, i10, i01, i11, i02, i12);
        return true;
    }
    //------------------------------------------------------------------------------------------------------
    /** calculate vector between two points in the requested coordinate system
     *   (the two input points are in physical pixel coordinate system)
     *  @param p1 input coordinate 1
     *  @param p0 input coordinate 0
     *  @param csystem enum WCcoordsystem, DCcoordsystem or PCcoordsystem
     *  @param ctc object implementing methods to transform PC<->DC<->WC
     *  @param dragV input/output - resulting drag vector in requested coord sys
     */
    //------------------------------------------------------------------------------------------------------
    public final void calcDragVector(JnPoint2D p1, JnPoint2D p0, byte csystem, CTransformCapable ctc, CPoint dragV) {
        // System 1 is the physical pixel system the inputs are already in, so no transform is
        // needed.
        if (csystem == 1) {
            dragV.setPoint(p1, p0);
            return;
        }
        // Both points are tagged as system 1 with weight 1.0 before transforming, so ctc converts
        // from pixel coordinates.
        tmpPoint.setPoint(p0.getX(), p0.getY(), 1.0, (byte) 1);
        ctc.transform(tmpPoint, _cp0, csystem);

        tmpPoint.setPoint(p1.getX(), p1.getY(), 1.0, (byte) 1);
        ctc.transform(tmpPoint, _cp1, csystem);

        // Subtracts after transforming, so any translation in the PC->target mapping cancels and
        // only the linear part affects the vector.
        _cp1.subtract(_cp0);    // subtract CPoints

        dragV.setPoint(_cp1);
    }

    //------------------------------------------------------------------------------------------------------
    /** rotate a point around the given axis
     *  @param inPt input point
     *  @param angle angle (radians) to rotate
     *  @param tx translation in 'x' - this represents the x coordinate that is aligned with the axis of rotation
     *  @param ty translation in 'y' - this represents the y coordinate that is aligned with the axis of rotation
     *  @param outPt output rotated point
     */
    //------------------------------------------------------------------------------------------------------
    public final void rotate(JnPoint2D inPt, double angle, double tx, double ty, JnPoint2D outPt) {
        double x,y, rx,ry;
        // Exact comparison is enough: repeated calls with the same angle skip sin/cos.
        if (angle != prevAngle) {
            sinangle = Math.sin(angle);
            cosangle = Math.cos(angle);
            prevAngle = angle;
        }
        // Shifts by +tx,+ty, rotates about the origin, then shifts back by -tx,-ty, so the pivot
        // is (-tx,-ty). E.g. tx=ty=0, angle=pi/2 maps (1,0) to (0,1).
        x = inPt.getX() + tx;
        y = inPt.getY() + ty;
        rx = cosangle * x - sinangle * y;
        ry = sinangle * x + cosangle * y;
        x = rx - tx;
        y = ry - ty;
        outPt.setLocation(x,y);
    }
    //-----------------------------------------------------------------------------------
    // Useful Geometric Functions for 2D vectors
    //-----------------------------------------------------------------------------------

    public static double dot_product(JnPoint2D p1, JnPoint2D p2) { return (p1.getX() * p2.getX() + p1.getY() * p2.getY()); }
    public static double norm(JnPoint2D p1)                    { return Math.sqrt(dot_product(p1,p1)); }
    public static double distance(JnPoint2D p1, JnPoint2D p2) {
        double dx = p1.getX() - p2.getX();
        double dy = p1.getY() - p2.getY();
        return (Math.sqrt(dx * dx + dy * dy));
    }
    public static void add(JnPoint2D p1, JnPoint2D p2, JnPoint2D res) {
        res.setLocation((p1.getX() + p2.getX()), (p1.getY() + p2.getY()));
    }
    public static void sub(JnPoint2D p1, JnPoint2D p2, JnPoint2D res) {
        res.setLocation((p1.getX() - p2.getX()), (p1.getY() - p2.getY()));
    }
    public static double angle(JnPoint2D p1, JnPoint2D p2) { // angle between two vectors
        double res, prod;

        double dot = dot_product(p1, p2);
        double n1 = norm(p1);
        double n2 = norm(p2);
        prod = (n1 * n2);
        // Either vector of zero length gives angle 0 instead of NaN. The result is in [0, pi] with
        // no sign.
        if (prod != 0) {
            res = Math.acos(Math.max(-1.0, Math.min(1.0, dot / prod)));
        } else {
            res = 0.0f;
        }
        return (res);
    }
    public static void multiplyByScalar(double scalar, JnPoint2D p) {  // multiply by scalar
        double x,y;
        x = scalar * p.getX();
        y = scalar * p.getY();
        p.setLocation(x,y);
    }
    /** Distance from point to segment
     * @param P XpPoint 2D point
     * @param P0 XpLine2D start point
     * @param P1 XpLine2D end point
     * @return distance from point to segment
     */
    public double distPointToSegment(JnPoint2D P, JnPoint2D P0, JnPoint2D P1 ) {
        double c1;

        t1.setLocation(P1.getX() - P0.getX(), P1.getY() - P0.getY());
        t2.setLocation(P.getX() - P0.getX(), P.getY() - P0.getY());
        c1 = dot_product(t1,t2);
        // c1 is the projection of P-P0 on the segment direction; c1<=0 means the foot lies at or
        // before P0.
        if (c1 <= 0.0) {   // P is before P0
            return(distance(P, P0));
        }
        double c2 = dot_product(t1,t1);
        // c2 is the squared length; c1>=c2 means the foot is at or past P1. A zero-length segment
        // is handled by the c1<=0 test since c1 is then 0.
        if (c2 <= c1) { // P is after P1
            return(distance(P,P1));
        }
        // Projection parameter in (0,1). E.g. P0=(0,0), P1=(4,0), P=(1,3): c1=4, c2=16, b=0.25,
        // foot (1,0), distance 3.
        double b = c1 / c2;
        multiplyByScalar(b,t1);  // t1 = b*t1
        add(P0, t1, t3);    // t3 = P0 + b*t1  -> Pb is now closest Point on line of this segment to P
        return(distance(P, t3)); // P distance to Pb
    }
    /** perp product - used in intersection calcs  (kinda sorta a cross product)
     * @param p1 point 1
     * @param p2 point 2
     * @return perp product
     */
    public double perp(JnPoint2D p1, JnPoint2D p2) {
        return((p1.getX() * p2.getY()) - (p1.getY() * p2.getX()));
    }

    /** find intersection of two 2D line segments
     *  The two segments are S1 = XpLine2D(P0,P1) and S2 = XpLine2D(P2,P3)
     *   1. the intersection of the 2 segments is a single point
     *    - this is returned in I0
     *   2. they are collinear and intersect in a segment
     *    - end points of this segment are returned in I0 and I1
     * @param S1  segment 1
     * @param S2 segment 2
     * @param I0 output intersection point 0
     * @param I1 output intersection point 1
     * @return 0 = disjoint, 1 = intersect in unique point I0, 2 = share a common segment I0-I1
     */
    public int intersect2DSegments(JnLine2D S1, JnLine2D S2, JnPoint2D I0, JnPoint2D I1)
    {
        double    D;        // determinant
        double    sI,tI;         // parameters of Intersection of S1 and S2

        // Clears scratch points shared with other methods before this call reuses them.
        t4.setLocation(0.0, 0.0);
        t5.setLocation(0.0, 0.0);

        t1.setLocation(S1.getX2() - S1.getX1(), S1.getY2() - S1.getY1());
        t2.setLocation(S2.getX2() - S2.getX1(), S2.getY2() - S2.getY1());
        t3.setLocation(S1.getX1() - S2.getX1(), S1.getY1() - S2.getY1());

        D = perp(t1,t2);
        if (Math.abs(D) < SMALL_NUM) {          // S1 and S2 are parallel
            // Parallel but offset lines share no point; the exact zero test means nearly collinear
            // segments are reported disjoint.
            if (perp(t1,t3) != 0.0 || perp(t2,t3) != 0.0) {
                return 0;
            }
            // S1 and S2 are collinear; they overlap if:
          double du = dot_product(t1,t1);
          double dv = dot_product(t2,t2);
          // Both segments degenerate to points; equals() on the start points decides coincidence.
          if (du == 0.0 && dv == 0.0) {       // D0 and D1 are both just points...
            if (!S1.getP1().equals(S2.getP1())) {
              return 0;            //...and they both don't point to the same location
            }
            // they are the same location
            I0.setLocation(S1.getP1());
            return 1;
          }
          if (du == 0.0) {                    // D0 is still a single point
            // inSegment assumes collinearity, which was established above.
            if (inSegment(S1.getP1(), S2) == 0) {
              return 0;
            }
            I0.setLocation(S1.getP1());
            return 1;
          }
          if (dv == 0.0) {                    // S2 is still a single Point
            if (inSegment(S2.getP1(), S1) == 0) {
              return 0;
            }
            I0.setLocation(S2.getP1());
            return 1;
          }
            // they are collinear segments(dv != 0, and du != 0) -  get overlap (or not)
          t4.setLocation(S1.getX2() - S2.getX1(), S1.getY2() - S2.getY1());
          double tmp0, tmp1;
          // Parameterises S1's endpoints along S2 using whichever component of S2's direction is
          // non-zero; dv != 0 guarantees one is.
          if (t2.getX() != 0.0) {
              tmp0 = t3.getX() / t2.getX();
              tmp1 = t4.getX() / t2.getX();
          } else {
              tmp0 = t3.getY() / t2.getY();
              tmp1 = t4.getY() / t2.getY();
          }
          if (tmp0 > tmp1) {               // must have t0 smaller than t1
              double tmp = tmp0;
              tmp0 = tmp1;
              tmp1 = tmp;                 // swap if not
          }
          // The interval of S1 on S2 must overlap [0,1], S2's own parameter range.
          if (tmp0 > 1.0 || tmp1 < 0.0) {
              return 0;     // NO overlap
          }
          // Clipping to [0,1] keeps the overlap within S2; equal values after clipping mean the
          // segments only touch at one end.
          tmp0 = (tmp0 < 0.0) ? 0.0 : tmp0;           // clip to min 0
          tmp1 = (tmp1 > 1.0) ? 1.0 : tmp1;           // clip to max 1

          if (tmp0 == tmp1) {                // intersect is a point
              t5.setLocation(t2);
              multiplyByScalar(tmp0, t5);
              add(t5, S2.getP1(), I0);
              return 1;
          }
          // they overlap in a valid subsegment
          t5.setLocation(t2);
          multiplyByScalar(tmp0, t5);
          add(S2.getP1(), t5, I0);
          t5.setLocation(t2);
          multiplyByScalar(tmp1, t5);
          add(S2.getP1(), t5, I1);
          return 2;
        }

         // the segments are skew and may intersect in a point
        // get the intersect parameter for S1
        sI = perp(t2,t3) / D;
        // sI and tI are the parameters along S1 and S2; both must lie in [0,1] for the crossing to
        // be on both segments.
        if (sI < 0 || sI > 1) {               // no intersect with S1
            return 0;
        }

        // get the intersect parameter for S2
        tI = perp(t1,t3) / D;
        if (tI < 0 || tI > 1) {               // no intersect with S2
            return 0;
        }
        t5.setLocation(t1);
        multiplyByScalar(sI, t5);
        add(S1.getP1(), t5, I0);                // compute S1 intersect point
        return 1;
    }

    /** check that a point is inside a segment
     * @param P point
     * @param S segment
     * @return 1 = if inSegment, 0 = not in segment
     */
    public static int inSegment(JnPoint2D P, JnLine2D S) {
    // assume that P is already on the line of the segment
        int res = 0;
        // Tests x only for non-vertical segments, y only for vertical ones; either endpoint order
        // is accepted.
        if (S.getX1() != S.getX2()) { // S is not vertical
            if (S.getX1() <= P.getX() && P.getX() <= S.getX2()) {
                res = 1;
            } else if (S.getX1() >= P.getX() && P.getX() >= S.getX2()) {
                res = 1;
            }
        } else {                      // S is vertical, so test y coordinate
            if (S.getY1() <= P.getY() && P.getY() <= S.getY2()) {
                res = 1;
            } else if (S.getY1() >= P.getY() && P.getY() >= S.getY2()) {
                res = 1;
            }
        }
        return res;
    }
    //----------------------------------------------------------------------
    /**
    * Compute if a point (x,y) is "on" a line given by two points (x1,y1) and (x2,y2),
    * to within a user set vicinity
    */
    //----------------------------------------------------------------------

    public static boolean containsCoord(int x, int y, JnPoint2D p1, JnPoint2D p2, int vicinity) {
            // Builds a box of half-size vicinity around (x,y) and tests its two diagonals against
            // the line; a hit on either means the line passes near the point. Coordinates are
            // truncated to int.
            int x1 = x - vicinity;
            int x2 = x + vicinity;
            int y1 = y - vicinity;
            int y2 = y + vicinity;

            if (intersects(x1, y1, x2, y2, (int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY())) {
                return true;
            }

            if (intersects(x1, y2, x2, y1, (int) p1.getX(), (int) p1.getY(),(int) p2.getX(), (int) p2.getY())) {
                return true;
            }
            return false;
    }

    //------------------------------------------------------------------------------------------------------
    /** check if 2 lines intersect
     *<p> where det == 0 and the lines are collinear, they intersect if their bounding boxes overlap
     */
    //------------------------------------------------------------------------------------------------------
    public static boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int y43 = y4 - y3;
        int x43 = x4 - x3;
        int x21 = x2 - x1;
        int y21 = y2 - y1;
        int x13 = x1 - x3;
        int y13 = y1 - y3;
        // Integer products can overflow for coordinates over roughly 46000.
        int denom = (y43) * (x21) - (x43) * (y21);
        int n1 = (x43) * (y13) - (y43) * (x13);
        int n2 = (x21) * (y13) - (y21) * (x13);
        // denom==0 with a zero numerator means collinear; overlap is then decided by bounding-box
        // separation on x and y.
        if (denom == 0 && (n1 == 0 || n2 == 0)) {
            // also, colinear == overlap
            if ((x1 < x3 && x1 < x4 && x2 < x3 && x2 < x4) || (x1 > x3 && x1 > x4 && x2 > x3 && x2 > x4)) {
                return false;
            }
            if ((y1 < y3 && y1 < y4 && y2 < y3 && y2 < y4) || (y1 > y3 && y1 > y4 && y2 > y3 && y2 > y4)) {
                return false;
            }
            return true; // test for colinear == overlap: intersection in bounding box
        }
        if (denom == 0) {
            return false;   // parallel == no intersection
        }
        // ua and ub are the crossing parameters along each line; both within [0,1] means the
        // segments touch, endpoints included.
        double ua = (double) n1 / denom;
        double ub = (double) n2 / denom;
        if ((ua >= 0.0 && ua <= 1.0) && (ub >= 0.0 && ub <= 1.0)) {
            return true;
        }
        return false;
    }
    // -------------------------------------------------------------------
    /**
     * override this class to make use of the imageorientation
     * @param azimuth ulc_azimuth
     * @return return ImageOrientation for current state of image
     */
    // -------------------------------------------------------------------
    public XpImageOrientation getEffectiveRotation(double azimuth) {
        // Returns the shared ior field, so the result is overwritten by the next call or by
        // calcDisplayedAreaTransform.
        ior.clear();
        double angle = Math.toRadians(azimuth);
        ior.rotate(angle);
        return ior;
    }
    // -------------------------------------------------------------------
    /**
     * calculates new orientation based on duckhorn ulcAzimuth, plus
     * any user rotation
     * @param azimuth duckhorn ulc_azimuth
     * @param user_ior user ImageOrientation
     * @param result filled in with effective rotation based on azimuth & user_ior
     * @return result
     */
    // -------------------------------------------------------------------
    public static final XpImageOrientation getDisplayOrientation(double azimuth,
                                                                XpImageOrientation user_ior,
                                                                XpImageOrientation result) {
        // calculate new ImageOrientation with rotation angle from ulcAzimuth
        if (azimuth != 0.0) {
            result.clear();
            double angle = Math.toRadians(azimuth);
            result.rotate(angle);
            result.apply(user_ior);
        } else {
            result.set(user_ior);
        }
        return result;
    }

    //--------------------------------------------------------------------------------------------
    /**  make affine transform for image (including ultrasound 3 - corner system)
     *<p> assumes that dicom US images are calibrated - displayed in isotropic pixel aspect ratio
     *   - microscopy images are calibrated for anisotropic pixel aspect ratio - this comes
     *   - from dicom:acquisition:pixSizeX / Y tags -
     *   - here - set pixel aspect ratio correctly in antialias scaling
     *@param ul upper left corner of image
     *@param ur upper right corner of image
     *@param br bottom right corner of image
     *@param imgWidth image width in pixels
     *@param imgHeight image height in pixels
     *@param outWidth original image width (not scaled)
     *@param outHeight original image height (not scaled)
     *@param tx affine transform passed in, filled in with the result
     */
    //--------------------------------------------------------------------------------------------
    public final void calcAffineTransform(JnPoint2D ul, JnPoint2D ur, JnPoint2D br,
           int imgWidth, int imgHeight, int outWidth, int outHeight, JnAffineTransform tx) {
        double PIXEL_OFFSETX = 0.0;
        double PIXEL_OFFSETY = 0.0;
        double c = ul.getX() + PIXEL_OFFSETX;
        double f = ul.getY() + PIXEL_OFFSETY;
        // Maps pixel (0,0) to ul, (imgWidth,0) to ur and (imgWidth,imgHeight) to br. E.g.
        // ul=(0,0), ur=(200,0), br=(200,100), 100x50 image: a=2, b=0, d=0, e=2. outWidth/outHeight
        // are not used.
        double a = (ur.getX() + PIXEL_OFFSETX - c) / (double) imgWidth;
        double d = (ur.getY() + PIXEL_OFFSETY - f) / (double) imgWidth;
        double b = (br.getX() + PIXEL_OFFSETX - c - a * (double) imgWidth) / (double) imgHeight;
        double e = (br.getY() + PIXEL_OFFSETY - f - d * (double) imgWidth) / (double) imgHeight;
        tx.setTransform(a, d, b, e, c, f);
    }
    public final void calcAffineTransform(JnRectangle viewport,  XpImageRenderAttributes ira,
                                     int imageWidth, int imageHeight,
                                     double azimuth,
                                     boolean fitToViewport, double psizeX, double psizeY, JnAffineTransform tx) {
        calcAffineTransform(viewport, ira, imageWidth, imageHeight, azimuth, fitToViewport,
                 DOTS_PER_MM, psizeX, psizeY, tx);
    }
    public final void calcAffineTransform(JnRectangle viewport, XpImageRenderAttributes ira,
                                     int imageWidth, int imageHeight,
                                     double azimuth,
                                     boolean fitToViewport, double dpmm, double psizeX, double psizeY,
                                     JnAffineTransform tx) {
        int w = imageWidth;
        int h = imageHeight;
        double vpWidth  = viewport.getWidth();
        double vpHeight = viewport.getHeight();
        double zoom = ira.getZoom();

        XpImageOrientation orientation = ira.getImageOrientation();
        // get cine (user + duckhorn) effective rotation
        if (azimuth != 0.0) {       // if rotation is needed
            // orient is the shared ior field, changed in place by apply.
            XpImageOrientation orient = getEffectiveRotation(azimuth);
            orient.apply(orientation);  // my orientation + cine (user + duckhorn) rotation
            orientation = orient;
        }
        //***********************************************************
        tx.setToIdentity();
        double fitToX = 1.0;
        double fitToY = 1.0;
        int psmode = ira.getPresentationSizeMode();
        // Fit to viewport applies only when presentation size mode SCALE_TO_FIT is also set.
        boolean fitViewport = fitToViewport && (psmode == XpImageRenderAttributes.SCALE_TO_FIT);
        if (fitViewport) { // fit to viewport
            if (w > 0 && h > 0) {
               fitToX  = vpWidth / w;
               fitToY = vpHeight / h;
            } else {
                fitToX  = 1.0;
                fitToY  = 1.0;
            }
        }
        // TRUE_SIZE sizes by physical pixel size: scale = psize * dpmm, and user zoom is ignored.
        // E.g. psize 0.5 mm at dpmm 2.835 gives about 1.42.
        if (psmode == XpImageRenderAttributes.TRUE_SIZE) {
         double dotsize = 1.0 / dpmm;
         zoom = 1.0;
         fitToX = psizeX / dotsize;
         fitToY = psizeY / dotsize;
        }
        double zx = zoom * fitToX;
        double zy = zoom * fitToY;
        // The smaller scale is used for both axes, so aspect ratio is kept and the image fits
        // inside the viewport.
        zoom = (zx < zy) ? zx : zy;
        //***********************************************************
        double vp_tx = viewport.x + 0.5 * (double) viewport.width;      // convert to JAMI (0,0) @ center of vp
        double vp_ty = viewport.y + 0.5 * (double) viewport.height;
        // Transforms are applied right to left: centre the image at the origin, orient, scale,
        // then move to the viewport centre.
        tx.translate(vp_tx ,vp_ty);
        tx.scale(zoom, zoom);
        JnAffineTransform orientTx = orientation.getJnTransform();
        tx.concatenate(orientTx);
        tx.translate(-0.5 * (double) w, -0.5 * (double) h);
        //***********************************************************
    }
    // mosaic viewport transform
    public final void calcDisplayedAreaTransform(JnRectangle viewport,  XpImageRenderAttributes ira,
                                     int imageWidth, int imageHeight,
                                     boolean fitToViewport,
                                     JnAffineTransform tx) {
        int w = imageWidth;
        int h = imageHeight;
        double vpWidth  = viewport.getWidth();
        double vpHeight = viewport.getHeight();
        double zoom = ira.getZoom();

        // get cine (user + duckhorn) effective rotation
        // note that in mosaic all image rotations are reset to NO azimuth rotation
        // therefore ior is actually the user rotation for mosaics
        ior.set(ira.getImageOrientation());      // my image orientation
        ior.reset();                            // reset for mosaics
        //***********************************************************
        tx.setToIdentity();
        double fitToX = 1.0;
        double fitToY = 1.0;
        if (fitToViewport) { // fit to viewport
            if (w > 0 && h > 0) {
               fitToX  = vpWidth / w;
               fitToY = vpHeight / h;
            } else {
                fitToX  = 1.0;
                fitToY  = 1.0;
            }
        }
        double zx = zoom * fitToX;
        double zy = zoom * fitToY;
        zoom = (zx < zy) ? zx : zy;
        //***********************************************************
        double vp_tx = viewport.x + 0.5 * (double) viewport.width;      // convert to JAMI (0,0) @ center of vp
        double vp_ty = viewport.y + 0.5 * (double) viewport.height;
        tx.translate(vp_tx ,vp_ty);
        tx.scale(zoom, zoom);
        JnAffineTransform orientTx = ior.getJnTransform();      // xor all images in mosaic
        tx.concatenate(orientTx);
        tx.translate(-0.5 * (double) w, -0.5 * (double) h);
        //***********************************************************
    }
    /** rotate a point around arbitrary (cx,cy) pt by ang rads
     */
    public final void getRotatedPoint(double x, double y, double ang,
                                      double cx, double cy, JnPoint2D p)
    {
        // Rotates about (cx,cy) using the shared temp transform; p may be the caller's output but
        // not t6.
        temp.setToIdentity();
        temp.rotate(ang,cx,cy);
        t6.setLocation(x,y);
        temp.transform(t6, p);
    }
}
