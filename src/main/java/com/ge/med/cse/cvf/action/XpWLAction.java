package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
* <p>
* This action sets an explicit windowing for the image, the user
* specifies the window level value. The action is invoked based on
* input parameters from the Command Line.
* </p>
* There is an inner class <em>WLUpAction</em> and <em>WLDownAction</em> which
* is used for changing the window/level values for the image. User presses the
* key combination to increase or decrease the window/level values for the image.
* </p>
*/
public class XpWLAction extends BaseAction {

    /**
    * The minimum cut off - depends on modality
    */
    protected double WL_MIN;

    /**
    * The maximum cut off for the modality
    */
    protected double WL_MAX;

    /**
    * get the action name
    */
    @Override
    protected String getName() {
        return "WLAction";
    }

    @Override
    protected void configure() {
        super.configure();
    }

    /**
    * Set window level to the value specified by the user on the command line.
    * If no value, prompt the user with an error message on the command line.
    */
    @Override
    public void actionPerformed(ActionEvent e) {

        WindowLevelCapable winLevelCapable = getWindowLevelCapable();

        if (winLevelCapable != null) {
            String mod = getCurrentModality();

            WL_MIN = CvUtils.getMinWL(mod);
            WL_MAX = CvUtils.getMaxWL(mod);

            // The current window width is kept, and only the level, which is the window centre,
            // comes from the parameter.
            double ww = winLevelCapable.getWinMax() - winLevelCapable.getWinMin();

            //get the parameters
            String[] params = getParams();

            try {
                if ((params != null) && (params.length > 0)) {
                    Double wl = Double.parseDouble(params[0]);
                    setWindowing(wl, ww);
                    setParams(null);
                } else {
                    getLogger().log(Level.WARNING, "Missing WL argument");
                    getLogger().log(UserMessageLevel.USER_MSG,
                                    CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
                }
            } catch (Exception ex) {
                getLogger().log(Level.WARNING, "Parsing error for WL argument", ex);
            }
        }
    }

    /**
    * Set the Window leve and window with for the image
    */
    protected void setWindowing(double wl, double ww) {
        // The level is clamped to the modality range set in actionPerformed. The width is never
        // clamped.
        if (wl > WL_MAX) {
            wl = WL_MAX; //if value exceeds max, set to max.
        } else if (wl < WL_MIN) {
            wl = WL_MIN; //if value less then min , set to min.
        }

        // Recentres the window at the level. For example, wl=40 and ww=400 give min=-160 and
        // max=240.
        double min = wl - (ww / 2);
        double max = min + ww;

        getWindowLevelCapable().setWinMinMax(min, max);
        getWindowLevelCapable().repaint();
    }

    /**
    * Key action that increases the window level
    */
    public static class WLUpAction extends XpWLAction {

        private static final TransactionLogName wlUpTID = new TransactionLogName("WLUpKeyAction");

        /**
         * Empty so that the key actions skip the parent's configure.
         */
        @Override
        protected void configure() {
        }

        /**
        * increase the window/level value
        */
        @Override
        public void actionPerformed(ActionEvent e) {
            WindowLevelCapable winLevelCapable = getWindowLevelCapable();

            if (winLevelCapable != null) {
                getLogger().log(Level.INFO, "{0} Begin " + wlUpTID);
                String mod = getCurrentModality();
                double increment = getImageWWWLIncrement();

                WL_MIN = CvUtils.getMinWL(mod);
                WL_MAX = CvUtils.getMaxWL(mod);

                double wl = 0;
                // The current level is the centre of the window. For example, min=-160 and max=240
                // give 40, and with an increment of 10 the new level is 50 while the width stays
                // 400.
                wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2;

                wl += increment;

                double ww = winLevelCapable.getWinMax() - winLevelCapable.getWinMin();

                this.setWindowing(wl, ww);
                getLogger().log(Level.INFO, "{0} End " + wlUpTID);
            }
        }

        @Override
        protected String getName() {
            return "WLUpAction";
        }
    }

    /**
    * Key action that decreases the window level
    */
    public static class WLDownAction extends XpWLAction {

        private static final TransactionLogName wlDownTID = new TransactionLogName("WLDownKeyAction");
        private static final long serialVersionUID = 1L;

        @Override
        protected final void configure() {
        }

        /**
        * decrease the window/level value
        */
        @Override
        public void actionPerformed(ActionEvent e) {
            WindowLevelCapable winLevelCapable = getWindowLevelCapable();

            if (winLevelCapable != null) {
                getLogger().log(Level.INFO, "{0} Begin " + wlDownTID);
                String mod = getCurrentModality();
                double increment = getImageWWWLIncrement();
                double wl = 0;

                WL_MIN = CvUtils.getMinWL(mod);
                WL_MAX = CvUtils.getMaxWL(mod);

                wl = (winLevelCapable.getWinMax() + winLevelCapable.getWinMin()) / 2;

                // Same as WLUpAction but moving the centre down. For example, 40 with an increment
                // of 10 becomes 30, and the result is clamped to WL_MIN.
                wl -= increment;

                double ww = winLevelCapable.getWinMax() - winLevelCapable.getWinMin();

                this.setWindowing(wl, ww);
                getLogger().log(Level.INFO, "{0} End " + wlDownTID);
            }
        }

        @Override
        protected String getName() {
            return "WLDownAction";
        }
    }
}
