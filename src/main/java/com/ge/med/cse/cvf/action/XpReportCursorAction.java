/*
 * Toggles the report cursor on the current capable and keeps the stored display preference in step
 * with what is shown. Any parameter makes the command invalid: a warning and a localized user
 * message are logged and the parameters are cleared.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.FrameCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class XpReportCursorAction extends BaseAction
{

    @Override
    protected String getName()
    {
        return "XP_REPORT_CURSOR";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String[]  params = getParams();
        if ((params != null) && (params.length > 0)) {
            getLogger().log(Level.WARNING, "Invalid arguments for the command report cursor");
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            setParams(null);
        } else {
            XpReportCursorCapable cap = getXpReportCursorCapable();
            if (cap != null) {
                FrameCapable fcap = getFrameCapable();
                // Only the first frame, at index 0, is checked; when its measurements are not
                // valid, the user is told the command is unsupported and nothing changes.
                boolean status = CvUtils.measurementsValid(fcap.getFrame(0));
                if (status) {
                    // The new state is the negation of the stored preference rather than of the
                    // cursor itself, so preference and display stay aligned after each toggle.
                    boolean visible = !XPDisplayPrefsUtils.getReportCursorStatus();
                    XPDisplayPrefsUtils.updateReportCursorStatus(visible);
                    cap.setReportCursorVisible(visible);
                } else {
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
                }
            }
        }
    }
}
