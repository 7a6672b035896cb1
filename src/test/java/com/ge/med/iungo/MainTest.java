/*
 * Runs the application's main method and checks that the new window titled "iungo ..." repeats its
 * title in its first label; the test is skipped when there is no display.
 */
package com.ge.med.iungo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Assume;
import org.junit.Test;

public class MainTest {

	/** Without the test driver the window shows the build string. */
	@Test
	public void mainShowsTheBuildString() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Frames already open are recorded so that only a window created by main is examined.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Main.main(new String[0]);
		JFrame f = null;
		for (Frame x : Frame.getFrames()) {
			if (!before.contains(x) && x.getTitle().startsWith("iungo ")) {
				f = (JFrame) x;
			}
		}
		assertNotNull(f);
		try {
			JLabel l = (JLabel) f.getContentPane().getComponent(0);
			assertTrue(l.getText(), l.getText().equals(f.getTitle()));
		} finally {
			// The window is disposed in finally, so a failed check still closes it.
			f.dispose();
		}
	}
}
