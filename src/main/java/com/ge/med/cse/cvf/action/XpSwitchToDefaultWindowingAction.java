package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * This action switches to the default presentation for the image - window width
 * and window level defined in the image header
 */
public class XpSwitchToDefaultWindowingAction extends XpDefaultWindowingAction {

    /**
     * Get the action name
     */
    @Override
    protected String getName() {
        return "XP_SWITCH_TO_DEFAULT_WINDOWING";
    }

    public XpSwitchToDefaultWindowingAction() {
        putValue("showActionText", "show");

    }

    /**
     * Switch the image to default presentation
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Parameters are not allowed. Any parameter is treated as an error and cleared, so it does
        // not carry over to the next run.
        String[] params = getParams();

        if ((params != null) && (params.length > 0)) {
            getLogger().log(Level.WARNING, "Invalid arguments for the command switch to orignal windowing");
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
            setParams(null);
        } else {
            // The flag is raised only for the duration of the parent action. If the parent throws,
            // the flag stays "true" because no finally block resets it.
            System.setProperty("cvf.RestoreToDefaultWindowing", "true");

            super.actionPerformed(e);

            System.setProperty("cvf.RestoreToDefaultWindowing", "false");
        }
    }
}
