package com.ge.med.cse.cvf.commands;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * The "help" and "?" commands: "help" names the commands of the shell, "help <command>" shows the
 * syntax of that command (its action's COMMAND_SYNTAX) and puts the command on the command line.
 */
public class CommandHelp extends CommandExecuter {

	private static final Logger logger = Logger.getLogger(CommandHelp.class.getName());
	private final CommandObserver observer;
	private final Map<String, CommandExecuter> commands;

	/**
	 * @param commands the commands of the shell by name (this one among them).
	 */
	public CommandHelp(CommandObserver observer, Map<String, CommandExecuter> commands) {
		// No action: this executer only answers help requests.
		super(null, null);
		this.observer = observer;
		this.commands = commands;
	}

	@Override
	public void cmdProc(String[] vals) {
		// The command name alone lists the commands.
		if (vals.length == 1) {
			// A TreeSet sorts the names; every name mapped to this executer, such as both "help"
			// and "?", is left out.
			TreeSet<String> names = new TreeSet<String>();
			for (Map.Entry<String, CommandExecuter> e : commands.entrySet()) {
				if (e.getValue() != this) {
					names.add(e.getKey());
				}
			}
			logger.log(UserMessageLevel.USER_MSG, modePrefix + "Commands: " + String.join(" ", names)
					+ " (help <command> shows its syntax)");
			return;
		}
		// Only the first word after "help" is used; any further words are ignored.
		CommandExecuter ce = commands.get(vals[1]);
		// Commands without an action, this one included, count as invalid here.
		if (ce == null || ce.action == null) {
			logger.log(UserMessageLevel.USER_MSG, modePrefix + CvUtils.getResourceBundle().getString("INV_CMD") + " \"" + vals[1] + "\"");
			return;
		}
		Object syntax = ce.action.getValue(BaseAction.COMMAND_SYNTAX);
		// The command's own name is shown when its action gives no syntax.
		logger.log(UserMessageLevel.USER_MSG, modePrefix + (syntax != null ? syntax : vals[1]));
		if (observer != null) {
			// Puts the named command on the command line.
			observer.notify(vals[1]);
		}
	}
}
