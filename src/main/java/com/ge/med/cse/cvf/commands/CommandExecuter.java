package com.ge.med.cse.cvf.commands;

import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * Runs one action for a typed command. The words after the command name become the action's
 * parameters when it takes them.
 */
public class CommandExecuter {

	private static final Logger logger = Logger.getLogger(CommandExecuter.class.getName());

	protected final Action action;
	protected Capable capable;
	/**
	 * Empty rather than null, so messages never start with "null".
	 */
	protected String modePrefix = "";

	public CommandExecuter(Action action, Capable capable) {
		this.action = action;
		this.capable = capable;
	}

	public void setCapable(Capable capable) {
		this.capable = capable;
	}

	/** Prefix put before the user messages of this command (the current mode). */
	public void setUserMsgModePrefix(String prefix) {
		// Null resets the prefix to empty.
		modePrefix = (prefix == null) ? "" : prefix;
	}

	/** Runs the command; vals[0] is the command name. */
	public void cmdProc(String[] vals) {
		// vals must hold at least the command name. A null action does nothing.
		if (action == null) {
			return;
		}
		// The capable is bound before the enabled check, so the action is checked against the
		// capable it will run on.
		if (action instanceof PlasmaControl && capable != null) {
			((PlasmaControl) action).setCapable(capable);
		}
		if (action instanceof CommandControl) {
			// {"zoom", "2"} gives {"2"}; {"zoom"} alone gives null, clearing earlier parameters.
			// Parameters are set even when the action then turns out disabled.
			String[] params = (vals.length > 1) ? Arrays.copyOfRange(vals, 1, vals.length) : null;
			((CommandControl) action).setParams(params);
		}
		if (!action.isEnabled()) {
			logger.log(UserMessageLevel.USER_MSG, modePrefix + CvUtils.getResourceBundle().getString("INV_CMD") + " \"" + vals[0] + "\"");
			return;
		}
		// The command name becomes the event's action command.
		action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, vals[0]));
	}
}
