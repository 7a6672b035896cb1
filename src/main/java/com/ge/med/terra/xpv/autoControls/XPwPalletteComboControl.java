package com.ge.med.terra.xpv.autoControls;

import com.ge.med.terra.xpv.ui.PaletteComboButton2;

import javax.swing.Action;

/**
 * A palette combo of the control area: a button for the first action with a popup holding the
 * others.
 */
public class XPwPalletteComboControl extends PaletteComboButton2 {

    private static final long serialVersionUID = 1L;

    public XPwPalletteComboControl(Action[] actions) {
        // Adds no behaviour; the actions are passed on unchanged.
        super(actions);
    }
}
