/*
 * Turns one custom annotation group on or off for the selected annotation-capable view. It needs
 * exactly two params, "on" or "off" and a 1-based group index. It checks the param count, the
 * image type and the index against the custom groups for that image type. It then updates the
 * screen-wide custom annotation mask in XPDisplayPrefsUtils, applies the group to the view,
 * repaints it, and stores the mask as a client property. Any exception on the way, such as a
 * non-numeric index, is reported to the user as INV_PARAM.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * This action fires when the user clicks on the menu item to toggle the custom
 * annotation
 */
public class XpScreenAnnotGroupAction extends BaseAction {

	/**
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_ANN_GROUP";
	}

	/**
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		TransactionLogName tln = new TransactionLogName(
				"TID=CV_annotationGroup_custom");
		
		try {
			String[] params = getParams();
			AnnotCapable annotCap = getAnnotCapable();
			if (params == null) {
				getLogger().log(Level.WARNING, "Argument missing");
				getLogger().log(UserMessageLevel.USER_MSG,
					com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
				return;
			} else {
				// Exactly two params are needed; fewer gives INSUFF_PARAM and more gives
				// TOO_MANY_PARAM.
				int length = params.length;
				if (length < 2) {
					getLogger().log(Level.WARNING, "Missing some argument");
					getLogger().log(UserMessageLevel.USER_MSG,
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
					return;
				} else if (length > 2) {
					getLogger().log(Level.WARNING, "Too many argument");
					getLogger().log(UserMessageLevel.USER_MSG,
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));
					return;
				}
				String imgType = com.ge.med.cse.cvf.util.CvUtils.getImageTypeKey(annotCap);
				if (imgType == null) {
					getLogger().log(Level.WARNING,
						"{0} SEV5 image type could not be evaluated", tln);
					return;
				}

				boolean onoff = false;
				if (params[0].equalsIgnoreCase("on")) {
					onoff = true;
				} else if (params[0].equalsIgnoreCase("off")) {
					onoff = false;
				} else {
					getLogger().log(Level.WARNING,
						"{0} SEV5 Invalid argument", tln);
					getLogger().log(UserMessageLevel.USER_MSG,
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INV_PARAM"));
					return;
				}

				// The index is 1-based. For example, params "on","2" select groups[1] and the mask
				// bit for position 1.
				int index = Integer.parseInt(params[1]);
				String[] groups = XPDisplayPrefsUtils.
					getCustomAnnotationGroups(annotCap, imgType);
				// An index outside 1..groups.length, or no groups at all, ends the action with
				// only a warning log.
				if ((groups == null) || ((index < 1) || (index > groups.length))) {
					getLogger().log(Level.WARNING,
						"{0} SEV5 NULL Custom groups", tln);
					return;
				}

				// Turning a group on ORs its bit into the screen mask, and turning it off clears
				// that bit. For example, mask 0b0101 with group bit 0b0010 gives 0b0111 for "on",
				// and 0b0101 stays 0b0101 for "off".
				int mask = XPDisplayPrefsUtils
						.getScreenCustomAnnotationLevel();
				if (onoff){
					mask = mask | XPDisplayPrefsUtils
							.getCustomAnnotationGroupMask(index - 1);
				}else{
					mask = mask & ~XPDisplayPrefsUtils.
							getCustomAnnotationGroupMask(index - 1);
				}

				XPDisplayPrefsUtils.updateScreenCustomAnnotationLevel(mask);
				annotCap.setAnnotationItems(new String[] { groups[index - 1] },
						onoff);

				// The cast to JComponent means a view that is not a JComponent throws
				// ClassCastException after the repaint, and that is reported as INV_PARAM.
				annotCap.repaint();
				((JComponent) annotCap).putClientProperty(
					"screen_custom_annotation_level", new Integer(mask));
			}
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Invalid argument", ex);
			getLogger().log(UserMessageLevel.USER_MSG,
				com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("INV_PARAM"));
		}
	}
}
