/*
 * Propagates an ROI from the selected propagation-capable viewport according to the command
 * parameters. No parameters means forward propagation, a single "a" means all, and "i" followed by
 * a "from-to" range propagates over that image range. Any other form logs a warning and shows the
 * default failure message to the user.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PropagationCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Roi propagation action
 */
public class XpPropagateROIAction extends BaseAction{
	/**
	 * (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_PROPAGATE_ROI";
	}

	/**
	 * (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String[] params = getParams();
		try{
			JComponent component = findSelectedViewportByClass(PropagationCapable.class);
			// With no propagation-capable viewport selected, the command returns without a
			// message.
			if (component == null) return;
			PropagationCapable cap  = (PropagationCapable)component;

			if(params == null){
				cap.setPropagationMode("PROPAGATION_MODE_FORWARD");
				cap.propagateROI();
				return;
			}

			if(params.length ==1){
				if(params[0].equalsIgnoreCase("a")){
					cap.setPropagationMode("PROPAGATION_MODE_ALL");
					cap.propagateROI();
					return;
				}

				getLogger().log(Level.WARNING, "Invalid command option");
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("DEFAULT_CMD_FAIL_MSG"));
				return;
			}

			// "i 2-9" splits into from 2 and to 9; a range without exactly one hyphen, such as
			// "5", returns silently, and a non-numeric part throws NumberFormatException, which
			// the catch below logs.
			if(params.length == 2){
				if(params[0].equalsIgnoreCase("i")){
					String[] imgno = params[1].split("-");
					if(imgno.length == 2){
						int from = Integer.parseInt(imgno[0].trim());
						int to = Integer.parseInt(imgno[1].trim());
						cap.setPropagationMode("PROPAGATION_MODE_NONE");
						cap.propagateROI(from, to);
					}
					return;
				}

				getLogger().log(Level.WARNING, "Invalid command option");
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("DEFAULT_CMD_FAIL_MSG"));
				return;
			}

			// Reached for an empty parameter array or for three or more parameters.
			getLogger().log(Level.WARNING, "Invalid command option");
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("DEFAULT_CMD_FAIL_MSG"));
		}catch(Exception ex){
			// Any exception, including a failed number parse, is logged as a warning without a
			// message to the user.
			getLogger().log(Level.WARNING, "Exception during propagate command", ex);
		}
	}
}
