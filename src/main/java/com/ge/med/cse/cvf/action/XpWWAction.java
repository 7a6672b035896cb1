/*
 * Changes the image window width of a window-level view while keeping its centre (the level)
 * fixed. The base action takes the new width from the first action parameter, and the two nested
 * key actions narrow or widen the current width by getImageWWWLIncrement(). Each path reloads
 * WW_MIN and WW_MAX for the current modality, takes the level as the midpoint of the current
 * window, and then calls setWindowing. setWindowing clamps the width, turns level and width back
 * into a min/max pair and repaints.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public abstract class XpWWAction extends BaseAction {
   /**
    * Width limits for the current modality. Every actionPerformed here reloads them before calling
    * setWindowing, and until the first call both are 0.0.
    */
   protected double WW_MIN;
   protected double WW_MAX;

   @Override
   protected String getName() {
      return "WWAction";
   }

   @Override
   protected void configure() {
      super.configure();
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      WindowLevelCapable winLevelCapable = getWindowLevelCapable();

      if (winLevelCapable != null) {
         String mod = getCurrentModality();
         WW_MIN = CvUtils.getMinWW(mod);
         WW_MAX = CvUtils.getMaxWW(mod);
         // The level is the window's midpoint, e.g. min -160 and max 240 give 40. It is kept so
         // that only the width changes.
         double wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2.0;
         String[] params = getParams();

         try {
            if (params != null && params.length > 0) {

               // Non-numeric text throws NumberFormatException, which lands in the catch below, so
               // the window is left as it was.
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
    * Clamps ww into [WW_MIN, WW_MAX] and centres it on wl. With wl 40 and ww 400 inside the range,
    * min is -160 and max is 240. A width above WW_MAX is cut to WW_MAX first.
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

   /**
    * Narrows the width around the unchanged level, e.g. window 0..400 with increment 10 gives
    * level 200, width 390 and window 5..395.
    */
   public static class WWLeftAction extends XpWWAction {

      private static final TransactionLogName wwLeftTID = new TransactionLogName("WWLeftKey");

      /**
       * Empty override, so the base configure step is not run for this action.
       */
      @Override
      protected void configure() {
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         WindowLevelCapable winLevelCapable = getWindowLevelCapable();

         if (winLevelCapable != null) {
            getLogger().log(Level.INFO, "(0) Begin = " + wwLeftTID);
            String mod = getCurrentModality();
            double increment = getImageWWWLIncrement();
            WW_MIN = CvUtils.getMinWW(mod);
            WW_MAX = CvUtils.getMaxWW(mod);
            double wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2.0;

            double ww = winLevelCapable.getWinMax() - winLevelCapable.getWinMin() - increment;
            setWindowing(wl, ww);

            getLogger().log(Level.INFO, "(0) End " + wwLeftTID);
         }
      }

      @Override
      protected String getName() {
         return "WWLeftAction";
      }

   }

   /**
    * Mirror of WWLeftAction that widens by the increment; the result is still clamped to WW_MAX.
    */
   public static class WWRightAction extends XpWWAction {
      private static final TransactionLogName wwRightTID = new TransactionLogName("WWRightKey");

      @Override
      protected void configure() {
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         WindowLevelCapable winLevelCapable = getWindowLevelCapable();

         if (winLevelCapable != null) {
            getLogger().log(Level.INFO, "(0) Begin " + wwRightTID);
            String mod = getCurrentModality();
            double increment = getImageWWWLIncrement();
            WW_MIN = CvUtils.getMinWW(mod);
            WW_MAX = CvUtils.getMaxWW(mod);
            double wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2.0;

            double ww = winLevelCapable.getWinMax() - winLevelCapable.getWinMin() + increment;
            setWindowing(wl, ww);

            getLogger().log(Level.INFO, "(0) End " + wwRightTID);
         }
      }

      @Override
      protected String getName() {
         return "WWRightAction";
      }

   }
}
