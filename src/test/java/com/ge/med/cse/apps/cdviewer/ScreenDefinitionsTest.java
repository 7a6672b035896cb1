/*
 * Checks the screen definitions in MediaViewer.properties, which load reads once from beside
 * CDViewerAppMain into a shared Properties before any test runs. Each test reads comma-separated
 * lists through list, which fails the test when a key is absent. The tests check that screens have
 * display names, layouts with enough cells for their ports, dataset lists and loadable port
 * classes; that the 3D screens have four ports and four views; that keyboard actions name Action
 * classes with parsable keystrokes; and that a default load mode is set for each modality.
 */
package com.ge.med.cse.apps.cdviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.cvf.screenbuilder.ScreenLoader;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of MediaViewer.properties as ScreenLoader and VScreen read them.
 */
public class ScreenDefinitionsTest {

	/**
	 * Shared by every test; it is filled only by load, so a test that runs without it would fail
	 * on a null reference.
	 */
	private static Properties prop;

	@BeforeClass
	public static void load() throws Exception {
		prop = new Properties();
		try (InputStream in = CDViewerAppMain.class.getResourceAsStream("MediaViewer.properties")) {
			assertNotNull("MediaViewer.properties beside CDViewerAppMain", in);
			prop.load(in);
		}
	}

	/**
	 * Splits on commas alone with no trimming, so "a, b" yields " b" with its leading space; a
	 * missing key fails the assertion with the key as its message.
	 */
	private static List<String> list(String key) {
		String v = prop.getProperty(key);
		assertNotNull(key, v);
		return Arrays.asList(v.split(","));
	}

	@Test
	public void everyScreenHasLayoutPortsAndDatasets() throws Exception {
		for (String s : list("screens")) {
			String p = "screen." + s;
			assertEquals(s, prop.getProperty(p + ".displayName"));
			XPscreenLayout layout = new XPscreenLayout(prop.getProperty(p + ".layout"));
			List<String> ports = list(p + ".ports");
			// The layout may have more cells than the screen has ports, but not fewer: a two-cell
			// layout with three ports fails.
			assertTrue(s + " has a cell per port", layout.getNoOfPorts() >= ports.size());
			assertTrue(s + " names its datasets", list(p + ".datasets").size() > 0);
			for (String port : ports) {
				String cls = prop.getProperty(port + ".portClass");
				assertNotNull(port + ".portClass", cls);
				// A class that cannot be found throws ClassNotFoundException, which fails the
				// test; a class that is found is also initialised here.
				Class.forName(cls);
			}
		}
	}

	@Test
	public void screensTheStartShowsExist() {
		List<String> screens = list("screens");
		for (String s : new String[] { "Image2DSingle", "Image2DCompare", "Image2DFusion", "SingleVolume",
				"DefaultFused", "MultiframeCine" }) {
			assertTrue(s, screens.contains(s));
		}
		assertEquals(1, list("screen.Image2DSingle.ports").size());
		assertEquals(3, list("screen.Image2DFusion.ports").size());
	}

	@Test
	public void threeDScreensHaveFourViewsAndMatchTheLayoutBox() {
		List<String> screens3d = list("screens.3d");
		// Every layout in MVAppConstants.SCREEN_LAYOUTS must be listed as a 3D screen; screens.3d
		// may also list extra screens.
		assertTrue(screens3d.containsAll(Arrays.asList(MVAppConstants.SCREEN_LAYOUTS)));
		for (String s : screens3d) {
			assertEquals(s, 4, list("screen." + s + ".ports").size());
			assertEquals(s, 4, list("screen." + s + ".views").size());
		}
	}

	@Test
	public void aScreenNotYetShownHasItsConfiguredDisplayName() throws Exception {
		ScreenLoader loader = new ScreenLoader(new XPscreen(), prop);
		assertEquals("SingleVolume", loader.getScreenDisplayName("SingleVolume"));
	}

	@Test
	public void keyboardActionsNameCreatableActions() throws Exception {
		// KeyBoardAction holds the entry count n; entries 0 to n-1 each hold target, action class
		// and keystroke, separated by commas.
		int n = Integer.parseInt(prop.getProperty("KeyBoardAction"));
		for (int i = 0; i < n; i++) {
			String[] f = prop.getProperty("KeyBoardAction." + i).split(",");
			assertEquals("XPScreen", f[0]);
			// getKeyStroke returns null for text it cannot parse, so a bad keystroke fails here.
			assertNotNull(f[2], javax.swing.KeyStroke.getKeyStroke(f[2]));
			assertTrue(f[1], javax.swing.Action.class.isAssignableFrom(Class.forName(f[1])));
		}
	}

	@Test
	public void defaultLoadModeIsSetPerModality() {
		for (String m : new String[] { "ct", "mr", "pt" }) {
			String v = prop.getProperty("mv." + m + ".default.load");
			// The match is exact, so "2D" or " 2d" fails.
			assertTrue(m, "2d".equals(v) || "3d".equals(v));
		}
	}
}
