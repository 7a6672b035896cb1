package com.ge.med.terra.jami.roi;

/**
 * Told about presses, drags and releases of an ROI and about changes of its image.
 */
public interface XpRoiEventListener {

    void roiPressed(XpRoiEvent re);

    void roiDragged(XpRoiEvent re);

    void roiReleased(XpRoiEvent re);

    /**
     * Called after setImage has stored the new image and dropped the cached statistics.
     */
    void imageChanged(XpRoiEvent re);
}
