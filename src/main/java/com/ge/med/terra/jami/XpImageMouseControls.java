package com.ge.med.terra.jami;

import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Mouse control of a port's display: drags change zoom, pan or window; subclasses decide which
 * drag does what (dragDispatch).
 */
public abstract class XpImageMouseControls implements XpMouseController {

    private JComponent target = null;
    private int lastX;
    private int lastY;

    public void setTarget(JComponent target) {
        this.target = target;
    }

    public JComponent getTarget() {
        return target;
    }

    /** Acts on a drag of dx, dy display pixels; returns whether it was used. */
    protected abstract boolean dragDispatch(MouseEvent e, double dx, double dy);

    /**
     * This walks up from the target to the first ancestor of type c. It gives null when there is
     * none or no target is set.
     */
    private Object capable(Class c) {
        Component t = target;
        while (t != null && !c.isInstance(t)) {
            t = t.getParent();
        }
        return t;
    }

    /** Zooms by 1% per pixel dragged up. */
    protected void zoom(double dx, double dy) {
        PanZoomCapable pz = (PanZoomCapable) capable(PanZoomCapable.class);
        if (pz != null) {
            // Dragging up 10 pixels multiplies the zoom by 1.1. The 0.05 floor keeps the zoom
            // positive.
            pz.setZoom(Math.max(0.05, pz.getZoom() * (1.0 - dy / 100.0)));
        } else if (capable(T3DViewport.class) != null) {
            // a 3D port zooms by its view height (field of view)
            T3DViewport vp = (T3DViewport) capable(T3DViewport.class);
            // The factor is floored at 0.05, so a drag of 95 pixels or more down cannot make the
            // view height zero or negative.
            vp.setViewHeight(vp.getViewHeight() / Math.max(0.05, 1.0 - dy / 100.0));
        }
    }

    /** Pans by the drag, in image pixels at the current display scale (zoom times the fit). */
    protected void pan(double dx, double dy) {
        PanZoomCapable pz = (PanZoomCapable) capable(PanZoomCapable.class);
        if (pz != null) {
            // A zoom that is not positive is treated as 1 to avoid dividing by zero.
            double z = pz.getZoom() > 0 ? pz.getZoom() : 1;
            if (pz instanceof XpSingularPort && ((XpSingularPort) pz).getMedicalImageVc() != null) {
                // sqrt|det| is the display pixels per image pixel. At scale 2 the det is 4, so a
                // 10-pixel drag pans 5 image pixels.
                double s = Math.sqrt(Math.abs(((XpSingularPort) pz).getMedicalImageVc().getImageVc().getImageToDisplay()
                        .getDeterminant()));
                z = s > 0 ? s : z;
            }
            pz.setPan(pz.getPanX() + dx / z, pz.getPanY() + dy / z);
        } else if (capable(T3DViewport.class) != null) {
            // a 3D port moves its camera against the drag, in mm of its view height per pixel
            T3DViewport vp = (T3DViewport) capable(T3DViewport.class);
            double[] eye = vp.getEyePoint(null), look = vp.getLookPoint(null), up = vp.getUp(null);
            double[] v = { look[0] - eye[0], look[1] - eye[1], look[2] - eye[2] };
            // r = v × up, the camera's right direction.
            double[] r = { v[1] * up[2] - v[2] * up[1], v[2] * up[0] - v[0] * up[2], v[0] * up[1] - v[1] * up[0] };
            double rn = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]), un = Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]);
            // This is mm per display pixel. The max guards a port with zero height.
            double mm = vp.getViewHeight() / Math.max(1, vp.getHeight());
            // If r or up has zero length, the camera is set back unchanged.
            for (int i = 0; i < 3 && rn > 0 && un > 0; i++) {
                double d = (-dx * r[i] / rn + dy * up[i] / un) * mm;
                eye[i] += d;
                look[i] += d;
            }
            vp.setCamera(eye, look, up);
        }
    }

    /** Horizontal drag changes the window width, vertical the level. */
    protected void wwwl(double dx, double dy) {
        WindowLevelCapable wl = (WindowLevelCapable) capable(WindowLevelCapable.class);
        if (wl != null) {
            double min = wl.getWinMin(), max = wl.getWinMax();
            // Each pixel changes the width by 2 and the level by 2, and the width never drops
            // below 1. With min 0, max 100 and dx 5, the width is 110 and the level 50.
            double ww = Math.max(1, (max - min) + dx * 2);
            double lev = (max + min) / 2 + dy * 2;
            wl.setWinMinMax(lev - ww / 2, lev + ww / 2);
        }
    }

    public void mousePressed(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
    }

    public void mouseDragged(MouseEvent e) {
        // Deltas are taken from the previous event, not from the press point, so each step is
        // incremental.
        double dx = e.getX() - lastX, dy = e.getY() - lastY;
        lastX = e.getX();
        lastY = e.getY();
        dragDispatch(e, dx, dy);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
