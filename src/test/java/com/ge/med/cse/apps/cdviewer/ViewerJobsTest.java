package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Annotation levels (toolbar drop down), a key of KeyBoardAction.N, data selector and toolbar
 * on/off and Exit (File menu), help (Help menu) and the SR report of the data selector, from the
 * viewer on the sample CD (ViewerJobsDriver, one JVM of its own). Needs a display (Xvfb).
 */
public class ViewerJobsTest {

	private static List<String> out;
	private static Path tmp;
	private static int exit;

	@BeforeClass
	public static void runViewer() throws Exception {
		ViewerDriver.sampleCd();
		tmp = Files.createTempDirectory("mvjobs");
		out = new ArrayList<String>();
		// casts failing in the project's own classes (AWT's image fetcher may race on scaled icons)
		exit = ViewerDriver.runChild(tmp, 120, l -> l.matches(
				"^(ANNOT|XA|KEY|DATASELECTOR|TOOLBAR|HELP|SR|CUSTOM|LARGEFONT|XREF|TEXTPAGE|NO MENU|NOT EXITED) .*")
				|| l.contains("UnsupportedOperationException") || l.contains("ClassCastException") && l.contains("com.ge."), out,
				ViewerJobsDriver.class.getName(), ViewerDriver.copyCd(tmp.resolve("cd")).toString());
	}

	@AfterClass
	public static void removeTmp() throws Exception {
		ViewerDriver.deleteTree(tmp);
	}

	private static String line(String prefix) {
		return ViewerDriver.line(out, prefix);
	}

	@Test
	public void annotationLevelsFromTheToolbar() {
		// corner texts shown, acquisition parameters shown
		assertEquals("ANNOT None false false", line("ANNOT None"));
		assertEquals("ANNOT Full true true", line("ANNOT Full"));
		assertEquals("ANNOT Partial true false", line("ANNOT Partial"));
	}

	@Test
	public void xaImagesTakeTheirOwnStyle() {
		// the style configured for XA (OECApStyle) has its View_Parameters group as number 18
		assertEquals("XA 18 None false", line("XA 18 None"));
		assertEquals("XA 18 Partial true", line("XA 18 Partial"));
	}

	@Test
	public void keyOfKeyBoardActionInvertsTheImage() {
		String[] f = line("KEY I").split(" ");
		assertTrue(out.toString(), Integer.parseInt(f[2]) > 0);
		assertEquals(0, Integer.parseInt(f[3]));
	}

	@Test
	public void menusHideAndShowAndHelpShowsThePage() {
		assertEquals("DATASELECTOR true true", line("DATASELECTOR"));
		assertEquals("TOOLBAR true true", line("TOOLBAR"));
		// The page must be showing and its editor must hold a non-empty document.
		assertTrue(out.toString(), line("HELP").startsWith("HELP true ") && !line("HELP").equals("HELP true 0"));
	}

	@Test
	public void annotationPanelsOfTheViewMenuChooseCustomGroups() {
		// Patient, Parameters, partial shown: custom shows both groups, then without Patient
		assertEquals("CUSTOM all true true false", line("CUSTOM all"));
		assertEquals("CUSTOM nopatient false true false", line("CUSTOM nopatient"));
		assertEquals("LARGEFONT true", line("LARGEFONT"));
		// By the output filter, only ClassCastExceptions naming com.ge. classes can appear here.
		assertTrue(out.toString(), out.stream().noneMatch(l -> l.contains("ClassCastException")));
	}

	@Test
	public void crossReferenceAndTextPageFromTheToolsMenu() {
		// the coronal series of the other port: one cross reference ROI on the axial image
		assertEquals("XREF 1", line("XREF"));
		assertEquals("TEXTPAGE true", line("TEXTPAGE"));
	}

	@Test
	public void loadsLockTheDicomdirObjectsWithoutError() {
		assertTrue(out.toString(), out.stream().noneMatch(l -> l.contains("UnsupportedOperationException")));
	}

	@Test
	public void srObjectShowsItsReportRemovedAtExit() {
		String sr = line("SR ");
		assertTrue(sr, sr.startsWith("SR 1 Diagnostic Imaging Report Patient DOE JANE"));
		assertTrue(sr, sr.contains("Finding: Small nodule in the right upper lobe, unchanged."));
		assertTrue(sr, sr.contains("Diameter: 6.5 mm"));
		assertTrue(sr, sr.contains("Finding Site: Lung"));
		// Exit ends the viewer, and the report page goes with it
		assertEquals(out.toString(), 0, exit);
		String[] left = new File(tmp.toFile(), "MediaViewer/SR").list();
		// A missing folder counts as empty.
		assertEquals(0, left == null ? 0 : left.length);
	}
}
