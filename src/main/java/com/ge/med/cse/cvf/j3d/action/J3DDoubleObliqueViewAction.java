package com.ge.med.cse.cvf.j3d.action;

import java.awt.Color;

/**
 * Double oblique: two perpendicular oblique lines on the controlling slice port, each setting the
 * plane of one OBLIQUE port of the screen, or with none left, of the slice port it lies across.
 */
public class J3DDoubleObliqueViewAction extends J3DObliqueViewAction {

    protected String getName() {
        return "J3D_DOUBLE_OBLIQUE_VIEW";
    }

    protected double[] getAngles() {
        // The second line is at a right angle (π/2 radians) to the first. turnOn pairs angle i
        // with colour i.
        return new double[] { 0.0, Math.PI / 2.0 };
    }

    protected Color[] getColors() {
        return new Color[] { Color.CYAN, Color.MAGENTA };
    }
}
