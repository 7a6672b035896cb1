/*
 * Toggles annotation visibility on the viewport's annotation capable and repaints it. A viewport
 * without one is left unchanged, and only an info log is written.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.terra.jami.capable.AnnotCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * this class turn screen annotation capable vc in ON/OFF state.
 */
public class ScreenAnnotationONOFFAction extends BaseAction {
    
    public void actionPerformed(ActionEvent e) {
        AnnotCapable acap = this.getAnnotCapable();
        if( acap != null ) {
            acap.setAnnotationVisible(!acap.isAnnotationVisible());
            // The repaint makes the flipped visibility take effect on screen immediately.
            acap.repaint();
        } else {
            this.getLogger().log(Level.INFO, "Viewport is not annotation capable. so this action can not be performed on this viewport");
        }
    }

    protected String getName() {
       return "XP_SCREEEN_ANNOTATION_ONOFF";
    }
}
