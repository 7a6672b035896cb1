/*
 * Sets the window width of a window-level view to the number given as the first action parameter,
 * keeping the current level (the window's midpoint) unchanged. actionPerformed loads the
 * modality's width limits into WW_MIN and WW_MAX before calling setWindowing, which clamps the
 * width and converts it back to a min/max pair.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class XpWindowWidthAction extends BaseAction {
   protected double WW_MIN;
   protected double WW_MAX;

   @Override
   protected String getName() {
      return "XP_WINDOW_WIDTH";
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      WindowLevelCapable winLevelCapable = getWindowLevelCapable();

      if (winLevelCapable != null) {
         String mod = getCurrentModality();
         WW_MIN = CvUtils.getMinWW(mod);
         WW_MAX = CvUtils.getMaxWW(mod);
         double wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2.0;
         String[] params = getParams();

         try {
            if (params != null && params.length > 0) {

               // Text that is not a number throws here and is only logged below, so the window is
               // left unchanged.
               Double ww = Double.parseDouble(params[0]);
               setWindowing(wl, ww);
               // Reset params after the action is over to reset it again.
               setParams(null);
            } else {
               getLogger().log(Level.WARNING, "Missing WW argument");
               getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
            }
         } catch (Exception ex) {
            getLogger().log(Level.WARNING, "Parsing error for WW argument", ex);
            // View shd probably display some message here.
         }
      }

   }

   /**
    * With wl 40 and a requested width of 5000 against a WW_MAX of 4000, the width becomes 4000,
    * giving min -1960 and max 2040.
    */
   public void setWindowing(double wl, double ww) {
      double min = 0, max = 0;

      // Clamp the width to the modality's range
      if (ww > WW_MAX) {
         ww = WW_MAX;
      } else if (ww < WW_MIN) {
         ww = WW_MIN;
      }

      min = wl - (ww / 2.0);
      max = min + ww;
      getWindowLevelCapable().setWinMinMax(min, max);
      getWindowLevelCapable().repaint();
   }
}
