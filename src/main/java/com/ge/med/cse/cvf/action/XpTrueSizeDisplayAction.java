/*
 * Switches the selected image to true-size display through the DisplayModeCapable taken from the
 * current capable, then repaints it. If that capability is absent nothing happens, and any
 * exception is only logged.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * This action switches the image to true size presentation
 */
public class XpTrueSizeDisplayAction extends BaseAction {

    /**
     * Get the action name
     */
    @Override
    protected String getName() {
        return "XP_DISPLAY_TRUESIZE";
    }

    /**
     * Switch image display to true size display
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            DisplayModeCapable dispModeCapable = (DisplayModeCapable) getCapable().getCapable(DisplayModeCapable.class.getName());
            if (dispModeCapable != null) {
                // The mode is set only when it differs from true size, but the repaint runs in
                // both cases.
                if (!dispModeCapable.getDisplayMode().equals(DisplayModeCapable.DisplayMode.TRUE_SIZE_DISPLAY)) {
                    dispModeCapable.setDisplayMode(DisplayModeCapable.DisplayMode.TRUE_SIZE_DISPLAY);
                }
                dispModeCapable.repaint();
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during display true size operation, stack trace {0}",
                            new Object[]{exp});
        }
    }
}
