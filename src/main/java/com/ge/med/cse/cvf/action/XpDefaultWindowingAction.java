/*
 * Resets the windowing of the current view when the command is given no parameters; any parameter
 * is refused with the INV_PARAM user message.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Action Class to perform Windowing Reset functionality.
 *
 */
public class XpDefaultWindowingAction extends BaseAction {

    /**
     * {@inheritDoc}
     */
    @Override

    protected String getName() {

        return "XP_DEFAULT_WINDOWING"; //$NON-NLS-1$

    }

    /**
     * {@inheritDoc}
     */
    @Override

    public void actionPerformed(final ActionEvent evt) {
        final String[] params = getParams();

        // Any parameter, even one, makes the action refuse and clear the parameters; a null or
        // empty array proceeds.
        if (params != null && params.length > 0) {
            getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM")); //$NON-NLS-1$
            setParams(null);
        } else {
            WindowLevelCapable wlc = getWindowLevelCapable();
            if (wlc != null) {
                /* The windowing reset is deliberately applied twice. */
                wlc.resetWindowing();
                wlc.resetWindowing();
                // The repaint comes after both resets so the display shows the reset values.
                wlc.repaint();
            } else {
                // With no WindowLevelCapable, the action only logs at INFO and shows the user
                // nothing.
                getLogger().log(Level.INFO, "Viewport is not windowlevel capable. so this action can not be performed on this viewport"); //$NON-NLS-1$
            }
        }

    }

}
