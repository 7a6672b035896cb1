package com.ge.med.terra.jami;

import javax.swing.JComponent;

/**
 * Told when a port has finished painting.
 */
public interface PaintListener {

    /**
     * Called after the port has painted; source is the component that painted.
     */
    void paintComplete(JComponent source);
}
