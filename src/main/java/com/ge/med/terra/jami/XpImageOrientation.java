/*
 * Tracks an image orientation as a rotation angle in radians plus a horizontal flip flag, together
 * with an affine transform tx that accumulates every rotation, flip and pan. Each step is
 * pre-concatenated onto tx, so it acts after the transform already held. Flips negate the angle so
 * that angle and flip stay in step with tx. getState packs the angle, truncated to a quarter turn,
 * together with the flip into a code 0..7, and fillFromState rebuilds angle, flip and tx from such
 * a code without any pan. temp is a scratch matrix reused by rotate, setPan and fillFromState.
 */
package com.ge.med.terra.jami;

import com.ge.med.jnu.JnUtils;
import com.ge.med.jnu.geom.JnAffineTransform;
import com.ge.med.jnu.geom.JnPoint2D;

/**
 * This class describes a flip horiz, rotation, and pan transformation.
 * It supports pan and rotate left/right/180 and an HFlip.  It also
 * can hold a preconcatenated flip/rotate/pan transform that can be returned
 * as an affine transform representing its current state.
 */

public final class XpImageOrientation extends XpImageOrientationBase {
    //==========================FIELDS===========================//

    private static final double EPSILON = 0.000001;
    /**
     * Shared by all instances; it is only ever passed as an argument, so it is never modified.
     */
    private static final JnAffineTransform flipMat = new JnAffineTransform(-1.0F, 0.0F,
                                                                           0.0F, 1.0F, 0.0F,
            0.0F);

    private static final double DEG_90 = Math.PI / 2;
    private static final double DEG_270 = 3 * Math.PI / 2;
    private static final double DEG_360 = 2 * Math.PI;

    private boolean flip = false;
    private double angle = 0.0;
    private JnAffineTransform tx = new JnAffineTransform();
    /**
     * Scratch matrix; its contents matter only within the method that just set it.
     */
    private JnAffineTransform temp = new JnAffineTransform();


    //=====================CONSTRUCTORS========================//

    public XpImageOrientation() {
        clear();
    }

    /**
     * Copies the matrices, so the new orientation does not share tx with the source.
     */
    public XpImageOrientation(XpImageOrientation orientation) {
        angle = orientation.angle;
        flip = orientation.flip;
        temp = new JnAffineTransform(orientation.temp);
        tx = new JnAffineTransform(orientation.tx);
    }

    //=====================PUBLIC METHODS=======================//


    public final JnAffineTransform getJnTransform() {
        return tx;
    }

    /**
     * The flip is undone first because it negates the angle; e.g. 90° flipped becomes -90°
     * unflipped, and rotating by 90° then gives 0.
     */
    public final void reset() {
        if (flip) flip_horizontal();
        rotate(-angle);
    }

    public final void clear() {
        flip = false;
        angle = 0.0;
        tx.setToIdentity();
        temp.setToIdentity();
    }


    public final void rotate(double incAngle) {
        angle += incAngle;
        temp.setToRotation(incAngle);
        tx.preConcatenate(temp);
    }

    private void flip_horizontal() {
        flip = !flip;
        // Mirroring reverses the sense of rotation, so the angle is negated to keep matching tx.
        angle = -angle;
        tx.preConcatenate(flipMat);
    }

    /**
     * Creates an orientation from an orientation state packed into an integer.
     *
     * @param state the orientation state of the image.
     * @return the orienation info, rotate/flip horizontal.
     */
    public static XpImageOrientation createFromState(int state) {
        XpImageOrientation ior = new XpImageOrientation();
        ior.fillFromState(state);
        return ior;
    }


    /**
     * We pack the orientation info into an integer for quick storage.
     *
     * @return the orienation info, rotate/flip horizontal.
     */
    public final int getState() {
        return getState(angle, flip);
    }

    /**
     * Worked example: -π/2 gives -90°, which reduces to 270°, quadrant 3, code 2. Codes are
     * 0/1/2/3 for 0/90/270/180 degrees, plus 4 when flipped. Angles between quarter turns truncate
     * down, e.g. 45° gives code 0.
     */
    private int getState(double angle, boolean flip) {
        // angle in radians
        double degAngle = Math.toDegrees(angle);

        // first reduce the angle to the range 0..360 degrees
        int quotient = (int) (degAngle / 360);
        double cAngle = degAngle - (360 * quotient);

        if (cAngle < 0) cAngle = 360 + cAngle;


        // Snaps values within EPSILON of a whole degree, so 89.9999999° counts as 90 rather than
        // truncating into quadrant 0.
        double roundValueDeg = Math.round(cAngle);
        double diff = Math.abs(roundValueDeg - cAngle);
        if (diff < EPSILON) cAngle = roundValueDeg;
        double quadrant = cAngle / 90;

        int iangle = (int) quadrant;

        // Rounding can lift 359.9999999° to 360, giving quadrant 4, which wraps here to 0.
        iangle = iangle % 4;

        if (iangle == 0 && !flip)
            return 0;
        if (iangle == 1 && !flip)
            return 1;
        if (iangle == 3 && !flip)
            return 2;
        if (iangle == 2 && !flip)
            return 3;
        if (iangle == 0 && flip)
            return 4;
        if (iangle == 1 && flip)
            return 5;
        if (iangle == 3 && flip)
            return 6;
        if (iangle == 2 && flip)
            return 7;
        return 0;

    }

    /**
     * Any pan in tx is lost; an unknown code keeps the current angle and flip but still rebuilds
     * tx from them.
     */
    private final void fillFromState(int state) {
        // tx is reset here and rebuilt from the restored angle and flip after the switch.
        tx.setToIdentity();
        switch (state) {
            case 0:
                angle = 0.0;
                flip = false;
                break;
            case 1:
                angle = DEG_90;
                flip = false;
                break;
            case 2:
                angle = DEG_270;
                flip = false;
                break;
            case 3:
                angle = Math.PI;
                flip = false;
                break;
            case 4:
                angle = 0.0;
                flip = true;
                break;
            case 5:
                angle = DEG_90;
                flip = true;
                break;
            case 6:
                angle = DEG_270;
                flip = true;
                break;
            case 7:
                angle = Math.PI;
                flip = true;
                break;
            default:
                break;
        }
        // The flip is applied before the rotation, the same order getState assumes.
        if (flip) tx.preConcatenate(flipMat);
        temp.setToRotation(angle);
        tx.preConcatenate(temp);
    }


    public final void apply(XpImageOrientation ior) {
        double incAngle = ior.angle;
        if (ior.flip) {
            flip = !flip;
            // Negating this angle when the other orientation is flipped keeps it consistent with
            // the combined transform.
            angle = -angle;
        }
        angle += incAngle;
        // The other orientation's whole transform, pan included, is composed on.
        tx.preConcatenate(ior.tx);
    }

    /**
     * The flip argument is a target state, toggled only on a mismatch, while the angle is an
     * increment.
     */
    public final void apply(double angle, boolean flip) {
        if (this.flip != flip)
            flip_horizontal();
        rotate(angle);
    }


    /**
     * A horizontal mirror followed by a half turn gives the vertical mirror.
     */
    public final void flipVertical() {
        flip_horizontal();
        rotate(Math.PI);
    }

    public final void flipHorizontal() {
        flip_horizontal();
    }

    public final void rotateRight() {
        rotate(DEG_90);
    }

    public final void rotateLeft() {
        rotate(-DEG_90);
    }

    public final void rotate180() {
        rotate(Math.PI);
    }

    public final double getAngle() {
        return angle;
    }

    public final boolean getFlip() {
        return flip;
    }

    /**
     * Example: at 90°, setAngle(0) rotates by -90°.
     */
    public final void setAngle(double rotAngle) {
        rotate(rotAngle - angle);
    }

    /**
     * The default branch applies only to codes outside 0..7.
     */
    public final String toString() {
        int state = getState(angle, flip);

        switch (state) {
            case 0:
                return "0";
            case 1:
                return "90";
            case 2:
                return "270";
            case 3:
                return "180";
            case 4:
                return "0F";
            case 5:
                return "90F";
            case 6:
                return "270F";
            case 7:
                return "180F";
            default: {
                String flipstr = flip ? "F" : "";
                return "" + angle + flipstr;
            }
        }
    }


    public final void set(XpImageOrientation io) {
        if (io == this) return;
        angle = io.angle;
        flip = io.flip;
        // temp is not copied because it holds only scratch values.
        tx.setTransform(io.tx);
    }


    public final double getPanX() {
        return tx.getTranslateX();
    }

    public final double getPanY() {
        return tx.getTranslateY();
    }

    /**
     * Only the translation difference is pre-concatenated, e.g. pan (10,5) to (12,5) adds (2,0)
     * and leaves the rotation and flip unchanged.
     */
    public final void setPan(double x, double y) {
        double px = tx.getTranslateX();
        double py = tx.getTranslateY();
        temp.setToTranslation(x - px,
                               y - py);
        tx.preConcatenate(temp);
    }


    public final void setPan(JnPoint2D p) {
        setPan(p.getX(), p.getY());
    }


    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof XpImageOrientation) {
            XpImageOrientation ior = (XpImageOrientation) o;
            // Doubles are compared exactly, so orientations differing only by rounding in angle or
            // pan are unequal.
            if ((ior.flip == flip) && (ior.angle == angle) &&
                (getPanX() == ior.getPanX()) && (getPanY() == ior.getPanY())) {
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Built from the same flip, angle and pan that equals compares.
     */
    public int hashCode() {
        int result = flip ? 1 : 0;
        long bits = JnUtils.doubleToLongBits(angle);
        bits ^= Double.doubleToLongBits(getPanX()) * 31;
        bits ^= Double.doubleToLongBits(getPanY()) * 31;
        return 31 * result + ((int) bits ^ (int) (bits >> 32));
    }


}
