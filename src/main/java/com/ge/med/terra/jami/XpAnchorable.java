package com.ge.med.terra.jami;

import java.awt.event.MouseEvent;

/**
 * Something moved or reshaped through handles; told when one of its handles (the source) is
 * pressed, dragged (by a vector in the handle's coordinate system) and released.
 */
public interface XpAnchorable {

    void anchorPressed(MouseEvent e, Object source);

    /**
     * The handle's coordinate system is carried in the csystem of dragVector.
     */
    void anchorDragged(MouseEvent e, CPoint dragVector, Object source);

    void anchorReleased(MouseEvent e, Object source);
}
