/*
 * Each triggering of this action asks the callback given at construction to store its panel's
 * choices.
 */
package com.ge.med.cse.cvf.prefs;

import com.ge.med.cse.cvf.base.BaseAction;

import java.awt.event.ActionEvent;

/**
 * The Save button of a preferences panel: stores the panel's choices.
 */
public class XpSavePrefsAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	private final XpIPrefsCallBack callBack;

	public XpSavePrefsAction(XpIPrefsCallBack callBack) {
		super();
		this.callBack = callBack;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// With a null callback the action does nothing instead of throwing.
		if (callBack != null) {
			callBack.sync();
		}
	}

	@Override
	protected String getName() {
		return "XP_SAVE_PREFS";
	}
}
