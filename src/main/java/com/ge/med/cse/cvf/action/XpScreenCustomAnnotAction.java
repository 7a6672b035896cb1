/*
 * Switches the selected view to the "custom" annotation level and accepts no params. It reads the
 * screen-wide custom annotation mask, records "custom" as the screen annotation level, applies the
 * items for that mask and image type to the view, and stores the level as a client property before
 * repainting. With no annotation-capable view it only logs.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This action is associated with the check box on the user configuration panel
 * to turn custom annotation on | off.
 */
public class XpScreenCustomAnnotAction extends BaseAction {

	/**
	 * This logger writes the FINEST begin/end lines and the INFO line, while warnings go through
	 * getLogger().
	 */
	Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_CUSTM_ANN";
	}

	/**
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		TransactionLogName tln = new TransactionLogName(
				"TID=CV_annotationlevel_custom");
		AnnotCapable annotCap = getAnnotCapable();
		String[] params = getParams();
		if (annotCap != null) {
			// Any param makes the action invalid; the params are cleared so they do not affect the
			// next call.
			if ((params != null) && (params.length > 0)) {
				getLogger().log(Level.WARNING, "Invalid argument.");
				getLogger().log(UserMessageLevel.USER_MSG,
					com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INV_PARAM"));
				setParams(null);
			} else {
				logger.log(Level.FINEST, "{0} begin", tln);
				String imgType = com.ge.med.cse.cvf.util.CvUtils.getImageTypeKey(annotCap);
				if (imgType == null) {
					getLogger().log(Level.WARNING,
						"{0} SEV5 image type could not be evaluated", tln);
					return;
				}
				// The current mask is read here and applied as is, so the groups the user had
				// already switched on reappear at the custom level.
				int cmask = XPDisplayPrefsUtils
						.getScreenCustomAnnotationLevel();
				XPDisplayPrefsUtils.updateScreenAnnotationLevel("custom");
				XPDisplayPrefsUtils.setCustomAnnotItems(annotCap, imgType,
						cmask);

				// The client property is set only when the capable object is an XPscreen or an
				// XpViewport; for any other type this step is skipped.
				if (getCapable() instanceof XPscreen) {
					((XPscreen) getCapable()).putClientProperty(
						"screen_annotation_level", "custom");
				} else if (getCapable() instanceof XpViewport) {
					((XpViewport) getCapable()).putClientProperty(
						"screen_annotation_level", "custom");
				}
				annotCap.repaint();
				logger.log(Level.FINEST, "{0} end", tln);
			}
		} else {
			// Without an annotation-capable view nothing changes, and the user sees no message.
			logger.log(Level.INFO, "{0} SEV5 not annotation capable", tln);
		}
	}
}
