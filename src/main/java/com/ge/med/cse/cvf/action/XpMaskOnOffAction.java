/*
 * The on/off state is kept only in the port's MASK_APPLIED client property, not read from the
 * image, so a port without the property counts as unmasked and its first use applies the mask.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;

import java.awt.event.ActionEvent;

/**
 * Turns the DSA mask subtraction of the selected viewport on or off.
 */
public class XpMaskOnOffAction extends BaseAction {

    /** viewport client property telling whether a mask is applied */
    static final String MASK_APPLIED = "mask_applied_property";

    @Override
    protected String getName() {
        return "XP_MASK_ONOFF";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With no selected viewport the user gets the not-supported message and nothing changes.
        XpViewport port = findSelectedViewportByClass(XpViewport.class);
        if (port == null) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        }
        // Any value other than Boolean.TRUE, including null, is treated as off.
        if (Boolean.TRUE.equals(port.getClientProperty(MASK_APPLIED))) {
            CvDSAImageUtils.unapplyMask(port);
            port.putClientProperty(MASK_APPLIED, Boolean.FALSE);
        } else {
            CvDSAImageUtils.applymask(port);
            port.putClientProperty(MASK_APPLIED, Boolean.TRUE);
        }
        // The port is repainted so the changed pixels show at once.
        port.repaint();
    }
}
