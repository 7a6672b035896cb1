/*
 * Rotates the image on the current pan/zoom capable 90 degrees to the left by subtracting 90 from
 * its rotation and repainting. Any parameter is rejected with a warning and a localized user
 * message, and any exception is only logged.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PanZoomCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class XpRotateLeftAction extends BaseAction
{

    @Override
    protected String getName()
    {
        return "XP_ROTATE_LEFT";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            String[] params = getParams();
            if ((params != null) && (params.length > 0)) {
                getLogger().log(Level.WARNING, "Invalid arguments for the command rotate to left");
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
                setParams(null);
            } else {
                PanZoomCapable panzoomcap = getPanZoomCapable();
                if (panzoomcap != null) {
                    // The value is not wrapped here, so a rotation of 0 becomes -90 and 90 becomes
                    // 0.
                    panzoomcap.setRotate(panzoomcap.getRotate() - 90);
                    panzoomcap.repaint();
                    getLogger().log(Level.FINE, "Image rotated to left");
                }
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during the image rotate action {0}", new Object[]{exp});
        }
    }

}
