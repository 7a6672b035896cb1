/*
 * Captures what DicomUtils.main prints and checks the header with its field count, a real tag
 * entry, and the zero tag printed for a field that is not a tag.
 */
package com.ge.med.cse.cvf.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DicomUtilsMainTest {

	/** Tag fields print as (group,element): name; fields that are no tag print as (0x0000,0x0000). */
	@Test
	public void mainPrintsTheTagDictionary() {
		// Both standard streams are replaced and restored in finally, so a failure inside main
		// still leaves System.out and System.err as they were.
		PrintStream out0 = System.out, err0 = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// Error output is discarded so that only standard output is inspected.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			DicomUtils.main(new String[0]);
		} finally {
			System.setOut(out0);
			System.setErr(err0);
		}
		String s = out.toString();
		// The count in the header must equal the number of public fields of DicomUtils.
		assertTrue(s, s.startsWith("DicomUtils fields (" + DicomUtils.class.getFields().length + " fields)"));
		assertTrue(s, s.contains("(0x0002,0x0010): TransferSyntaxUID"));
		assertTrue(s, s.contains("(0x0000,0x0000): CT_SOP_CLASS_UID"));
	}
}
