/*
 * Switches the viewport's display mode to true-pixel display and repaints. Viewports without a
 * display-mode facet are skipped, and any failure is logged as a warning instead of propagating.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * This class extends {@link BaseAction} and sets the display mode to TRUE_PIXEL_DISPLAY.
 *
 *
 */
public class XpActualPixelDisplayAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_DISPLAY_ACTUALPIXEL";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            DisplayModeCapable dispModeCapable = (DisplayModeCapable) getCapable().getCapable(DisplayModeCapable.class.getName());
            if (dispModeCapable != null) {
                // The mode is set only when it differs, but the repaint always runs, so repeating
                // the action just refreshes the view.
                if (!dispModeCapable.getDisplayMode().equals(DisplayModeCapable.DisplayMode.TRUE_PIXEL_DISPLAY)) {
                    dispModeCapable.setDisplayMode(DisplayModeCapable.DisplayMode.TRUE_PIXEL_DISPLAY);
                }
                dispModeCapable.repaint();
            }
        } catch (Exception exp) {
            // This also catches a null capable from getCapable, so the action never throws to its
            // caller.
            this.getLogger().log(Level.WARNING, "Exception during display actual pixel operation, stack trace {0}", new Object[]{exp});
        }
    }
}
