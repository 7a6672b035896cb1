package com.ge.med.cse.apps.cdviewer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions no code caught, with the thread's name, so a failing worker does not pass
 * unnoticed. An OutOfMemoryError is also told to the user.
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger logger = Logger.getLogger(ThreadExceptionHandler.class.getName());

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.log(Level.SEVERE, "Uncaught exception in thread " + t.getName(), e);
		e.printStackTrace();
		// A dialog cannot be shown without a display. invokeLater shows it on the event thread
		// whichever thread failed.
		if (e instanceof OutOfMemoryError && !java.awt.GraphicsEnvironment.isHeadless()) {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					javax.swing.JOptionPane.showMessageDialog(null, "Out of memory: close some series and try again.",
							"MediaViewer", javax.swing.JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}
}
