package com.ge.med.terra.xpv.autoControls;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for the number of frames the cine advances per step.
 */
public class XPwCineSkipControl extends JSpinner {

    private static final long serialVersionUID = 1L;

    public XPwCineSkipControl() {
        // From 1 to 100 frames per step, 1 at first.
        super(new SpinnerNumberModel(1, 1, 100, 1));
        setName("CineSkip");
    }
}
