/*
 * Toggles pause on a running cine: it needs both the CineCapable and the XpCineCapable of the
 * current capable, and otherwise tells the user the command is not supported.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.CineCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Pauses a running cine, or resumes a paused one.
 */
public class XpCinePlayPauseAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_CINE_PLAY_PAUSE";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CineCapable cc = getCineCapable();
        // A null capable gives a null XpCineCapable instead of a NullPointerException.
        XpCineCapable xcc = (getCapable() == null) ? null
                : (XpCineCapable) getCapable().getCapable(XpCineCapable.class.getName());
        // A stopped cine is refused here, so resume is only reached for a cine that is still
        // running.
        if (cc == null || xcc == null || !cc.getCine()) {
            getLogger().log(Level.INFO, "Cine is not running, play/pause ignored");
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        }
        // The paused flag picks the call, so repeated presses alternate between pause and resume.
        if (xcc.isPaused()) {
            xcc.resumeCine();
        } else {
            xcc.pauseCine();
        }
    }
}
