/*
 * Runs DSAImageOp on one-row 8-bit images to check the subtraction of the mask: each output sample
 * is the frame sample minus the mask sample plus the offset, held at 0 when the result is
 * negative.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Subtraction of the mask frame: frame minus mask plus the offset, never below 0.
 */
public class DSAImageOpTest {

	private static BufferedImage gray(int... v) {
		BufferedImage b = new BufferedImage(v.length, 1, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < v.length; i++) {
			b.getRaster().setSample(i, 0, 0, v[i]);
		}
		return b;
	}

	@Test
	public void subtractsTheMaskAroundTheOffset() {
		// 200 − 100 + 128 = 228, 100 − 100 + 128 = 128, and 10 − 200 + 128 = −62, which is held at
		// 0.
		BufferedImage frame = gray(200, 100, 10);
		BufferedImage mask = gray(100, 100, 200);
		BufferedImage out = gray(0, 0, 0);
		new DSAImageOp(mask, 128).execute(frame, out);
		assertEquals(228, out.getRaster().getSample(0, 0, 0));
		assertEquals(128, out.getRaster().getSample(1, 0, 0));
		assertEquals(0, out.getRaster().getSample(2, 0, 0));
	}
}
