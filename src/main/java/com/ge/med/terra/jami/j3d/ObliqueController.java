package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix3d;
import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.Color;

/**
 * An on-port line that sets the plane of oblique viewers from a controlling view: the viewers are
 * put through the controller's cursor, turned by the line's angle.
 */
public interface ObliqueController {

    /**
     * Viewers added here are the ones getObliqueViewers reports and snapViewer moves.
     */
    public void addViewer(T3DCapable viewer);

    public void remove(T3DCapable viewer);

    public void removeAllViewers();

    public T3DCapable[] getObliqueViewers();

    /** The rotation of the oblique plane. */
    public JnMatrix3d getRotation();

    /** True while the line is dragged. */
    public boolean isObliqueInteractive();

    /** Sets the viewers' cameras from the current line. */
    public void snapViewer();

    public void setRxColor(Color color);

    /**
     * The line's angle, which turns the viewers' plane; getRotation gives the result.
     */
    public void setAngle(double angle);

    public double getAngle();

    /**
     * The view whose cursor the oblique viewers are put through.
     */
    public void setController(T3DCapable controller);

    public void setReferenceVc(XpVisualComponent vc);

    /** Turns the line so it lies across the given viewer's plane. */
    public void allignRxToViewer(T3DCapable viewer);
}
