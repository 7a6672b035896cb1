/*
 * Draws a draggable overlay on a reference view and uses it to steer the cameras of a list of
 * oblique viewers. The overlay is a line at angle angle_ through a center point, which is the
 * cursor model's world point projected to pixels. It has two rotation handles and a center handle,
 * plus two parallel thickness lines when the first viewer's view clip is nonzero. mouseMoved
 * hit-tests these parts to choose mouseMode_; mousePressed and mouseDragged then rotate the line,
 * move the center and cursor, or set every viewer's view clip. Each camera update builds a
 * rotation from the controller's camera and angle_, snaps it with findRotationRx, and turns it
 * into eye, look and up for each viewer.
 */
package com.ge.med.cse.cvf.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.idc.XjChangeListener;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.j3d.Cursor3DModel;
import com.ge.med.terra.jami.j3d.CustomCursor;
import com.ge.med.terra.jami.j3d.ObliqueController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputListener;

/**
 * Acts as its own mouse and motion listener; the constructor registers it on itself.
 */
public class J3DDefaultObliqueController extends XpVisualComponent implements MouseInputListener, ObliqueController {

    private static final Color AXIS_COLOR = Color.YELLOW;

    /**
     * Pixel radius within which a point counts as on a rotation handle; the center handle has its
     * own 8-pixel squared-distance test.
     */
    private static final int HANDLE_SENSITIVITY = 8;
    /**
     * Allowed pixel gap between a point's distance from the main line and the drawn thickness
     * offset.
     */
    private static final int LINE_SENSITIVITY = 3;
    /**
     * A six-pixel circle centered on the origin, so paintComponent translates to a handle's
     * position before drawing it.
     */
    private static final Shape CENTER_HANDLE_SHAPE = new Ellipse2D.Float(-3, -3, 6, 6);

    private static final Shape ROTATION_HANDLE_SHAPE = new Ellipse2D.Float(-3, -3, 6, 6);
    private static final Stroke CENTER_OUTLINE_STROKE = new BasicStroke(2.5f);
    /**
     * Applied twice in both painting and hit tests, so rotation handles sit 0.8 × 0.8 / 2 = 0.32
     * of the smaller side from the center; for a 500×400 component that is 128 pixels.
     */
    private static final double ROTATION_HANDLE_POSITION = 0.8;
    /**
     * Dash patterns: 2-on/2-off for the crosshair shown while dragging, 4/4 for the perpendicular
     * direction line, and 8/2 for the thickness lines.
     */
    private static final Stroke AXIS_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f,
            new float[] { 2.0f, 2.0f }, 0.0f);
    private static final Stroke DIRECTION_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            1.0f, new float[] { 4.0f, 4.0f }, 0.0f);

    private static final Stroke THICKNESS_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
            1.0f, new float[] { 8.0f, 2.0f }, 0.0f);
    /**
     * Builds a 3×3 basis from a camera. Read as mRC entries, column 2 is the unit view direction
     * look − eye with x and y negated, column 1 is the unit up with z negated, and column 0 is
     * their cross product. rotationToCamera undoes both sign flips, so feeding it this matrix
     * directly gives back the unit up and an eye one unit from look along the original line of
     * sight.
     */
    public static final JnMatrix3d getLPSxform(T3DCapable capable) {
        // Get eye, look and up vectors
        JnVector3d eye = new JnVector3d(capable.getEyePoint(null));
        JnVector3d look = new JnVector3d(capable.getLookPoint(null));
        JnVector3d up = new JnVector3d(capable.getUp(null));

        // Normalize vectors
        JnVector3d zv = new JnVector3d();
        zv.sub(look,eye);
        zv.normalize();
        // Only x and y are negated; z keeps its sign, the mirror of the z-only flip applied to up
        // below.
        zv.x = -zv.x;
        zv.y = -zv.y;

        JnVector3d yv = new JnVector3d();
        yv.set(up);
        yv.normalize();
        yv.z = -yv.z;
        
        // xv has unit length only when the camera's up is perpendicular to its view direction.
        JnVector3d xv = JnVector3d.cross(yv,zv);
        // Construct the LPS matrix
        return new JnMatrix3d(new double[]{
                        xv.x,yv.x,zv.x,
                        xv.y,yv.y,zv.y,
                        xv.z,yv.z,zv.z });
    }

   
    private static final Stroke POSITIVE_STROKE = new BasicStroke(1.0f);

    /**
     * Pixel position of the center. It is re-derived from the cursor on every idle paint, but is
     * set directly by the pointer during a pan drag.
     */
    private int centerx_;
    private int centery_;
    /**
     * Line angle in radians in pixel space, where y grows downward, so positive angles turn
     * clockwise on screen. findRotationRx may add π to it, and it is never wrapped into a range.
     */
    private double angle_;
    /**
     * The camera whose orientation is the base of every oblique rotation.
     */
    private T3DCapable controller_;
    /**
     * Supplies the transforms between world space and pixel space used by every projection here.
     */
    private XpVisualComponent geomVc_;
    /**
     * The shared world point. The center follows it, and a pan drag writes it.
     */
    private Cursor3DModel cursor_;
    protected PropertyChangeListener controllerChangeListener_;

    /**
     * Signed distance of the press point from the line in thickness mode, recording which side the
     * drag began on. A value of 0 means undecided and is replaced by the first drag sample.
     */
    private double sign_;
    
    /**
     * The starting mode, before any mouseMoved hit.
     */
    private static final int UNKNOWN_MODE = -1;
    private static final int ANGLE_MODE = 0;
    private static final int THICKNESS_MODE = 1;

    private static final int PAN_MODE = 2;

    /**
     * Paints the main line and any thickness lines. When idle it also paints the handles; while
     * dragging it paints a crosshair and a perpendicular line instead.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // While idle, the center is recomputed so it follows cursor moves made elsewhere; during a
        // drag the pointer-driven value is kept.
        if (!interactive_)
            computeCenter();
        int cx = centerx_;
        int cy = centery_;
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        if (interactive_) {
            g2d.setStroke(AXIS_STROKE);
            g2d.setColor(AXIS_COLOR);
            g2d.drawLine(cx, 0, cx, getHeight() - 1);
            g2d.drawLine(0, cy, getWidth() - 1, cy);
        }

        // halfT starts as the world half-thickness, the absolute first clip value of the first
        // viewer. It is then replaced by its pixel size: the cursor point is moved halfT along the
        // controller's up, projected, and its height above the center is taken. Example: clip {-5,
        // 5} projecting 40 pixels above the center gives halfT 40.
        double halfT = 0.0;

        if (controller_ != null && !obliqueViewerList_.isEmpty()) {
            T3DCapable viewer = (T3DCapable)obliqueViewerList_.get(0);
            halfT = Math.abs(viewer.getViewClip(null)[0]);
            JnVector3d up = new JnVector3d(controller_.getUp(null));
            up.normalize();
            CPoint t = cursor_.getPoint(null);
            t.scaleAdd(halfT, up);
            // world space to pixel space
            geomVc_.getTransform((byte) 2, (byte) 1).transform(t);
            halfT = centery_ - t.y;
        }
        
        // With a positive rounded thickness, the main line is yellow and the slab edges use
        // rxColor_; with none, the main line itself takes rxColor_. A projected point below the
        // center gives a negative halfT and counts as no thickness.
        g.setColor(Math.round(halfT)>0? AXIS_COLOR : rxColor_);
        g2d.setStroke(POSITIVE_STROKE);
        Point p1 = new Point();
        Point p2 = new Point();
        // Fills p1 and p2 with the points where the line meets the component edges; they are
        // reused for the later lines.
        lineAcrossPort(cx, cy, getWidth(), getHeight(),
                       angle_, p1, p2);
        
        // The label is placed 80 pixels left of and 60 pixels above the second edge point.
        if (getName() != null)
            g.drawString(getName(), p2.x-80, p2.y-60);
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
        if (Math.round(halfT) > 0) {
            g2d.setStroke(THICKNESS_STROKE);
            g2d.setColor(rxColor_);
            // Offset along the line's unit normal (−sin, cos). Angle 0 gives (0, halfT), so the
            // two edges are horizontal lines at cy ± halfT.
            double vx = -Math.sin(angle_)*halfT;
            double vy = Math.cos(angle_)*halfT;
            lineAcrossPort((int)(cx + vx), (int)(cy + vy), getWidth(), getHeight(), angle_, p1, p2);
            g.drawLine(p1.x, p1.y, p2.x, p2.y);
           lineAcrossPort((int)(cx - vx), (int)(cy - vy), getWidth(), getHeight(), angle_, p1, p2);
           g.drawLine(p1.x, p1.y, p2.x, p2.y);
        }

        if (!interactive_) {
            g2d.translate(cx, cy);
            g2d.setColor(Color.BLACK);
            g2d.setStroke(CENTER_OUTLINE_STROKE);
            g2d.draw(CENTER_HANDLE_SHAPE);
            g2d.rotate(angle_);
            g2d.setColor(Color.WHITE);
            g2d.fill(CENTER_HANDLE_SHAPE);
            g2d.rotate(-angle_);
            g2d.translate(-cx, -cy);

            double rotationHandleOffset = Math.min(getWidth(),
                                                   getHeight()) * ROTATION_HANDLE_POSITION / 2.0;

            // The handles lie on the line itself at ± this offset. containsRotationHandle uses the
            // same formula, so drawing and hit testing must change together.
            double rotationHandleX = rotationHandleOffset * ROTATION_HANDLE_POSITION * Math.cos(angle_);
            double rotationHandleY = rotationHandleOffset * ROTATION_HANDLE_POSITION * Math.sin(angle_);

            g2d.translate(cx + rotationHandleX, cy + rotationHandleY);
            g2d.setColor(Color.BLACK);
            g2d.setStroke(CENTER_OUTLINE_STROKE);
            g2d.draw(ROTATION_HANDLE_SHAPE);

            g2d.setColor(Color.GREEN);
            g2d.fill(ROTATION_HANDLE_SHAPE);

            // Jumps from the first handle to its mirror at center − offset; the last translate
            // below returns the transform to its starting state.
            g2d.translate(-2.0 * rotationHandleX, -2.0 * rotationHandleY);

            g2d.setColor(Color.BLACK);
            g2d.setStroke(CENTER_OUTLINE_STROKE);
            g2d.draw(ROTATION_HANDLE_SHAPE);

            g2d.setColor(Color.GREEN);
            g2d.fill(ROTATION_HANDLE_SHAPE);
             
            g2d.translate(rotationHandleX - cx, rotationHandleY - cy);
        }
        else {
            // While dragging, a dashed line along the normal marks the direction used for
            // thickness.
            g2d.setColor(AXIS_COLOR);
            g2d.setStroke(DIRECTION_STROKE);
            lineAcrossPort(cx, cy, getWidth(), getHeight(),
                           angle_ + Math.PI / 2.0, p1, p2);
            g2d.drawLine(p1.x, p1.y, p2.x, p2.y);

            g2d.translate(cx, cy);
            g2d.rotate(angle_ + Math.PI / 2.0);

            double arrowLocation = Math.min(getWidth(),
                                            getHeight()) * ROTATION_HANDLE_POSITION / 2.0;
            
            g2d.translate(arrowLocation + 1.0, 0.0);
            g2d.rotate(-Math.PI / 2.0);
            g2d.setColor(Color.BLACK);
            g2d.setColor(Color.WHITE);
            g2d.rotate(Math.PI / 2.0);
            g2d.translate(-arrowLocation*2.0 + 18, 0.0);
            g2d.rotate(-Math.PI / 2.0);
            g2d.setColor(Color.BLACK);
            g2d.setColor(Color.WHITE);

        }
    }

    /**
     * Swing uses contains for hit testing. While dragging, every point is inside, so the drag
     * stays with this component; when idle, only the handles and thickness lines count.
     */
    public boolean contains(int x, int y) {
        if (interactive_)
            return true;
        int cx = centerx_;
        int cy = centery_;
        return containsCenterHandle(x, y, cx, cy)
                    || containsRotationHandle(x, y, cx, cy)
                    || containsThicknessLine(x, y, cx, cy);
    }

    private boolean containsCenterHandle(int x, int y, int centerx, int centery) {
        int dx = x - centerx;
        int dy = y - centery;
        // A squared distance under 64 means within 8 pixels of the center.
        return Math.abs(dx * dx + dy * dy) < 64;
    }

    private boolean containsRotationHandle(int x, int y, int centerx, int centery) {
        double rotationHandleLen = Math.min(getWidth(),
                    getHeight()) * ROTATION_HANDLE_POSITION / 2.0;

        double hx = rotationHandleLen * ROTATION_HANDLE_POSITION * Math.cos(angle_);
        double hy = rotationHandleLen * ROTATION_HANDLE_POSITION * Math.sin(angle_);

        Point2D.Double pt1 = new Point2D.Double(centerx + hx, centery + hy);
        Point2D.Double pt2 = new Point2D.Double(centerx - hx, centery - hy);
        // True within 8 pixels of either of the two mirrored handles.
        return pt1.distance(x, y) < HANDLE_SENSITIVITY
                    || pt2.distance(x, y) < HANDLE_SENSITIVITY;
    }

    private boolean containsThicknessLine(int x, int y, int centerx, int centery) {

        // Once controller_ is set, cursor_ and geomVc_ are used without null checks. With no
        // viewers, halfT is 0, so the test matches the main line itself.
        if (controller_ == null)
            return false;
        CPoint pt = cursor_.getPoint(null);
        double halfT = obliqueViewerList_.isEmpty()? 0.0: Math.abs(((T3DCapable)obliqueViewerList_.get(0)).getViewClip(null)[0]);
        JnVector3d up = new JnVector3d(controller_.getUp(null));
        up.normalize();
        pt.scaleAdd(halfT, up);
        // world space to pixel space
        geomVc_.getTransform((byte) 2, (byte) 1).transform(pt);
        // Same world-to-pixel derivation of the half-thickness as in paintComponent.
        halfT = centery_ - pt.y;
        int dx = x - centerx;
        int dy = y - centery;
        double vx = -Math.sin(angle_);
        double vy = Math.cos(angle_);

        // The dot product with the unit normal gives the perpendicular distance from the main
        // line. Example: angle 0, halfT 20, and a point 22 pixels below the center give |22 − 20|
        // = 2 < 3, a hit.
        double distance = Math.abs(vx*dx + vy*dy);

        return Math.abs(distance - halfT) < LINE_SENSITIVITY;
    }

    /**
     * Starts with a horizontal line, angle 0.
     */
    public J3DDefaultObliqueController(T3DCapable controller,
                                      XpVisualComponent refvc,
                                      Cursor3DModel cursor) {
        this(controller, 0.0, refvc, cursor);
    }

    public J3DDefaultObliqueController(T3DCapable controller,
                                      double angle,
                                      XpVisualComponent geomVc,
                                      Cursor3DModel cursor) {

        geomVc_ = geomVc;
        controller_ = controller;
        angle_ = angle;
        setCursor(CustomCursor.ROTATION_2D_CURSOR);
        addMouseListener(this);
        addMouseMotionListener(this);
        cursor_ = cursor;
        // Registered through getControllerChangeListener so that setController can later remove
        // the same instance.
        if (controller != null)
            controller_.addPropertyChangeListener(getControllerChangeListener());
        // Without a cursor, the center is taken from the component size at paint time.
        if (cursor_ != null) {
            cursor_.addChangeListener(new CursorChangeListener());
            computeCenter();
        }
    }

    /**
     * Created once and reused, because removePropertyChangeListener needs the very instance that
     * was added.
     */
    protected PropertyChangeListener getControllerChangeListener() {
        if (controllerChangeListener_ == null)
            controllerChangeListener_ = new ControllerChangeListener();
        return controllerChangeListener_;
    }

    /**
     * Re-aims the viewers when the controller's camera changes, keeping the oblique plane fixed
     * relative to the controller.
     */
    private class ControllerChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            String property = e.getPropertyName();
            // If the property is camera, we need to see if we can snap the
            // oblique to the controller so they all organize nicely.
            if (!"camera".equals(property)){
                return;
            }
            // cursor_ is dereferenced below without a check.
            if (obliqueViewerList_.isEmpty() || controller_ == null)
                return;

            // The oblique rotation is the controller's camera basis turned by rotZ(angle_) about
            // its view axis, then snapped by findRotationRx. The same sequence appears in mouseDragged,
            // snapViewer and setAngle, so they must stay in step. findRotationRx may change angle_
            // by π.
            tmpRotation2.rotZ(angle_);
            tmpRotation1 = getLPSxform(controller_);
            tmpRotation2.mul(tmpRotation1, tmpRotation2);

            findRotationRx(tmpRotation2, obliqueRotation_);

            double[] eye = new double[3];
            // Unlike the other update paths, the look point here always comes from the cursor.
            double[] look = cursor_.getPoint(null).generateArray();
            double[] up = new double[3];
            rotationToCamera(obliqueRotation_, eye, look, up);
            double[] view = {look[0]-eye[0],look[1]-eye[1],look[2]-eye[2]};

            // A viewer gets the new camera only if its up or view direction differs. Eye and look
            // positions are not compared, so a viewer whose directions already match keeps its own
            // eye and look.
            Iterator iter = obliqueViewerList_.iterator();
            while (iter.hasNext()) {
                T3DCapable element = (T3DCapable)iter.next();
                double[] eEye = element.getEyePoint(new double[3]);
                double[] eLook = element.getLookPoint(new double[3]);
                double[] eUp = element.getUp(new double[3]);
                double[] eView = {eLook[0]-eEye[0],eLook[1]-eEye[1],eLook[2]-eEye[2]};
                if (!( isIdentical(eUp,up) && 
                       isIdentical(eView,view) )) {


                    element.setCamera(eye, look, up);
                }
            }
        }

        /**
         * Unit vectors count as identical when their squared difference is under 0.001, which is a
         * chord under about 0.0316, roughly 1.8° apart.
         */
        private boolean isIdentical(double[] v1,double[] v2){
            JnVector3d vv1 = new JnVector3d(v1);
            JnVector3d vv2 = new JnVector3d(v2);
            vv1.normalize();
            vv2.normalize();
            return (vv1.sub(vv2).lengthSquared()<.001);
        }
    };

    /**
     * Sets up to column 1 and eye to look + column 2, each with z negated. look must already hold
     * the target point and is left unchanged, so eye lands one unit from look for an orthonormal
     * matrix.
     */
    private static void rotationToCamera(JnMatrix3d rot,
                                         double[] eye,
                                         double[] look,
                                         double[] up) {
        up[0] =  rot.m01;
        up[1] =  rot.m11;
        up[2] = -rot.m21;
        eye[0] = look[0] + rot.m02;
        eye[1] = look[1] + rot.m12;
        eye[2] = look[2] - rot.m22;
    }


    /**
     * During a drag the pointer owns the center, so cursor notifications cause no repaint until
     * release.
     */
    private class CursorChangeListener implements XjChangeListener {
        public void stateChanged(EventObject e) {
            if (!interactive_)
                repaint();
        }
    }

    /**
     * Adding 0.5 before the cast rounds half up for non-negative coordinates, e.g. 10.5 becomes
     * 11; negative values truncate toward zero.
     */
    private void computeCenter() {
        if (cursor_ == null || geomVc_ == null) {
            // Place the center in the middle of the component.
            centerx_ = getWidth() / 2;
            centery_ = getHeight() / 2;
        }
        else {
            CPoint pt = cursor_.getPoint(null);
            // world space to pixel space
            geomVc_.getTransform((byte) 2, (byte) 1).transform(pt);
            centerx_ = (int)(pt.x + 0.5);
            centery_ = (int)(pt.y + 0.5);
        }
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * The mode was chosen earlier by mouseMoved; a press does not hit-test again.
     */
    public void mousePressed(MouseEvent event) {
        interactive_ = true;
        int cx = centerx_;
        int cy = centery_;
        if (mouseMode_ == THICKNESS_MODE){
            int dx = event.getX() - cx;
            int dy = event.getY() - cy;
            double vx = -Math.sin(angle_);
            double vy = Math.cos(angle_);

            // The same projection onto the normal as containsThicknessLine, but the sign is kept.
            sign_ = vx*dx + vy*dy;
        }
    }
    
    /**
     * Clearing interactive_ and repainting restores the handles and re-derives the center from the
     * cursor.
     */
    public void mouseReleased(MouseEvent event) {
        interactive_ = false;
        repaint();
    }

    public void mouseDragged(MouseEvent event) {
        Point newPt = event.getPoint();
        if (this.mouseMode_ == ANGLE_MODE) {                    // Rotation mode
            int cx = centerx_;
            int cy = centery_;
            int anglex = newPt.x - cx;
            int angley = newPt.y - cy;
            // With y pointing down, a drag to (cx, cy + 10) gives π/2, a vertical line, and one to
            // (cx − 10, cy) gives π. setAngle then pushes the cameras and may add π.
            angle_ = Math.atan2(angley, anglex);
            setAngle(angle_);
            repaint();
        }
        else if (mouseMode_ == THICKNESS_MODE && controller_ != null){
            int cx = centerx_;
            int cy = centery_;
            int dx = event.getX() - cx;
            int dy = event.getY() - cy;
            double vx = -Math.sin(angle_);
            double vy = Math.cos(angle_);
            
            double mysign = vx*dx + vy*dy; 
            //make sure we started in the same direction as before
            //note, we never shrink below 0.
            if(sign_ == 0.0)
                sign_ = mysign; 
            
            // On the starting side, or on the line, the drag sets the thickness; crossing to the
            // other side collapses every clip to {0, 0}.
            if (mysign * sign_ >= 0.0){
                CPoint pt = cursor_.getPoint(null);
                
                // The pixel half-thickness becomes world units by unprojecting a point that many
                // pixels straight above the center and measuring its distance from the cursor.
                // This is the inverse of the vertical measure in paintComponent. Example: 40
                // pixels unprojecting to a point 5 world units from the cursor gives clip {-5, 5}.
                double screenThickness = Math.abs(mysign);
                CPoint spt = new CPoint(centerx_,centery_-screenThickness,0.0,(byte) 1);
                
                // pixel space to world space
                geomVc_.getTransform((byte) 1,(byte) 2).transform(spt);
                
                double realThickness = spt.sub(pt).length();
                
                Iterator iter = obliqueViewerList_.iterator();
                while(iter.hasNext()){
                    T3DCapable element = (T3DCapable)iter.next();
                    element.setViewClip(new double[]{-realThickness, realThickness});
                }
            }
            else{
                Iterator iter = obliqueViewerList_.iterator();
                while(iter.hasNext()){
                    T3DCapable element = (T3DCapable)iter.next();
                    element.setViewClip(new double[]{0, 0});
                }
            }

            repaint();
        } else {
            centerx_ = (int)(event.getX() + 0.5);
            centery_ = (int)(event.getY() + 0.5);
            CPoint pt = new CPoint(centerx_, centery_, 0, (byte) 1);
            // A depth-capable controller supplies the world point for the pixel itself; otherwise
            // the pixel is unprojected from z = 0.
            if (controller_ instanceof T3DDepthCapable) {
                double[] ras = ((T3DDepthCapable)controller_).
                               getRASCoords(centerx_, centery_, new double[3]);
                pt.setPoint(ras[0], ras[1], ras[2], (byte) 2);
            }
            else {
                // pixel space to world space
                geomVc_.getTransform((byte) 1,
                                     (byte) 2).transform(pt);
            }
            
            if (cursor_ != null)
                cursor_.setPoint(new CPoint(pt.x, pt.y, pt.z,
                                            (byte) 2));
            // Same rotation sequence as the listener, but every viewer is set with no isIdentical
            // check.
            if (controller_ != null) {
                tmpRotation2.rotZ(angle_);
                tmpRotation1 = getLPSxform(controller_);
                tmpRotation2.mul(tmpRotation1, tmpRotation2);
                findRotationRx(tmpRotation2, obliqueRotation_);
                double[] eye = new double[3];
                double[] look = controller_.getLookPoint(null);
                if (cursor_ != null)
                    look = cursor_.getPoint(null).generateArray();
                double[] up = new double[3];
                rotationToCamera(obliqueRotation_, eye, look, up);
                Iterator iter = obliqueViewerList_.iterator();
                while (iter.hasNext()) {
                    T3DCapable element = (T3DCapable)iter.next();
                    element.setCamera(eye, look, up);
                }
            }
            repaint();
        }
    }

    /**
     * Builds rx, the snapped oblique rotation. rotation is LPS × rotZ(angle_), so its column 2 is
     * the controller's view axis, which rotZ leaves unchanged, and its column 0 is the drawn
     * line's direction. rx takes the negated column 1 as its normal, column 2. Its first two
     * columns come from rotation's columns 0 and 2, each ordered and signed to match the nearest
     * of the axial, coronal and sagittal reference frames. It returns rx, which is the same object
     * passed in when that is non-null.
     */
    private JnMatrix3d findRotationRx(JnMatrix3d rotation, JnMatrix3d rx) {
        // The rx will be based on the camera rotation that is perpendicular
        // to the current x-y plane.  So the camera rigt and up must be
        // perpendicular while the w will be along the normal from x to y.
        if (rx == null)
            rx = new JnMatrix3d();
        JnVector3d myZ = new JnVector3d(-rotation.m01, -rotation.m11, -rotation.m21);
        JnVector3d axialMajor = new JnVector3d();
        JnMatrix3d xform = AXIAL_TRANSFORM;
        axialMajor.set(xform.m02, xform.m12, xform.m22);
        JnVector3d coronalMajor = new JnVector3d();
        xform = CORONAL_TRANSFORM;
        coronalMajor.set(xform.m02, xform.m12, xform.m22);
        JnVector3d sagittalMajor = new JnVector3d();
        xform = SAGITTAL_TRANSFORM;
        sagittalMajor.set(xform.m02, xform.m12, xform.m22);

        double dotAxial = myZ.dot(axialMajor);
        double dotCoronal = myZ.dot(coronalMajor);
        double dotSagittal = myZ.dot(sagittalMajor);

        // What is the closest view direction to the camera direction?
        double closest = dotSagittal;
        if (Math.abs(dotCoronal) > Math.abs(closest)) {
            xform = CORONAL_TRANSFORM;
            closest = dotCoronal;
        }
        if (Math.abs(dotAxial) > Math.abs(closest)) {
            xform = AXIAL_TRANSFORM;
            closest = dotAxial;
        }

        // Compensate the camera direction.
        if (closest < 0.0) {
            rx.m02 = -myZ.x;
            rx.m12 = -myZ.y;
            rx.m22 = -myZ.z;
            angle_ += Math.PI;
        }
        else {
            rx.m02 = myZ.x;
            rx.m12 = myZ.y;
            rx.m22 = myZ.z;
        }
        JnVector3d xx = new JnVector3d(xform.m00, xform.m10, xform.m20);
        JnVector3d yy = new JnVector3d(xform.m01, xform.m11, xform.m21);
        JnVector3d myX = new JnVector3d(rotation.m00, rotation.m10, rotation.m20);
        JnVector3d myY = new JnVector3d(rotation.m02, rotation.m12, rotation.m22);

        // Compute x and y since z is already set.
        double dotX = xx.dot(myX);
        double dotY = xx.dot(myY);
        // Whichever of myX and myY is more parallel to the reference x axis becomes rx's column 0,
        // signed to point along it. The other becomes column 1, signed to agree with the reference
        // y axis. Ties pick myX.
        if (Math.abs(dotX) >= Math.abs(dotY)) {
            if (dotX > 0.0) {
                rx.m00 = myX.x;
                rx.m10 = myX.y;
                rx.m20 = myX.z;
            }
            else {
                rx.m00 = -myX.x;
                rx.m10 = -myX.y;
                rx.m20 = -myX.z;
            }
            dotY = myY.dot(yy);
            if (dotY > 0.0) {
                rx.m01 = myY.x;
                rx.m11 = myY.y;
                rx.m21 = myY.z;
            }
            else {
                rx.m01 = -myY.x;
                rx.m11 = -myY.y;
                rx.m21 = -myY.z;
            }
        }
        else {
            dotX = myY.dot(xx);
            if (dotX > 0.0) {
                rx.m00 = myY.x;
                rx.m10 = myY.y;
                rx.m20 = myY.z;
            }
            else {
                rx.m00 = -myY.x;
                rx.m10 = -myY.y;
                rx.m20 = -myY.z;
            }
            dotY = myX.dot(yy);
            if (dotY > 0.0) {
                rx.m01 = myX.x;
                rx.m11 = myX.y;
                rx.m21 = myX.z;
            }
            else {
                rx.m01 = -myX.x;
                rx.m11 = -myX.y;
                rx.m21 = -myX.z;
            }
        }

        return rx;
    }

    /**
     * Set only by mouseMoved. When the pointer is over nothing, it keeps its previous value.
     */
    private int mouseMode_ = UNKNOWN_MODE;
    /**
     * True from a press until the release.
     */
    private boolean interactive_;

    /**
     * Unit screen directions with y pointing down; the line's direction is matched against them to
     * pick a resize cursor.
     */
    private static final Point2D N_S_V =
                new Point2D.Double(0.0, 1.0);
    private static final Point2D E_W_V =
                new Point2D.Double(1.0, 0.0);
    /**
     * The negative y makes this point up-right on screen.
     */
    private static final Point2D NE_SW_V =
                new Point2D.Double(Math.cos(Math.PI / 4.0), -Math.sin(Math.PI / 4.0));
    private static final Point2D NW_SE_V =
                new Point2D.Double(Math.cos(Math.PI / 4.0), Math.sin(Math.PI / 4.0));

    /**
     * The last thickness cursor set, so setCursor is called only when it changes.
     */
    private int thicknessDirectionCursor = Cursor.N_RESIZE_CURSOR;

    /**
     * Ignored during a drag so the mode cannot change mid-drag. The priority is rotation handles,
     * then the center, then the thickness line.
     */
    public void mouseMoved(MouseEvent event) {
        if (interactive_)
            return;
        int cx = centerx_;
        int cy = centery_;
        int x = event.getX();
        int y = event.getY();
        if (containsRotationHandle(x, y, cx, cy)) {
            if (mouseMode_ != ANGLE_MODE){
                setCursor(CustomCursor.ROTATION_2D_CURSOR);
                mouseMode_ = ANGLE_MODE;
            }
            return;
        }
        else if (containsCenterHandle(x, y, cx, cy)) {
            if (mouseMode_!=PAN_MODE){
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                mouseMode_ = PAN_MODE;
            }
            return;
        }
        else if (containsThicknessLine(x, y, cx, cy)) {
            double cosA = Math.cos(angle_);
            double sinA = Math.sin(angle_);
            
            // The largest |dot| tells which way the line runs, and the cursor is chosen
            // perpendicular to it, since thickness is dragged across the line. Example: angle 0
            // gives ew 1, ns 0 and 0.707 for both diagonals, so N_RESIZE_CURSOR is chosen.
            double nsCross = Math.abs(cosA * N_S_V.getX() + sinA * N_S_V.getY());
            double ewCross = Math.abs(cosA * E_W_V.getX() + sinA * E_W_V.getY());
            double neSwCross = Math.abs(cosA * NE_SW_V.getX() +
                        sinA * NE_SW_V.getY());
            double nwSeCross = Math.abs(cosA * NW_SE_V.getX() +
                        sinA * NW_SE_V.getY());
            
            int cursorM = Cursor.E_RESIZE_CURSOR;
            double major = nsCross;
            // Strict comparisons, so ties keep the earlier direction.
            if (ewCross > major) {
                major = ewCross;
                cursorM = Cursor.N_RESIZE_CURSOR;
            }
            if (neSwCross > major) {
                major = neSwCross;
                cursorM = Cursor.NW_RESIZE_CURSOR;
            }
            if (nwSeCross > major) {
                cursorM = Cursor.NE_RESIZE_CURSOR;
            }
            
            if (mouseMode_!=THICKNESS_MODE || thicknessDirectionCursor != cursorM) {
               setCursor(Cursor.getPredefinedCursor(cursorM));
               mouseMode_ = THICKNESS_MODE;
               thicknessDirectionCursor = cursorM;
            }
            return;
        }
    }

    /**
     * Duplicates are allowed. Order matters, since painting and hit testing read only the first
     * viewer's clip.
     */
    private List obliqueViewerList_ = new ArrayList();

    public void addViewer(T3DCapable viewer) {
        obliqueViewerList_.add(viewer);
    }

    /**
     * Removes only the first equal entry.
     */
    public void remove(T3DCapable viewer) {
        obliqueViewerList_.remove(viewer);
    }

    public void removeAllViewers() {
        obliqueViewerList_.clear();
    }

    private JnMatrix3d obliqueRotation_ = new JnMatrix3d();
    private JnMatrix3d tmpRotation1 = new JnMatrix3d();
    private JnMatrix3d tmpRotation2 = new JnMatrix3d();

    /**
     * Returns the live field, which every camera update rewrites.
     */
    public JnMatrix3d getRotation() {
        return obliqueRotation_;
    }

    public boolean isObliqueInteractive() {
        return interactive_;
    }

    /**
     * Same update as setAngle with the current angle, followed by a repaint.
     */
    public void snapViewer() {
        if (controller_ != null) {
            tmpRotation2.rotZ(angle_);
            tmpRotation1 = getLPSxform(controller_);
            tmpRotation2.mul(tmpRotation1, tmpRotation2);
            findRotationRx(tmpRotation2, obliqueRotation_);
            double[] eye = new double[3];
            double[] look = controller_.getLookPoint(null);
            if (cursor_ != null)
                look = cursor_.getPoint(null).generateArray();
            double[] up = new double[3];
            rotationToCamera(obliqueRotation_, eye, look, up);
            Iterator iter = obliqueViewerList_.iterator();
            while (iter.hasNext()) {
                T3DCapable element = (T3DCapable)iter.next();
                element.setCamera(eye, look, up);
            }
        }
        repaint();
    }

    /**
     * Reference frames: each one's column 2 is compared with the oblique normal, and its first two
     * columns orient the result.
     */
    private static final JnMatrix3d AXIAL_TRANSFORM = new JnMatrix3d(new double[]{
                1, 0, 0, 0, 1, 0, 0, 0, 1 });

    private static final JnMatrix3d CORONAL_TRANSFORM = new JnMatrix3d(new double[]{
                1, 0, 0, 0, 0, 1, 0, -1, 0  });

    private static final JnMatrix3d SAGITTAL_TRANSFORM = new JnMatrix3d(new double[]{
                0, 0, -1, 1, 0, 0, 0, -1, 0  });

    /**
     * Returns null, not an empty array, when no viewers are registered.
     */
    public T3DCapable[] getObliqueViewers() {
        if (obliqueViewerList_.size() > 0) {
            T3DCapable[] viewers = new T3DCapable[obliqueViewerList_.size()];
            Object[] objectArray = obliqueViewerList_.toArray();
            for (int i = 0; i < viewers.length; i++) {
                viewers[i] = (T3DCapable)objectArray[i];
            }
            return viewers;
        }
        return null;
    }


    private Color rxColor_ = Color.CYAN;
    
    public void setRxColor(Color color) {
        rxColor_ = color;
        repaint();
    }

    /**
     * Stores the angle and, if there is a controller, rebuilds obliqueRotation_ and aims every
     * viewer at the cursor, or at the controller's look point if there is no cursor. It does not
     * repaint; mouseDragged repaints itself.
     */
    public void setAngle(double angle) {
        angle_ = angle;
        if (controller_ != null) {
            tmpRotation2.rotZ(angle_);
            tmpRotation1 = getLPSxform(controller_);
            tmpRotation2.mul(tmpRotation1, tmpRotation2);
            findRotationRx(tmpRotation2, obliqueRotation_);
            double[] eye = new double[3];
            double[] look = controller_.getLookPoint(null);
            if (cursor_ != null)
                look = cursor_.getPoint(null).generateArray();
            double[] up = new double[3];
            rotationToCamera(obliqueRotation_, eye, look, up);
            Iterator iter = obliqueViewerList_.iterator();
            while (iter.hasNext()) {
                T3DCapable element = (T3DCapable)iter.next();
                element.setCamera(eye, look, up);
            }
        }
    }

    public double getAngle() {
        return angle_;
    }

    /**
     * Finds where the line through (cx, cy) meets the component edges by testing left, right, top
     * and bottom in that order; the first hit goes to p1, the second to p2. Example: center (100,
     * 50), size 200×100, angle π/4. Left y = −50 and right y = 150 both miss, top gives p1 = (50,
     * 0) and bottom gives p2 = (150, 99).
     */
    public static void lineAcrossPort(int cx, int cy, int width, int height,
                                      double angle, Point p1, Point p2) {
        // Math.cos(Math.PI / 2) is about 6e-17, not 0, so near-vertical lines usually take the
        // general path, where tan is huge and only the top and bottom tests hit.
        if (Math.cos(angle) == 0.0) {
            p1.x = cx;
            p1.y = 0;
            p2.x = cx;
            p2.y = height - 1;
            return;
        }
        else if (Math.sin(angle) == 0.0) {
            p1.x = 0;
            p1.y = cy;
            p2.x = width - 1;
            p2.y = cy;
            return;
        }

        // If fewer than two edges pass, the unfilled points keep whatever they held before.
        int x;
        int y;
        int pointsAdded = 0;
        Point p = p1;

        y = (int)(cy - cx * Math.tan(angle));
        if (y >= 0 && y < height) {
            p.x = 0;
            p.y = y;
            p = p2;
            pointsAdded++;
        }

        y = (int)(cy + ((width) - cx) * Math.tan(angle));
        if (y >= 0 && y < height) {
            p.x = width - 1;
            p.y = y;
            if (++pointsAdded == 2)
                return;
            p = p2;
        }

        x = (int)(cx - cy / Math.tan(angle));
        if (x >= 0 && x < width) {
            p.x = x;
            p.y = 0;
            if (++pointsAdded == 2)
                return;
            p = p2;
        }

        x = (int)(cx + (height - cy) / Math.tan(angle));
        if (x >= 0 && x < width) {
            p.x = x;
            p.y = height - 1;
        }
    }

    /**
     * Clears all viewers as a side effect, so they must be added again after switching. The
     * listener moves from the old controller to the new one.
     */
    public void setController(T3DCapable controller) {
        this.removeAllViewers();
        if (controller_ != null)
            controller_.removePropertyChangeListener(getControllerChangeListener());
        if (controller != null)
            controller.addPropertyChangeListener(getControllerChangeListener());
        controller_ = controller;
    }

    /**
     * Only replaces the field; the next idle paint recomputes the center with it.
     */
    public void setReferenceVc(XpVisualComponent vc) {
        geomVc_ = vc;
    }

    /**
     * Passes to setAngle the angle between the viewer's view column and the controller's right
     * column, plus π/2. controller_ is used without a null check.
     */
    public void allignRxToViewer(T3DCapable viewer) {
        JnMatrix3d viewerMatrix = getLPSxform(viewer);
        JnMatrix3d controllerMatrix = getLPSxform(controller_);
        JnVector3d viewerz = new JnVector3d(viewerMatrix.m02,
                                            viewerMatrix.m12,
                                            viewerMatrix.m22);
        JnVector3d controllerRight = new JnVector3d(controllerMatrix.m00,
                                                    controllerMatrix.m10,
                                                    controllerMatrix.m20);
        double angle = viewerz.angle(controllerRight);
        // NaN fails the comparison, as does +∞, so either becomes 0.
        angle = (angle < Double.POSITIVE_INFINITY) ? angle : 0.0;
        setAngle(angle + Math.PI / 2.0);
    }
}
