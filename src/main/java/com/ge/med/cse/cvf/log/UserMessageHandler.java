package com.ge.med.cse.cvf.log;

import com.ge.med.cse.cvf.util.CvUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class UserMessageHandler extends Handler {

	/**
	 * A set, so registering the same UI twice keeps one entry.
	 */
	private HashSet<UserMsgUI> registeredcb = new HashSet<UserMsgUI>();
	private UserMsgUI activeCallBack;

	public UserMessageHandler() {
		try {
			// The filter class is named in the logging configuration as "<this class name>.filter"
			// and built with its no-arg constructor; any failure is printed and no filter is set.
			String strFilter = LogManager.getLogManager().getProperty(getClass().getName() + ".filter");
			if (strFilter != null) {
				setFilter((Filter) CvUtils.getClass(strFilter).newInstance());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void registerCallBack(UserMsgUI cb) {
		registeredcb.add(cb);
	}

	void setActiveCallBack(UserMsgUI cb) {
		activeCallBack = cb;
	}

	public void removeCallBack(UserMsgUI cb) {
		registeredcb.remove(cb);
		// Clearing it stops records reaching a removed UI.
		if (activeCallBack == cb) {
			activeCallBack = null;
		}
	}

	// our implementation of handler functions
	@Override
	public void close() throws SecurityException {
		// Close goes to every registered UI, while publish and flush go only to the active one;
		// one failing close does not stop the rest.
		Iterator<UserMsgUI> iter = registeredcb.iterator();
		while (iter.hasNext()) {
			try {
				iter.next().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void flush() {
		if (activeCallBack != null) {
			activeCallBack.flush();
		}

	}

	@Override
	public void publish(LogRecord record) {
		if (activeCallBack != null && isLoggable(record)) {
			activeCallBack.publish(record);
		}
	}

	@Override
	/**
	 * We can really have customized implementation of is loggable, we can use this to send different messages from different modules to different ui handlers.
	 */
	public boolean isLoggable(LogRecord record) {
		// if we specified our own filter use it.
		if (getFilter() != null) {
			// A configured filter replaces the level test entirely.
			return getFilter().isLoggable(record);
		}
		// Only records at exactly USER_MSG level pass, not higher levels.
		return (record.getLevel().intValue() == UserMessageLevel.USER_MSG.intValue());
	}

}
