package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @description This class represents the annotation level action. It performs
 *              the task related to set all the annotations on the screen.
 * 
 */
public class XpScreenFullAnnotAction extends BaseAction {
    /**
     * Per-instance logger named after the runtime class; begin and end trace lines go here, while
     * warnings and user messages go through getLogger().
     */
    Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * gives the name of the action
     * 
     * @return : It returns the name of the action.
     */
    @Override
    protected String getName() {
        return "XP_ANN_FULL";
    }

    /**
     * performs the task of full annotation. If it is no param then it sets all
     * the annotations on the screen , sets the property 'screen_annotation_level
     * = all' to the screen
     */
    public void actionPerformed(ActionEvent arg0) {

        // One transaction name tags both the begin and end trace lines, so a single run can be
        // matched in the log.
        TransactionLogName tln = new TransactionLogName(
                "TID=CV_annotationlevel_full");
        // obtain AnnotCapable
        AnnotCapable annotCap = getAnnotCapable();
        String[] params = getParams();
        // Without an annotation-capable target nothing is changed or repainted; only an INFO line
        // is written.
        if (annotCap != null) {
            // This action takes no arguments; any non-empty parameter list is rejected and the
            // level is left unchanged.
            if (params != null && params.length > 0) {
                getLogger().log(Level.WARNING, "Invalid argument.");
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString(("INV_PARAM")));
                // reset the params passed
                setParams(null);
            } else {
                logger.log(Level.FINEST, "{0} begin", tln);
                // call setAnnotation level to handle all
                XPDisplayPrefsUtils.setAnnotLevel(annotCap,
                        "all");
                // update display prefernce properties
                XPDisplayPrefsUtils
                        .updateScreenAnnotationLevel("all");
                // The client property is set only on an XPscreen or XpViewport target; other
                // capables get the level but no property.
                if (getCapable() instanceof XPscreen) {
                    ((XPscreen) getCapable()).putClientProperty(
                            "screen_annotation_level",
                            "all");
                } else if (getCapable() instanceof XpViewport) {
                    ((XpViewport) getCapable()).putClientProperty(
                            "screen_annotation_level",
                            "all");
                }
                // tell the capable object to refresh
                annotCap.repaint();
                logger.log(Level.FINEST, "{0} end", tln);
            }
        } else {
            logger.log(Level.INFO,
                    "{0} SEV5 not annotation capable", tln);
        }
    }
}
