package com.ge.med.cse.cvf.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Typed commands of the XPVApp shell (Command.Group.N) on the sample CD's axial CT: window level,
 * annotation levels, cross-reference lines of the coronal series and its reference image, a user
 * annotation and the series text page (XPVAppCommandDriver, one JVM of its own). Needs a display (Xvfb).
 */
public class XPVAppCommandTest {

	private static List<String> out;
	private static Path tmp;

	@BeforeClass
	public static void runShell() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File cd = new File(System.getProperty("user.dir"), "stubs/cd");
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
		tmp = Files.createTempDirectory("xpvapp");
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.font=ALL-UNNAMED",
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
				"-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"),
				XPVAppCommandDriver.class.getName(), cd.getAbsolutePath()));
		Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true).start();
		out = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String l;
			while ((l = r.readLine()) != null) {
				if (l.matches("^(LEVEL|CORNER|ROIS|REFIMAGE|USERANNOS|TEXTPAGE) .*")) {
					out.add(l);
				}
			}
		}
		assertTrue("shell ends", p.waitFor(120, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void removeTmp() throws Exception {
		if (tmp != null) {
			try (Stream<Path> s = Files.walk(tmp)) {
				s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	private static String line(String prefix) {
		for (String l : out) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		return out.toString();
	}

	@Test
	public void windowLevelCommand() {
		assertEquals("LEVEL 100", line("LEVEL"));
	}

	@Test
	public void annotationLevelCommands() {
		assertEquals("CORNER annno 0 PARAMETERS false", line("CORNER annno"));
		assertTrue(line("CORNER annpart"), line("CORNER annpart").matches("CORNER annpart [1-9][0-9]* PARAMETERS false"));
		assertTrue(line("CORNER annfull"), line("CORNER annfull").matches("CORNER annfull [1-9][0-9]* PARAMETERS true"));
	}

	@Test
	public void crossReferenceLinesAndReferenceImage() {
		// a line for each of the 4 coronal slices, cleared, then slice 1 and slice 3 appended
		assertEquals("ROIS xrefadd 1 LINES 4", line("ROIS xrefadd"));
		assertEquals("ROIS xrefclear 0", line("ROIS xrefclear"));
		assertEquals("ROIS xrefappend 1 LINES 2", line("ROIS xrefappend"));
		assertEquals("REFIMAGE refallon true", line("REFIMAGE refallon"));
		assertEquals("REFIMAGE refalloff false", line("REFIMAGE refalloff"));
	}

	@Test
	public void userAnnotationCommand() {
		assertEquals("USERANNOS 1", line("USERANNOS"));
	}

	@Test
	public void seriesTextPageCommand() {
		String tp = line("TEXTPAGE");
		assertTrue(tp, tp.contains("Patient Name: DOE^JANE"));
		assertTrue(tp, tp.contains("Series Description: CHEST AXIAL"));
		// the table: one row per image with location, thickness, kVp, rows and columns
		assertTrue(tp, tp.contains("Image Location Thickness kVp"));
		assertTrue(tp, tp.contains(" 8 -35 5 120 64 64"));
	}
}
