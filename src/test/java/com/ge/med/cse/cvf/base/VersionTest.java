/*
 * Redirects System.out while version.main runs and checks the single printed line; the original
 * stream is restored in finally.
 */
package com.ge.med.cse.cvf.base;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainPrintsTheVersionOfItsProperties() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			version.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("CoreViewer version =1.0", out.toString().trim());
	}
}
