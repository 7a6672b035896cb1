/*
 * Finds a 3D port and moves its 3D cursor to the centre of the port's volume in RAS coordinates,
 * then repaints.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Puts the 3D cursor of the 3D port back in the middle of its volume.
 */
public class J3DResetCursorAction extends BaseAction {

    protected String getName() {
        return "J3D_RESET_CURSOR";
    }

    public void actionPerformed(ActionEvent e) {
        T3DViewport port = null;
        // The capable itself if it is a 3D port, else the screen's selected 3D port; with no
        // capable at all the action does nothing.
        if (getCapable() instanceof T3DViewport) {
            port = (T3DViewport) getCapable();
        } else if (getCapable() != null) {
            XpViewport vp = findSelectedViewportByClass(T3DViewport.class);
            port = (vp instanceof T3DViewport) ? (T3DViewport) vp : null;
        }
        if (port == null || port.getVolume() == null) {
            return;
        }
        double[] center = J3DGeomUtils.getVolumeCenterRAS(port.getVolume(), null);
        Component[] comps = port.getT3DComponent().getComponents();
        // Every Cursor3DVc child of the port's 3D component gets the same point; with none, only
        // the repaint happens.
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof Cursor3DVc) {
                ((Cursor3DVc) comps[i]).getCursorModel().setPoint(new CPoint(center, (byte) 2));
            }
        }
        port.repaint();
    }
}
