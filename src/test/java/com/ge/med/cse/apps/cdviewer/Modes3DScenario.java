/*
 * Drives the viewer's 3D mode on the sample CD. play keeps the frame, data selector tree and event
 * queue in static fields, sets properties so CT, PT and XA series load in 3D, then runs the steps
 * in a fixed order; each step prints "M3D job fact=value" lines to standard output. Later steps
 * act on what earlier ones loaded: tools works on the CT volume of singleVolume, and
 * layoutAndOblique and toggle on the fused load. All steps share seen, the events drained from the
 * queue since its last clear. Swing state is read through edt, and waits go through waitFor, which
 * drains events on each poll.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.j3d.J3DDefaultObliqueController;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.action.J3DDoubleObliqueViewAction;
import com.ge.med.cse.cvf.j3d.action.J3DObliqueViewAction;
import com.ge.med.cse.cvf.j3d.action.J3DViewResetAction;
import com.ge.med.cse.cvf.j3d.ui.J3DThickScrollBar;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * The 3D mode played on the sample CD through the viewer's data selector, toolbar and ports, for
 * Modes3DTest (run by ViewerDriver with play:). Prints "M3D job fact=value ..." lines.
 */
public class Modes3DScenario {

	private static JFrame frame;
	private static JTree tree;
	/**
	 * Viewer events as text, such as "data_loading_complete <task>" or "ScreenDisplayed <screen>".
	 */
	private static BlockingQueue<String> events;
	/**
	 * Found once in play; ports are then read by index at each use through port(i) rather than
	 * kept.
	 */
	private static BaseScreen screen;
	/**
	 * Events in arrival order since the last clear; shown() and the "reloaded" and "events" facts
	 * search it, so callers clear it just before the action they check.
	 */
	private static final List<String> seen = new ArrayList<String>();

	public static void play(JFrame f, JTree t, BlockingQueue<String> ev) throws Exception {
		frame = f;
		tree = t;
		events = ev;
		screen = ViewerDriver.first(frame, BaseScreen.class);
		// Set before the first load, so later loads of these modalities ask for the 3D default.
		CvPropertiesManager.setProperty("mv.ct.default.load", "3d");
		CvPropertiesManager.setProperty("mv.pt.default.load", "3d");
		CvPropertiesManager.setProperty("mv.xa.default.load", "3d");
		// The order matters, since each step relies on the screen the step before it left.
		try {
			singleVolume();
			tools();
			fused();
			layoutAndOblique();
			toggle();
			fallback();
		} catch (Throwable e) {
			// Whitespace in the trace becomes underscores, so the whole error stays on one output
			// line as a single fact.
			java.io.StringWriter w = new java.io.StringWriter();
			e.printStackTrace(new java.io.PrintWriter(w));
			print("error", w.toString().replaceAll("\\s+", "_"));
		}
	}

	/** The CT series in 3D: four reformats and the 3D view. */
	private static void singleVolume() throws Exception {
		load("CT, CHEST AXIAL");
		// The extra second lets the screen's ports settle after the load event before their view
		// types are read.
		Thread.sleep(1000);
		print("single", "screen=" + shown(), "ports=" + edt(() -> screen.getNumPorts()),
				"types=" + edt(() -> port(0).getViewType() + "," + port(1).getViewType() + "," + port(2).getViewType() + ","
						+ port(3).getViewType()));
		shot("single");
	}

	/** Paging, slab thickness, view reset, oblique, cursor, zoom, pan and window on the CT volume. */
	private static void tools() throws Exception {
		// The z of port 0's look point before paging; "moved" is true when Page Down shifts it by
		// more than 1 unit.
		double z = edt(() -> port(0).getLookPoint(null)[2]);
		int from = edt(() -> port(0).getFrameIndex());
		ViewerDriver.key(port(0), KeyEvent.VK_PAGE_DOWN, 0);
		print("paging", "moved=" + edt(() -> Math.abs(port(0).getLookPoint(null)[2] - z) > 1),
				"step=" + edt(() -> port(0).getFrameIndex() - from));
		shot("paging");

		// The slab bar of port 0 is the one inside the component held in port 0's
		// "FadeAwayOverLay" client property; null when no bar matches.
		final J3DThickScrollBar bar = edt(() -> {
			for (J3DThickScrollBar b : ViewerDriver.all(frame, J3DThickScrollBar.class)) {
				if (SwingUtilities.isDescendingFrom(b, (Component) port(0).getClientProperty("FadeAwayOverLay"))) {
					return b;
				}
			}
			return null;
		});
		print("slab", "bar=" + (bar != null), "thick=" + (bar == null ? "none" : edt(() -> {
			// Asks for 10 but never more than the bar allows (a maximum of 6 gives 6), then
			// reports the span of the view clip and the render style.
			bar.getModel().setThickness(Math.min(10, bar.getModel().getMaxThickness()));
			double[] c = port(0).getViewClip(null);
			return Math.abs(c[1] - c[0]) + " style=" + port(0).getRenderStyle();
		})));
		shot("slab");

		// a click into the 3D port selects and frames it, which enables the view buttons
		edt(() -> {
			// Press and release share one timestamp at (20, 20) of the 3D port's drawing
			// component.
			Component c = port(3).getT3DComponent();
			long t = System.currentTimeMillis();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, 20, 20, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, 20, 20, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		print("select", "selected=" + edt(() -> screen.getComponentSelection()), "frame=" + edt(() -> port(3).getBorder() != null),
				"buttons=" + edt(() -> button(J3DViewResetAction.A.class).isEnabled()));
		// Spaces in annotation keys 0, 4 and 5 become underscores, because print separates facts
		// with spaces.
		print("annotation", "texts=" + edt(() -> (seg(0, 0) + "," + seg(0, 4) + "," + seg(0, 5)).replace(' ', '_')), "none=" + edt(() -> {
			// Picks item 2 of the screen annotation drop-down, checks that keys 0 and 4 are empty,
			// then restores item 0; the fact reads "null" when no such combo is found.
			for (JComboBox<?> b : ViewerDriver.all(frame, JComboBox.class)) {
				if (b instanceof com.ge.med.cse.apps.cdviewer.ui.ControlPanel.ScreenAnnotationDropDown) {
					b.setSelectedIndex(2);
					boolean none = seg(0, 0).isEmpty() && seg(0, 4).isEmpty();
					b.setSelectedIndex(0);
					return none;
				}
			}
			return null;
		}));
		// Each orientation is matched by the nested action class name ending in "$A" or "$S".
		for (String o : new String[] { "A", "S" }) {
			click(J3DViewResetAction.class, o);
			// The unit eye direction rounded per axis: an eye 300 units above the look point along
			// -y gives n = 300 and "0,-1,0".
			print("reset" + o, "eye=" + edt(() -> {
				double[] e = port(3).getEyePoint(null), l = port(3).getLookPoint(null);
				double n = Math.sqrt((e[0] - l[0]) * (e[0] - l[0]) + (e[1] - l[1]) * (e[1] - l[1]) + (e[2] - l[2]) * (e[2] - l[2]));
				return Math.round((e[0] - l[0]) / n) + "," + Math.round((e[1] - l[1]) / n) + "," + Math.round((e[2] - l[2]) / n);
			}));
			shot("reset" + o);
		}

		String eye = edt(() -> Arrays.toString(port(3).getEyePoint(null)));
		edt(() -> {
			// A 20-pixel rightward left-button drag on the trackball cube; "turned" compares the
			// eye point before and after.
			Component cube = ViewerDriver.first(port(3), com.ge.med.terra.jami.j3d.CubeTrackball.class);
			drag(cube, MouseEvent.BUTTON1, 0, 20, 0);
			return null;
		});
		print("cube", "turned=" + !eye.equals(edt(() -> Arrays.toString(port(3).getEyePoint(null)))));
		shot("cube");

		// The cursor of port 1 before a shift-drag on port 0; "linked" compares the cursors of
		// ports 0 and 1 afterwards.
		String c1 = edt(() -> cursor(1));
		edt(() -> {
			drag(port(0).getT3DComponent(), MouseEvent.BUTTON1, java.awt.event.InputEvent.SHIFT_DOWN_MASK, 0, 0);
			return null;
		});
		print("cursor", "moved=" + !c1.equals(edt(() -> cursor(1))), "linked=" + edt(() -> cursor(0).equals(cursor(1))));
		shot("cursor");

		// A right-button drag of 60 pixels upward on port 0; equal view heights in ports 0 and 1
		// show that the zoom is linked.
		double h = edt(() -> port(1).getViewHeight());
		edt(() -> {
			drag(port(0).getT3DComponent(), MouseEvent.BUTTON3, 0, 0, -60);
			return null;
		});
		print("zoom", "zoomed=" + edt(() -> port(0).getViewHeight() != h), "linked=" + edt(() -> port(1).getViewHeight() == port(0).getViewHeight()));
		String look = edt(() -> Arrays.toString(port(0).getLookPoint(null)));
		edt(() -> {
			// Middle-button drag for pan; a plain left-button drag afterwards changes the window,
			// compared against port 1's window.
			drag(port(0).getT3DComponent(), MouseEvent.BUTTON2, 0, 30, 20);
			return null;
		});
		print("pan", "panned=" + !look.equals(edt(() -> Arrays.toString(port(0).getLookPoint(null)))));
		String win = edt(() -> port(1).getWinMin() + "," + port(1).getWinMax());
		edt(() -> {
			drag(port(0).getT3DComponent(), MouseEvent.BUTTON1, 0, 40, 30);
			return null;
		});
		print("window", "changed=" + !win.equals(edt(() -> port(0).getWinMin() + "," + port(0).getWinMax())),
				"linked=" + edt(() -> (port(0).getWinMin() + "," + port(0).getWinMax()).equals(port(1).getWinMin() + "," + port(1).getWinMax())));
		shot("zoompanwindow");
	}

	/** A mouse drag with the button (and modifiers) on the component, from a third of its size by dx, dy. */
	private static void drag(Component c, int button, int modifiers, int dx, int dy) {
		// Starts at a third of the width and height; four drag events follow at quarter steps, so
		// dx = 40 moves x by 10, 20, 30 and 40.
		int x = c.getWidth() / 3, y = c.getHeight() / 3;
		int down = modifiers | (button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK
				: button == MouseEvent.BUTTON2 ? MouseEvent.BUTTON2_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK);
		long t = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, down, x, y, 1, false, button));
		for (int i = 1; i <= 4; i++) {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + i, down, x + dx * i / 4, y + dy * i / 4, 0, false, button));
		}
		// The release carries only the modifiers, with no button-down mask, because the button is
		// no longer held.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t + 5, modifiers, x + dx, y + dy, 1, false, button));
	}

	/** Another 3D layout from the combo without a new load; the oblique actions on its oblique port. */
	private static void layoutAndOblique() throws Exception {
		// The layout combo is matched by its name "ScreenLayout" and must be showing.
		final JComboBox<?> box = edt(() -> {
			for (JComboBox<?> b : ViewerDriver.all(frame, JComboBox.class)) {
				if ("ScreenLayout".equals(b.getName()) && b.isShowing()) {
					return b;
				}
			}
			return null;
		});
		print("combo", "found=" + (box != null));
		// Cleared so "reloaded" reflects only events caused by the layout change.
		seen.clear();
		edt(() -> {
			box.setSelectedIndex(3);
			return null;
		});
		// A fixed wait rather than waitEvent, since no load-complete event is awaited here.
		Thread.sleep(3000);
		print("layout", "screen=" + shown(), "reloaded=" + seen.toString().contains("data_loading_complete"),
				"types=" + edt(() -> port(0).getViewType() + "," + port(3).getViewType()), "volume=" + edt(() -> port(3).getVolume() != null));
		shot("layout");
		edt(() -> {
			// Selects port 0 so the oblique actions act on it.
			screen.setComponentSelection(0);
			return null;
		});
		// Each action is clicked twice, on then off; port 2's eye direction while on is printed
		// beside its direction after off.
		for (Class<?> a : Arrays.asList(J3DObliqueViewAction.class, J3DDoubleObliqueViewAction.class)) {
			String before = edt(() -> Arrays.toString(port(3).getEyePoint(null)));
			click(a, null);
			print(a.getSimpleName(), "controllers=" + edt(() -> countControllers()),
					"moved=" + !before.equals(edt(() -> Arrays.toString(port(3).getEyePoint(null)))));
			shot(a.getSimpleName());
			String sagittal = edt(() -> eye(2));
			if (a == J3DDoubleObliqueViewAction.class) {
				// Only the double oblique has a second line to turn here.
				print("magenta", "changed=" + edt(() -> turnLine(0)));
				shot("magenta");
			}
			click(a, null);
			print(a.getSimpleName() + "Off", "sagittal=" + sagittal, "now=" + edt(() -> eye(2)));
		}
		// from the coronal port: the oblique plane holds the turned line and the coronal view direction
		edt(() -> {
			// Selects port 1 so the next oblique starts from its view.
			screen.setComponentSelection(1);
			return null;
		});
		click(J3DObliqueViewAction.class, null);
		print("coronalOblique", "changed=" + edt(() -> turnLine(1)), "eye=" + edt(() -> eye(3)));
		shot("coronalOblique");
		click(J3DObliqueViewAction.class, null);
	}

	/** The port's eye direction from its look point, to a tenth. */
	private static String eye(int i) {
		// Direction from look point to eye, divided by its length and rounded to a tenth per axis:
		// (0, 0.707, 0.707) gives "0.0,0.7,0.7".
		double[] e = port(i).getEyePoint(null), l = port(i).getLookPoint(null), d = new double[3];
		double n = Math.sqrt((e[0] - l[0]) * (e[0] - l[0]) + (e[1] - l[1]) * (e[1] - l[1]) + (e[2] - l[2]) * (e[2] - l[2]));
		for (int k = 0; k < 3; k++) {
			d[k] = Math.round(10 * (e[k] - l[k]) / n) / 10.0 + 0.0;
		}
		return d[0] + "," + d[1] + "," + d[2];
	}

	/**
	 * Drags an oblique line on port at (the magenta one of a double oblique) by its rotation handle
	 * to 45 degrees, down and right of the cursor; the ports whose plane moved.
	 */
	private static String turnLine(int at) {
		J3DDefaultObliqueController oc = null;
		// Keeps the last controller whose line is within about 26 degrees of vertical (|sin| >
		// 0.9), or the first one found when none is.
		for (J3DDefaultObliqueController c : ViewerDriver.all(port(at), J3DDefaultObliqueController.class)) {
			oc = (oc == null || Math.abs(Math.sin(c.getAngle())) > 0.9) ? c : oc;
		}
		String[] before = new String[4];
		for (int i = 0; i < 4; i++) {
			before[i] = Arrays.toString(port(i).getEyePoint(null));
		}
		// The cursor point is carried into the component's pixel space by the transform with the
		// arguments as shown.
		com.ge.med.terra.jami.CPoint p = port(at).getCursorVc().getCursorModel().getPoint(null);
		port(at).getT3DComponent().getTransform((byte) 2, (byte) 1).transform(p);
		// The handle lies 0.32 of the smaller side from the cursor along the line's angle: 500 by
		// 400 pixels gives r = 128.
		double r = Math.min(oc.getWidth(), oc.getHeight()) * 0.8 / 2.0 * 0.8;
		int x = (int) Math.round(p.x + r * Math.cos(oc.getAngle())), y = (int) Math.round(p.y + r * Math.sin(oc.getAngle()));
		long t = System.currentTimeMillis();
		// Move, press, drag, release: the drag ends at (p.x + r, p.y + r), 45 degrees down and
		// right since screen y grows downward.
		oc.dispatchEvent(new MouseEvent(oc, MouseEvent.MOUSE_MOVED, t, 0, x, y, 0, false, 0));
		oc.dispatchEvent(new MouseEvent(oc, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		oc.dispatchEvent(new MouseEvent(oc, MouseEvent.MOUSE_DRAGGED, t + 1, MouseEvent.BUTTON1_DOWN_MASK, (int) (p.x + r), (int) (p.y + r), 0, false, MouseEvent.BUTTON1));
		oc.dispatchEvent(new MouseEvent(oc, MouseEvent.MOUSE_RELEASED, t + 2, 0, (int) (p.x + r), (int) (p.y + r), 1, false, MouseEvent.BUTTON1));
		String changed = "";
		// Joins the view types of ports whose eye point changed; empty when no plane moved.
		for (int i = 0; i < 4; i++) {
			changed += before[i].equals(Arrays.toString(port(i).getEyePoint(null))) ? "" : port(i).getViewType();
		}
		return changed;
	}

	/** 2D and back by the toolbar's 2D/3D toggle. */
	private static void toggle() throws Exception {
		// Cleared before each click, so the check for "MODE2D true" and "MODE3D true" covers only
		// that toggle.
		seen.clear();
		click(CDViewerAppMain.Toggle3DAction.class, null);
		Thread.sleep(2000);
		print("to2d", "screen=" + shown(), "events=" + seen.toString().contains("MODE2D true"));
		shot("to2d");
		seen.clear();
		click(CDViewerAppMain.Toggle3DAction.class, null);
		Thread.sleep(3000);
		print("to3d", "screen=" + shown(), "events=" + seen.toString().contains("MODE3D true"));
		shot("to3d");
	}

	private static void fused() throws Exception {
		load("CT, CHEST AXIAL", "PT, PET WB AC");
		Thread.sleep(1000);
		// grey of a voxel in the air around the body: black in the CT port, white in the PT alone
		// (inverted), black again where the PT is fused over the CT (not inverted)
		print("fused", "screen=" + shown(), "air=" + edt(() -> air(0) + "," + air(1)));
		shot("fused");
	}

	/**
	 * The XA multi-frame: 2D with the 2D/3D toggle off; listed as a 3D modality, the volume loader
	 * refuses its modality and the viewer goes back to 2D.
	 */
	private static void fallback() throws Exception {
		// XA loaded while play's 3D default holds; reports the screen, whether "MODE2D true"
		// arrived since selectAndLoad cleared seen, and whether the toggle is enabled.
		load("XA, ANGIO");
		print("xa", "screen=" + shown(), "mode2d=" + seen.toString().contains("MODE2D true"),
				"toggle=" + edt(() -> button(CDViewerAppMain.Toggle3DAction.class).isEnabled()));
		// XA is now listed as a 3D modality with a one-slice minimum; CT is loaded between them so
		// the XA load follows a 3D screen.
		CvPropertiesManager.setProperty("mv.3d.modalities", "CT,MR,PT,XA");
		CvPropertiesManager.setProperty("cvf.volume.minslices", "1");
		load("CT, CHEST AXIAL");
		seen.clear();
		load("XA, ANGIO");
		Thread.sleep(1000);
		// Spaces in events become colons and in the dialog message underscores, so each fact stays
		// a single token.
		print("fallback", "events=" + String.join(",", seen).replace(' ', ':'), "screen=" + shown(), "dialog=" + edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ViewerDriver.first(w, JOptionPane.class) != null) {
					return String.valueOf(ViewerDriver.first(w, JOptionPane.class).getMessage()).replace(' ', '_');
				}
			}
			return "none";
		}));
		shot("fallback");
	}

	/**
	 * Unlike click, neither waits nor requires the button to be showing; returns null when no
	 * button has the action.
	 */
	private static AbstractButton button(Class<?> action) {
		for (AbstractButton x : ViewerDriver.all(frame, AbstractButton.class)) {
			if (action.isInstance(x.getAction())) {
				return x;
			}
		}
		return null;
	}

	// ---- the viewer's own controls ----

	private static int countControllers() {
		// Matched by simple class name, so only classes named exactly so are counted.
		int n = 0;
		for (Component c : ViewerDriver.all(screen, Component.class)) {
			if (c.getClass().getSimpleName().equals("J3DDefaultObliqueController")) {
				n++;
			}
		}
		return n;
	}

	private static void load(String... labels) throws Exception {
		// Cleared first, so waitEvent can only find this load's completion event.
		events.clear();
		selectAndLoad(labels);
		waitEvent("data_loading_complete");
		Thread.sleep(500);
	}

	private static void selectAndLoad(final String... labels) throws Exception {
		seen.clear();
		ViewerDriver.select(tree, labels);
		String text = CvUtils.getResourceBundle().getString("DATASELECTOR_LOAD_BUTTON");
		// Waits until the Load button is enabled for the selection.
		final AbstractButton b = waitFor(() -> {
			for (AbstractButton x : ViewerDriver.all(frame, AbstractButton.class)) {
				if (text.equals(x.getText()) && x.isEnabled()) {
					return x;
				}
			}
			return null;
		});
		// Posts the click to the event thread and returns without waiting for it; the completion
		// event still reaches the queue.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Clicks the toolbar button of the action (of the orientation for the view reset). */
	private static void click(Class<?> action, String orientation) throws Exception {
		// With a null orientation the first showing button of the action matches; otherwise its
		// action's class name must end in "$" plus the orientation.
		final AbstractButton b = waitFor(() -> {
			for (AbstractButton x : ViewerDriver.all(frame, AbstractButton.class)) {
				if (action.isInstance(x.getAction()) && x.isShowing() && (orientation == null
						|| x.getAction().getClass().getName().endsWith("$" + orientation))) {
					return x;
				}
			}
			return null;
		});
		edt(() -> {
			b.doClick();
			return null;
		});
		Thread.sleep(500);
	}

	private static String cursor(int i) {
		com.ge.med.terra.jami.CPoint p = null;
		p = port(i).getCursorVc().getCursorModel().getPoint(p);
		// Each axis is rounded: (12.6, -3.2, 40.5) gives "13,-3,41".
		return Math.round(p.x) + "," + Math.round(p.y) + "," + Math.round(p.z);
	}

	/** The grey value the port shows at voxel (5, 5, 4) of its volume. */
	private static int air(int i) {
		// Voxel (5, 5, 4) is mapped into port pixels, the 3D component is painted into an RGB
		// image of the port's size, and the low byte (blue) is read as the grey.
		com.ge.med.terra.jami.CPoint p = port(i).getT3DComponent().transform(new com.ge.med.terra.jami.CPoint(5, 5, 4, (byte) 5), (byte) 1);
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(port(i).getWidth(), port(i).getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		port(i).getT3DComponent().paint(img.getGraphics());
		return img.getRGB((int) p.x, (int) p.y) & 0xff;
	}

	/** The annotation text of the key as port i shows it. */
	private static String seg(int i, int key) {
		StringBuilder out = new StringBuilder();
		try {
			// Reads the private apStyle field by reflection and draws through it, keeping only the
			// text drawn for the key; a reflection failure becomes an IllegalStateException.
			java.lang.reflect.Field f = com.ge.med.terra.jami.annotation.XpApdAnnotation.class.getDeclaredField("apStyle");
			f.setAccessible(true);
			((com.ge.med.StdAnno.ApStyle) f.get(port(i).getAnnotationVc().getAnnotationModel()))
					.draw((text, location, appearance, k) -> out.append(k == key ? text : ""));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	private static J3DViewport port(int i) {
		return (J3DViewport) screen.getPort(i);
	}

	/**
	 * The last ScreenDisplayed name in seen after draining; empty when none has arrived since the
	 * last clear.
	 */
	private static String shown() {
		drain();
		String s = "";
		for (String e : seen) {
			if (e.startsWith("ScreenDisplayed ")) {
				s = e.substring("ScreenDisplayed ".length());
			}
		}
		return s;
	}

	private static void drain() {
		for (String e; (e = events.poll()) != null;) {
			seen.add(e);
		}
	}

	private static void shot(String name) {
		// Screenshots are taken only when the m3d.shots property is set.
		String dir = System.getProperty("m3d.shots");
		if (dir != null) {
			try {
				Thread.sleep(500);
				// An external import command captures the root window into dir/name.png, waiting
				// at most 20 s; any failure is ignored.
				new ProcessBuilder("import", "-window", "root", dir + "/" + name + ".png").start().waitFor(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				// no screenshot
			}
		}
	}

	private static String waitEvent(String name) throws Exception {
		// A 60 s deadline shared by all polls; Math.max keeps each poll's timeout at least 1 ms.
		long end = System.currentTimeMillis() + 60000;
		String e;
		// poll returns null once the deadline passes, which ends the loop and throws with every
		// event seen.
		while ((e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			seen.add(e);
			if (e.startsWith(name + " ")) {
				// Returns the text after the name and a space: "data_loading_complete T" gives
				// "T".
				return e.substring(name.length() + 1);
			}
		}
		throw new AssertionError("no " + name + " in " + seen);
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		// Polls the condition for up to 15 s, draining new events into seen before each check.
		return ViewerDriver.waitFor(15000, () -> {
				drain();
			return c.call();
		});
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		return ViewerDriver.edt(c);
	}

	private static void print(String job, String... facts) {
		// Drains first, so events up to this line reach seen before the next shown() or search.
		drain();
		System.out.println("M3D " + job + " " + String.join(" ", facts));
		System.out.flush();
	}
}
