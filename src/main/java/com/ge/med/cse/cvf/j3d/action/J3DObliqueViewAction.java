/*
 * Keeps a set of oblique-line controllers on one slice port while the action is on. turnOn first
 * clears any earlier set, then picks the controlling port and the OBLIQUE ports that show a
 * volume. It makes one controller per angle, pairing line i with viewer i; lines beyond the
 * viewers go to a slice port instead. turnOff walks controllers to restore slice ports and detach
 * the lines, then clears the list, and actionPerformed reads an empty list as off.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.J3DDefaultObliqueController;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.Cursor3DModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Single oblique: while on, the selected slice port (or the first axial port) carries an oblique
 * line through the 3D cursor; turning the line sets the plane of the OBLIQUE port of the screen.
 */
public class J3DObliqueViewAction extends BaseAction implements ItemListener {

    /** The controllers put on ports, removed when turned off. */
    protected final List<J3DDefaultObliqueController> controllers = new ArrayList<J3DDefaultObliqueController>();
    /**
     * The slice port carrying the lines while on; set only once turnOn passes its checks, and null
     * again after turnOff.
     */
    protected J3DViewport controllerPort = null;

    protected String getName() {
        return "J3D_OBLIQUE_VIEW";
    }

    /** Lines made when turned on: their angles and colours. */
    protected double[] getAngles() {
        return new double[] { 0.0 };
    }

    /**
     * Colours are taken by line index modulo the array length, so a shorter array repeats; an
     * empty array would make that modulo throw.
     */
    protected Color[] getColors() {
        return new Color[] { Color.CYAN };
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            turnOn();
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            turnOff();
        }
    }

    public void actionPerformed(ActionEvent e) {
        // The list is also empty after a turnOn that found no usable port, so the next press tries
        // turnOn again.
        if (controllers.isEmpty()) {
            turnOn();
        } else {
            turnOff();
        }
    }

    /** The 3D ports of the screen. */
    protected List<J3DViewport> getPorts() {
        List<J3DViewport> list = new ArrayList<J3DViewport>();
        // Entries that are not J3DViewports are dropped, and a null result gives an empty list.
        XpViewport[] ports = findViewportsByClass(J3DViewport.class);
        if (ports != null) {
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] instanceof J3DViewport) {
                    list.add((J3DViewport) ports[i]);
                }
            }
        }
        return list;
    }

    private static boolean isOblique(J3DViewport p) {
        return ViewTypeCapable.VIEW_TYPE_OBLIQUE.equals(p.getViewType());
    }

    private static boolean isSlice(J3DViewport p) {
        String t = p.getViewType();
        return ViewTypeCapable.VIEW_TYPE_AXIAL.equals(t) || ViewTypeCapable.VIEW_TYPE_CORONAL.equals(t)
                || ViewTypeCapable.VIEW_TYPE_SAGITTAL.equals(t);
    }

    protected void turnOn() {
        // Clearing first keeps a second turnOn from stacking another set of lines on the port.
        turnOff();
        List<J3DViewport> ports = getPorts();
        XpViewport sel = findSelectedViewportByClass(J3DViewport.class);
        // The selected port controls only if it is a slice port; otherwise the first AXIAL port in
        // screen order does.
        J3DViewport ctrl = (sel instanceof J3DViewport && isSlice((J3DViewport) sel)) ? (J3DViewport) sel : null;
        List<J3DViewport> viewers = new ArrayList<J3DViewport>();
        for (J3DViewport p : ports) {
            if (ctrl == null && ViewTypeCapable.VIEW_TYPE_AXIAL.equals(p.getViewType())) {
                ctrl = p;
            }
            if (isOblique(p) && p.getVolume() != null) {
                viewers.add(p);
            }
        }
        // With no controlling port, no volume on it, or no OBLIQUE port showing a volume, nothing
        // is added and controllers stays empty.
        if (ctrl == null || ctrl.getVolume() == null || viewers.isEmpty()) {
            return;
        }
        controllerPort = ctrl;
        Cursor3DModel cursor = ctrl.getCursorVc().getCursorModel();
        double[] angles = getAngles();
        Color[] colors = getColors();
        for (int i = 0; i < angles.length; i++) {
            J3DDefaultObliqueController oc = new J3DDefaultObliqueController(ctrl, angles[i], ctrl.getT3DComponent(),
                    cursor);
            oc.setRxColor(colors[i % colors.length]);
            if (i < viewers.size()) {
                oc.addViewer(viewers.get(i));
            } else {
                // no OBLIQUE port left for the line: it turns the slice port whose plane it lies across
                oc.snapViewer();
                JnMatrix3d r = oc.getRotation();
                J3DViewport across = null;
                double best = 0.0;
                for (J3DViewport p : ports) {
                    JnMatrix3d m = J3DDefaultObliqueController.getLPSxform(p);
                    // Absolute dot product of the third columns of the port's LPS transform and
                    // the line's rotation. The highest-scoring slice port other than the
                    // controller wins, ties keep the earlier port, and zero for every port leaves
                    // the line with no viewer.
                    double d = Math.abs(m.m02 * r.m02 + m.m12 * r.m12 + m.m22 * r.m22);
                    if (p != ctrl && isSlice(p) && d > best) {
                        across = p;
                        best = d;
                    }
                }
                if (across != null) {
                    oc.addViewer(across);
                }
            }
            // Index 0 puts the controller topmost in the component's z-order; the bounds make it
            // cover the whole component.
            ctrl.getT3DComponent().add(oc, 0);
            oc.setBounds(0, 0, ctrl.getT3DComponent().getWidth(), ctrl.getT3DComponent().getHeight());
            // Snapped again now that its viewer is attached and its bounds are set.
            oc.snapViewer();
            controllers.add(oc);
        }
        ctrl.getT3DComponent().revalidate();
        ctrl.repaint();
    }

    protected void turnOff() {
        for (J3DDefaultObliqueController oc : controllers) {
            T3DCapable[] viewers = oc.getObliqueViewers();
            for (int i = 0; viewers != null && i < viewers.length; i++) {
                J3DViewport p = (J3DViewport) viewers[i];
                if (isSlice(p)) {
                    // a slice port that a line turned shows its own plane again
                    p.setViewType(p.getViewType());
                }
            }
            // Every controller is detached and removed, and its parent is repainted so the line
            // goes at once.
            oc.setController(null);
            if (oc.getParent() != null) {
                java.awt.Container parent = oc.getParent();
                parent.remove(oc);
                parent.repaint();
            }
        }
        controllers.clear();
        controllerPort = null;
    }
}
