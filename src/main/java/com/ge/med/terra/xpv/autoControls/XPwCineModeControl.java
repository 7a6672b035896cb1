package com.ge.med.terra.xpv.autoControls;

import javax.swing.JToggleButton;

/**
 * Toggle for a cine play mode: loop (restart at the first frame) or ping-pong (reverse at the
 * ends).
 */
public class XPwCineModeControl extends JToggleButton {

    private static final long serialVersionUID = 1L;

    /**
     * @param loop true for the loop mode, false for the ping-pong mode.
     */
    public XPwCineModeControl(boolean loop) {
        super(loop ? "Loop" : "Ping-Pong");
        setFocusPainted(false);
    }

    /**
     * Shows the icon in place of the text.
     */
    public void setIcon(javax.swing.Icon icon) {
        super.setIcon(icon);
        if (icon != null) {
            // Text is dropped only when an icon is given; a later null icon does not bring the
            // text back.
            setText(null);
        }
    }

}
