package com.ge.med.cse.cvf.j3d.vav;

/**
 * What a loop batch varies from image to image: nothing, the position (paging), the angle
 * (rotation about the up vector) or both.
 */
public enum LoopMode {
    /**
     * With NONE, every image gets the start camera.
     */
    NONE,
    PAGE,
    ROTATE,
    BOTH
}
