package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

/**
 * A control behind an annotation of a viewport: mouse events on the annotation are passed to it,
 * and it acts on the viewport's Capable.
 */
public interface ActiveAnnotationControl extends PlasmaControl, MouseInputListener {

    /**
     * Follows the given component (the viewport showing the annotation); null stops following.
     */
    void listenTo(Component c);

    /**
     * @return the tooltip text of the annotation.
     */
    String getShortDescription();

    /**
     * Moving over the annotation does nothing unless the control says otherwise.
     */
    default void mouseMoved(MouseEvent e) {
    }
}
