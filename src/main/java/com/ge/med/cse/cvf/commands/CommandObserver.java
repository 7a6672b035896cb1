package com.ge.med.cse.cvf.commands;

/**
 * Told the text of a command so it can show it (the command line).
 */
public interface CommandObserver {

	/**
	 * command is a command name, as typed.
	 */
	void notify(String command);
}
