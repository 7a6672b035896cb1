/*
 * Runs the loop and oblique batch UIs' main methods and finds the windows they open, then builds a
 * temporary protocol folder tree to check protocol parsing and the save-as-protocol dialog. Both
 * tests skip when no display is available. showing picks a window by title and content class, and
 * field searches a component tree by name. Each test disposes its windows, restores
 * VVBatchProtcolDir and deletes its files in a finally block.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Test;

/** The batch panels' test windows and the save-as-protocol dialog. */
public class BatchPanelsMainTest {

	/**
	 * Both mains title their window Test Batch Rx, so the class of the content pane's first child
	 * tells them apart; null means no such window is showing.
	 */
	private static JFrame showing(String title, Class<?> content) {
		for (Frame x : Frame.getFrames()) {
			if (x.isShowing() && title.equals(x.getTitle())
					&& content.isInstance(((JFrame) x).getContentPane().getComponent(0))) {
				return (JFrame) x;
			}
		}
		return null;
	}

	/**
	 * The search is depth-first and returns the first component with the name, cast to JTextField,
	 * or null when the tree holds none.
	 */
	private static JTextField field(Container c, String name) {
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName())) {
				return (JTextField) k;
			}
			if (k instanceof Container) {
				JTextField t = field((Container) k, name);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test
	public void loopAndObliqueMainsShowTheirDefaults() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		VavLoopBatchUI.main(new String[0]);
		VavObliqueBatchUI.main(new String[0]);
		JFrame loop = showing("Test Batch Rx", VavLoopBatchUI.class);
		JFrame oblique = showing("Test Batch Rx", VavObliqueBatchUI.class);
		try {
			assertNotNull(loop);
			assertNotNull(oblique);
			// The fields are named after their class plus a suffix; the loop panel defaults to 10
			// images and the oblique panel to 1.
			assertEquals("10", field(loop, VavLoopBatchUI.class.getName() + "_numImages").getText());
			assertEquals("1", field(oblique, VavObliqueBatchUI.class.getName() + "_numImagesBox").getText());
		} finally {
			// Only windows that were found are disposed, so a failed lookup does not cause a
			// NullPointerException here.
			if (loop != null) {
				loop.dispose();
			}
			if (oblique != null) {
				oblique.dispose();
			}
		}
	}

	/** The anatomies are the sub-folders of VVBatchProtcolDir holding .flm protocols. */
	@Test
	public void saveAsProtocolDialogListsTheAnatomies() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Head holds a .flm protocol, while Knee holds only a text file, so the two folders
		// exercise both cases.
		File dir = Files.createTempDirectory("protocols").toFile();
		new File(dir, "Head").mkdir();
		new File(dir, "Head/Brain.flm").createNewFile();
		new File(dir, "Knee").mkdir();
		new File(dir, "Knee/notes.txt").createNewFile();
		// The old value is kept so the finally block can restore it or clear the property.
		String old = System.getProperty("VVBatchProtcolDir");
		System.setProperty("VVBatchProtcolDir", dir.getPath());
		SaveAsProtocolDialog d = null;
		try {
			// Parsing runs after the property points at the temporary folder and before the dialog
			// is built, and the dialog's combo box is then checked against the parsed anatomy
			// list.
			CvUtils.parseBatchProtocolFiles();
			d = new SaveAsProtocolDialog(null, "Save as");
			assertEquals("Save as", d.getTitle());
			// The protocol name is the file name without its .flm ending; Knee has no protocols,
			// so its list is null rather than empty.
			assertArrayEquals(new String[] { "Brain" }, CvUtils.getProtocolList("Head"));
			assertNull(CvUtils.getProtocolList("Knee"));
			assertEquals(true, Arrays.asList(CvUtils.getAnatomyList()).contains("Head"));
			assertEquals(d.anatomyCB.getItemCount(), CvUtils.getAnatomyList().length);
			// The dialog starts with no anatomy selected.
			assertNull(d.getSelectedAnatomy());
		} finally {
			if (d != null) {
				d.dispose();
			}
			if (old == null) {
				System.clearProperty("VVBatchProtcolDir");
			} else {
				System.setProperty("VVBatchProtcolDir", old);
			}
			// Files are deleted before their folders, since File.delete does not remove a
			// directory that still has entries.
			new File(dir, "Head/Brain.flm").delete();
			new File(dir, "Knee/notes.txt").delete();
			new File(dir, "Head").delete();
			new File(dir, "Knee").delete();
			dir.delete();
		}
	}
}
