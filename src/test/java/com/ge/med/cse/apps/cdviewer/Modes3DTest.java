package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 3D mode of the viewer on a copy of the sample CD, played once in a JVM of its own by
 * ViewerDriver with Modes3DScenario through the data selector, toolbar, layout combo and the
 * ports' mouse and keys. Needs a display.
 */
public class Modes3DTest {

	/** The facts each job printed, by job name. */
	private static final Map<String, String> jobs = new HashMap<String, String>();
	/**
	 * The child JVM runs in this folder and keeps its temp files there, so removeTmp clears
	 * everything the viewer wrote.
	 */
	private static Path tmp;

	@BeforeClass
	public static void playOnce() throws Exception {
		// Skips the whole class before a temp folder is made when there is no display or no sample
		// CD.
		ViewerDriver.sampleCd();
		tmp = Files.createTempDirectory("mv3d");
		// The viewer's local database writes into the CD folder, so it plays on a copy and leaves
		// the sample untouched.
		Path cd = ViewerDriver.copyCd(tmp.resolve("cd"));
		// One play for the whole class. Each test only looks up the facts its jobs printed under
		// the "M3D " prefix.
		jobs.putAll(ViewerDriver.play(tmp, cd.toString(), Modes3DScenario.class, "M3D "));
	}

	@AfterClass
	public static void removeTmp() throws Exception {
		// deleteTree ignores null, so this also runs when playOnce was skipped before tmp was set.
		ViewerDriver.deleteTree(tmp);
	}

	private static void has(String job, String... facts) {
		ViewerDriver.has(jobs, job, facts);
	}

	@Test
	public void ctSeriesLoadsAsSingleVolumeWithThreeReformatsAndA3DView() {
		has("single", "screen=SingleVolume", "ports=4", "types=AXIAL,CORONAL,SAGITTAL,3D");
		// dragging on the cube of the 3D port turns its camera
		has("cube", "turned=true");
	}

	@Test
	public void pageDownAndTheThicknessBarMoveTheAxialSlab() {
		has("paging", "moved=true", "step=1");
		// the on-port thickness bar widens the slab to 10 mm and renders it as a MIP
		has("slab", "bar=true", "thick=10.0", "style=MAJOR_AXIS_MIP");
	}

	@Test
	public void portsShowTheirAnnotationAndAClickSelectsAndFramesThePort() {
		has("select", "selected=3", "frame=true", "buttons=true");
		// patient, view type and the 10 mm slab of the thickness bar; none at annotation level None
		has("annotation", "texts=DOE_JANE,AXIAL,Thk:_10.0_mm", "none=true");
	}

	@Test
	public void viewResetButtonsPutThe3DCameraOnTheirSide() {
		// A and S: the eye on the anterior (+y) and superior (+z) side of the look point
		has("resetA", "eye=0,1,0");
		has("resetS", "eye=0,0,1");
	}

	@Test
	public void mouseMovesTheLinkedCursorZoomPanAndWindow() {
		has("cursor", "moved=true", "linked=true");
		has("zoom", "zoomed=true", "linked=true");
		has("pan", "panned=true");
		has("window", "changed=true", "linked=true");
	}

	@Test
	public void ctAndPtLoadFusedAndTheLayoutComboSwitchesWithoutReload() {
		// the air is black in the CT port and in the PT port fused over the CT, as in the 2D fused
		// port (the PT not inverted)
		has("fused", "screen=DefaultFused");
		// air must be the last fact of the job. Everything after "air=" is split at commas, and
		// the trailing space that closes every set of facts is trimmed off the second value.
		String[] air = jobs.get("fused").replaceAll(".*air=", "").split(",");
		// Both the CT and the PT value must be under 30 to count as black.
		assertTrue(jobs.get("fused"), Integer.parseInt(air[0]) < 30 && Integer.parseInt(air[1].trim()) < 30);
		has("combo", "found=true");
		has("layout", "screen=FusedLayout1", "reloaded=false", "types=AXIAL,OBLIQUE", "volume=true");
	}

	@Test
	public void obliqueActionsPutTheirLinesOnTheAxialPortAndMoveTheObliquePort() {
		has("J3DObliqueViewAction", "controllers=1", "moved=true");
		has("J3DDoubleObliqueViewAction", "controllers=2");
	}

	@Test
	public void doubleObliquesMagentaLineTurnsTheSagittalPortOfFusedLayout1() {
		// no second OBLIQUE port: the line turns the slice port it lies across
		has("magenta", "changed=SAGITTAL");
	}

	@Test
	public void switchingDoubleObliqueOffGivesTheSagittalPortItsOwnPlaneBack() {
		String off = jobs.get("J3DDoubleObliqueViewActionOff");
		// Both sagittal= and now= must stand between other facts, since each pattern needs a space
		// on both sides of the value. The two planes must match.
		assertEquals(off, off.replaceAll(".* sagittal=(\\S+) .*", "$1"), off.replaceAll(".* now=(\\S+) .*", "$1"));
	}

	@Test
	public void obliqueFromTheCoronalPortHoldsTheLineAndTheCoronalViewDirection() {
		// the line turned by 45 degrees: the plane leans 45 degrees from axial about the
		// anterior-posterior axis, not an axial plane turned in itself
		has("coronalOblique", "changed=OBLIQUE", "eye=0.7,0.0,-0.7");
	}

	@Test
	public void toggleSwitchesTo2DAndBack() {
		has("to2d", "screen=Image2DFusion", "events=true");
		has("to3d", "screen=DefaultFused", "events=true");
	}

	@Test
	public void seriesThatMakeNoVolumeLoadIn2D() {
		// the XA multi-frame loads in 2D with the toggle off; listed as a 3D modality, the volume
		// loader refuses it (no message for a modality) and the viewer goes back to 2D
		has("xa", "screen=Image2DSingle", "mode2d=true", "toggle=false");
		has("fallback", "screen=Image2DSingle", "dialog=none");
		// MODE3D:true must come before MODE2D:true in the printed facts.
		assertTrue(jobs.get("fallback"), jobs.get("fallback").matches(".*MODE3D:true,.*MODE2D:true,.*"));
	}
}
