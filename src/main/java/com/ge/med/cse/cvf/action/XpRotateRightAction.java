package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PanZoomCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * This class designated to perform the rotate to the right (clockwise) on the
 * selected port image
 */
public class XpRotateRightAction extends BaseAction {

	/**
	 * Method to determine the unique name of this action
	 * 
	 * @return returns the action name
	 */
	@Override
	protected String getName() {
		return "XP_ROTATE_RIGHT";
	}

	/**
	 * Rotate the image to right (clockwise).
	 */
	public void actionPerformed(ActionEvent e) {
		// This action takes no arguments; any supplied parameters are rejected and cleared so they
		// do not carry over to the next invocation.
		String[] params = getParams();
		try {
			if ((params != null) && (params.length > 0)) {
				getLogger().log(Level.WARNING,
						"Invalid arguments for the command rotate to right");
				getLogger().log(UserMessageLevel.USER_MSG,
					com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INV_PARAM"));
				setParams(null);
			} else {
				PanZoomCapable panzoomcap = getPanZoomCapable();
				if (panzoomcap != null) {
					// Adds 90 degrees to the current rotation; the value is passed on without
					// wrapping, so repeated clicks keep growing it (0, 90, 180, 270, 360, ...).
					panzoomcap.setRotate(panzoomcap.getRotate() + 90);
					panzoomcap.repaint();
					getLogger().log(Level.FINE, "Image rotated to left");
				}
			}
		} catch (Exception exp) {
			// Any failure is only logged; the user gets no message.
			getLogger().log(Level.WARNING,
					"Exception during the image rotate action {0}", new Object[] { exp });
		}
	}
}
