package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;

/**
 * A control (button, slider, panel or action) that operates on a Capable, normally the screen or
 * one of its ports.
 */
public interface PlasmaControl {

    /**
     * Binds the control to the object it operates on.
     */
    void setCapable(Capable capable);
}
