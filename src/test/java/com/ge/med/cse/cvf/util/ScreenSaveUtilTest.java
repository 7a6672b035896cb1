package com.ge.med.cse.cvf.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.InputStream;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The screen save's picture (ScreenSaveUtil, as XpScreenSaveAction calls it).
 */
public class ScreenSaveUtilTest {

	/** A wide port saved into 512x512 keeps its proportions: black above it, white in the middle. */
	@Test
	public void screenCaptureKeepsThePortsProportions() throws Exception {
		JPanel port = new JPanel();
		port.setBackground(Color.WHITE);
		port.setSize(400, 200);
		byte[] b;
		// A 400x200 port scaled to fit 512 wide becomes 512x256, which leaves a band of rows above
		// and below it.
		try (InputStream in = ScreenSaveUtil.getScreenCapture(null, port, 512, 512, null)) {
			b = in.readAllBytes();
		}
		// the RGB pixel data ends the stream; the red of pixel (256, y)
		int pixels = b.length - 512 * 512 * 3;
		// Row 20 lies in the band above the port. Row 256 is at the centre, inside the white port.
		assertEquals(0, b[pixels + (20 * 512 + 256) * 3] & 0xff);
		assertEquals(255, b[pixels + (256 * 512 + 256) * 3] & 0xff);
	}
}
