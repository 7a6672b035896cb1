package com.ge.med.terra.xpv.base;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * A control that follows the screen, its selected port and the control area.
 */
public interface CapableListener {

    /**
     * The screen whose selected port the control follows; selectionChanged reports each change of
     * that port.
     */
    void setScreen(XPscreen screen);

    void setControlArea(XPcontrolArea controlArea);

    void setProperties(Properties properties);

    /**
     * Called when the selected port of the screen changes.
     */
    void selectionChanged(JComponent oldPort, JComponent newPort);
}
