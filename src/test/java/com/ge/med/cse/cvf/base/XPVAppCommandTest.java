package com.ge.med.cse.cvf.base;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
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
 * Typed commands of the XPVApp shell (Command.Group.N) on the sample CD's axial CT: window level,
 * annotation levels and groups, cross-reference lines of the coronal series and its reference
 * image, a user annotation, the series text page and help (XPVAppCommandDriver, one JVM of its
 * own). Needs a display (Xvfb).
 */
public class XPVAppCommandTest {

	private static List<String> out;
	private static Path tmp;

	@BeforeClass
	public static void runShell() throws Exception {
		File cd = ViewerDriver.sampleCd();
		tmp = Files.createTempDirectory("xpvapp");
		out = new ArrayList<String>();
		// Only lines starting with one of these prefixes are kept in out, so a new kind of driver
		// line needs its prefix added here before line() can find it.
		ViewerDriver.runChild(tmp, 120, l -> l.matches("^(LEVEL|CORNER|ANNGROUP|ROIS|REFIMAGE|USERANNOS|TEXTPAGE|HELP) .*"), out,
				XPVAppCommandDriver.class.getName(), cd.getAbsolutePath());
	}

	@AfterClass
	public static void removeTmp() throws Exception {
		ViewerDriver.deleteTree(tmp);
	}

	private static String line(String prefix) {
		return ViewerDriver.line(out, prefix);
	}

	@Test
	public void windowLevelCommand() {
		assertEquals("LEVEL 100", line("LEVEL"));
	}

	@Test
	public void annotationLevelCommands() {
		assertEquals("CORNER annno 0 PARAMETERS false", line("CORNER annno"));
		// The part and full levels are checked only for a positive count; the exact numbers are
		// not pinned, but only the full level turns PARAMETERS on.
		assertTrue(line("CORNER annpart"), line("CORNER annpart").matches("CORNER annpart [1-9][0-9]* PARAMETERS false"));
		assertTrue(line("CORNER annfull"), line("CORNER annfull").matches("CORNER annfull [1-9][0-9]* PARAMETERS true"));
	}

	@Test
	public void annotationGroupCommand() {
		assertEquals("ANNGROUP anngroup off 2 PARAMETERS false", line("ANNGROUP anngroup off"));
		assertEquals("ANNGROUP anngroup on 2 PARAMETERS true", line("ANNGROUP anngroup on"));
	}

	@Test
	public void crossReferenceLinesAndReferenceImage() {
		// a line for each of the 4 coronal slices, cleared, then slice 1 and slice 3 appended
		assertEquals("ROIS xrefadd 1 LINES 4", line("ROIS xrefadd"));
		// Clearing leaves no cross-reference lines, so the append that follows starts from zero
		// and ends with the 2 lines for slices 1 and 3.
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
	public void helpNamesTheCommandsAndShowsASyntax() {
		String all = line("HELP Commands:");
		// The spaces around each name force whole-name matches, and the run of names also pins
		// their order next to each other in the list.
		assertTrue(all, all.contains(" annfull ") && all.contains(" tps userannot wl ww xrefadd xrefappend xrefclear "));
		assertEquals("HELP ww <width>", line("HELP ww"));
	}

	@Test
	public void seriesTextPageCommand() {
		String tp = line("TEXTPAGE");
		assertTrue(tp, tp.contains("Patient Name: DOE^JANE"));
		assertTrue(tp, tp.contains("Series Description: CHEST AXIAL"));
		// the table: one row per image with location, thickness, kVp, rows and columns
		assertTrue(tp, tp.contains("Image Location Thickness kVp"));
		// Image 8 sits at location -35 with thickness 5, 120 kVp and 64 by 64 pixels; the leading
		// space keeps a row such as 18 from matching.
		assertTrue(tp, tp.contains(" 8 -35 5 120 64 64"));
	}
}
