package com.ge.med.terra.jami;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class XpGvtkMouseControls extends XpImageMouseControls
{
    /**
     * Checks run in order: Shift+button3 zooms, button3 pans, button2 or Shift+button1 changes
     * window width/level. Returns false when none applies.
     */
    @Override
    protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
        // drag actions are modified by Shift (Shift-button3 => zoom) (button3 => pan)
        boolean res = false;
        // Uses the legacy getModifiers() masks; in AWT BUTTON2/BUTTON3 masks share bits with the
        // Alt and Meta masks.
        int mod = e.getModifiers();
        boolean b1 = (0 != (mod & InputEvent.BUTTON1_MASK));    // button1
        boolean b2 = (0 != (mod & InputEvent.BUTTON2_MASK));    // button2
        boolean b3 = (0 != (mod & InputEvent.BUTTON3_MASK));    // button3
        boolean shift = (0 != (mod & InputEvent.SHIFT_MASK));
        if (b3 && shift) {
            zoom(dx, dy);
            res = true;
        }
        else if (b3 && !shift)  { // pan on button3 drag
            pan(dx, dy);
            res = true;
        } else if (b2 || (b1 && shift)) { // change wwwl
            wwwl(dx, dy);
            res = true;
        }
        return res;
    }
}
