/*
 * Stores the frame index of the selected viewport's current frame as the manual mask client
 * property and applies the mask through CvDSAImageUtils. It then marks the port with
 * XpMaskOnOffAction's mask-applied flag and disables itself.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.jami.XpViewport;

import java.awt.event.ActionEvent;

/**
 * Takes the frame shown in the selected viewport as the DSA mask and applies it.
 */
public class XpSelectMaskAction extends BaseAction {

    /** viewport client property holding the frame chosen as mask */
    static final String MANUAL_MASK_INDEX = "manual_mask_index";

    @Override
    protected String getName() {
        return "XP_SELECT_MASK";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        XpViewport port = findSelectedViewportByClass(XpViewport.class);
        // Also rejects a null result, since instanceof is false for null.
        if (!(port instanceof FramePositioningCapable)) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        }
        int frame = ((FramePositioningCapable) port).getFrameIndex();
        // The index is put on the port before applymask runs and before the applied flag is set.
        port.putClientProperty(MANUAL_MASK_INDEX, Integer.valueOf(frame));
        CvDSAImageUtils.applymask(port);
        port.putClientProperty(XpMaskOnOffAction.MASK_APPLIED, Boolean.TRUE);
        // This class never enables the action again once a mask has been chosen.
        setEnabled(false);
        port.repaint();
    }
}
