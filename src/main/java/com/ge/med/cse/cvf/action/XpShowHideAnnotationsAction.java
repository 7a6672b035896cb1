/*
 * Toggles annotation visibility on the current annotation capable and switches the action's name
 * between show and hide to match the new state.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.AnnotCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class XpShowHideAnnotationsAction extends BaseAction {

    protected final static String showActionName = "XP_SHOW_ANNOTATIONS";
    protected final static String hideActionName = "XP_HIDE_ANNOTATIONS";
    /**
     * The name is static, so all instances share it and the last reConfigure call on any instance
     * decides what every instance returns.
     */
    protected static String actionName = hideActionName;

    protected String getName() {
        return actionName;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            AnnotCapable annotcap = getAnnotCapable();
            if (annotcap != null) {
                annotcap.setAnnotationVisible(!annotcap
                        .isAnnotationVisible());
                reConfigure(annotcap.isAnnotationVisible());
            } else {
                getLogger().log(
                        Level.INFO,"Viewport is not annotation capable. "
                                + "so this action can not be performed on this viewport");
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during show/hide annotations, " +
            		"stack trace {0}",new Object[]{exp});
        }
    }

    /**
     * Each newly set capable brings the name in line with its current annotation visibility.
     */
    public void setCapable(Capable cap) {
        super.setCapable(cap);
        AnnotCapable annotcap = getAnnotCapable();
        if (annotcap != null) {
            reConfigure(annotcap.isAnnotationVisible());
        }
    }

    /**
     * A visible state selects the hide name, so the action offers the opposite of what is shown;
     * the base configure is then rerun with the new name in place.
     */
    protected void reConfigure(boolean visible) {
        actionName = visible ? hideActionName : showActionName;
        super.configure();
    }
}
