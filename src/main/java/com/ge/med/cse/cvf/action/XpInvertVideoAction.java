/*
 * Toggles video inversion on the selected viewport's window-level capability and repaints it so
 * the change shows at once.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.WindowLevelCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * The invert video action object invokes the invert video capability.
 */
public class XpInvertVideoAction extends BaseAction {

	@Override
	protected String getName() {
		return "XP_INVERT_VIDEO"; //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String[] params = getParams();
		try {
			// Only a non-empty parameter array is rejected; a null or zero-length array goes on to
			// the toggle.
			if (params != null && params.length > 0) {
				getLogger().log(UserMessageLevel.USER_MSG,
						CvUtils.getResourceBundle().getString("INV_PARAM"));
				getLogger().log(Level.WARNING, "Invalid arguments for the command invert video"); //$NON-NLS-1$
				this.setParams(null);
			} else {
				WindowLevelCapable wlc = getWindowLevelCapable();
				if(wlc != null){
					// Reads the current state and writes its negation, so two invocations restore
					// the original display; for example false becomes true, then false again.
					wlc.setVideoInverted(!getWindowLevelCapable().isVideoInverted());				
					wlc.repaint();
					getLogger().log(Level.FINE, "Video inversion operation sucessful"); //$NON-NLS-1$	
				}else{
					getLogger().log(Level.INFO, "Viewport is not windowllevel capable. so this action can not be performed on this viewport");
				}
			}			
		} catch (Exception exp) {
			getLogger().log(Level.WARNING, "Exception during the invert video {0}", new Object[]{exp});
		}
	}

}
