/*
 * Resets the pan of the bound pan/zoom capable to (0, 0) and repaints, or tells the user the
 * command is not supported.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PanZoomCapable;

import java.awt.event.ActionEvent;

/**
 * Moves the image of the selected viewport back to the centre (pan 0, 0).
 */
public class XpResetPanAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_RESET_PAN";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a bound capable getPanZoomCapable is not called, and the user message below is
        // shown.
        PanZoomCapable pz = (getCapable() == null) ? null : getPanZoomCapable();
        if (pz == null) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        }
        pz.setPan(0.0, 0.0);
        pz.repaint();
    }
}
