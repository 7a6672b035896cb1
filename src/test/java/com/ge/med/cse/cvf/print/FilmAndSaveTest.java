package com.ge.med.cse.cvf.print;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Film (F1, F2, F3, the film panel of F4, the text page) and save (JPEG/PNG, screen save, save
 * state, the text page) from the viewer on a copy of the sample CD, through its keys and menus
 * (FilmAndSaveDriver, one JVM of its own). Needs a display (Xvfb).
 */
public class FilmAndSaveTest {

	private static List<String> out;
	private static Path tmp;

	@BeforeClass
	public static void runViewer() throws Exception {
		ViewerDriver.sampleCd();
		tmp = Files.createTempDirectory("mvfilm");
		// Saves write into the CD folder, so the viewer runs on a copy in a temporary folder that
		// is removed afterwards.
		ViewerDriver.copyCd(tmp.resolve("cd"));
		Files.createDirectories(tmp.resolve("film"));
		out = new ArrayList<String>();
		// The driver runs in a JVM of its own. Only lines with these prefixes are kept, so every
		// prefix the driver prints must be listed here.
		ViewerDriver.runChild(tmp, 120, l -> l.matches("^(SHEETS|BRIGHT|GREEN|PANEL|SAVED|LISTED|MIROI|TEXTPAGE|NO MENU) .*"), out,
				FilmAndSaveDriver.class.getName(), tmp.resolve("cd").toString(), tmp.resolve("film").toString(),
				tmp.resolve("shot.png").toString());
	}

	@AfterClass
	public static void removeCopy() throws Exception {
		ViewerDriver.deleteTree(tmp);
	}

	private static String line(String prefix) {
		return ViewerDriver.line(out, prefix);
	}

	/** Share of bright pixels of each sheet of the job. */
	private static int[] bright(String job) {
		return values("BRIGHT " + job + " ");
	}

	/** The numbers of the line with that prefix. */
	private static int[] values(String prefix) {
		// The driver writes one space before each number, so the rest of the line splits into
		// numbers.
		String[] v = line(prefix).substring(prefix.length()).trim().split(" ");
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
	public void f1F2AndF3FilmTheRoiOfTheScreen() {
		for (String job : new String[] { "F1", "F2", "F3" }) {
			// More than 50 green pixels on the first sheet of each job.
			assertTrue(line("GREEN " + job), values("GREEN " + job + " ")[0] > 50);
		}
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
		// Checks every sheet of the series, not only the first.
		for (int b : bright("SERIES")) {
			assertTrue(line("BRIGHT SERIES"), b > 5);
		}
	}

	@Test
	public void saveAsJpegWritesTheSelectedPort() {
		String l = line("SAVED JPEG");
		// The line reads "SAVED JPEG WxH port WxH bright N": word 2 is the saved size, word 4 the
		// port's, word 6 the bright share.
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

	@Test
	public void miroiGraphScreenSaveAddsAnImageOfTheChartToTheStudy() {
		// after the port's screen save in series 999, the 512 x 512 chart
		assertEquals(out.toString(), 2, out.stream().filter(l -> l.equals("MIROI OT 999 512x512")).count());
	}

	@Test
	public void textPageFilmHasTheColumnHeadings() {
		// pixels of the headings' background (the row of Image, Location, ...) on the sheet
		assertTrue(line("TEXTPAGE FILM"), values("TEXTPAGE FILM headings ")[0] > 1000);
	}

	@Test
	public void textPageScreenSaveHasTheText() {
		// bright (text) pixels of the saved picture, not one grey
		assertTrue(line("TEXTPAGE SAVE"), values("TEXTPAGE SAVE text ")[0] > 1000);
	}
}
