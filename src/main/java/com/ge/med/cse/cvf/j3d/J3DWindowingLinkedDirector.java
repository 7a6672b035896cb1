package com.ge.med.cse.cvf.j3d;

import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;

/**
 * Links the window of 3D ports that show the same volume: a window or inversion change of one is
 * set on the others. Ports of other volumes (the other series of a fusion) keep their own.
 */
public class J3DWindowingLinkedDirector extends J3DLinkDirectorBase {

    public J3DWindowingLinkedDirector() {
        super("winMin", "winMax", "videoInverted");
    }

    protected void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt) {
        // Identity check: only ports holding the same volume object take the window. A source with
        // no volume passes nothing on.
        if (src.getVolume() == null || src.getVolume() != dst.getVolume()) {
            return;
        }
        if ("videoInverted".equals(evt.getPropertyName())) {
            dst.setVideoInverted(src.isVideoInverted());
        } else if (dst.getWinMin() != src.getWinMin() || dst.getWinMax() != src.getWinMax()) {
            // A port whose bounds already match is not set again, so linked ports do not re-apply
            // the same window.
            dst.setWinMinMax(src.getWinMin(), src.getWinMax());
        }
    }
}
