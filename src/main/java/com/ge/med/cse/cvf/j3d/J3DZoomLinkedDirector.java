package com.ge.med.cse.cvf.j3d;

import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;

/**
 * Links the zoom of 3D ports: when one port's view height changes, every other connected port
 * with a volume takes the same view height, so all show the same millimetres per pixel.
 */
public class J3DZoomLinkedDirector extends J3DLinkDirectorBase {

    public J3DZoomLinkedDirector() {
        super("viewHeight");
    }

    protected void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt) {
        double h = src.getViewHeight();
        // A zero or negative height is never passed on. Ports with no volume, or already at h, are
        // left as they are.
        if (h > 0 && dst.getVolume() != null && dst.getViewHeight() != h) {
            dst.setViewHeight(h);
        }
    }
}
