/*
 * Applies both flipHorizontal and flipVertical to the selected viewport's image, then repaints
 * once. The command takes no arguments.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PanZoomCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

public class XpFlipHorizontalVerticalAction extends BaseAction {

	@Override
	protected String getName() {
		return "XP_FLIP_HORIZONTAL_VERTICAL";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String[] params = getParams();
		try {
			// Any argument is rejected, and the arguments are cleared so they do not carry over.
			if (params != null && params.length > 0) {
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
				getLogger().log(Level.WARNING, "Invalid arguments for the command flip top-bottom and left-right");
				setParams(null);
			} else {
				PanZoomCapable panzoomcap = getPanZoomCapable();
				if (panzoomcap != null) {
					// Both flips are applied before a single repaint, so the intermediate state is
					// never drawn.
					panzoomcap.flipHorizontal();
					panzoomcap.flipVertical();
					panzoomcap.repaint();
					getLogger().log(Level.FINE, "Image flipped horizontally and vertically");
				}
				else {
					// A viewport without pan/zoom support is skipped with only an info log.
					getLogger().log(Level.INFO, "Viewport is not panzoom capable. so this action can not be performed on this viewport");
				}
			}
		} catch (Exception exp) {
			getLogger().log(Level.WARNING, "Exception during the flip horizontal vertical action {0}", new Object[]{exp});
		}

	}
}
