package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 2D modes of the viewer on the sample CD (stubs/cd), played once in a JVM of its own by
 * ViewerDriver with Modes2DScenario through the data selector, toolbar and keys. Needs a display.
 */
public class Modes2DTest {

	/** The facts each job printed, by job name. */
	private static final Map<String, String> jobs = new HashMap<String, String>();

	@BeforeClass
	public static void playOnce() throws Exception {
		// The scenario plays once for the whole class; each test only reads the facts its jobs
		// printed.
		jobs.putAll(ViewerDriver.play(null, ViewerDriver.sampleCd().getPath(), Modes2DScenario.class, "M2D "));
	}

	private static void has(String job, String... facts) {
		ViewerDriver.has(jobs, job, facts);
	}

	@Test
	public void ctAndPtLoadFusedWithFrameZoomWindowAndCursorLinked() {
		// the PT port shows the PT inverted, the fused port not (its colour map over the grey CT)
		has("fusion", "task=DATA_LOADING_TASK_2D_FUSION_IMAGE", "screen=Image2DFusion", "ports=3", "layers=2",
				"inverted=true,false");
		// the PT window passes to the fused port but not to the CT port
		has("fusionlinks", "frames=3,3", "zoom=2.0,2.0", "ptwin=100.0,200.0", "cursor=true,true");
		// The PT window values must not reach the CT port.
		assertTrue(jobs.get("fusionlinks"), !jobs.get("fusionlinks").contains("ctwin=100.0,200.0"));
	}

	@Test
	public void seriesThatCannotBeFusedLoadSideBySide() {
		// two CT series of 4 images page together; MR and PT do not
		has("compare", "task=DATA_LOADING_TASK_2D_CIOMPARE_IMAGE", "screen=Image2DCompare", "frames=1,1");
		has("invalidfusion", "screen=Image2DCompare");
		// Only one of the two ports paged, in either order.
		assertTrue(jobs.get("invalidfusion"), jobs.get("invalidfusion").matches(".* frames=(0,1|1,0) .*"));
	}

	@Test
	public void linkPortButtonTogglesTheZoomLinkOfComparedPorts() {
		// zoomunlinked=1.0: with the link off, port 1 kept its zoom.
		has("link", "atload=true", "unlinked=true", "zoomunlinked=1.0", "linked=true", "zoomlinked=2.5");
	}

	@Test
	public void keysAndToolbarPageByRowsTimesColumns() {
		// Page Down twice and Page Up in 1x1, one Page Down in 2x2 from frame 1, Page Up ignored
		// with dynamic paging off; the min/max button maximizes the selected cell
		has("paging", "down2=2", "up=1", "rowcol=2x2", "down2x2=5", "maximized=true", "pagingoff=5");
		// the annotation level of the toolbar (Partial) holds on the images paged to
		has("paging", "level=partial", "parameters=false");
	}

	@Test
	public void aPressIntoThePortGivesItTheKeys() {
		has("focus", "inport=true", "frame=1");
	}

	@Test
	public void downAndUpKeysLoadTheNextAndPreviousSeries() {
		has("series", "next=PT", "previous=CT", "nextorder=1,2,3,4,5,6,7,8", "order=1,2,3,4,5,6,7,8");
		// series binding: Page Down past the last image of series 3 loads series 5 (4 is the SR)
		has("binding", "next=5");
	}

	@Test
	public void ctrlKeysAndTheExamTextLoadTheOtherExamAndTheSeriesTextTheNextImageSeries() {
		has("exams", "start=1", "nextkey=2", "previouskey=1", "nexttext=2", "previoustext=1");
		// the left button from series 3 and the right one from series 5 pass the SR report (series 4)
		has("seriestext", "next=5", "previous=3", "pt=2", "ptnext=3");
	}

	@Test
	public void cinePlaysPausesAndDisablesTheDataSelector() {
		has("cine", "on=true", "selector=false", "playpause=true", "paused=1", "off=true", "selectorafter=true");
		// Spaces around the fact keep values such as played=12 from matching; any count other than
		// 1 means frames moved.
		assertEquals(-1, jobs.get("cine").indexOf(" played=1 "));
		assertEquals(-1, jobs.get("cine").indexOf(" resumed=1 "));
	}

	@Test
	public void cinePanelOfTheToolsMenuPlaysTheChosenRange() {
		// images 3 to 5 are frames 2 to 4
		has("cinepanel", "on=true", "range=2-4", "played=3", "rangeafter=1-4");
	}

	@Test
	public void playBackwardOfTheCinePanelPlaysTheRangeFromItsEnd() {
		// frames 4, 3, 2 in turn: images 5 down to 3
		has("cinebackward", "descends=true");
	}

	@Test
	public void pingPongOfTheCinePanelPlaysTheRangeToItsEndAndBack() {
		// frames 2, 3, 4 and back 3, 2: images 3 to 5 and down to 3
		has("cinepingpong", "turns=true");
	}

	@Test
	public void multiFrameImagePlaysOnTheMultiframeCineScreen() {
		has("multiframe", "during=MultiframeCine", "after=Image2DSingle");
		assertEquals(-1, jobs.get("multiframe").indexOf(" played=1 "));
	}

	@Test
	public void cineOfTheToolsMenuPlaysAMultiFrameImageOnTheMultiframeCineScreen() {
		// the 8 frames of the XA play and the panel's range reads 1 to 8
		has("toolscine", "during=MultiframeCine", "to=8");
		assertEquals(-1, jobs.get("toolscine").indexOf(" played=1 "));
	}

	@Test
	public void cineStartedOutsideThePanelPlaysThePlayModeChosenOnIt() {
		// Ping-Pong chosen on the panel, cine started by Tools > Cine on the XA
		has("toolscine", "turns=true");
	}
}
