package com.garberex.dicom.scu;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** main reports what stops it on standard output and returns. */
public class CStoreSCUFactoryTest {

	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CStoreSCUFactory.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void tooFewArgumentsAndTheLicenceCheckStopIt() {
		String s = run("127.0.0.1");
		// With one argument, main reports the index exception in its output instead of throwing.
		assertTrue(s, s.contains("ArrayIndexOutOfBoundsException"));

		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Walks up from the working directory to find the stubs, so the test also runs from a
		// module folder.
		while (dir != null && !new File(dir, "stubs/cd/DICOMDIR").isFile()) {
			dir = dir.getParentFile();
		}
		File img = new File(dir, "stubs/cd/DICOM/PAT1/STD1/SER1/IMG1");
		// the file is read before any association is opened, so only the loopback address is named
		s = run("127.0.0.1", "11112", "SCU", "STORESCP", img.getPath());
		assertTrue(s, s.contains("licence"));
	}
}
