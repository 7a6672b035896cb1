/*
 * Handles a request to show reference images on all viewports, starting from the component reached
 * by unwrapping nested screens of the current capable. It stops early when no such component
 * exists or when the shared context in XpReferenceImageApp equals 4. With one or two numeric
 * parameters it posts using senum and imnum. With none, it posts the default way, first setting
 * the context to 0 when a menu item triggered it.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * XpReferenceImageAllOnAction starts reference image
 * from all viewports
 */

public class XpReferenceImageAllOnAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_REFERENCE_IMAGE_ALL_ON";
    }


    /**
     * Sets crossReferenceImage image
     * from all viewports
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            JComponent port = getSelectedPort();
            if(port == null) {
                getLogger().log(Level.WARNING, "Selected port is null.");
                return;
            }
            if (XpReferenceImageApp.getRefImageContext() == 4) {
                getLogger().log(Level.WARNING, "Cross Reference mode is already on.");
                return;
            }
            // Parameters are read once and cleared right away, so they apply to this call only,
            // and a rejected or failing call leaves none behind for the next one.
            String[] params = getParams();
            setParams(null);
            if (params != null && params.length > 0) {
                // Both numbers start at -1 and keep that value when absent or unparseable. For
                // example, {"7"} gives senum 7 and imnum -1, and {"7","x"} also gives senum 7 and
                // imnum -1 because the failure comes after the first assignment.
                int senum = -1, imnum = -1;
                if (params.length < 3) {
                    try {
                        switch(params.length) {
                            case 1:
                                senum = Integer.parseInt(params[0]);
                                break;
                            case 2:
                                senum = Integer.parseInt(params[0]);
                                imnum = Integer.parseInt(params[1]);
                                break;
                        }
                    } catch (NumberFormatException ex) {
                        // A parse failure is only logged; execution falls through and still posts
                        // with whatever values were set.
                        getLogger().log(Level.INFO, "Serial/Image no. is not integer, stack trace {0}", new Object[]{ex});
                    }
                    if (port instanceof XpViewport) {
                        // This passes false at the position where the selected-viewport variant
                        // passes true.
                        XpReferenceImageApp.postReferenceImage((XpViewport) port, false, senum, imnum, false);
                    }
                    else {
                        getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
                    }
                }
                else {
                    // Three or more parameters post nothing; the user sees the localized
                    // TOO_MANY_PARAM text.
                    getLogger().log(Level.INFO, "Too many parameters.");
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));
                }
            }
            else {
                // Only a menu-item source resets the shared context to 0; other sources keep the
                // current context value.
                if(e.getSource() instanceof JMenuItem) {
                    XpReferenceImageApp.setRefImageContext(0);
                }
                if (port instanceof XpViewport) {
                    XpReferenceImageApp.postReferenceImage((XpViewport) port, false, false);
                }
                else {
                    getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
                }
            }
        } catch(Exception exp) {
            // Any exception raised above ends here and is only logged, so it never reaches the
            // caller.
            getLogger().log(Level.WARNING, "Exception during 'all reference image viewport on' operation, stack trace {0}", new Object[]{exp});
        }
    }

    /**
     * Starts from the capable and keeps replacing it with its selected port while it is an
     * XPscreen, so nested screens are unwrapped until a non-screen component or null remains.
     */
    private JComponent getSelectedPort() {
        JComponent selected = (JComponent) getCapable();
        while (selected != null && selected instanceof XPscreen) {
            selected = ((XPscreen)selected).getSelectedPort();
        }
        return selected;
    }
}
