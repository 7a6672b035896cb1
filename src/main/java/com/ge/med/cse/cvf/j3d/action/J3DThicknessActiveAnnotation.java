/*
 * Changes the slab thickness of a 3D viewport with mouse clicks on an active annotation. Each
 * click finds the viewport and reads its world bounds and view geometry to get the allowed
 * thickness range. It then steps the current view-clip width down or up, clamps it to that range
 * and writes it back centred on zero. The viewport is cached once found, through listenTo, through
 * setCapable or from the clicked component, and the four bound arrays are reused as output buffers
 * on every click.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class J3DThicknessActiveAnnotation implements ActiveAnnotationControl {
    private static int stepFactor = 2;
    private static double minThk = 0;
    private static double maxThk = 0;

    private T3DViewport vp = null;

    private double[] ulc = new double[3];
    private double[] xside = new double[3];
    private double[] yside = new double[3];
    private double[] zside = new double[3];

    public String getShortDescription() {
        return "Adjust Slice Thickness";
    }

    public void listenTo(Component c) {
        Component comp = c;
        // Walks up the parent chain so that a component nested inside the viewport still resolves
        // to it; if no viewport is found, vp keeps its old value.
        while (comp != null && !(comp instanceof T3DViewport)) {
            comp = comp.getParent();
        }
        if (comp instanceof T3DViewport) {
            vp = (T3DViewport) comp;
        }
    }

    public void setCapable(Capable capable) {
        if (capable instanceof Component) {
            listenTo((Component) capable);
        }
    }

    public void mouseClicked(MouseEvent e) {
        if (vp == null) {
            Component comp = (Component) e.getSource();
            while ((comp != null) && (!(comp instanceof T3DViewport))) {
                comp = comp.getParent();
            }
            if (comp instanceof T3DViewport) {
                vp = (T3DViewport) comp;
            }
        }
        if (vp != null) {
            // No thickness change while cine is playing
            if (CvUtils.isCinePlaying(vp)) {
                return;
            }
        } else {
            return;
        }

        vp.getWorldBounds(ulc, xside, yside, zside);
        ViewTypeCapable vtcap = (ViewTypeCapable) vp.getCapable(ViewTypeCapable.class.getName());
        // Without a view-type capability the view is treated as not oblique-controllable.
        boolean obl = vtcap != null && vtcap.getViewType(vtcap.getViewType()).isObliqueControllable();
        minThk = J3DGeomUtils.getMinSliceThickness(vp.getVolume(), vp.getLookPoint(null), vp.getEyePoint(null), obl);
        maxThk = J3DGeomUtils.getMaxSliceThickness(ulc, xside, yside, zside, vp.getLookPoint(null),
                vp.getEyePoint(null));
        double[] clip = vp.getViewClip(null);
        double old = clip[1] - clip[0];
        double thk = old;
        // A left click thins the slab by stepFactor and a right click thickens it; other buttons
        // keep the width but still clamp and reapply it.
        if (e.getButton() == MouseEvent.BUTTON1) {
            thk -= stepFactor;
        } else if (e.getButton() == MouseEvent.BUTTON3) {
            thk += stepFactor;
        }
        if (thk < minThk) {
            thk = minThk;
        } else if (thk > maxThk) {
            thk = maxThk;
        }

        // Leaving the minimum thickness switches to MIP rendering
        if (thk > minThk && old <= minThk) {
            CvUtils.setT3DRenderStyle(vp, "MAJOR_AXIS_MIP");
        }

        // A clip of [-5, 5] has width 10; a left click writes [-4, 4], provided 8 lies within the
        // allowed range.
        vp.setViewClip(new double[] { -thk / 2, thk / 2 });
        vp.repaint();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }
}
