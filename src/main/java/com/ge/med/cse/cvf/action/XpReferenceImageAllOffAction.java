/*
 * Removes the reference image from the selected viewport, using the same nested-screen lookup of
 * the selected port as the single reference-image action. The request is refused while the
 * reference-image context is 4, and when it comes from a menu item the context is first switched
 * to 1.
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

public class XpReferenceImageAllOffAction extends BaseAction{

	@Override
	protected String getName() {
		return "XP_REFERENCE_IMAGE_ALL_OFF";
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		try{
			// Parameters are cleared at the start of each run, so none stored from an earlier
			// command are left on the action.
			setParams(null);
			JComponent port = getSelectedPort();
			if(port == null) {
				getLogger().log(Level.WARNING, "Selected port is null.");
				return;
			}
			if(XpReferenceImageApp.getRefImageContext() == 4) {
				getLogger().log(Level.WARNING, "Cross Reference mode is already on.");
				return;
			}
			//switch the reference image context when requested from a menu item
			if(arg0.getSource() instanceof JMenuItem) {
				XpReferenceImageApp.setRefImageContext(1);
			}
			if(port instanceof XpViewport){
				XpReferenceImageApp.removeReferenceImage((XpViewport)port, false);
			} else {
				getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
			}
		}catch(Exception exp){
			getLogger().log(Level.WARNING, "Exception during 'all reference image viewport off' operation, stack trace {0}", new Object[]{exp});
		}
	}

	/**
	 * Walks down through nested XPscreens to the innermost selected port; the walk ends at null or
	 * at a component that is not a screen.
	 */
	private JComponent getSelectedPort() {
		JComponent comp = (JComponent)getCapable();
		while(comp != null && comp instanceof XPscreen)
		comp = ((XPscreen)comp).getSelectedPort();

		return comp;
	}
}
