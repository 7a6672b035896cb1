/*
 * Handles a viewport-level reference image request whose effect depends on the shared context in
 * XpReferenceImageApp. After unwrapping nested screens to the selected port, which must be an
 * XpViewport, it only warns for contexts 0 and 2. For context 4 it removes the image when that
 * port currently has one. For any other context it posts one if the port has none.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * XpReferenceImageVpAction 'tunrs on' Xp cross reference image
 * from accordingly selected viewport
 */

public class XpReferenceImageVpAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_REFERENCE_IMAGE_ON_VIEWPORT";
    }

    /**
     * Called to 'tunrs on' Xp cross reference image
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
            if (port instanceof XpViewport) {
                // Context 5 and any unlisted value, such as 1 or 3, take the same path through
                // postCrossRefViewPort.
                switch(XpReferenceImageApp.getRefImageContext()) {
                    case 0:
                    case 2:
                        getLogger().log(Level.WARNING, "Cross Refrence is already On.");
                        break;
                    case 4:
                        if(XpReferenceImageApp.isRefPortOn((XpViewport)port)) {
                            // Removal passes false here, whereas the selected-off action passes
                            // true.
                            XpReferenceImageApp.removeReferenceImage((XpViewport) port, false);
                        }
                        break;
                    case 5:
                        postCrossRefViewPort(port);
                        break;
                    default:
                        postCrossRefViewPort(port);
                        break;
                }
            }
            else {
                getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during 'all reference image viewport on' operation, stack trace {0}", new Object[]{exp});
        }
    }

    /**
     * The isRefPortOn check makes repeated calls post only once per port; the cast relies on the
     * caller having already checked for XpViewport.
     */
    private void postCrossRefViewPort(JComponent port) {
        if(!XpReferenceImageApp.isRefPortOn((XpViewport)port))
            XpReferenceImageApp.postReferenceImage((XpViewport) port, false, true);
    }

    /**
     * Loops while the component is an XPscreen, descending to its selected port until a non-screen
     * component or null remains.
     */
    private JComponent getSelectedPort() {
        JComponent selected = (JComponent) getCapable();
        while (selected != null && selected instanceof XPscreen) {
            selected = ((XPscreen)selected).getSelectedPort();
        }
        return selected;
    }
}
