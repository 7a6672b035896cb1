/*
 * Restores the window width and level a viewport had before its latest change. A property listener
 * attached in setCapable records, for each XpViewport, the old winMax and winMin whenever they
 * change. A mouse listener captures the values once at the start of a drag, so a whole drag counts
 * as one change. When invoked, the action reads the selected port's record, converts its bounds to
 * width and level, clamps them to the current modality's limits and applies them. A content change
 * clears the record's changed flag, so nothing is restored until windowing changes again.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * XpReturnToPreviousWWWLAction restores previous window width/level
 */
public class XpReturnToPreviousWWWLAction extends BaseAction {

    protected static final TransactionLogName previousWWWLTID = new TransactionLogName("XpReturnToPreviousWWWLAction");
    /**
     * Modality limits are loaded in actionPerformed before setWindowing clamps against them.
     */
    protected double wwMin, wwMax, wlMin, wlMax;
    /**
     * Holds one record per viewport, so each port restores its own prior window; entries are only
     * added or replaced here, never removed.
     */
    protected transient Map<XpViewport, PortWWWLRecord> portToWWWLMap = new HashMap<XpViewport, PortWWWLRecord>();
    /**
     * The last captured window bounds are shared across ports and copied into the selected port's
     * record by updatePortWWWlRecord.
     */
    protected double winMaxPrevious = 0.0;
    protected double winMinPrevious = 0.0;
    /**
     * True from the first drag event until mouse release; while it is set, winMax and winMin
     * events are not recorded.
     */
    private boolean isMouseDrag = false;

    @Override
    protected String getName() {
        return "XP_RETURN_TO_PREVIOUS_WWWL";
    }


    @Override
    public void setCapable(Capable cap) {
        super.setCapable(cap);
        // Removing before adding keeps the listener registered only once, even if setCapable is
        // called again with the same capable.
        cap.removePropertyChangeListener(vpListener);
        cap.addPropertyChangeListener(vpListener);
    }

    private transient PropertyChangeListener vpListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The event's old value is the bound before this change; for example, winMax moving
            // from 300 to 500 records 300.
            if(evt.getPropertyName().equals("winMax")) {
                if(!isMouseDrag) {
                    winMaxPrevious = (Double) evt.getOldValue();
                    updatePortWWWlRecord();
                }
            }
            else if(evt.getPropertyName().equals("winMin")) {
                if(!isMouseDrag) {
                    winMinPrevious = (Double) evt.getOldValue();
                    updatePortWWWlRecord();
                }
            }
            else if(evt.getPropertyName().equals("CONTENT_CHANGED")) {
                // New content makes the stored window stale, so the selected port's record is kept
                // but marked unchanged, which makes actionPerformed skip it.
                if(getCapable() != null && getCapable() instanceof XPscreen) {
                    JComponent selport = ((XPscreen)getCapable()).getSelectedPort();
                    PortWWWLRecord portWWWLRecord = portToWWWLMap.get(selport);
                    if(portWWWLRecord != null)
                        portWWWLRecord.setWWWLChanged(false);
                }
            }
            else if(evt.getPropertyName().equals("ComponentSelection")) {
                JComponent vp = getSelectedViewport();
                // Attaches mouse listeners to the image view of a newly selected singular port
                // that has a mouse controller; removing before adding avoids duplicates when the
                // same port is selected again.
                if(vp != null && vp instanceof XpSingularPort && ((XpSingularPort) vp).getMouseController() != null) {
                    XpImage2DVc imageVc = ((XpSingularPort) vp).getMedicalImageVc().getImageVc();
                    imageVc.removeMouseListener(mouseListener);
                    imageVc.addMouseListener(mouseListener);
                    imageVc.removeMouseMotionListener(mouseListener);
                    imageVc.addMouseMotionListener(mouseListener);
                }
            }
        }
    };

    transient MouseAdapter mouseListener = new MouseAdapter() {

        @Override
        public void mouseDragged(MouseEvent e) {
            // Only the first drag event captures the values, which at that point still hold the
            // pre-drag window.
            if(!isMouseDrag) {
                winMaxPrevious = getWindowLevelCapable().getWinMax();
                winMinPrevious = getWindowLevelCapable().getWinMin();
                updatePortWWWlRecord();
            }
            isMouseDrag = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            isMouseDrag = false;
        }

    };

    /**
     * Stores the shared winMaxPrevious and winMinPrevious in the selected port's record, creating
     * the record on first use, and marks it changed. It does nothing unless the capable is an
     * XPscreen, and only logs when the selected port is not an XpViewport.
     */
    private void updatePortWWWlRecord() {
        if(getCapable() != null && getCapable() instanceof XPscreen) {
            JComponent selport = ((XPscreen)getCapable()).getSelectedPort();
            if(selport != null && selport instanceof XpViewport) {
                PortWWWLRecord portWWWLRecord = portToWWWLMap.get(selport);
                if(portWWWLRecord == null)
                    portWWWLRecord = new PortWWWLRecord();
                portWWWLRecord.setPreviousWinMax(winMaxPrevious);
                portWWWLRecord.setPreviousWinMin(winMinPrevious);
                portWWWLRecord.setWWWLChanged(true);
                portToWWWLMap.put((XpViewport)selport, portWWWLRecord);
            }
            else {
                getLogger().log(Level.INFO, "Selected port is either Null or not type of XpViewport");
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getLogger().log(Level.INFO, "{0} Begin " + previousWWWLTID);
        if(getCapable() == null) {
            getLogger().log(Level.INFO, "Capable is Null");
            return;
        }
        // The capable is cast to XPscreen without a check, so this action expects to be attached
        // to a screen.
        JComponent selport = ((XPscreen)getCapable()).getSelectedPort();
        if(selport != null && selport instanceof XpViewport) {
            if(portToWWWLMap.get(selport) != null && portToWWWLMap.get(selport).isWWWLChanged()) {
                WindowLevelCapable winLevelCapable = getWindowLevelCapable();
                if(winLevelCapable != null) {
                    double winMaxPrev = portToWWWLMap.get(selport).getPreviousWinMax();
                    double winMinPrev = portToWWWLMap.get(selport).getPreviousWinMin();
                    // There is nothing to restore when the current window already equals the
                    // recorded one.
                    if(winLevelCapable.getWinMax() == winMaxPrev && winLevelCapable.getWinMin() == winMinPrev)
                        return;
                    String mod = getCurrentModality();
                    wwMin = CvUtils.getMinWW(mod);
                    wwMax = CvUtils.getMaxWW(mod);
                    wlMin = CvUtils.getMinWL(mod);
                    wlMax = CvUtils.getMaxWL(mod);
                    // Converts bounds to width and level; for example, min -100 and max 300 give
                    // ww 400 and wl 100.
                    double ww = winMaxPrev-winMinPrev;
                    double wl = (winMaxPrev+winMinPrev)/2.0;
                    setWindowing(wl, ww);
                    getLogger().log(Level.INFO, "Returning to previous WW = " + ww + " and WL = " + wl);
                }
                getLogger().log(Level.INFO, "{0} End " + previousWWWLTID);
            }
        }
        else {
            getLogger().log(Level.INFO, "Selected port is either Null or not type of XpViewport");
        }
    }

    /**
     * Clamps width and level separately to the modality limits, then converts back to bounds. With
     * wl 100 and ww 400 inside the limits, min is 100 - 200 = -100 and max is -100 + 400 = 300. If
     * wwMax were 350, ww becomes 350 and the window runs from -75 to 275.
     */
    protected void setWindowing(double wl, double ww) {
        if (ww > wwMax) {
            ww = wwMax;
        } else if (ww < wwMin) {
            ww = wwMin;
        }
        if (wl > wlMax) {
            wl = wlMax;
        } else if (wl < wlMin) {
            wl = wlMin;
        }
        double min = wl - (ww / 2);
        double max = min + ww;
        getWindowLevelCapable().setWinMinMax(min, max);
        getWindowLevelCapable().repaint();
    }

    /**
     * Per-viewport record of the window bounds to return to and whether they still apply; the flag
     * is set when a change is recorded and cleared on a content change.
     */
    private class PortWWWLRecord {

        private boolean isWWWLChanged = false;
        private double previousWinMax, previousWinMin;

        public PortWWWLRecord() {}

        public void setPreviousWinMax(double winMax) {
            previousWinMax = winMax;
        }

        public double getPreviousWinMax() {
            return previousWinMax;
        }

        public void setPreviousWinMin(double winMin) {
            previousWinMin = winMin;
        }

        public double getPreviousWinMin() {
            return previousWinMin;
        }

        public void setWWWLChanged(boolean isWWWLChanged) {
            this.isWWWLChanged = isWWWLChanged;
        }

        public boolean isWWWLChanged() {
            return isWWWLChanged;
        }
    }

}
