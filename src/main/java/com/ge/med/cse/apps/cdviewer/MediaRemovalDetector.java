package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Watches the DICOMDIR of the repository (the CD). When it disappears (the disc was taken out)
 * the user is warned and the viewer exits. Nothing is watched when no DICOMDIR is there at start.
 * It sits invisibly on the window's layered pane and checks every mv.media.check.interval ms
 * (default 2000) while it is showing.
 */
public class MediaRemovalDetector extends JComponent {

	private static final long serialVersionUID = 1L;
	private final File dicomdir;
	private final Timer timer;
	private boolean warned = false;

	public MediaRemovalDetector() {
		setName("MediaRemovalDetector");
		// The size is zero and the component hidden. It only carries the timer and a window
		// ancestor for the dialog.
		setBounds(0, 0, 0, 0);
		setVisible(false);
		File repo = new File(System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir", ".")));
		dicomdir = find(repo);
		// A value that is not numeric throws here and the detector is not created.
		int interval = Integer.parseInt(CvPropertiesManager.getProperty("mv.media.check.interval", "2000").trim());
		timer = new Timer(interval, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				check();
			}
		});
		// Without a DICOMDIR at start the timer never runs and isMediaPresent stays true.
		if (dicomdir != null) {
			timer.start();
		}
	}

	private static File find(File repo) {
		// Both spellings are tried for case-sensitive file systems.
		for (String n : new String[] { "DICOMDIR", "dicomdir" }) {
			File f = new File(repo, n);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	/** True while the watched DICOMDIR is readable. */
	boolean isMediaPresent() {
		return dicomdir == null || (dicomdir.isFile() && dicomdir.canRead());
	}

	private void check() {
		// warned stops a second dialog if a tick is already queued when the first one fires.
		if (warned || isMediaPresent()) {
			return;
		}
		warned = true;
		// The timer is stopped before the modal dialog, so no checks pile up while it is open.
		timer.stop();
		String msg;
		String title;
		try {
			msg = CvUtils.getResourceBundle().getString("MEDIA_REMOVED");
			title = CvUtils.getResourceBundle().getString("MEDIA_VIEWER_TITLE");
		} catch (Exception e) {
			msg = "The media was removed. MediaViewer will close.";
			title = "MediaViewer";
		}
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg, title, JOptionPane.WARNING_MESSAGE);
		// The viewer exits only after the user closes the dialog.
		System.exit(0);
	}
}
