package com.ge.med.terra.xpv.autoControls;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for the first or the last frame of the cine range (frame numbers start at 1). When mode
 * change is allowed a double click on the spinner asks to turn the range on or off (property
 * "RangeMode").
 */
public class XPwCineFrameRangeControl extends JSpinner {

    private static final long serialVersionUID = 1L;

    private boolean modeChangeAllowed_ = true;

    /**
     * @param start true for the first frame of the range, false for the last.
     */
    public XPwCineFrameRangeControl(boolean start) {
        super(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
        setName(start ? "CineRangeStart" : "CineRangeEnd");
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (modeChangeAllowed_ && e.getClickCount() == 2) {
                    firePropertyChange("RangeMode", !isEnabled(), isEnabled());
                }
            }
        });
    }


    public void setModeChangeAllowed(boolean allowed) {
        modeChangeAllowed_ = allowed;
    }
}
