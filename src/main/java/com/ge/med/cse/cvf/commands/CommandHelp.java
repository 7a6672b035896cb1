package com.ge.med.cse.cvf.commands;

import com.ge.med.cse.cvf.log.UserMessageLevel;

import java.util.logging.Logger;

/**
 * The "help" and "?" commands: show the syntax of a command, or name the commands.
 */
public class CommandHelp extends CommandExecuter {

	private static final Logger logger = Logger.getLogger(CommandHelp.class.getName());
	private final CommandObserver observer;

	public CommandHelp(CommandObserver observer) {
		super(null, null);
		this.observer = observer;
	}

	@Override
	public void cmdProc(String[] vals) {
		String msg = (vals.length > 1) ? vals[1] + ": see the command syntax in the help page"
				: "Type a command name, or help <command>";
		logger.log(UserMessageLevel.USER_MSG, modePrefix + msg);
		if (observer != null && vals.length > 1) {
			observer.notify(vals[1]);
		}
	}
}
