/*
 * Starts the panel's own main method, finds its showing frame by title, and checks that the combo
 * box reached through the content pane's first component is named screenPresentationList and is
 * empty; the frame is disposed even when a check fails.
 */
package com.ge.med.cse.cvf.cpanels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.Test;

public class XpScreenPresentationPanelMainTest {

	/** With no virtual screen support given, the window shows an empty screen list. */
	@Test
	public void mainShowsTheEmptyScreenList() {
		// Skipped on a headless VM, where no frame can be shown.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		XpScreenPresentationPanel.main(new String[0]);
		JFrame f = null;
		for (Frame x : Frame.getFrames()) {
			if (x.isShowing() && "XpScreenPresentationPanel".equals(x.getTitle())) {
				f = (JFrame) x;
			}
		}
		assertNotNull(f);
		try {
			XpScreenPresentationPanel p = (XpScreenPresentationPanel) f.getContentPane().getComponent(0);
			JComboBox list = (JComboBox) ((java.awt.Container) p.getComponent(0)).getComponent(1);
			assertEquals("screenPresentationList", list.getName());
			assertEquals(0, list.getItemCount());
		} finally {
			f.dispose();
		}
	}
}
