package com.ge.med.terra.jami;

/**
 * Coordinates several ports (linking, selection).
 */
public interface XpViewportDirector {

    void connectViewport(XpViewport vp);

    void disconnectViewport(XpViewport vp);

    /**
     * Undoes connectViewport for every port connected so far.
     */
    void disconnectAllViewports();
}
