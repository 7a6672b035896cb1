package com.ge.med.cse.cvf.log;

import java.util.logging.Level;

/**
 * Log level of the messages shown to the user in the message area. It lies between INFO and
 * WARNING, so such records also reach the ordinary log.
 */
public class UserMessageLevel extends Level {

	private static final long serialVersionUID = 1L;

	/**
	 * 850 lies between INFO (800) and WARNING (900), so handlers set to INFO also publish these
	 * records.
	 */
	public static final Level USER_MSG = new UserMessageLevel("USER_MSG", 850);

	protected UserMessageLevel(String name, int value) {
		super(name, value);
	}
}
