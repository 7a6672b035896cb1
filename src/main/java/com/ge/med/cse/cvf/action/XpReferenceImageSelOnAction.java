/*
 * Handles a request to show the reference image from the selected viewport, found by unwrapping
 * nested screens of the current capable. It stops early when no component is found or when the
 * shared context in XpReferenceImageApp equals 4. One or two integer parameters are passed on as
 * senum and imnum. With no parameters it posts the default way, first setting the context to 2
 * when a menu item triggered it. Posting here passes true where the all-viewports variant passes
 * false.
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
 * XpReferenceImageSelOnAction starts reference image
 * from accordingly selected viewport
 */

public class XpReferenceImageSelOnAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_REFERENCE_IMAGE_SEL_ON";
    }


    /**
     * Sets crossReferenceImage image
     * from accordingly selected viewport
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
            // Reading and then clearing means parameters are consumed by this call whether it
            // succeeds or not.
            String[] params = getParams();
            setParams(null);
            if (params != null && params.length > 0) {
                // Missing or unparseable numbers stay at -1. For example, {"3","12"} gives senum 3
                // and imnum 12, while {"a"} leaves both at -1.
                int senum = -1, imnum = -1;
                if (params.length < 3) {
                    try {
                        switch (params.length) {
                            case 1:
                                senum = Integer.parseInt(params[0]);
                                break;

                            case 2:
                                senum = Integer.parseInt(params[0]);
                                imnum = Integer.parseInt(params[1]);
                                break;
                        }
                    }catch(NumberFormatException ex) {
                        // The failure is only logged and the post below still runs with the values
                        // assigned so far.
                        getLogger().log(Level.INFO, "Serial/Image no. is not integer, stack trace {0}", new Object[]{ex});
                    }
                    if (port instanceof XpViewport) {
                        XpReferenceImageApp.postReferenceImage((XpViewport) port, true, senum, imnum, false);
                    }
                    else {
                        getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
                    }
                }
                else {
                    // Three or more parameters post nothing and show the localized TOO_MANY_PARAM
                    // message to the user.
                    getLogger().log(Level.INFO, "Too many parameters.");
                    getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));
                }
            }
            else {
                // Only a menu-item trigger moves the shared context to 2; other sources leave it
                // as it is.
                if(e.getSource() instanceof JMenuItem) {
                    XpReferenceImageApp.setRefImageContext(2);
                }
                if (port instanceof XpViewport) {
                    XpReferenceImageApp.postReferenceImage((XpViewport) port, true, false);
                }
                else {
                    getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
                }
            }
        } catch(Exception exp) {
            getLogger().log(Level.WARNING, "Exception during 'selected reference image viewport on' operation, stack trace {0}", new Object[]{exp});
        }
    }

    /**
     * Unwraps nested XPscreen components until a non-screen component or null remains.
     */
    private JComponent getSelectedPort() {
        JComponent selected = (JComponent) getCapable();
        while (selected != null && selected instanceof XPscreen) {
            selected = ((XPscreen)selected).getSelectedPort();
        }
        return selected;
    }
}
