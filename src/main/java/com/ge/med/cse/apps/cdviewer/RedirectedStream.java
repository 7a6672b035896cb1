package com.ge.med.cse.apps.cdviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Sends standard output and error to MediaViewer.log in the viewer's temporary folder, so a
 * viewer started from the CD leaves its messages there. SR_TMP_DIR is where SR reports are
 * written.
 */
public final class RedirectedStream {

	/** The viewer's folder under the system temporary folder. */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir") + File.separator + "MediaViewer";
	/** Folder of the HTML files made from SR objects. */
	public static final String SR_TMP_DIR = TMP_DIR + File.separator + "SR";

	private RedirectedStream() {
	}

	/**
	 * Redirects both streams to TMP_DIR/MediaViewer.log (replaced on each start). When the file
	 * cannot be opened the streams stay as they were.
	 */
	public static synchronized void initRedirect() {
		try {
			File dir = new File(TMP_DIR);
			dir.mkdirs();
			// The file is overwritten on each start. Autoflush keeps the log complete when the
			// viewer ends through System.exit.
			PrintStream ps = new PrintStream(new FileOutputStream(new File(dir, "MediaViewer.log"), false), true, "UTF-8");
			System.setOut(ps);
			System.setErr(ps);
		} catch (Exception e) {
			// If the file cannot be opened, setErr was not reached, so this prints to the original
			// error stream.
			e.printStackTrace();
		}
	}
}
