package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.RoiActor;

import java.util.EventObject;

/**
 * An event of an ROI (pressed, dragged, released, image changed); the hint mask tells listeners
 * what changed.
 */
public class XpRoiEvent extends EventObject {

    /**
     * Zero until setHintMask is called.
     */
    private int hintMask = 0;

    public XpRoiEvent(RoiActor roi) {
        super(roi);
    }

    public RoiActor getRoi() {
        // This cast always holds because the constructor accepts only a RoiActor as source.
        return (RoiActor) getSource();
    }

    public int getHintMask() {
        return hintMask;
    }

    public void setHintMask(int hintMask) {
        this.hintMask = hintMask;
    }
}
