package com.ge.med.cse.cvf.j3d;

import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;

/**
 * Links the pan of 3D ports of one view type: a move of one port's look point across its screen
 * moves the others' look and eye points by the same amount across their screens. Moves along the
 * view direction (paging) are not copied, nor moves between ports whose cameras the port linking
 * manager already links (the fused pair), which would move them twice.
 */
public class J3DPANLinkedDirector extends J3DLinkDirectorBase {

    public J3DPANLinkedDirector() {
        super("lookPoint");
    }

    protected void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt) {
        // Needs the old and new look points as arrays. Ports whose cameras the linking manager
        // already links are skipped.
        if (!(evt.getOldValue() instanceof double[]) || !(evt.getNewValue() instanceof double[])
                || !sameViewType(src, dst) || dst.getVolume() == null
                || J3DPortLinkingManager.getInstance().isLinked(src, dst)) {
            return;
        }
        double[] o = (double[]) evt.getOldValue();
        double[] n = (double[]) evt.getNewValue();
        // Move of the source's look point.
        double[] d = { n[0] - o[0], n[1] - o[1], n[2] - o[2] };
        double[] v = viewDir(dst);
        // The part of the move along dst's view direction is removed, so paging is not copied.
        double along = d[0] * v[0] + d[1] * v[1] + d[2] * v[2];
        for (int i = 0; i < 3; i++) {
            d[i] -= along * v[i];
        }
        // The move was only along the view direction: nothing to copy.
        if (Math.abs(d[0]) + Math.abs(d[1]) + Math.abs(d[2]) < 1e-9) {
            return;
        }
        double[] eye = dst.getEyePoint(null);
        double[] look = dst.getLookPoint(null);
        // Eye and look move together, so dst's view direction and eye distance are kept.
        for (int i = 0; i < 3; i++) {
            eye[i] += d[i];
            look[i] += d[i];
        }
        dst.setCamera(eye, look, dst.getUp(null));
    }
}
