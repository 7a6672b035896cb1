package com.ge.med.terra.xpv.mouseController;

import com.ge.med.terra.jami.XpMouseController;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 * Base of the mouse controllers of 2D viewers: receives the mouse events of its target viewer;
 * subclasses handle the events they need.
 */
public class Xp2DViewerMouseController extends MouseInputAdapter implements XpMouseController {

    /** The viewer the controller works on. */
    protected JComponent target = null;

    /**
     * Only stores the viewer (null allowed). It does not add this controller as a listener to it.
     */
    public void setTarget(JComponent target) {
        this.target = target;
    }
}
