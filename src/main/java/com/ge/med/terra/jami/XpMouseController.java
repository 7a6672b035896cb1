package com.ge.med.terra.jami;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * Mouse handling attached to a port's image view.
 */
public interface XpMouseController extends MouseInputListener {

    /** The component the controller works on (null detaches it). */
    void setTarget(JComponent target);
}
