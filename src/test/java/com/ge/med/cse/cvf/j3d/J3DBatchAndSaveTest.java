package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch panel (loop, oblique from a protocol, rotate saved as a protocol) and the 3D saves
 * (image, screen, series) from the viewer's File menu, on the MR series of a copy of the sample CD
 * loaded in 3D (J3DBatchAndSaveDriver, one JVM of its own); what each adds is read back from the
 * copy's DICOMDIR as the data selector reads it. Needs a display (Xvfb).
 */
public class J3DBatchAndSaveTest {

	/**
	 * Shared by every test: the copied CD, the protocols folder and the film folder the viewer
	 * writes to all live under it, and the viewer runs only once, in runViewer.
	 */
	private static Path tmp;
	private static File cd;
	/**
	 * The child's output lines that pass the filter in runViewer, in the order printed; tests
	 * search it and put it in their failure messages.
	 */
	private static final List<String> out = new ArrayList<String>();

	@BeforeClass
	public static void runViewer() throws Exception {
		ViewerDriver.sampleCd();
		tmp = Files.createTempDirectory("j3dbatch");
		cd = ViewerDriver.copyCd(tmp.resolve("cd")).toFile();
		File protocols = new File(tmp.toFile(), "protocols/Head");
		protocols.mkdirs();
		// Four views 6 mm apart along (1, 0) on the axial port; obliqueFromAProtocolMakesItsSlabs
		// expects exactly this as four sagittal images.
		Files.write(new File(protocols, "Sagittal slabs.flm").toPath(), Arrays.asList("name=Sagittal slabs", "viewName=Axial",
				"model=Oblique", "numberOfViews=4", "spacing=6", "thickness=6", "fieldOfView=25.6", "vectorX=1", "vectorY=0"),
				StandardCharsets.ISO_8859_1);
		// Keeps only lines that start with one of the driver's tags, plus lines whose leading
		// lowercase dotted prefix ends in Exception or Error, so a crash in the child shows up in
		// out.
		ViewerDriver.runChild(tmp, 180, l -> l.matches("^(PANEL|PAGED|PROGRESS|OVERLAYS|PREVIEW|RESTORED|PROTOCOL|SAVED) .*")
				|| l.matches("^[a-z.]*(Exception|Error).*"), out,
				J3DBatchAndSaveDriver.class.getName(), cd.getPath(), new File(tmp.toFile(), "protocols").getPath());
	}

	@AfterClass
	public static void removeTmp() throws Exception {
		ViewerDriver.deleteTree(tmp);
	}

	/** The images of the series with that description, by instance number, as the data selector lists them. */
	private static DMObject[] series(String description) {
		// A new session on each call, so the DICOMDIR is read as the child left it.
		DMSession s = new DMSession(new String[] { "dicomdir", cd.getPath() });
		for (DMObject se : s.getRelated("series")) {
			// String.valueOf turns a missing description into "null" rather than throwing, so such
			// a series just does not match.
			if (description.equals(String.valueOf(se.getValue(0x0008, 0x103E)).trim())) {
				DMObject[] im = se.getRelated("image");
				// A missing or non-numeric instance number (0020,0013) makes parseInt throw, which
				// fails the test.
				Arrays.sort(im, Comparator.comparingInt(i -> Integer.parseInt(String.valueOf(i.getValue(0x0020, 0x0013)).trim())));
				return im;
			}
		}
		throw new AssertionError("no series " + description + " in " + out);
	}

	private static double[] numbers(DMObject image, int element) {
		// Multi-valued DICOM elements are backslash separated; the regex "\\\\" is one literal
		// backslash. For example, "1\0\0\0\1\0" gives six numbers.
		String[] v = String.valueOf(image.getValue(0x0020, element)).split("\\\\");
		double[] d = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			d[i] = Double.parseDouble(v[i].trim());
		}
		return d;
	}

	/** The normal of an image: row direction x column direction. */
	private static double[] normal(DMObject image) {
		double[] o = numbers(image, 0x0037);
		// Row cosines are o[0..2] and column cosines are o[3..5]. For example, row (1,0,0) and
		// column (0,1,0) give (0,0,1).
		return new double[] { o[1] * o[5] - o[2] * o[4], o[2] * o[3] - o[0] * o[5], o[0] * o[4] - o[1] * o[3] };
	}

	@Test
	public void loopPagesFromStartToEndOnTheAxialPort() {
		assertTrue(out.toString(), out.contains("PANEL 3"));
		// If PAGED is printed more than once, the last value wins.
		double paged = 0;
		for (String l : out) {
			if (l.startsWith("PAGED ")) {
				paged = Double.parseDouble(l.substring(6));
			}
		}
		// Over more than 1 mm, so the even-spacing check below cannot pass with every image on one
		// plane.
		assertTrue(out.toString(), paged > 1);
		DMObject[] im = series("Loop");
		assertEquals(5, im.length);
		// from the start slice to the slice paged to, five images evenly apart along the axial view
		for (int i = 0; i < im.length; i++) {
			assertEquals(1, Math.abs(normal(im[i])[2]), 1e-6);
			// Five images have four gaps, so each step is paged / 4. For example, paged 20 gives z
			// + 0, 5, ..., 20.
			assertEquals(numbers(im[0], 0x0032)[2] + paged / 4 * i, numbers(im[i], 0x0032)[2], 1e-3);
		}
		assertEquals("512", String.valueOf(im[0].getValue(0x0028, 0x0010)).trim());
	}

	@Test
	public void okHandsTheJobToTheProgressPanel() {
		// one row, Done, its Status bar begun with the five images, the progress overlay on the port
		assertTrue(out.toString(), out.contains("PROGRESS Loop Done 5 true"));
	}

	@Test
	public void theNextJobsOverlayIsTheOneDrawnOnThePort() {
		// the loop's finished overlay stays on the axial port but draws nothing over the oblique job's
		assertTrue(out.toString(), out.contains("OVERLAYS false true"));
	}

	@Test
	public void previewShowsTheBatchOnItsPortAndGivesItBack() {
		// four images 6 mm apart: the last is 18 mm from the first
		assertTrue(out.toString(), out.contains("PREVIEW Batch_Preview 4 18.0"));
		assertTrue(out.toString(), out.contains("RESTORED AXIAL"));
	}

	@Test
	public void obliqueFromAProtocolMakesItsSlabs() {
		DMObject[] im = series("Oblique");
		assertEquals(4, im.length);
		// the protocol's direction (1, 0) on the axial port: sagittal images 6 mm apart
		for (int i = 0; i < im.length; i++) {
			assertEquals(1, Math.abs(normal(im[i])[0]), 1e-6);
			assertEquals(numbers(im[0], 0x0032)[0] + 6 * i, numbers(im[i], 0x0032)[0], 1e-3);
		}
	}

	@Test
	public void rotateSavedAsProtocolIsOfferedAndTurnsItsImages() {
		assertTrue(out.toString(), out.contains("PROTOCOL offered"));
		assertTrue(new File(tmp.toFile(), "protocols/Head/Rotate 4.flm").isFile());
		DMObject[] im = series("Rotate");
		assertEquals(4, im.length);
		// four planes through the axial port's vertical axis, 54 degrees apart (a 162 degree sweep)
		for (int i = 1; i < im.length; i++) {
			double[] a = normal(im[i - 1]), b = normal(im[i]);
			assertEquals(0, b[2], 1e-6);
			// Math.abs allows for the normals' sign flipping between planes. Three gaps of 54
			// degrees make the 162 degree sweep.
			assertEquals(Math.cos(Math.toRadians(54)), Math.abs(a[0] * b[0] + a[1] * b[1] + a[2] * b[2]), 1e-3);
		}
	}

	@Test
	public void saveImageScreenAndSeriesAddTheirObjects() {
		assertEquals(1, series("Frame").length);
		// one frame per port of the screen, one image per slice of the MR volume
		assertEquals(4, series("Screen").length);
		DMObject[] im = series("Series");
		assertEquals(6, im.length);
		// each image is the next slice, not the first one again
		assertFalse(java.util.Objects.deepEquals(im[0].getValue(0x7FE0, 0x0010), im[5].getValue(0x7FE0, 0x0010)));
	}

	@Test
	public void referenceImageStartsItsSeriesWithTheNumbersAsText() {
		// series() reads the instance numbers as decimal text
		DMObject[] im = series("Reference");
		assertEquals(5, im.length);
		assertEquals("1", String.valueOf(im[0].getValue(0x0020, 0x0013)).trim());
		// The first and last images carry the same series number (0020,0011).
		assertEquals(String.valueOf(im[4].getValue(0x0020, 0x0011)), String.valueOf(im[0].getValue(0x0020, 0x0011)));
	}

	@Test
	public void saveScreenSavesThePictureOfEachPort() {
		DMObject[] im = series("Screen");
		// axial, coronal, sagittal and 3D: four pictures, not the first port's four times
		for (int i = 0; i < im.length; i++) {
			for (int j = i + 1; j < im.length; j++) {
				assertFalse(i + " " + j, java.util.Objects.deepEquals(im[i].getValue(0x7FE0, 0x0010), im[j].getValue(0x7FE0, 0x0010)));
			}
		}
	}

	@Test
	public void filmPanelF1F2AndF3FilmTheSelectedPort() throws Exception {
		// one sheet per button in the film folder (the printer's default, in the viewer's temp folder)
		File[] sheets = new File(tmp.toFile(), "film").listFiles();
		// listFiles gives null when the folder was never made; that counts as 0, so the message
		// shows the child's output.
		assertEquals(out.toString(), 3, sheets == null ? 0 : sheets.length);
		int[][] rgb = new int[3][];
		for (int i = 0; i < 3; i++) {
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(sheets[i]);
			rgb[i] = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		}
		// the port's picture, more bright pixels than its annotation text has (some 5000), and the
		// same port on all three, not the one under the panel for F1
		assertTrue(Arrays.stream(rgb[0]).filter(p -> (p & 0xff) > 128).count() > 20000);
		// All three sheets must be identical, so it does not matter in which order listFiles
		// returns them.
		assertTrue(Arrays.equals(rgb[0], rgb[1]) && Arrays.equals(rgb[0], rgb[2]));
	}
}
