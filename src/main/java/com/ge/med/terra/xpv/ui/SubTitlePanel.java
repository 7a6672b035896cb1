package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel framed by the look and feel's sub-title border (a line with an optional title).
 */
public class SubTitlePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public SubTitlePanel() {
        super(new BorderLayout());
        setOpaque(false);
        // A value that is not a Border fails here with a ClassCastException.
        setBorder((Border) LafUtils.getSubTitleBorder());
    }
}
