/*
 * Enables or disables the series text page according to the frame count of the selected series,
 * and launches that page on request. updateState recomputes the enabled flag when the capable is
 * set. It also runs when the capable reports a content change, a component selection change or a
 * reference viewport selection change. Each time, it mirrors the flag into the TextPageManager
 * singleton. actionPerformed repeats the size check before handing the capable to the manager and
 * launching the series page.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.textpage.TextPageManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.FrameCapable;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

/**
 * Action to launch the Series Text page
 */
public class XpTextPageSeriesAction extends BaseAction {

    /**
     * Get the action name
     */
    @Override
    protected String getName() {
        return "XP_TEXTPAGE_SERIES";
    }

    /**
     * Enable the Text page action based on the size of series
     */
    @Override
    public void setCapable(Capable cap) {

        // Detaches the shared listener from the previous capable before replacing it, so only the
        // current capable triggers updateState.
        if (getCapable() != null) {
            getCapable().removePropertyChangeListener("CONTENT_CHANGED", dataLsnr);
            getCapable().removePropertyChangeListener("ComponentSelection", dataLsnr);
            getCapable().removePropertyChangeListener("reference_vp_selection", dataLsnr);
        }

        super.setCapable(cap);

        getCapable().addPropertyChangeListener("CONTENT_CHANGED", dataLsnr);
        getCapable().addPropertyChangeListener("ComponentSelection", dataLsnr);
        getCapable().addPropertyChangeListener("reference_vp_selection", dataLsnr);

        // Computes the state at once, so the action is correct before any property change arrives.
        updateState();
    }

    private transient PropertyChangeListener dataLsnr = new PropertyChangeListener() {

        /**
         * Update state on image change
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateState();
        }
    };

    /**
     * A series counts as too large only when its frame count is strictly greater than the limit.
     * For example, with a limit of 100, a 100-frame series stays enabled and a 101-frame series
     * disables the action. Without a FrameCapable the action is enabled.
     */
    private void updateState() {
        FrameCapable fc = getFrameCapable();

        //Disable action if the size of the series is large
        if ((fc != null) && (fc.getNumFrames() > CvUtils.getLargeSeriesSize())) {
            setEnabled(false);
        } else {
            setEnabled(true);
        }

        TextPageManager.getInstance().setTextPageEnabled(TextPageManager.TextPageType.SERIES, isEnabled());
    }

    /**
     * Launch the Series Text page
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        FrameCapable fc = getFrameCapable();
        // The size is checked again at click time, whatever the enabled flag says. A large series
        // gets a user message and the page is not launched.
        if ((fc != null) && (fc.getNumFrames() > CvUtils.getLargeSeriesSize())) {
            TextPageManager.getInstance().setTextPageEnabled(TextPageManager.TextPageType.SERIES, isEnabled());
            getLogger().log(UserMessageLevel.USER_MSG,
                            CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
            getLogger().log(Level.WARNING,
                            "Series Text page not supported for series size > " + CvUtils.getLargeSeriesSize());
            return;
        } else {
            try {
                // The manager receives this action's capable before the launch, so the page is
                // built for the current viewport. A failed launch is reported to the user and
                // logged rather than thrown.
                TextPageManager.getInstance().setCapable(getCapable());
                TextPageManager.getInstance().launchTextPage(TextPageManager.TextPageType.SERIES);
            } catch (Exception ex) {
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TP_DISPLAY_FAIL"));
                getLogger().log(Level.WARNING, "Unable to launch Text page series", ex);
            }
        }
    }
}
