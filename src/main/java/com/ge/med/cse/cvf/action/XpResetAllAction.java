/*
 * Resets the selected display by running the parent class's normal-display action and then
 * clearing extra state. For a T3DViewport it removes every ROI and user annotation and resets
 * windowing. For other components it resets windowing, repaints, and runs an XpEraseAllAction on
 * the same capable. Any parameters are rejected with a user message.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;

public class XpResetAllAction extends XpDisplayNormalAction
{
    @Override
    protected String getName()
    {
        return "XP_RESET_ALL";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String[] params = getParams();
        if ((params != null) && (params.length > 0)) {
            getLogger().log(Level.WARNING, "Invalid arguments for the command reset all");
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            setParams(null);
        } else {
            // The parent reset runs before the type-specific cleanup below.
            super.actionPerformed(e);
            JComponent component = findSelectedViewportByClass(XpViewport.class);
            WindowLevelCapable wlc = getWindowLevelCapable();
            if (component instanceof T3DViewport) {
                ROICapable rcap = getROICapable();
                List rois = rcap.getRois();
                // Always removing element 0 relies on remove shrinking the list returned by
                // getRois; the loop ends only when that list is empty.
                while (rois.size() > 0) {
                    rcap.remove((RoiActor) rois.get(0));
                }
                UserAnnoCapable ucap = getUserAnnotationCapable();
                List uas = ucap.getUserAnnos();
                // The annotation list is emptied the same way, one head element at a time.
                while (uas.size() > 0){
                    ucap.remove((XpUserAnnotationModel)uas.get(0));
                }
                if (wlc != null) {
                    wlc.resetWindowing();
                }
            } else {
                if (wlc != null) {
                    wlc.resetWindowing();
                    wlc.resetWindowing();
                    wlc.repaint();
                }
                // A fresh erase-all action is given this action's capable, so it works on the same
                // display and receives the same event.
                XpEraseAllAction eraseAllAction = new XpEraseAllAction();
                eraseAllAction.setCapable(getCapable());
                eraseAllAction.actionPerformed(e);
            }
        }
    }
}
