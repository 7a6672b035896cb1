/*
 * Shows multiview image-load progress as a bar with its value painted as text, driven by the
 * TaskMonitor callbacks. taskBegin resets the bar, sizes it and makes it visible; taskProgress
 * moves the value; taskDone empties and hides it. Each callback queues its Swing changes with
 * invokeLater, so the monitored task can report from any thread.
 */
package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.idc.TaskMonitor;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Class responsible for loading progress in multiview
 *
 */
public class MVImageLoadProgress extends JProgressBar implements TaskMonitor {

	
	MVImageLoadProgress() {
		setName("MV_ProgressBar");
		setStringPainted(true);
		LookAndFeelUtil.apply_LnF_CSS_onComp(this, "progress.bar.css.class");
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.idc.TaskMonitor#taskBegin(java.lang.String, int)
	 */
	@Override
	public void taskBegin(final String taskName, final int totalWork) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setValue(0);
				// totalWork becomes the maximum, and later units are read against it: 40 of 200
				// paints as 20%.
				setMaximum(totalWork);
				setVisible(true);
			}
		});
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.idc.TaskMonitor#taskDone(java.lang.String)
	 */
	@Override
	public void taskDone(final String taskName) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Zeroing before hiding leaves the bar empty when the next task shows it again.
				setValue(0);
				setVisible(false);
			}
		});
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.idc.TaskMonitor#taskFailed(java.lang.String,
	 * java.lang.String, java.lang.Exception)
	 */
	@Override
	public void taskFailed(final String taskName, final String reason,
			final Exception e) {
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ge.med.idc.TaskMonitor#taskProgress(java.lang.String, int)
	 */
	@Override
	public void taskProgress(final String taskName, final int units) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// units is an absolute position, not an increment; revalidate and repaint refresh
				// the painted string straight away.
				setValue(units);
				revalidate();
				repaint();
			}
		});
	}
	
	public void resetProgress(){
		// Unlike the callbacks, this sets the value directly on the calling thread.
		setValue(0);
	}
}
