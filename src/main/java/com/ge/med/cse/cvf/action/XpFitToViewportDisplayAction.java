/*
 * Switches the selected viewport to fit-to-viewport display mode and repaints it. Viewports
 * without DisplayModeCapable are left unchanged without any message.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Action class for Fit to View display mode
 */
public class XpFitToViewportDisplayAction extends BaseAction {
  @Override
  protected String getName() {
    return "XP_DISPLAY_FITTOVIEWPORT";
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    DisplayModeCapable dispModeCapable = null;
    try {
      // The capability is looked up by interface name. A null result means the viewport does not
      // support display modes.
      dispModeCapable = (DisplayModeCapable) getCapable().getCapable(
          DisplayModeCapable.class.getName());
      if (dispModeCapable != null) {
        DisplayModeCapable.DisplayMode fitToViewport = DisplayModeCapable.DisplayMode.FIT_TO_VIEWPORT;
        // The mode is set only when it differs, but the repaint below always runs.
        if (!dispModeCapable.getDisplayMode().equals(fitToViewport)) {
          dispModeCapable.setDisplayMode(fitToViewport);
        }
        dispModeCapable.repaint();
      }

    } catch (Exception exp) {
      // Failures such as a missing capable are logged as warnings only.
      getLogger().log(Level.WARNING,
          "Exception during fit to viewport operation, stack trace {0}", new Object[]{exp});
    }

  }
}
