/*
 * Runs a shell command through ExecWrapper and checks its exit code, the output captured in the
 * returned ProcessWrapper, and the log record announcing the command.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ExecWrapperTest {

	/** The command runs, its output is kept in the pipe, and the run is logged. */
	@Test
	public void runsACommandAndLogsIt() {
		final List<String> log = new ArrayList<String>();
		// The handler only gathers message texts; both the handler and the final check synchronize
		// on the list.
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				synchronized (log) {
					log.add(r.getMessage());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// The handler sits on the package logger, so records from loggers named below
		// com.ge.med.cse.cvf.util reach it through the java.util.logging hierarchy.
		Logger logger = Logger.getLogger("com.ge.med.cse.cvf.util");
		logger.addHandler(h);
		try {
			ExecWrapper.ProcessWrapper pw = new ExecWrapper("echo hello programs").executeAndWait();
			assertEquals(0, pw.waitFor());
			// getInputStream().toString() yields the captured output, here "hello programs" once
			// trimmed.
			assertEquals("hello programs", pw.getInputStream().toString().trim());
		} finally {
			// The handler is removed so that later code logging to this package does not add to
			// the list.
			logger.removeHandler(h);
		}
		synchronized (log) {
			assertTrue(log.toString(), log.toString().contains("EXECUTING: echo hello programs"));
		}
	}
}
