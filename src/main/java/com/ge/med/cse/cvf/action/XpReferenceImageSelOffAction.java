/*
 * Handles a request to remove the reference image from the component reached by unwrapping nested
 * screens of the current capable. It clears any pending parameters first and stops when no
 * component is found or when the shared context in XpReferenceImageApp equals 4. It sets the
 * context to 3 for menu-item triggers, then asks XpReferenceImageApp to remove the image with the
 * flag true.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * XpReferenceImageSelOffAction 'turns off' Xp cross reference image
 * from accordingly selected viewport
 */

public class XpReferenceImageSelOffAction extends BaseAction {

    @Override
    protected String getName() {
        return "XP_REFERENCE_IMAGE_SEL_OFF";
    }

    /**
     * Called to 'turn off' Xp cross reference image
     * from accordingly selected viewport
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // Parameters are discarded unread; this command takes none, and clearing them keeps
            // stale ones from reaching the next call.
            setParams(null);
            JComponent port = getSelectedPort();
            if(port == null) {
                getLogger().log(Level.WARNING, "Selected port is null.");
                return;
            }
            if (XpReferenceImageApp.getRefImageContext() == 4) {
                getLogger().log(Level.WARNING, "Cross Reference mode is already on.");
                return;
            }
            if(e.getSource() instanceof JMenuItem) {
                XpReferenceImageApp.setRefImageContext(3);
            }
            // A non-viewport component is only logged, but the context may already have been
            // changed to 3 above.
            if (port instanceof XpViewport) {
                XpReferenceImageApp.removeReferenceImage((XpViewport) port, true);
            }
            else {
                getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
            }
        } catch(Exception exp) {
            getLogger().log(Level.WARNING, "Exception during 'selected reference image viewport off' operation, stack trace {0}", new Object[]{exp});
        }
    }

    /**
     * Same unwrapping as the other reference-image actions: loops while the component is an
     * XPscreen.
     */
    private JComponent getSelectedPort() {
        JComponent selected = (JComponent) getCapable();
        while (selected != null && selected instanceof XPscreen) {
            selected = ((XPscreen)selected).getSelectedPort();
        }
        return selected;
    }

}
