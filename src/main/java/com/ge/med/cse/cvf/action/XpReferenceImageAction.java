/*
 * Adds or removes a reference image on the selected viewport, choosing the call and its boolean
 * arguments from XpReferenceImageApp's current reference-image context. The selected port is found
 * by descending through nested screens, and any exception is logged as a warning.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

public class XpReferenceImageAction extends BaseAction{
	
	public XpReferenceImageAction() {
		putValue("showActionText", "show");
	}

	@Override
	protected String getName() {
		return "XP_REFERENCE_IMAGE";
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		try{
			JComponent port = getSelectedPort();
			if(port == null) {
				getLogger().log(Level.WARNING, "Selected port is null.");
				return;
			}
			if(port instanceof XpViewport){
				// Contexts 0 and 2 post the image and 1 and 3 remove it, with 2 and 3 passing true
				// as the first flag; any other context falls back to the context-0 call.
				switch(XpReferenceImageApp.getRefImageContext()){
				case 0:
					XpReferenceImageApp.postReferenceImage((XpViewport)port, false, false);
					break;
				case 1:
					XpReferenceImageApp.removeReferenceImage((XpViewport)port, false);
					break;
				case 2:
					XpReferenceImageApp.postReferenceImage((XpViewport)port, true, false);
					break;
				case 3:
					XpReferenceImageApp.removeReferenceImage((XpViewport)port, true);
					break;
				default:
					XpReferenceImageApp.postReferenceImage((XpViewport)port, false, false);
				}
			} else {
				getLogger().log(Level.WARNING, "Selected port is not instance of XpViewport.");
			}
		}catch(Exception exp){
			getLogger().log(Level.WARNING, "Exception during reference image viewport operation, stack trace {0}", new Object[]{exp});
		}
	}

	/**
	 * Starts from the bound capable, which must be a JComponent, and follows getSelectedPort
	 * through nested XPscreens until it reaches null or a component that is not a screen; a failed
	 * cast throws inside actionPerformed's try and is logged there.
	 */
	private JComponent getSelectedPort() {
		JComponent comp = (JComponent)getCapable();
		while(comp != null && comp instanceof XPscreen)
		comp = ((XPscreen)comp).getSelectedPort();

		return comp;
	}
}
