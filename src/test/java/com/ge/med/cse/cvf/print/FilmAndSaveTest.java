package com.ge.med.cse.cvf.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
 * Film (F1, F2, F3, the film panel of F4) and save (JPEG/PNG, screen save, save state) from the
 * viewer on a copy of the sample CD, through its keys and menus (FilmAndSaveDriver, one JVM of
 * its own). Needs a display (Xvfb).
 */
public class FilmAndSaveTest {

	private static List<String> out;
	private static Path tmp;

	@BeforeClass
	public static void runViewer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File cd = new File(System.getProperty("user.dir"), "stubs/cd");
		Assume.assumeTrue(new File(cd, "DICOMDIR").isFile());
		tmp = Files.createTempDirectory("mvfilm");
		try (Stream<Path> s = Files.walk(cd.toPath())) {
			for (Path f : (Iterable<Path>) s::iterator) {
				Path to = tmp.resolve("cd").resolve(cd.toPath().relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.createDirectories(tmp.resolve("film"));
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.font=ALL-UNNAMED",
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), FilmAndSaveDriver.class.getName(),
				tmp.resolve("cd").toString(), tmp.resolve("film").toString(), tmp.resolve("shot.png").toString()));
		Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true).start();
		out = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String l;
			while ((l = r.readLine()) != null) {
				if (l.matches("^(SHEETS|BRIGHT|PANEL|SAVED|LISTED|NO MENU) .*")) {
					out.add(l);
				}
			}
		}
		assertTrue("viewer ends", p.waitFor(120, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void removeCopy() throws Exception {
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

	/** Share of bright pixels of each sheet of the job. */
	private static int[] bright(String job) {
		String[] v = line("BRIGHT " + job + " ").substring(("BRIGHT " + job + " ").length()).trim().split(" ");
		int[] b = new int[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = Integer.parseInt(v[i]);
		}
		return b;
	}

	@Test
	public void f1FilmsThePortOnOneSheet() {
		assertEquals("SHEETS F1 1", line("SHEETS F1"));
		// the MR image is a bright disc on black
		assertTrue(line("BRIGHT F1"), bright("F1")[0] > 5);
	}

	@Test
	public void f2FilmsTheCellsOfTheLayoutOnOneSheet() {
		assertEquals("SHEETS F2 1", line("SHEETS F2"));
		// four MR images in the cells
		assertTrue(line("BRIGHT F2"), bright("F2")[0] > 5);
	}

	@Test
	public void f3FilmsTheWholeScreenOnOnePage() {
		assertEquals("SHEETS F3 1", line("SHEETS F3"));
		assertTrue(line("BRIGHT F3"), bright("F3")[0] > 5);
	}

	@Test
	public void f4ShowsTheFilmPanelWhoseSeriesFilmsTheRange() {
		assertEquals("PANEL true", line("PANEL "));
		assertEquals("PANEL SELECTED com.ge.med.cse.cvf.cpanels.XpFilmPanel", line("PANEL SELECTED"));
		// images 2 to 6 every 2nd: 2, 4 and 6, one sheet each (format as is)
		assertEquals("SHEETS SERIES 3", line("SHEETS SERIES"));
		for (int b : bright("SERIES")) {
			assertTrue(line("BRIGHT SERIES"), b > 5);
		}
	}

	@Test
	public void saveAsJpegWritesTheSelectedPort() {
		String l = line("SAVED JPEG");
		String[] w = l.split(" ");
		assertEquals(l, w[2], w[4]);
		assertTrue(l, Integer.parseInt(w[6]) > 5);
	}

	@Test
	public void screenSaveAndSaveStateAreListedByANewSession() {
		// the CD's five series, then a screen save (OT) and a saved state (PR) in series 999
		assertTrue(out.toString(), out.contains("LISTED OT 999 1"));
		assertTrue(out.toString(), out.contains("LISTED PR 999 1"));
		assertTrue(out.toString(), out.contains("LISTED MR 1 6"));
	}
}
