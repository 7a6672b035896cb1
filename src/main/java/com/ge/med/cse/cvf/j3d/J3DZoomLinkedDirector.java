package com.ge.med.cse.cvf.j3d;

import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;

/**
 * Links the zoom of 3D ports: when one port's view height changes, every other connected port's
 * view height changes by the same factor (ports of one view type and height stay equal).
 */
public class J3DZoomLinkedDirector extends J3DLinkDirectorBase {

    public J3DZoomLinkedDirector() {
        super("viewHeight");
    }

    protected void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt) {
        if (!(evt.getOldValue() instanceof Number) || !(evt.getNewValue() instanceof Number)) {
            return;
        }
        double oldH = ((Number) evt.getOldValue()).doubleValue();
        double newH = ((Number) evt.getNewValue()).doubleValue();
        if (oldH <= 0 || newH <= 0 || dst.getVolume() == null) {
            return;
        }
        dst.setViewHeight(dst.getViewHeight() * newH / oldH);
    }
}
