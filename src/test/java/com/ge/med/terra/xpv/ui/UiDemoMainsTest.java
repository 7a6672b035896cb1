/*
 * Opens the demo windows of TitlePanel and PaletteComboButton, plus a palette combo built by hand,
 * on a real display; each test is skipped when headless. The frame the demo creates is found by
 * comparing Frame.getFrames() before and after main runs. Popups are opened on the event dispatch
 * thread with invokeAndWait, and the tests check the row count and height of each popup. Every
 * frame is disposed in finally, so a failed assertion leaves no window open.
 */
package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.Assume;
import org.junit.Test;

/** The demo windows of the palette combo button and the title panel. */
public class UiDemoMainsTest {

	@Test
	public void titlePanelFrameShowsItsTitle() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame f = TitlePanel.testFrame(new String[0]);
		try {
			assertTrue(f.isShowing());
			assertEquals("Hello", ((TitlePanel) f.getContentPane()).getTitle());
		} finally {
			f.dispose();
		}
	}

	/** A text palette of eight buttons and an icon palette of two. */
	@Test
	public void paletteComboButtonMainShowsTwoPalettes() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Frames that exist before main runs; the frame main creates is the one not in this list.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		PaletteComboButton.main(new String[0]);
		// An empty task run with invokeAndWait returns only after the events queued before it have
		// been handled, so any window work that main posted to the event thread is done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		JFrame f = null;
		// If several new JFrames exist, the loop keeps the last one found.
		for (Frame x : Frame.getFrames()) {
			if (!before.contains(x) && x instanceof JFrame) {
				f = (JFrame) x;
			}
		}
		assertNotNull(f);
		try {
			// The test expects the content pane's first child to hold the text palette and then
			// the icon palette.
			Container top = (Container) f.getContentPane().getComponent(0);
			assertEquals(8, ((PaletteComboButton) top.getComponent(0)).getItemCount());
			assertEquals(2, ((PaletteComboButton) top.getComponent(1)).getItemCount());
			// the arrow opens a popup with a row for each button
			final PaletteComboButton text = (PaletteComboButton) top.getComponent(0);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					text.setPopupVisible(true);
				}
			});
			// The test expects the combo's UI to keep its popup under this client property.
			JPopupMenu popup = (JPopupMenu) text.getClientProperty("ComboBox.popup");
			assertTrue(popup.isShowing());
			assertEquals(8, ((ComboPopup) popup).getList().getVisibleRowCount());
			// Integer arithmetic: each of the 8 rows must average at least half the button's
			// height. For a 30-pixel button, 8 * 30 / 2 = 120 pixels.
			assertTrue(popup.getHeight() >= 8 * text.getHeight() / 2);
		} finally {
			f.dispose();
		}
	}

	/** Buttons added after the popup was made get a row each as well. */
	@Test
	public void palettePopupHasARowForButtonsAddedLater() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Maps the "PaletteComboBoxUI" key to CuiPaletteComboBoxUI in the look-and-feel defaults
		// before the button below is created.
		UIManager.getLookAndFeelDefaults().put("PaletteComboBoxUI", CuiPaletteComboBoxUI.class.getName());
		final JFrame f = new JFrame();
		final PaletteComboButton b = new PaletteComboButton(new Object[] {new JButton("One")});
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Items are added on the event thread after construction and before the popup
					// is shown. A visible row count of 3 shows that the popup also counts the
					// items added later.
					b.addItem(new JButton("Two"));
					b.addItem(new JButton("Three"));
					f.getContentPane().add(b);
					f.pack();
					f.setVisible(true);
					b.setPopupVisible(true);
				}
			});
			JPopupMenu popup = (JPopupMenu) b.getClientProperty("ComboBox.popup");
			assertEquals(3, ((ComboPopup) popup).getList().getVisibleRowCount());
			assertTrue(popup.getHeight() >= 3 * b.getHeight() / 2);
		} finally {
			f.dispose();
		}
	}
}
