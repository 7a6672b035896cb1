/*
 * Removes the cross-reference lines through XPCrossRefLinesManager after returning early when the
 * selected port is the compare-mode reference port. It clears the stored parameters and, if the
 * capable is a screen, hands it to the manager before calling removeCrossReferenceLines.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XPCrossRefLinesManager;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Action Class to Clear Cross Reference lines functionality in new CV framework.
 *
 */
public class XpCrossReferenceClearAction extends BaseAction {


    /**
     * {@inheritDoc}
     */
    @Override

    protected String getName() {

        return "XP_CROSS_REFERENCE_CLEAR"; //$NON-NLS-1$

    }

    /**
     * {@inheritDoc}
     */
    @Override

    public void actionPerformed(final ActionEvent evt) {
        try {
            // The cast and the compare-mode check come before the instanceof test below; a failing
            // cast or a null capable ends in the catch block as a logged warning.
            XPscreen screen = (XPscreen) getCapable();
            if (XpReferenceImageApp.isCompareMode()
                    && XpReferenceImageApp.isRefPortOn((XpViewport) screen.getSelectedPort())) {
                getLogger().log(Level.WARNING, "Unable to add the cross reference lines."); //$NON-NLS-1$
                return;
            }


            setParams(null);
            if (getCapable() != null && getCapable() instanceof XPscreen) {
                XPCrossRefLinesManager.setScreen((XPscreen) getCapable());
            }
            // A false result from the manager is only logged, with no user message.
            if (!XPCrossRefLinesManager.removeCrossReferenceLines()) {
                getLogger().log(Level.WARNING, "Unable to clear the cross reference lines."); //$NON-NLS-1$
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during clearing cross reference lines, stack trace {0}", //$NON-NLS-1$
                            new Object[] {exp});
        }
    }
}
