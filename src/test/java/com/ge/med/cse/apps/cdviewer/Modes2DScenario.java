package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.action.XpCineOnOffAction;
import com.ge.med.cse.cvf.action.XpCinePlayPauseAction;
import com.ge.med.cse.cvf.action.XpDynamicPagingOnOffAction;
import com.ge.med.cse.cvf.action.XpLinkPortAction;
import com.ge.med.cse.cvf.action.XpMinMaxPortAction;
import com.ge.med.cse.cvf.action.XpSeriesBindingAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.ui.RowColFormatButton;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSingularPort;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * The 2D modes played on the sample CD through the viewer's data selector, toolbar and keys, for
 * Modes2DTest (run by ViewerDriver with play:). Prints "M2D job fact=value ..." lines.
 */
public class Modes2DScenario {

	private static JFrame frame;
	private static JTree tree;
	private static BlockingQueue<String> events;
	private static BaseScreen screen;
	private static String shown = "";

	/**
	 * Runs the jobs in this order on one viewer; each job starts from the screen the one before
	 * left. A throwable is printed and ends the run, so the jobs after it print no line.
	 */
	public static void play(JFrame f, JTree t, BlockingQueue<String> ev) throws Exception {
		frame = f;
		tree = t;
		events = ev;
		// Every port(), win() and key() call goes to this first BaseScreen found in the frame.
		screen = ViewerDriver.first(frame, BaseScreen.class);
		try {
			fusion();
			compare();
			paging();
			focus();
			exams();
			cine();
			cinePanel();
			multiframeCine();
			multiframeToolsCine();
		} catch (Throwable e) {
			e.printStackTrace(System.out);
		}
	}

	/** CT and PT of DOE^JANE: fused screen, its fused port, links of frame, zoom and window. */
	private static void fusion() throws Exception {
		String task = load("CT, CHEST AXIAL", "PT, PET WB AC");
		// Port 2 must be the fused port; on any other screen this cast throws.
		XpCompositePort fused = (XpCompositePort) screen.getPort(2);
		print("fusion", "task=" + task, "screen=" + shown, "ports=" + screen.getNumPorts(),
				"layers=" + edt(() -> fused.getNumImageLayers()),
				"inverted=" + edt(() -> port(1).isVideoInverted() + "," + fused.isVideoInverted()));
		// Frame, zoom and window are set on one port and read on the others, to show which links
		// carry each.
		edt(() -> port(0).setFrameIndex(3));
		edt(() -> port(0).setZoom(2.0));
		edt(() -> win(1).setWinMinMax(100, 200));
		print("fusionlinks", "frames=" + edt(() -> port(1).getFrameIndex() + "," + port(2).getFrameIndex()),
				"zoom=" + edt(() -> port(1).getZoom() + "," + port(2).getZoom()),
				"ptwin=" + edt(() -> win(2).getWinMin() + "," + win(2).getWinMax()),
				"ctwin=" + edt(() -> win(0).getWinMin() + "," + win(0).getWinMax()),
				"cursor=" + edt(() -> {
					// the mouse moving over the CT port puts the linked cursor on the PT and fused ports
					Component c = SwingUtilities.getDeepestComponentAt(port(0), port(0).getWidth() / 2, port(0).getHeight() / 2);
					// The move goes to the deepest component at the port's centre, with the point
					// converted into its coordinates, as a real mouse move would.
					Point at = SwingUtilities.convertPoint(port(0), port(0).getWidth() / 2, port(0).getHeight() / 2, c);
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, at.x, at.y, 0, false));
					return (port(1).getClientProperty(com.ge.med.cse.cvf.base.LinkedCursorDirector.LINKED_CURSOR) != null) + ","
							+ (port(2).getClientProperty(com.ge.med.cse.cvf.base.LinkedCursorDirector.LINKED_CURSOR) != null);
				}));
	}

	/** Two CT series of 4 images (paged together), then MR and PT (not fusable, not paged together). */
	private static void compare() throws Exception {
		String task = load("CT, CHEST JPEG", "CT, CHEST CORON");
		// Page Down on port 1 is expected to move port 0 too while the two CT series page
		// together.
		key(1, KeyEvent.VK_PAGE_DOWN, 0);
		print("compare", "task=" + task, "screen=" + shown,
				"frames=" + edt(() -> port(0).getFrameIndex() + "," + port(1).getFrameIndex()));
		boolean linkedAtLoad = edt(() -> screen.getPortsLinked());
		click(XpLinkPortAction.class);
		boolean unlinked = !edt(() -> screen.getPortsLinked());
		edt(() -> port(0).setZoom(1.5));
		// Read while the link is off: port 1 should keep its own zoom.
		double zoomUnlinked = edt(() -> port(1).getZoom());
		click(XpLinkPortAction.class);
		edt(() -> port(0).setZoom(2.5));
		print("link", "atload=" + linkedAtLoad, "unlinked=" + unlinked, "zoomunlinked=" + zoomUnlinked,
				"linked=" + edt(() -> screen.getPortsLinked()), "zoomlinked=" + edt(() -> port(1).getZoom()));
		task = load("MR, T1 AXIAL", "PT, PET WB AC");
		key(0, KeyEvent.VK_PAGE_DOWN, 0);
		print("invalidfusion", "task=" + task, "screen=" + shown,
				"frames=" + edt(() -> port(0).getFrameIndex() + "," + port(1).getFrameIndex()));
	}

	/** Keys and toolbar on the CT series: pages, 2x2 format, dynamic paging, next series and exam. */
	private static void paging() throws Exception {
		load("CT, CHEST AXIAL");
		key(0, KeyEvent.VK_PAGE_DOWN, 0);
		key(0, KeyEvent.VK_PAGE_DOWN, 0);
		int afterDown = edt(() -> port(0).getFrameIndex());
		// the toolbar's level (Partial at start) holds on the images paged to
		String level = edt(() -> port(0).getAnnotationGroup() + " parameters=" + port(0).queryAnnotationItem("Parameters"));
		key(0, KeyEvent.VK_PAGE_UP, 0);
		int afterUp = edt(() -> port(0).getFrameIndex());
		// In 2x2 one Page Down moves by four images.
		rowCol(2, 2);
		key(0, KeyEvent.VK_PAGE_DOWN, 0);
		int afterPage2x2 = edt(() -> port(0).getFrameIndex());
		click(XpMinMaxPortAction.class);
		boolean max = edt(() -> ((XpRowColCapable) screen.getCapable(XpRowColCapable.class.getName())).isMaximized());
		click(XpMinMaxPortAction.class);
		// With dynamic paging off, the Page Up that follows should leave the frame where it is.
		click(XpDynamicPagingOnOffAction.class);
		key(0, KeyEvent.VK_PAGE_UP, 0);
		int pagingOff = edt(() -> port(0).getFrameIndex());
		click(XpDynamicPagingOnOffAction.class);
		print("paging", "down2=" + afterDown, "up=" + afterUp, "rowcol=" + edt(() -> port(0).getRows() + "x" + port(0).getCols()),
				"down2x2=" + afterPage2x2, "maximized=" + max, "pagingoff=" + pagingOff, "level=" + level);
		rowCol(1, 1);
		key(0, KeyEvent.VK_DOWN, 0);
		// Waits up to 8 s for the modality to stop reading CT; with no load in that time it
		// returns CT.
		String next = modalityAfterLoad("CT", 8000);
		String nextOrder = order();
		key(0, KeyEvent.VK_UP, 0);
		print("series", "next=" + next, "previous=" + modalityAfterLoad(next, 8000), "nextorder=" + nextOrder, "order=" + order());
		// with series binding on, Page Down past the last image of series 3 loads the next image series
		click(XpSeriesBindingAction.class);
		load("CT, CHEST JPEG");
		// Four Page Downs from the first image of a four-image series pass its last image.
		for (int i = 0; i < 4; i++) {
			key(0, KeyEvent.VK_PAGE_DOWN, 0);
		}
		// Waits for the series number to change from 3.
		String bound = shownAfterLoad("3", 8000, () -> header(0x0011));
		click(XpSeriesBindingAction.class);
		print("binding", "next=" + bound);
	}

	/** A press into the port takes the keyboard focus from the data selector, so Page Down pages. */
	private static void focus() throws Exception {
		load("CT, CHEST AXIAL");
		Thread.sleep(500);
		edt(() -> tree.requestFocusInWindow());
		// Focus requests are asynchronous, so the job waits until the tree really owns the focus.
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == tree ? Boolean.TRUE : null);
		edt(() -> {
			Component c = ViewerDriver.first(port(0), XpSingularPort.class).getMedicalImageVc().getAnnotationVc();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				// Press and release at (100, 300) on the port's annotation layer, as one left
				// click.
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 100, 300, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
		Thread.sleep(400);
		// The owner is read after the press, and the key is sent to it, so paging proves the press
		// moved the focus into the port.
		final Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		edt(() -> {
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		Thread.sleep(400);
		print("focus", "inport=" + edt(() -> port(0).isAncestorOf(owner)), "frame=" + edt(() -> port(0).getFrameIndex()));
	}

	/**
	 * DOE^JANE's two exams by ctrl Down and Up, then by the right and left button on the exam text;
	 * her CT series by the left and right button on the series text, past the SR between them.
	 */
	private static void exams() throws Exception {
		load("CT, CHEST AXIAL");
		String start = studyId();
		key(0, KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK);
		// Each step waits until the study id differs from the one read before; after 8 s without a
		// load it returns the old id.
		String nextKey = shownAfterLoad(start, 8000, Modes2DScenario::studyId);
		key(0, KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
		String previousKey = shownAfterLoad(nextKey, 8000, Modes2DScenario::studyId);
		pressOn("Exam", MouseEvent.BUTTON3);
		String nextText = shownAfterLoad(previousKey, 8000, Modes2DScenario::studyId);
		pressOn("Exam", MouseEvent.BUTTON1);
		String previousText = shownAfterLoad(nextText, 8000, Modes2DScenario::studyId);
		print("exams", "start=" + start, "nextkey=" + nextKey, "previouskey=" + previousKey,
				"nexttext=" + nextText, "previoustext=" + previousText);
		load("CT, CHEST JPEG");
		pressOn("Series", MouseEvent.BUTTON1);
		String next = shownAfterLoad("3", 8000, () -> header(0x0011));
		pressOn("Series", MouseEvent.BUTTON3);
		String previous = shownAfterLoad(next, 8000, () -> header(0x0011));
		// the PT reached by the Up key pages on by its series text too
		key(0, KeyEvent.VK_UP, 0);
		String pt = shownAfterLoad(previous, 8000, () -> header(0x0011));
		pressOn("Series", MouseEvent.BUTTON1);
		print("seriestext", "next=" + next, "previous=" + previous, "pt=" + pt, "ptnext=" + shownAfterLoad(pt, 8000, () -> header(0x0011)));
	}

	/** Cine of the CT series from the toolbar: plays, pauses, other controls off while it runs. */
	private static void cine() throws Exception {
		load("CT, CHEST AXIAL");
		AbstractButton loadButton = loadButton();
		click(XpCineOnOffAction.class);
		boolean on = edt(() -> screen.getCine());
		boolean selector = edt(() -> loadButton.isShowing() && loadButton.isEnabled());
		boolean playPause = edt(() -> button(XpCinePlayPauseAction.class).isShowing());
		// Frames seen during 1.5 s of play; more than one means the cine ran.
		int played = frames(1500).size();
		click(XpCinePlayPauseAction.class);
		// While paused the set should hold a single frame.
		int paused = frames(700).size();
		click(XpCinePlayPauseAction.class);
		int resumed = frames(1000).size();
		click(XpCineOnOffAction.class);
		print("cine", "on=" + on, "selector=" + selector, "playpause=" + playPause, "played=" + played,
				"paused=" + paused, "resumed=" + resumed, "off=" + !edt(() -> screen.getCine()),
				"selectorafter=" + edt(() -> loadButton.isShowing() && loadButton.isEnabled()));
	}

	/** Tools > Cine opens the cine panel; a range of frames 3 to 5 plays only those. */
	private static void cinePanel() throws Exception {
		load("CT, CHEST AXIAL");
		final javax.swing.JMenuItem item = toolsCine();
		edt(() -> item.doClick());
		final com.ge.med.cse.cvf.cpanels.XpCinePanel panel = cinePanelShown();
		boolean on = edt(() -> screen.getCine());
		AbstractButton play = named(panel, "playFrwBtn", AbstractButton.class);
		edt(() -> play.doClick());
		// Cine must be off before the range is set.
		waitFor(() -> edt(() -> screen.getCine()) ? null : Boolean.TRUE);
		edt(() -> {
			named(panel, "range", AbstractButton.class).doClick();
			// Images 3 to 5 of the range are frames 2 to 4, zero-based.
			named(panel, "frmSpinner", javax.swing.JSpinner.class).setValue(3);
			named(panel, "toSpinner", javax.swing.JSpinner.class).setValue(5);
		});
		edt(() -> play.doClick());
		TreeSet<Integer> played = frames(2000);
		// The second Play click pauses the range play.
		edt(() -> play.doClick());
		waitFor(() -> edt(() -> screen.getCine()) ? null : Boolean.TRUE);
		// Play backward of the same range: the frames shown in turn, repeats dropped
		AbstractButton back = named(panel, "playBkwBtn", AbstractButton.class);
		edt(() -> back.doClick());
		String order = order(2000);
		print("cinebackward", "order=" + order, "descends=" + order.contains("4,3,2,"));
		// the button of the direction played is the pause button
		edt(() -> (back.isEnabled() ? back : play).doClick());
		waitFor(() -> edt(() -> screen.getCine()) ? null : Boolean.TRUE);
		// Ping-Pong, Play of the same range: up to its end and back down, then Loop again
		edt(() -> named(panel, "pongBtn", AbstractButton.class).doClick());
		// Play in Ping-Pong mode; the pass-through order must show a turn at the range end.
		edt(() -> play.doClick());
		String pong = order(2500);
		edt(() -> play.doClick());
		waitFor(() -> edt(() -> screen.getCine()) ? null : Boolean.TRUE);
		edt(() -> named(panel, "loopBtn", AbstractButton.class).doClick());
		print("cinepingpong", "order=" + pong, "turns=" + pong.contains("2,3,4,3,2,"));
		// the range follows the next series shown (4 images)
		load("CT, CHEST JPEG");
		// The spinner model is read after the four-image series loads, to see the range follow it.
		javax.swing.SpinnerNumberModel to = (javax.swing.SpinnerNumberModel) edt(() -> named(panel, "toSpinner", javax.swing.JSpinner.class).getModel());
		print("cinepanel", "on=" + on, "range=" + played.first() + "-" + played.last(), "played=" + played.size(),
				"rangeafter=" + to.getMinimum() + "-" + to.getValue());
	}

	/** The frames the selected port shows in turn over the time, repeats dropped. */
	private static String order(long millis) throws Exception {
		StringBuilder order = new StringBuilder();
		// Samples every 40 ms; a frame is written only when it differs from the previous sample,
		// so turns like 2,3,4,3,2 stay visible.
		for (long end = System.currentTimeMillis() + millis, last = -1; System.currentTimeMillis() < end; Thread.sleep(40)) {
			int f = edt(() -> ((CvSeriesDisplayer) screen.getSelectedPort()).getFrameIndex());
			order.append(f == last ? "" : f + ",");
			last = f;
		}
		return order.toString();
	}

	/** The Tools menu's Cine item. */
	private static javax.swing.JMenuItem toolsCine() throws Exception {
		// Waits for the menu item whose action is an XpCineAction, in any menu of the bar.
		return waitFor(() -> {
			for (javax.swing.JMenu m : ViewerDriver.all(frame.getJMenuBar(), javax.swing.JMenu.class)) {
				for (Component c : m.getMenuComponents()) {
					if (c instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) c).getAction() != null
							&& ((javax.swing.JMenuItem) c).getAction() instanceof com.ge.med.cse.cvf.action.XpCineAction) {
						return (javax.swing.JMenuItem) c;
					}
				}
			}
			return null;
		});
	}

	/** The cine panel in its window once it shows. */
	private static com.ge.med.cse.cvf.cpanels.XpCinePanel cinePanelShown() throws Exception {
		return waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				// Only showing windows count, so a panel that was hidden earlier is not taken.
				com.ge.med.cse.cvf.cpanels.XpCinePanel p = w.isShowing() ? ViewerDriver.first(w, com.ge.med.cse.cvf.cpanels.XpCinePanel.class) : null;
				if (p != null) {
					return p;
				}
			}
			return null;
		});
	}

	/**
	 * The first component of the type with that name; it throws when none matches.
	 */
	private static <T> T named(java.awt.Container c, String name, Class<T> type) {
		for (T t : ViewerDriver.all(c, type)) {
			if (name.equals(((Component) t).getName())) {
				return t;
			}
		}
		throw new AssertionError("no " + name);
	}

	/** The 8-frame XA image of ROE^RICHARD: cine switches to MultiframeCine and back. */
	private static void multiframeCine() throws Exception {
		load("XA, ANGIO");
		click(XpCineOnOffAction.class);
		// Waits for the screen switch first, then for cine to be on.
		waitFor(() -> "MultiframeCine".equals(shown) ? Boolean.TRUE : null);
		waitFor(() -> edt(() -> screen.getCine()) ? Boolean.TRUE : null);
		String during = shown;
		int played = frames(1500).size();
		click(XpCineOnOffAction.class);
		waitFor(() -> "Image2DSingle".equals(shown) ? Boolean.TRUE : null);
		print("multiframe", "during=" + during, "played=" + played, "after=" + shown);
	}

	/**
	 * Tools > Cine on the 8-frame XA with Ping-Pong chosen on the panel before: it plays on the
	 * MultiframeCine screen, turns at its ends and the panel reads 1 to 8.
	 */
	private static void multiframeToolsCine() throws Exception {
		load("XA, ANGIO");
		final com.ge.med.cse.cvf.cpanels.XpCinePanel panel = cinePanelShown();
		edt(() -> named(panel, "pongBtn", AbstractButton.class).doClick());
		final javax.swing.JMenuItem item = toolsCine();
		edt(() -> item.doClick());
		// Three seconds for the screen switch and the start of play before sampling.
		Thread.sleep(3000);
		waitFor(() -> Boolean.TRUE); // takes in the screen events so far
		String during = shown;
		String order = order(4000);
		// Counts distinct frames; split drops the trailing empty piece, but an empty order still
		// counts 1.
		int played = new TreeSet<String>(java.util.Arrays.asList(order.split(","))).size();
		print("toolscine", "during=" + during, "played=" + played, "order=" + order,
				"turns=" + (order.contains("7,6,") || order.contains("1,0,")),
				"to=" + edt(() -> named(panel, "toSpinner", javax.swing.JSpinner.class).getValue()));
		// Cine is switched off only while still on, so the click does not start it again.
		if (edt(() -> screen.getCine())) {
			click(XpCineOnOffAction.class);
		}
	}

	// ---- the viewer's own controls ----

	/** Selects the series whose tree labels contain the texts, presses Load, waits for the load. */
	private static String load(final String... labels) throws Exception {
		// Cleared so waitEvent sees only this load's events.
		events.clear();
		ViewerDriver.select(tree, labels);
		final AbstractButton b = loadButton();
		// Load is enabled once the selected series nodes have their objects from the session
		waitFor(() -> b.isEnabled() ? b : null);
		edt(() -> {
			b.doClick();
			return null;
		});
		// The task is the text after "data_loading_complete ".
		String task = waitEvent("data_loading_complete");
		Thread.sleep(300);
		return task;
	}

	private static AbstractButton loadButton() {
		// The button is found by its resource text, so the lookup follows the loaded bundle.
		String text = CvUtils.getResourceBundle().getString("DATASELECTOR_LOAD_BUTTON");
		for (AbstractButton b : ViewerDriver.all(frame, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no Load button");
	}

	/** The toolbar button of the action. */
	private static AbstractButton button(Class<?> action) {
		for (AbstractButton b : ViewerDriver.all(frame, AbstractButton.class)) {
			// isInstance(null) is false, so buttons without an action never match.
			if (action.isInstance(b.getAction())) {
				return b;
			}
		}
		throw new AssertionError("no button of " + action.getName());
	}

	private static void click(Class<?> action) throws Exception {
		final AbstractButton b = button(action);
		edt(() -> {
			b.doClick();
			return null;
		});
		Thread.sleep(400);
	}

	/** Picks rows x cols in the format button's popup grid as the mouse does. */
	private static void rowCol(final int rows, final int cols) throws Exception {
		final RowColFormatButton b = ViewerDriver.first(frame, RowColFormatButton.class);
		edt(() -> {
			b.doClick();
			return null;
		});
		final JList<?> list = waitFor(() -> {
			for (JList<?> l : ViewerDriver.all(frame, JList.class)) {
				// The format popup's list is named after the button class plus "list".
				if (l.isShowing() && (RowColFormatButton.class.getName() + "list").equals(l.getName())) {
					return l;
				}
			}
			return null;
		});
		edt(() -> {
			ListModel<?> m = list.getModel();
			for (int i = 0; i < m.getSize(); i++) {
				// The grid's elements are Dimensions of width cols and height rows, so the order
				// is swapped here.
				if (new Dimension(cols, rows).equals(m.getElementAt(i))) {
					Point p = list.indexToLocation(i);
					// Two pixels into the cell, so the point lies inside it and not on its edge.
					p.translate(2, 2);
					for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_RELEASED }) {
						list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false));
					}
				}
			}
			return null;
		});
		Thread.sleep(400);
	}

	private static void key(int portIndex, final int code, final int modifiers) throws Exception {
		ViewerDriver.key(screen.getPort(portIndex), code, modifiers);
	}

	/** The modality shown once a load a key started has replaced the one shown before, or after the time. */
	private static String modalityAfterLoad(String before, long millis) throws Exception {
		return shownAfterLoad(before, millis, () -> CvUtils.getCurrentModality(screen));
	}

	/** What the value reads once a load has replaced the value shown before, or after the time. */
	private static String shownAfterLoad(String before, long millis, Callable<String> value) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String m = before;
		// Polls every 100 ms until the value differs or time runs out. A null value also ends the
		// loop and is returned.
		while (System.currentTimeMillis() < end && before.equals(m)) {
			Thread.sleep(100);
			m = edt(value);
		}
		Thread.sleep(300);
		return m;
	}

	/** Instance numbers of the first port's images in their order. */
	private static String order() throws Exception {
		return edt(() -> {
			StringBuilder b = new StringBuilder();
			// Instance numbers of all frames, comma-joined, e.g. 1,2,3,4.
			for (int i = 0; i < port(0).getNumFrames(); i++) {
				XpDicomElement e = new XpDicomElement(0x0020, 0x0013);
				((XpMedicalImage) port(0).getFrame(i)).getValue(e);
				b.append(i == 0 ? "" : ",").append(e.getStringValue());
			}
			return b.toString();
		});
	}

	/** The exam number (study id) of the image in the first port. */
	private static String studyId() throws Exception {
		return header(0x0010);
	}

	/** The value of the element (0020,element) of the image in the first port. */
	private static String header(int element) throws Exception {
		XpDicomElement e = new XpDicomElement(0x0020, element);
		((XpMedicalImage) port(0).getFrame()).getValue(e);
		return e.getStringValue();
	}

	/** Presses and releases the mouse button on the first port's annotation text of that name. */
	private static void pressOn(final String text, final int button) throws Exception {
		edt(() -> {
			XpSingularPort sp = ViewerDriver.first(port(0), XpSingularPort.class);
			Component c = sp.getMedicalImageVc().getAnnotationVc();
			// Scans the annotation layer pixel by pixel, row by row; i % width is x and i / width
			// is y. With width 512, i = 1030 gives (6, 2). The first point inside the text gets
			// the press.
			for (int i = 0; i < c.getWidth() * c.getHeight(); i++) {
				if (sp.getMedicalImageVc().getAnnotationModel().insideAnnotation(text, i % c.getWidth(), i / c.getWidth())) {
					int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
					for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
						c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, i % c.getWidth(), i / c.getWidth(), 1, false, button));
					}
					return null;
				}
			}
			// No pixel inside the text means the annotation is not drawn.
			throw new AssertionError("no " + text + " text");
		});
	}

	/** The frames the selected port shows during the time. */
	private static TreeSet<Integer> frames(long millis) throws Exception {
		TreeSet<Integer> seen = new TreeSet<Integer>();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// A TreeSet keeps each frame index once, sorted.
			seen.add(edt(() -> ((CvSeriesDisplayer) screen.getSelectedPort()).getFrameIndex()));
			Thread.sleep(40);
		}
		return seen;
	}

	private static CvSeriesDisplayer port(int i) {
		return (CvSeriesDisplayer) screen.getPort(i);
	}

	private static WindowLevelCapable win(int i) {
		return (WindowLevelCapable) ((Capable) screen.getPort(i)).getCapable(WindowLevelCapable.class.getName());
	}

	private static String waitEvent(String name) throws Exception {
		// One 30 s deadline for the whole wait; each poll waits only for the time left.
		long end = System.currentTimeMillis() + 30000;
		String e;
		while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// Earlier events are still noted, so shown keeps the last screen displayed.
			note(e);
			// The space after the name keeps a longer event name from matching.
			if (e.startsWith(name + " ")) {
				return e.substring(name.length() + 1);
			}
		}
		throw new AssertionError("no " + name);
	}

	private static void note(String e) {
		if (e.startsWith("ScreenDisplayed ")) {
			shown = e.substring("ScreenDisplayed ".length());
		}
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		return ViewerDriver.waitFor(15000, () -> {
				// Drains the events on every try, so shown follows screen changes while waiting.
				for (String e; (e = events.poll()) != null;) {
					note(e);
				}
			return c.call();
		});
	}

	private static <T> T edt(Callable<T> c) throws Exception {
		return ViewerDriver.edt(c);
	}

	private static void edt(ViewerDriver.Step s) throws Exception {
		ViewerDriver.edt(s);
	}

	private static void print(String job, String... facts) {
		// Facts are joined by spaces, so no value may contain one; flushing hands the line out at
		// once.
		System.out.println("M2D " + job + " " + String.join(" ", facts));
		System.out.flush();
	}
}
