/*
 * Shows the most recent user message in a read-only, word-wrapped text area and clears it when a
 * Swing Timer fires. publish stops the timer, works out the timeout, restarts the timer if the
 * timeout is positive, and sets the text on the event dispatch thread. actionPerformed clears the
 * text when the timer fires. Showing the component calls setActive.
 */
package com.ge.med.cse.cvf.log;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.logging.LogRecord;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class SimpleUsrMsgUI extends UserMsgUI implements ActionListener, ComponentListener {
	protected Timer timer;
	private JTextArea comp = new JTextArea(3, 1);
	/**
	 * Read once, when the class is loaded; the default is 10000 ms.
	 */
	private static final int defaultTimeout = Integer.parseInt(CvPropertiesManager.getProperty(
			"cvf.SimpleUsrMsgUI.defaulttimeout", "10000"));

	public SimpleUsrMsgUI() {
		comp.setEditable(false);
		comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		comp.setFocusable(false);
		comp.setLineWrap(true);
		comp.setWrapStyleWord(true);
		comp.setName("userMessageTextBox");
		comp.setBackground(UIManager.getColor("P8"));
		comp.setOpaque(true);
		timer = new Timer(defaultTimeout, this);
	}

	@Override
	public Container getComponent() {
		return comp;
	}

	@Override
	public void publish(final LogRecord record) {
		Object[] params = record.getParameters();

		// Stopping the timer first keeps an earlier message's pending clear from wiping this one.
		// This matters when the new timeout is not positive and the timer is not restarted.
		timer.stop();
		// the first parameter may override the timeout as "MSGUITIMEOUT=<millis>"
		int timeout = defaultTimeout;
		if (params != null && params.length > 0) {
			if (params[0] instanceof String) {
				if (((String) params[0]).startsWith("MSGUITIMEOUT=")) {
					try {
						// "MSGUITIMEOUT=3000" gives 3000 ms; a value that cannot be parsed keeps
						// the default.
						timeout = Integer.parseInt(((String) params[0]).split("=")[1]);
					} catch (Exception ex) {
					}
				}
			}
		}

		// A timeout of zero or less leaves the timer stopped, so the message stays until the next
		// publish.
		if (timeout > 0) {
			timer.setDelay(timeout);
			timer.restart();
		}

		// Off the event thread, the text changes later through invokeLater, so it may appear after
		// publish has returned.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					comp.setText("");
					comp.setText(record.getMessage());
				}
			});
		} else {
			comp.setText("");
			comp.setText(record.getMessage());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		comp.setText("");
	}

	@Override
	public void componentShown(ComponentEvent e) {
		setActive();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void dispose() {
		// Setting timer to null makes a second dispose skip this block.
		if (timer != null) {
			timer.stop();
			timer.removeActionListener(this);
			timer = null;
		}
		super.dispose();
	}
}
