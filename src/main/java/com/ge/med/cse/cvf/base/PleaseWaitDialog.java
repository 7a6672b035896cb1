/*
 * Builds a non-modal, undecorated dialog with a localized message above an indeterminate progress
 * bar, centred on the parent. It ignores the window close request, so only code can hide it.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Small undecorated, non-modal window asking the user to wait while data is read.
 */
public class PleaseWaitDialog extends JDialog {

	public PleaseWaitDialog(Frame parent) {
		// False makes the dialog non-modal, so showing it does not block the caller that reads the
		// data.
		super(parent, false);
		setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setName("PleaseWaitDialog");
		String text;
		try {
			text = CvUtils.getResourceBundle().getString("PLEASE_WAIT");
		} catch (Exception e) {
			text = "Please wait...";
		}
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(12, 16, 12, 16)));
		panel.add(new JLabel(text, JLabel.CENTER), BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.CENTER);
		setContentPane(panel);
		// Packed before positioning so its size is known when it is centred on the parent.
		pack();
		setLocationRelativeTo(parent);
	}
}
