package com.ge.med.cse.cvf.log;

import java.awt.Container;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A component that shows user messages. Creating one registers it with the user message
 * handler of the root logger (installed there when missing) and makes it the active one;
 * {@link #setActive()} makes it active again later (for example when it is shown).
 */
public abstract class UserMsgUI {

	private UserMessageHandler handler = null;

	protected UserMsgUI() {
		Logger root = LogManager.getLogManager().getLogger("");
		// If several user message handlers are installed, the last one found is used.
		for (Handler h : root.getHandlers()) {
			if (h instanceof UserMessageHandler) {
				handler = (UserMessageHandler) h;
			}
		}
		if (handler == null) {
			handler = new UserMessageHandler();
			// Installed only once; later instances find this handler on the root logger.
			root.addHandler(handler);
		}
		handler.registerCallBack(this);
		// The newest instance becomes the active one.
		handler.setActiveCallBack(this);
	}

	/** Makes this the UI that shows the user messages. */
	public void setActive() {
		if (handler != null) {
			handler.setActiveCallBack(this);
		}
	}

	/** The component that displays the messages. */
	public abstract Container getComponent();

	/** Shows the message of the record. */
	public abstract void publish(LogRecord record);

	/**
	 * Does nothing; subclasses may override it.
	 */
	public void flush() {
	}

	public void close() {
	}

	/** Stops receiving messages. */
	public void dispose() {
		if (handler != null) {
			// Only unregisters this instance; the handler stays on the root logger.
			handler.removeCallBack(this);
		}
	}
}
