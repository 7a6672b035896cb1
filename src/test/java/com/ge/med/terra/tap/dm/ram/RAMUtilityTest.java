package com.ge.med.terra.tap.dm.ram;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RAMUtilityTest {

	/** main counts the patient tags: name, id, birth date, sex, birth time, comment. */
	@Test
	public void mainPrintsThePatientTagCount() {
		// System.out is put back in finally, so later tests print normally even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			RAMUtility.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(), out.toString().contains("tag value = 6"));
	}
}
