/*
 * Drives the viewer's image tools against a live test screen and checks what each leaves on the
 * port: window and level, pan, zoom, orientation, filters, colour maps, mouse modes, display modes
 * and window presets. Action classes are looked up by key in the viewer's properties (keys,
 * toolbar, menus) or reached through the port's right-click menu and annotation popups, then bound
 * to the screen with setCapable and fired. One screen, port and frame are built once for the
 * class. Before each test, load puts two fresh synthetic frames on the port, undoes pan, zoom,
 * windowing and inversion, and attaches a new mouse controller, so no test depends on another's
 * order. Swing reads and writes go through edt, and the class is skipped on a headless display.
 */
package com.ge.med.cse.cvf.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.cse.apps.cdviewer.MVColorMapCombo;
import com.ge.med.cse.apps.cdviewer.ui.ControlPanel;
import com.ge.med.cse.cvf.aac.CVAAWWWL;
import com.ge.med.cse.cvf.aac.CVAAZoom;
import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.apps.cdviewer.ui.ControlPanelWindowAction;
import com.ge.med.cse.cvf.controls.CvMouseController;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;
import com.ge.med.cse.cvf.model.WWWLModel;
import com.ge.med.cse.cvf.model.XpFilterModel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.image.XpBufferedImage;
import com.ge.med.terra.xpv.base.XPcaPanel;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The image tools run the way the viewer starts them: the action class of the key, toolbar or
 * menu entry named in MediaViewer.properties, or the entry of the port's right-click menu, bound to
 * the viewer's screen with one 2D port showing a 64 x 64 MR series (default window 1000 / 500).
 */
public class ImageToolsTest {

	/**
	 * Prefix for the action classes of this package that run() is given by name, e.g. PKG +
	 * "XpRotateRightAction".
	 */
	private static final String PKG = "com.ge.med.cse.cvf.action.";

	private static JFrame frame;
	private static BaseScreen screen;
	private static CvSeriesDisplayer port;
	/**
	 * Replaced by every load, so mouse-mode asserts and the right-click menu refer to the
	 * controller of the current series.
	 */
	private static CvMouseController mouse;
	/**
	 * Temporary folder set as cvf.wwwl.dir; preset saves write WWWL_MR.properties or
	 * WWWL_XA.properties here, and presetStore seeds WWWL_RF.properties in it.
	 */
	private static File presetDir;

	/**
	 * Modality to SOP class UID, written into tag "8,22" of each synthetic frame; a modality not
	 * listed here gets null in that tag.
	 */
	private static final Map<String, String> SOP_CLASSES = new HashMap<String, String>();

	static {
		SOP_CLASSES.put("MR", "1.2.840.10008.5.1.4.1.1.4");
		SOP_CLASSES.put("CR", "1.2.840.10008.5.1.4.1.1.1");
		SOP_CLASSES.put("XA", "1.2.840.10008.5.1.4.1.1.12.1");
	}

	/** 64 x 64 frame of the modality; the value grows along the columns */
	private static XpMedicalImage frame(String modality) {
		// 16-bit gray buffer whose raster is shared with the wrapper built below, so the samples
		// written through r land in the returned image.
		BufferedImage gray = new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY);
		java.util.Hashtable<String, Object> frameNo = new java.util.Hashtable<String, Object>();
		// The property "0,1", set to 0, travels with the image in its properties table.
		frameNo.put("0,1", Integer.valueOf(0));
		BufferedImage bi = new BufferedImage(gray.getColorModel(), gray.getRaster(), false, frameNo);
		WritableRaster r = bi.getRaster();
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// Each sample is 16 times its column: column 0 holds 0 and column 63 holds 1008,
				// the same on every row, so the frame is a left-to-right ramp.
				r.setSample(x, y, 0, 16 * x);
			}
		}
		Map<String, Object> tags = new HashMap<String, Object>();
		tags.put("8,96", modality);
		tags.put("8,22", SOP_CLASSES.get(modality));
		tags.put("32,50", "0\\0\\0");
		tags.put("32,55", "1\\0\\0\\0\\1\\0");
		tags.put("40,16", "64");
		tags.put("40,17", "64");
		tags.put("40,48", "1\\1");
		// "40,4176" and "40,4177" carry the level 500 and width 1000 that resetWindowing returns
		// to, as the first assert of each window test shows.
		tags.put("40,4176", "500");
		tags.put("40,4177", "1000");
		return new XpBufferedImage(bi, tags);
	}

	/**
	 * Hands the callable to ViewerDriver.edt and returns its result; every touch of Swing state in
	 * these tests goes through it.
	 */
	private static <T> T edt(final Callable<T> c) throws Exception {
		return ViewerDriver.edt(c);
	}

	@BeforeClass
	public static void viewer() throws Exception {
		// Stops the whole class as skipped, not failed, when no display exists, before any viewer
		// code runs.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Loads the viewer's properties so the KeyBoardAction, MediaViewer.toolbar,
		// MediaViewer.menu and MouseMenu entries read by the tests resolve.
		ViewerDriver.loadViewerProperties();
		presetDir = Files.createTempDirectory("presets").toFile();
		// Set before the screen is shown so preset files are read from and saved to the temporary
		// folder.
		CvPropertiesManager.setProperty("cvf.wwwl.dir", presetDir.getPath());
		screen = ViewerDriver.showTestScreen();
		// Port 0 is the only port used; frame is its window, kept so it can be disposed after the
		// class.
		port = (CvSeriesDisplayer) screen.getPort(0);
		frame = (JFrame) SwingUtilities.getWindowAncestor(screen);
	}

	@AfterClass
	public static void close() throws Exception {
		// frame is still null when setup stopped early, such as on a headless display.
		if (frame != null) {
			ViewerDriver.edt(frame::dispose);
		}
	}

	@Before
	public void mrSeries() throws Exception {
		load("MR");
	}

	private static void load(final String modality) throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				// Two identical frames: one is shown, and the second lets the paging test see the
				// index move from 0 to 1.
				port.setImages(new XpMedicalImage[] { frame(modality), frame(modality) });
				// The port is shared by all tests, so the frame index, pan, zoom, windowing and
				// inversion left by an earlier test are reset here.
				port.setFrameIndex(0);
				XpSingularPort sp = (XpSingularPort) port.getSelectedPort();
				sp.resetPanZoom();
				sp.resetWindowing();
				sp.setVideoInverted(false);
				// the corner texts need tags these frames lack
				sp.setAnnotationVisible(false);
				// the port's mouse controller, made as the viewer's port manager makes it
				mouse = new CvMouseController();
				// The controller and the port are linked both ways: port to controller and
				// controller to port.
				sp.setMouseController(mouse);
				mouse.setTarget(sp);
				return null;
			}
		});
	}

	/**
	 * Read on each call instead of cached, so it follows whatever singular port the composite port
	 * has selected.
	 */
	private static XpSingularPort sp() {
		return (XpSingularPort) port.getSelectedPort();
	}

	/** {width, level} of the port */
	private static double[] wl() throws Exception {
		// Width is max minus min and level is their midpoint: min 0 and max 1000 give {1000, 500};
		// min 300 and max 1100 give {800, 700}.
		return edt(new Callable<double[]>() {
			public double[] call() {
				return new double[] { sp().getWinMax() - sp().getWinMin(), (sp().getWinMax() + sp().getWinMin()) / 2 };
			}
		});
	}

	/** Runs the action class bound to the screen, as the toolbar, menus and keys do. */
	private static BaseAction run(final String cls) throws Exception {
		// Makes the action through its no-argument constructor, binds it to the screen and fires
		// it with a null event, so each action tested must take all it needs from the screen; the
		// instance is returned to the caller.
		return edt(new Callable<BaseAction>() {
			public BaseAction call() throws Exception {
				BaseAction a = (BaseAction) Class.forName(cls).newInstance();
				a.setCapable(screen);
				a.actionPerformed(null);
				return a;
			}
		});
	}

	/** Runs the action the viewer's keys bind to the key stroke (KeyBoardAction.N). */
	private static void key(String stroke) throws Exception {
		// KeyBoardAction holds the count n, and each KeyBoardAction.i is a comma list with the
		// action class in field 1 and the key stroke text in field 2. Strokes are compared as
		// parsed KeyStroke objects, not as text; the first match runs, and no match fails the
		// test.
		int n = Integer.parseInt(CvPropertiesManager.getProperty("KeyBoardAction"));
		for (int i = 0; i < n; i++) {
			String[] k = CvPropertiesManager.getProperty("KeyBoardAction." + i).split(",");
			if (KeyStroke.getKeyStroke(k[2]).equals(KeyStroke.getKeyStroke(stroke))) {
				run(k[1]);
				return;
			}
		}
		throw new AssertionError("no key " + stroke);
	}

	/** Clicks the entry of the port's right-click menu with the text (in a submenu or not). */
	private static void menu(final String text) throws Exception {
		edt(new Callable<Void>() {
			public Void call() throws Exception {
				// The controller keeps its right-click menu in the private field popUpMenu;
				// reflection reads the current controller's menu without showing it.
				java.lang.reflect.Field f = CvMouseController.class.getDeclaredField("popUpMenu");
				f.setAccessible(true);
				JMenuItem item = find((JPopupMenu) f.get(mouse), text);
				if (item == null) {
					throw new AssertionError(text + " is not in the right-click menu");
				}
				// doClick(0) fires the entry's action without the default press delay.
				item.doClick(0);
				return null;
			}
		});
	}

	/**
	 * Depth-first through the sub-elements; a JMenu's sub-element is its popup, whose sub-elements
	 * are its items, so nested submenus are searched too and the first item with the exact text is
	 * returned, or null.
	 */
	private static JMenuItem find(MenuElement m, String text) {
		for (MenuElement e : m.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
				return (JMenuItem) e;
			}
			JMenuItem in = find(e, text);
			if (in != null) {
				return in;
			}
		}
		return null;
	}

	private static void drag(final int button, final int dx, final int dy) throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				Component c = sp().getMedicalImageVc().getAnnotationVc();
				// Buttons 1 and 2 get their own down mask; any other button is treated as button
				// 3.
				int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
						: button == MouseEvent.BUTTON2 ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
				long t = System.currentTimeMillis();
				// Press at (300, 300) with the button held, then four drag steps at a quarter, a
				// half, three quarters and the whole offset: dx = 10 gives x of 302, 305, 307 and
				// 310 by integer division. The release carries mask 0 and ends at the full offset,
				// and every event shares one time stamp.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, 300, 300, 1, false, button));
				for (int i = 1; i <= 4; i++) {
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, mask, 300 + dx * i / 4, 300 + dy * i / 4, 1, false, button));
				}
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, 300 + dx, 300 + dy, 1, false, button));
				return null;
			}
		});
	}

	/**
	 * Keeps only the linear part of the port's orientation matrix: translation is set to 0 so
	 * tests compare rotation and flip alone, and rounding lets the exact AffineTransform.equals
	 * match entries that are off by floating-point error.
	 */
	private static AffineTransform orientation() throws Exception {
		return edt(new Callable<AffineTransform>() {
			public AffineTransform call() {
				double[] m = new double[6];
				sp().getImageRenderAttributes().getImageOrientation().getJnTransform().getMatrix(m);
				AffineTransform t = new AffineTransform(m);
				// whole numbers, and no negative zero
				return new AffineTransform(Math.rint(t.getScaleX()) + 0.0, Math.rint(t.getShearY()) + 0.0,
						Math.rint(t.getShearX()) + 0.0, Math.rint(t.getScaleY()) + 0.0, 0, 0);
			}
		});
	}

	/**
	 * Compares {width, level} of the port with a tolerance of 1e-6.
	 */
	private static void assertWL(double ww, double wl) throws Exception {
		assertArrayEquals(new double[] { ww, wl }, wl(), 1e-6);
	}

	@Test
	public void windowLevelKeysStepByATenthOfTheDefaultWidth() throws Exception {
		// The default width 1000 makes each step 100: shift UP and DOWN move the level (500 → 600,
		// then two steps down → 400), and shift RIGHT and LEFT move the width (1000 → 1100, then
		// two steps left → 900).
		assertWL(1000, 500);
		key("shift UP");
		assertWL(1000, 600);
		key("shift DOWN");
		key("shift DOWN");
		assertWL(1000, 400);
		key("shift RIGHT");
		assertWL(1100, 400);
		key("shift LEFT");
		key("shift LEFT");
		assertWL(900, 400);
	}

	@Test
	public void rightClickWidthLevelDefaultInvertAndPrevious() throws Exception {
		// W entries set the width and keep the level, so 1000 / 500 becomes 400 / 500; L 40 then
		// changes only the level.
		menu("W 400");
		assertWL(400, 500);
		menu("L 40");
		assertWL(400, 40);
		menu("W 2000");
		menu("W 400");
		// the entry keeps its value for the next click
		assertWL(400, 40);
		// The P key's action is made now but fired only after L 200, so it must bring back the
		// window from before that change, 400 / 40.
		final BaseAction previous = edt(new Callable<BaseAction>() {
			public BaseAction call() throws Exception {
				BaseAction a = (BaseAction) Class.forName(keyAction("P")).newInstance();
				a.setCapable(screen);
				return a;
			}
		});
		menu("L 200");
		edt(new Callable<Void>() {
			public Void call() {
				previous.actionPerformed(null);
				return null;
			}
		});
		assertWL(400, 40);
		// D and the default windowing entry both return to the frames' own 1000 / 500.
		key("D");
		assertWL(1000, 500);
		menu("W 80");
		menu(text("XP_SWITCH_TO_DEFAULT_WINDOWING_NAME"));
		assertWL(1000, 500);
		key("I");
		assertTrue(sp().isVideoInverted());
		run(CvPropertiesManager.getProperty("MediaViewer.toolbar.0.4.0"));
		assertFalse(sp().isVideoInverted());
	}

	/**
	 * Same lookup as key, but it returns the action class name without running it, so a test can
	 * create the action and fire it later.
	 */
	private static String keyAction(String stroke) {
		int n = Integer.parseInt(CvPropertiesManager.getProperty("KeyBoardAction"));
		for (int i = 0; i < n; i++) {
			String[] k = CvPropertiesManager.getProperty("KeyBoardAction." + i).split(",");
			if (KeyStroke.getKeyStroke(k[2]).equals(KeyStroke.getKeyStroke(stroke))) {
				return k[1];
			}
		}
		throw new AssertionError("no key " + stroke);
	}

	/**
	 * Menu texts come from the viewer's resource bundle, so entries are found by the same string
	 * the menu shows.
	 */
	private static String text(String key) {
		return com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString(key);
	}

	@Test
	public void presetKeysApplyAndShiftSavesThePresetOfTheModality() throws Exception {
		// F9 applies the preset 200 / 100, which the popup label "P4 (F9)" below also names.
		key("F9");
		assertWL(200, 100);
		menu("L 40");
		// shift F6 saves the current window, 200 / 40, as the F6 preset; F9 moves away, and F6
		// reads the saved window back.
		key("shift F6");
		key("F9");
		key("F6");
		assertWL(200, 40);
		// The saved file shows that F6 is Predef1 and that the values are stored as doubles,
		// "200.0" and "40.0".
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(presetDir, "WWWL_MR.properties"))) {
			p.load(in);
		}
		assertEquals("200.0", p.getProperty("Predef1.ww"));
		assertEquals("40.0", p.getProperty("Predef1.wl"));
		// the same presets from the right-click menu and from the window annotation
		menu("P2 (F7)");
		assertWL(800, 400);
		// a right click on the window annotation lists the presets
		final CVAAWWWL aa = new CVAAWWWL();
		final JPopupMenu popup = edt(new Callable<JPopupMenu>() {
			public JPopupMenu call() throws Exception {
				Component c = sp().getMedicalImageVc().getAnnotationVc();
				aa.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 600, 600, 1, false, MouseEvent.BUTTON3));
				// The window annotation keeps its popup in a static field, hence get(null).
				java.lang.reflect.Field f = CVAAWWWL.class.getDeclaredField("popup");
				f.setAccessible(true);
				return (JPopupMenu) f.get(null);
			}
		});
		assertEquals(6, popup.getComponentCount());
		// Picks the P4 entry by its label and hides the popup after the click so it is not left
		// open.
		final JMenuItem p4 = find(popup, "P4 (F9)");
		edt(new Callable<Void>() {
			public Void call() {
				p4.doClick(0);
				popup.setVisible(false);
				return null;
			}
		});
		assertWL(200, 100);
	}

	/** The showing popup menu of the given name, or null */
	private static JPopupMenu shownPopup(String name) {
		// Walks the component tree of every window, popup windows included, and returns the first
		// showing JPopupMenu with the name, or null if none is showing.
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			for (JPopupMenu m : all(w, JPopupMenu.class)) {
				if (name.equals(m.getName()) && m.isShowing()) {
					return m;
				}
			}
		}
		return null;
	}

	/** Right click (press, release, click) on the annotation layer at the point of the named text, or the centre */
	private static void rightClickOn(final String item) throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				Component c = sp().getMedicalImageVc().getAnnotationVc();
				com.ge.med.terra.jami.annotation.XpAnnotationModel am = sp().getMedicalImageVc().getAnnotationModel();
				// The layer is painted into a throwaway image before the search for the named
				// text.
				BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				c.paint(img.getGraphics());
				int x = c.getWidth() / 2, y = c.getHeight() / 2;
				// Scans in row order with i = y * width + x: at width 512, i = 1030 is (6, 2). The
				// first pixel inside the named item is used; with a null item or no hit, the
				// centre stays.
				for (int i = 0; item != null && i < c.getWidth() * c.getHeight(); i++) {
					if (am.insideAnnotation(item, i % c.getWidth(), i / c.getWidth())) {
						x = i % c.getWidth();
						y = i / c.getWidth();
						break;
					}
				}
				// Press and release are marked as popup triggers and the click is not, covering
				// both events on which Swing platforms open a popup.
				int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
				for (int id : ids) {
					c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, id != MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3));
				}
				return null;
			}
		});
	}

	@Test
	public void rightClicksOnTheWindowAndZoomTextsOpenTheirPopups() throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				// load hides the annotation, but this test needs the texts shown; the finally
				// block hides them again even when an assert fails.
				sp().setAnnotationVisible(true);
				return null;
			}
		});
		try {
			// not over a text: neither popup
			rightClickOn(null);
			assertNull(shownPopup("presetPopUp"));
			assertNull(shownPopup("Magnification"));
			rightClickOn("Window");
			JPopupMenu presets = shownPopup("presetPopUp");
			assertNotNull(presets);
			assertNull(shownPopup("Magnification"));
			presets.setVisible(false);
			rightClickOn("Zoom");
			assertNull(shownPopup("presetPopUp"));
			shownPopup("Magnification").setVisible(false);
		} finally {
			edt(new Callable<Void>() {
				public Void call() {
					sp().setAnnotationVisible(false);
					return null;
				}
			});
		}
	}

	@Test
	public void zoomAnnotationSlider() throws Exception {
		// the zoom annotation's slider sets the zoom in percent
		final CVAAZoom aa = new CVAAZoom();
		final JPopupMenu popup = edt(new Callable<JPopupMenu>() {
			public JPopupMenu call() throws Exception {
				Component c = sp().getMedicalImageVc().getAnnotationVc();
				aa.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 600, 600, 1, true,
						MouseEvent.BUTTON3));
				// CVAAZoom keeps its popup in an instance field, unlike CVAAWWWL's static one,
				// hence f.get(aa).
				java.lang.reflect.Field f = CVAAZoom.class.getDeclaredField("popup");
				f.setAccessible(true);
				return (JPopupMenu) f.get(aa);
			}
		});
		assertTrue(popup.isVisible());
		edt(new Callable<Void>() {
			public Void call() {
				// The slider works in percent, so 250 gives a zoom of 2.5.
				all(popup, javax.swing.JSlider.class).get(0).setValue(250);
				popup.setVisible(false);
				return null;
			}
		});
		assertEquals(2.5, sp().getZoom(), 1e-9);
	}

	@Test
	public void mouseModesPanZoomAndWindowAndTheButtonSets() throws Exception {
		// viewer defaults: left window/level, middle pan, right zoom
		drag(MouseEvent.BUTTON1, 10, 20);
		// With left as window/level, a drag of 10 right and 20 down moves the width 1000 → 1020
		// and the level 500 → 540, two units per pixel here.
		assertWL(1020, 540);
		// The square root of the image-to-display determinant is the uniform scale in display
		// pixels per image pixel. Dividing the drag by it gives the pan in image pixels: a scale
		// of 8 turns -40 into -5.
		double scale = edt(new Callable<Double>() {
			public Double call() {
				return Math.sqrt(sp().getMedicalImageVc().getImageVc().getImageToDisplay().getDeterminant());
			}
		});
		drag(MouseEvent.BUTTON2, -40, 20);
		// the image follows the mouse: the pan is the drag in image pixels
		assertEquals(-40 / scale, sp().getPanX(), 1e-6);
		assertEquals(20 / scale, sp().getPanY(), 1e-6);
		// An upward drag with the right button (zoom) enlarges the image; the reset pan entry then
		// clears the pan but keeps the zoom.
		drag(MouseEvent.BUTTON3, 0, -20);
		assertTrue(sp().getZoom() > 1.1);
		menu(text("XP_RESET_PAN_NAME"));
		assertEquals(0, sp().getPanX(), 0);
		assertTrue(sp().getZoom() > 1.1);

		// Mode numbers per button set, as the asserts give them: legacy puts 1 on left and 4 on
		// middle, AW puts 4 on left and 2 on right, and default puts 2 (pan) on middle and 3
		// (zoom) on right.
		menu(text("XP_MOUSEMODE_LEGACY_SETTINGS_NAME"));
		assertEquals(1, mouse.getMouseMode(InputEvent.BUTTON1_DOWN_MASK));
		assertEquals(4, mouse.getMouseMode(InputEvent.BUTTON2_DOWN_MASK));
		menu(text("XP_MOUSEMODE_AW_SETTINGS_NAME"));
		assertEquals(4, mouse.getMouseMode(InputEvent.BUTTON1_DOWN_MASK));
		assertEquals(2, mouse.getMouseMode(InputEvent.BUTTON3_DOWN_MASK));
		menu(text("XP_MOUSEMODE_DEFAULT_SETTINGS_NAME"));
		assertEquals(2, mouse.getMouseMode(InputEvent.BUTTON2_DOWN_MASK));
		assertEquals(3, mouse.getMouseMode(InputEvent.BUTTON3_DOWN_MASK));
	}

	@Test
	public void pagingModeTurnsNoPageOnASidewaysDrag() throws Exception {
		// The paging mode's number is read from the first controller entry of the mouse menu
		// instead of being written into the test.
		final int paging = Integer.parseInt(CvPropertiesManager.getProperty("MouseMenu.Controller.1.mode"));
		final int[] frames = edt(new Callable<int[]>() {
			public int[] call() {
				mouse.setMouseMode(paging, InputEvent.BUTTON1_DOWN_MASK);
				Component c = sp().getMedicalImageVc().getAnnotationVc();
				int mask = InputEvent.BUTTON1_DOWN_MASK;
				long t = System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, 300, 300, 1, false, MouseEvent.BUTTON1));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, mask, 340, 300, 1, false, MouseEvent.BUTTON1));
				// The frame index is read between events inside the same call, after a 40-pixel
				// drag to the right with no vertical motion; the next drag, 20 down, turns one
				// page forward.
				int sideways = port.getFrameIndex();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, mask, 340, 320, 1, false, MouseEvent.BUTTON1));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, 340, 320, 1, false, MouseEvent.BUTTON1));
				return new int[] { sideways, port.getFrameIndex() };
			}
		});
		// no vertical motion, no page; moving down pages forward
		assertArrayEquals(new int[] { 0, 1 }, frames);
	}

	@Test
	public void displayModesAndTheResets() throws Exception {
		// The drop down is built on its own and bound to the screen: index 2 selects true pixel
		// display, menu entry 1.2.1 selects true size, and index 0 selects fit to viewport.
		final ControlPanel.DisplayModeDropDown modes = edt(new Callable<ControlPanel.DisplayModeDropDown>() {
			public ControlPanel.DisplayModeDropDown call() {
				ControlPanel.DisplayModeDropDown d = new ControlPanel.DisplayModeDropDown();
				d.setCapable(screen);
				d.setSelectedIndex(2);
				return d;
			}
		});
		final DisplayModeCapable dm = (DisplayModeCapable) screen.getCapable(DisplayModeCapable.class.getName());
		assertEquals(DisplayModeCapable.DisplayMode.TRUE_PIXEL_DISPLAY, dm.getDisplayMode());
		run(CvPropertiesManager.getProperty("MediaViewer.menu.1.2.1"));
		assertEquals(DisplayModeCapable.DisplayMode.TRUE_SIZE_DISPLAY, dm.getDisplayMode());
		edt(new Callable<Void>() {
			public Void call() {
				modes.setSelectedIndex(0);
				return null;
			}
		});
		assertEquals(DisplayModeCapable.DisplayMode.FIT_TO_VIEWPORT, dm.getDisplayMode());

		edt(new Callable<Void>() {
			public Void call() {
				// Zoom and pan are set by hand so the normal display entry has something to undo;
				// afterwards zoom is 1, pan is 0 and no image operation remains.
				sp().setZoom(2);
				sp().setPan(5, 5);
				return null;
			}
		});
		menu("Lung");
		menu(text("XP_DISPLAY_NORMAL_NAME"));
		assertEquals(1, sp().getZoom(), 0);
		assertEquals(0, sp().getPanX(), 0);
		assertTrue(sp().getImageOps().isEmpty());
		menu("W 80");
		edt(new Callable<Void>() {
			public Void call() {
				sp().setZoom(2);
				return null;
			}
		});
		// R resets both the zoom of 2 and the W 80 window, back to 1 and 1000 / 500.
		key("R");
		assertEquals(1, sp().getZoom(), 0);
		assertWL(1000, 500);
	}

	@Test
	public void rotateAndFlipCompose() throws Exception {
		// Orientations are compared after the rounding in orientation(); rotate right shows 90
		// degrees, and rotate left undoes it.
		AffineTransform id = new AffineTransform();
		run(PKG + "XpRotateRightAction");
		assertEquals(90, sp().getRotate(), 1e-9);
		run(PKG + "XpRotateLeftAction");
		assertEquals(id, orientation());
		// Menu entry 1.0.3 applied four times comes back to identity; entry 1.0.0 is the mirror
		// scale(-1, 1), undone by a second use.
		for (int i = 0; i < 4; i++) {
			run(CvPropertiesManager.getProperty("MediaViewer.menu.1.0.3"));
		}
		assertEquals(id, orientation());
		run(CvPropertiesManager.getProperty("MediaViewer.menu.1.0.0"));
		assertEquals(AffineTransform.getScaleInstance(-1, 1), orientation());
		run(CvPropertiesManager.getProperty("MediaViewer.menu.1.0.0"));
		assertEquals(id, orientation());
		// both flips are a half turn
		menu(text("XP_FLIP_HORIZONTAL_VERTICAL_NAME"));
		assertEquals(AffineTransform.getScaleInstance(-1, -1), orientation());
		run(PKG + "XpRotateRightAction");
		run(PKG + "XpRotateRightAction");
		assertEquals(id, orientation());
		// a flip then a right turn equals a left turn then the flip
		run(PKG + "XpFlipHorizontalAction");
		run(PKG + "XpRotateRightAction");
		AffineTransform a = orientation();
		run(PKG + "XpResetAllAction");
		assertEquals(id, orientation());
		run(PKG + "XpRotateLeftAction");
		run(PKG + "XpFlipHorizontalAction");
		assertEquals(a, orientation());
		// both flips turn any orientation half round
		run(PKG + "XpFlipVerticalAction");
		run(PKG + "XpFlipHorizontalAction");
		assertEquals(new AffineTransform(-a.getScaleX() + 0.0, -a.getShearY() + 0.0, -a.getShearX() + 0.0,
				-a.getScaleY() + 0.0, 0, 0), orientation());
	}

	@Test
	public void oneFilterAtATimeAndTheColourMaps() throws Exception {
		// S2 replaces E1 instead of adding to it: exactly one operation stays, and it differs from
		// E1 in class or value.
		menu("E1");
		assertEquals(1, sp().getImageOps().size());
		Object e1 = sp().getImageOps().get(0);
		menu("S2");
		assertEquals(1, sp().getImageOps().size());
		assertFalse(e1.getClass().equals(sp().getImageOps().get(0).getClass()) && e1.equals(sp().getImageOps().get(0)));
		edt(new Callable<Void>() {
			public Void call() {
				// A filter action with the unknown parameter X9 leaves the shown filter in place.
				BaseAction f = new XpFilterAction();
				f.setCapable(screen);
				f.setParams(new String[] { "X9" });
				f.actionPerformed(null);
				return null;
			}
		});
		assertEquals("an unknown filter keeps the one shown", 1, sp().getImageOps().size());
		menu("None");
		assertTrue(sp().getImageOps().isEmpty());

		// The edge and smoothing model lists NONE first and has 13 entries; the gray scale model
		// has 4 (None, G1, G2, G3, as the filter panel test lists them).
		XpFilterModel es = new XpFilterModel(XpFilterModel.FILTER_TYPE.ES_FILTER);
		assertEquals("NONE", es.getElementAt(0));
		assertEquals(13, es.getSize());
		assertEquals(4, new XpFilterModel(XpFilterModel.FILTER_TYPE.GS_FILTER).getSize());

		// The colour map combo is built on its own and bound to the screen; hot gives a 256-entry
		// map, and gray clears it to null.
		final MVColorMapCombo maps = edt(new Callable<MVColorMapCombo>() {
			public MVColorMapCombo call() {
				MVColorMapCombo c = new MVColorMapCombo();
				c.setCapable(screen);
				c.setSelectedItem("hot");
				return c;
			}
		});
		int[] hot = sp().getColorMap();
		assertNotNull(hot);
		assertEquals(256, hot.length);
		edt(new Callable<Void>() {
			public Void call() {
				maps.setSelectedItem("gray");
				return null;
			}
		});
		assertNull(sp().getColorMap());
	}

	/** Opens the View menu's panel entry (menu group 1.3) with the class name ending in name. */
	private static XPcaPanel panel(final String name) throws Exception {
		// Entries 1.3.0 to 1.3.3 of the View menu are tried in order; the one whose class ends in
		// "$name" is made and fired as the menu would. Its dialog is hidden again and the panel
		// inside is returned for the test to use; if no entry matches, the test fails.
		return edt(new Callable<XPcaPanel>() {
			public XPcaPanel call() throws Exception {
				for (int i = 0; i < 4; i++) {
					String cls = CvPropertiesManager.getProperty("MediaViewer.menu.1.3." + i);
					if (cls.endsWith("$" + name)) {
						ControlPanelWindowAction a = (ControlPanelWindowAction) Class.forName(cls).newInstance();
						a.setCapable(screen);
						a.actionPerformed(null);
						XPcaPanel p = ViewerDriver.inDialog(XPcaPanel.class);
						SwingUtilities.getWindowAncestor(p).setVisible(false);
						return p;
					}
				}
				throw new AssertionError(name + " is not in the View menu");
			}
		});
	}

	private static <T extends Component> T child(Component c, Class<T> type, String text) {
		// Matches the type and, when text is given, either the button's text or the simple class
		// name of its action; the search is depth-first and returns the first match in component
		// order, or null.
		if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				|| (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
						&& text.equals(((AbstractButton) c).getAction().getClass().getSimpleName())))) {
			return type.cast(c);
		}
		if (c instanceof java.awt.Container) {
			for (Component k : ((java.awt.Container) c).getComponents()) {
				T t = child(k, type, text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Collects c itself and then every descendant of the given type in pre-order.
	 */
	private static <T extends Component> java.util.List<T> all(Component c, Class<T> type) {
		java.util.List<T> out = new java.util.ArrayList<T>();
		if (type.isInstance(c)) {
			out.add(type.cast(c));
		}
		if (c instanceof java.awt.Container) {
			for (Component k : ((java.awt.Container) c).getComponents()) {
				out.addAll(all(k, type));
			}
		}
		return out;
	}

	private static void click(final AbstractButton b) throws Exception {
		// A missing button fails here as an assertion instead of as a null pointer inside the
		// click.
		assertNotNull(b);
		edt(new Callable<Void>() {
			public Void call() {
				b.doClick(0);
				return null;
			}
		});
	}

	@Test
	public void imagePanelsOfTheViewMenu() throws Exception {
		// Rotate right gives 90 degrees, and a horizontal flip after it gives the matrix (0, 1, 1,
		// 0), which swaps x and y.
		XPcaPanel flip = panel("FlipRotate");
		click(child(flip, AbstractButton.class, "XpRotateRightAction"));
		assertEquals(90, sp().getRotate(), 1e-9);
		click(child(flip, AbstractButton.class, "XpFlipHorizontalAction"));
		assertEquals(new AffineTransform(0, 1, 1, 0, 0, 0), orientation());

		XPcaPanel modes = panel("ImageControl");
		// one button per mouse mode, in the order of the modes
		java.util.List<javax.swing.JToggleButton> buttons = new java.util.ArrayList<javax.swing.JToggleButton>();
		// The mode buttons are the toggle buttons with no action; there are five, and each one's
		// index is its mode number, so button 1 sets mode 1 and button 4 sets mode 4 on the left
		// button.
		for (javax.swing.JToggleButton b : all(modes, javax.swing.JToggleButton.class)) {
			if (b.getAction() == null) {
				buttons.add(b);
			}
		}
		assertEquals(5, buttons.size());
		click(buttons.get(1));
		assertEquals(1, mouse.getMouseMode(InputEvent.BUTTON1_DOWN_MASK));
		click(buttons.get(4));
		assertEquals(4, mouse.getMouseMode(InputEvent.BUTTON1_DOWN_MASK));

		final XPcaPanel maps = panel("ColorMap");
		edt(new Callable<Void>() {
			public Void call() {
				javax.swing.JList<?> l = child(maps, javax.swing.JList.class, null);
				// Selecting the last colour map of the list gives a non-null map.
				l.setSelectedIndex(l.getModel().getSize() - 1);
				return null;
			}
		});
		assertNotNull(sp().getColorMap());

		final XPcaPanel filters = panel("Filter");
		edt(new Callable<Void>() {
			public Void call() {
				// the edge and smoothing list first
				child(filters, javax.swing.JList.class, null).setSelectedIndex(1);
				return null;
			}
		});
		assertEquals(1, sp().getImageOps().size());
	}

	@Test
	public void filterPanelMarksTheAppliedGrayScale() throws Exception {
		final XPcaPanel filters = panel("Filter");
		// Brightness of the whole port before the filter, compared afterwards to show that G3
		// changed what is drawn.
		int plain = ViewerDriver.bright(port, 0, 0, port.getWidth(), port.getHeight());
		edt(new Callable<Void>() {
			public Void call() {
				// the gray scale list: None, G1, G2, G3
				all(filters, javax.swing.JList.class).get(1).setSelectedIndex(3);
				return null;
			}
		});
		assertTrue("G3 shows", plain != ViewerDriver.bright(port, 0, 0, port.getWidth(), port.getHeight()));
		// opened again, the panel reads the applied one back
		final XPcaPanel again = panel("Filter");
		assertEquals("G3", edt(() -> all(again, javax.swing.JList.class).get(1).getSelectedValue()));
	}

	@Test
	public void windowLimitsOfTheModality() throws Exception {
		// With MR limits of width at least 950 and level at most 550, shift LEFT (1000 → 900)
		// stops at 950, shift UP (500 → 600) stops at 550, L 1000 stops at 550 and W 80 stops at
		// 950.
		CvPropertiesManager.setProperty("cvf.WWMin.MR", "950");
		CvPropertiesManager.setProperty("cvf.WLMax.MR", "550");
		try {
			key("shift LEFT");
			assertWL(950, 500);
			key("shift UP");
			assertWL(950, 550);
			menu("L 1000");
			assertWL(950, 550);
			menu("W 80");
			assertWL(950, 550);
		} finally {
			// The limits are global properties, removed in finally so no other test sees them,
			// even when an assert fails.
			CvPropertiesManager.getProperties().remove("cvf.WWMin.MR");
			CvPropertiesManager.getProperties().remove("cvf.WLMax.MR");
		}
		// no limits of its own: the full range
		load("CR");
		// CR has no limits, so W 80 is taken as given: 80 / 500.
		menu("W 80");
		assertWL(80, 500);
	}

	@Test
	public void presetStore() throws Exception {
		// a preset saved in an earlier run is read back; the others stay the defaults
		Properties saved = new Properties();
		// Seeds the RF file in the preset folder, in the format Properties writes, before the
		// model is asked for it.
		saved.setProperty("Predef2.ww", "123.0");
		saved.setProperty("Predef2.wl", "45.0");
		try (OutputStream out = new FileOutputStream(new File(presetDir, "WWWL_RF.properties"))) {
			saved.store(out, null);
		}
		// The model asked for as "rf" reads WWWL_RF.properties: Predef2 comes from the file, and
		// Predef1 keeps its default of 400 / 200.
		WWWLModel rf = WWWLModel.getModel("rf");
		assertArrayEquals(new double[] { 123, 45 }, rf.getWWWL("Predef2"), 0);
		assertArrayEquals(new double[] { 400, 200 }, rf.getWWWL("Predef1"), 0);
		// the modality's own presets and titles before the defaults
		WWWLModel ct = WWWLModel.getModel("CT");
		assertEquals("Lung", ct.getTitle("Predef2"));
		assertArrayEquals(new double[] { 1500, -600 }, ct.getWWWL("Predef2"), 0);
		// For CT, F11 names Predef6, and F12 has no preset, so it gives null.
		assertEquals("Predef6", ct.getPresetForKey("F11"));
		assertNull(ct.getPresetForKey("F12"));

		// a modality without presets of its own, or none at all: the save does not fail
		load("XA");
		// W 400 gives 400 / 500, and shift F8 saves it as XA's Predef3, writing
		// WWWL_XA.properties.
		menu("W 400");
		key("shift F8");
		assertArrayEquals(new double[] { 400, 500 }, WWWLModel.getModel("XA").getWWWL("Predef3"), 0);
		assertTrue(new File(presetDir, "WWWL_XA.properties").isFile());
		edt(new Callable<Void>() {
			public Void call() {
				// The F7 save action fires with no images on the port; the test passes only if
				// this returns without throwing.
				XpAbstractPresetSaveAction s = new XpAbstractPresetSaveAction.F7();
				s.setCapable(screen);
				port.setImages(new XpMedicalImage[0]);
				s.actionPerformed(null);
				return null;
			}
		});
	}

	@Test
	public void toolbarMenuAndKeysNameTheTools() {
		// Each key must name a class that loads and is an Action.
		for (String k : new String[] { "MediaViewer.toolbar.0.4.2", "MediaViewer.toolbar.0.4.3",
				"MediaViewer.menu.1.2.0", "MediaViewer.menu.1.2.2", "MouseMenu.3.3.0" }) {
			String cls = CvPropertiesManager.getProperty(k);
			assertNotNull(k, cls);
			assertTrue(k, Action.class.isAssignableFrom(forName(cls)));
		}
		// Key strokes go through keyAction, which fails the test on a stroke with no binding.
		for (String s : new String[] { "shift UP", "shift DOWN", "shift LEFT", "shift RIGHT", "F6", "shift F11" }) {
			assertTrue(s, Action.class.isAssignableFrom(forName(keyAction(s))));
		}
	}

	/**
	 * Turns a missing class into an AssertionError that names it, so the failing entry shows in
	 * the report.
	 */
	private static Class<?> forName(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(cls);
		}
	}
}
