package com.ge.med.terra.jami;

/**
 * Sets up each port a composite port creates (listeners, mouse controller).
 */
public interface XpViewportManager {

    /**
     * fv is the newly created port to set up.
     */
    void createViewportCB(XpFrameVisualizer fv);
}
