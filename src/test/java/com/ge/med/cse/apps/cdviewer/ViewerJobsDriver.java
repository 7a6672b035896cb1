package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.ui.ControlPanel;
import com.ge.med.cse.cvf.cpanels.XpAnnotationSettingPanel;
import com.ge.med.cse.cvf.cpanels.XpLargeFontAnnotationPanel;
import com.ge.med.cse.cvf.textpage.TextPage;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Runs the viewer on a CD folder in this JVM and plays the annotation, key, SR, help, toolbar,
 * data selector and exit jobs through its own toolbar, keys, menus and data selector, printing
 * what each leaves ("ANNOT level corner parameters", "KEY", "XA", "SR", "HELP",
 * "TOOLBAR", "DATASELECTOR"); the last job, Exit, ends the JVM. Argument: CD folder.
 */
public class ViewerJobsDriver {

	private static JFrame frame;
	private static JTree tree;
	private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	public static void main(String[] args) throws Exception {
		// args[0] is read outside the try, so a missing argument does not end with exit code 2.
		System.setProperty("REPOSITORY_PATH", args[0]);
		System.setProperty("STOP_REDIRECT", "true");
		try {
			run();
		} catch (Throwable t) {
			// The trace goes to System.out because the test reads the child's output lines. Exit 2
			// tells a thrown failure apart from 0 (Exit worked) and 3 (Exit did not end the JVM).
			t.printStackTrace(System.out);
			System.out.flush();
			System.exit(2);
		}
	}

	private static void run() throws Exception {
		CDViewerAppMain.main(new String[0]);
		// Each property change is queued as "name value"; load() waits on this queue for
		// "data_loading_complete".
		ContextProvider.getApplicationContext("MediaViewer").getApplication()
				.addPropertyChangeListener(evt -> events.add(evt.getPropertyName() + " " + evt.getNewValue()));
		frame = ViewerDriver.shownFrame();
		ViewerDriver.agree(frame);
		// The data selector counts once its tree has at least two rows; until then waitFor keeps
		// polling.
		tree = waitFor(() -> {
			JTree t = ViewerDriver.first(frame, JTree.class);
			return (t != null && t.getRowCount() >= 2) ? t : null;
		});
		load("CHEST AXIAL");
		final XPscreen screen = ViewerDriver.first(frame, XPscreen.class);
		final XpCompositePort port = (XpCompositePort) screen.getSelectedPort();

		// annotation level drop down of the toolbar: 0 partial, 1 full, 2 none
		final ControlPanel.ScreenAnnotationDropDown levels = ViewerDriver.first(frame, ControlPanel.ScreenAnnotationDropDown.class);
		// Order is none, full, partial. Each line holds the level name, whether the top-left 150 x
		// 40 corner has any bright pixel, and the Parameters item.
		for (int i : new int[] { 2, 1, 0 }) {
			SwingUtilities.invokeAndWait(() -> levels.setSelectedIndex(i));
			XpApdAnnotation am = (XpApdAnnotation) ((XpFrameVisualizer) port.getSelectedPort()).getMedicalImageVc().getAnnotationModel();
			System.out.println("ANNOT " + levels.getSelectedItem() + " " + (bright(port, 0, 0, 150, 40) > 0) + " "
					+ am.queryAnnotationItem("Parameters"));
			shot("annot" + i);
		}

		// a key of KeyBoardAction.N: I inverts the video
		int before = bright(port, port.getWidth() / 2 - 10, port.getHeight() / 2 - 10, 20, 20);
		key(screen, "I");
		System.out.println("KEY I " + before + " " + bright(port, port.getWidth() / 2 - 10, port.getHeight() / 2 - 10, 20, 20));

		// File menu: data selector and toolbar off and on again
		Component selector = ViewerDriver.first(frame, DataSelector.class);
		menu("DataSelectorOnOff");
		// Read after the first toggle, so it should be false. It is printed negated, and "true
		// true" means hidden and then shown again.
		boolean off = selector.isVisible();
		shot("dataselector");
		menu("DataSelectorOnOff");
		System.out.println("DATASELECTOR " + !off + " " + selector.isVisible());
		Component bar = ViewerDriver.first(frame, javax.swing.JToolBar.class);
		menu("ToolBarOnOff");
		// Same scheme as the data selector: printed negated, then the visibility after the second
		// toggle.
		boolean barOff = bar.isShowing();
		menu("ToolBarOnOff");
		System.out.println("TOOLBAR " + !barOff + " " + bar.isShowing());

		// Help menu: the help page on the window's layered pane
		final JMenu help = helpMenu();
		// The help menu is the last non-null menu of the bar. A press event is dispatched because
		// a JMenu has no action to click.
		SwingUtilities.invokeAndWait(() -> help.dispatchEvent(new MouseEvent(help, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 1, 1, 1, false)));
		// Looked up straight after the press; if the page is not there, the null fails at the HELP
		// line and the run ends with exit 2.
		MediaViewerHelpPage page = ViewerDriver.first(frame.getRootPane().getLayeredPane(), MediaViewerHelpPage.class);
		Thread.sleep(500);
		shot("help");
		System.out.println("HELP " + page.isShowing() + " " + ViewerDriver.first(page, JEditorPane.class).getDocument().getLength());
		SwingUtilities.invokeAndWait(() -> help.dispatchEvent(new MouseEvent(help, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 1, 1, 1, false)));

		// the XA series: annotated with the style configured for XA, its levels from the drop down
		load("ANGIO RUN");
		final XpCompositePort xa = (XpCompositePort) screen.getSelectedPort();
		// Only none (2) and partial (0). The XA check samples the top-right 200 x 60 corner
		// instead of the top-left.
		for (int i : new int[] { 2, 0 }) {
			SwingUtilities.invokeAndWait(() -> levels.setSelectedIndex(i));
			XpApdAnnotation am = (XpApdAnnotation) ((XpFrameVisualizer) xa.getSelectedPort()).getMedicalImageVc().getAnnotationModel();
			System.out.println("XA " + am.queryAnnoGroupNumber("View_Parameters") + " " + levels.getSelectedItem() + " "
					+ (bright(xa, xa.getWidth() - 200, 0, 200, 60) > 0));
		}

		// the SR object of the data selector: its report page in SR_TMP_DIR, shown in a window
		load("CT REPORT");
		JEditorPane report = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame && "Structured Report".equals(((JFrame) w).getTitle())) {
					JEditorPane p = ViewerDriver.first(w, JEditorPane.class);
					return (p != null && p.getDocument().getLength() > 0) ? p : null;
				}
			}
			return null;
		});
		// listFiles gives null when the folder does not exist; that is printed as 0 pages.
		File[] pages = new File(System.getProperty("SR_TMP_DIR")).listFiles();
		System.out.println("SR " + (pages == null ? 0 : pages.length) + " "
				+ report.getDocument().getText(0, report.getDocument().getLength()).replaceAll("\\s+", " ").trim());
		// Flushed now because the steps that follow end with Exit, which ends the JVM.
		System.out.flush();

		annotationPanelsAndCrossReference(screen);

		// Exit ends the viewer
		menu("ExitAction");
		// Exit should end the JVM within this sleep. Reaching the next line means it did not, and
		// the test then sees exit 3 instead of 0.
		Thread.sleep(10000);
		System.out.println("NOT EXITED");
		System.exit(3);
	}

	/**
	 * The axial and coronal CT series compared: the annotation panels of the View menu (custom groups
	 * chosen in the settings panel and its Custom view), then Tools: cross reference lines of the
	 * other port's series on the selected port, and the series text page.
	 */
	private static void annotationPanelsAndCrossReference(final XPscreen screen) throws Exception {
		// The first name replaces the tree selection and the second is added to it, so both series
		// load into two ports.
		load("CHEST AXIAL", "CHEST CORON");
		SwingUtilities.invokeAndWait(() -> screen.setComponentSelection(0));
		final XpCompositePort port = (XpCompositePort) screen.getPort(0);
		menu("AnnotationSettings");
		Component settings = ViewerDriver.inDialog(XpAnnotationSettingPanel.class);
		click(settings, "custmAnnotn");
		System.out.println("CUSTOM all " + groups(port));
		click(settings, "custmBtn");
		// Only the Patient box is cleared; the test then expects Patient false and Parameters
		// still true.
		for (javax.swing.JCheckBox b : ViewerDriver.all((java.awt.Container) settings, javax.swing.JCheckBox.class)) {
			if ("Patient".equals(b.getActionCommand())) {
				SwingUtilities.invokeAndWait(() -> b.setSelected(false));
			}
		}
		click(settings, "custmOkBtn");
		System.out.println("CUSTOM nopatient " + groups(port));
		shot("customannot");
		menu("LargeFontAnnotation");
		System.out.println("LARGEFONT " + (ViewerDriver.inDialog(XpLargeFontAnnotationPanel.class) != null));

		menu("XpCrossReferenceAddAction");
		// The cross reference lines are counted as ROIs on port 0. One is expected, from the
		// coronal series of the other port.
		System.out.println("XREF " + ((ROICapable) port.getCapable(ROICapable.class.getName())).getRois().size());
		shot("xref");
		menu("XpTextPageSeriesAction");
		TextPage tp = waitFor(() -> ViewerDriver.shown(TextPage.class, Window.class));
		System.out.println("TEXTPAGE " + tp.isShowing());
	}

	/** Whether the Patient, Parameters and partial groups of the port's annotation are shown. */
	private static String groups(XpCompositePort port) {
		XpApdAnnotation am = (XpApdAnnotation) ((XpFrameVisualizer) port.getSelectedPort()).getMedicalImageVc().getAnnotationModel();
		return am.queryAnnotationItem("Patient") + " "
				+ am.queryAnnotationItem("Parameters") + " "
				+ am.queryAnnotationItem("partial");
	}

	/** Clicks the button of the given name inside c. */
	private static void click(Component c, String name) throws Exception {
		// Every button with that name is clicked, each followed by a 300 ms pause. No match is not
		// an error.
		for (AbstractButton b : ViewerDriver.all((java.awt.Container) c, AbstractButton.class)) {
			if (name.equals(b.getName())) {
				SwingUtilities.invokeAndWait(() -> b.doClick());
				Thread.sleep(300);
			}
		}
	}

	/** A screenshot into the folder of the system property shots, when set. */
	private static void shot(String name) throws Exception {
		// Uses the ImageMagick import command on the whole root window. The pause lets the last
		// change paint first.
		if (System.getProperty("shots") != null) {
			Thread.sleep(300);
			Runtime.getRuntime().exec(new String[] { "import", "-window", "root",
					System.getProperty("shots") + "/" + name + ".png" }).waitFor();
		}
	}

	/** Selects the data selector's row whose text contains the name and presses Load. */
	private static void load(final String... names) throws Exception {
		final String name = names[0];
		// Cleared before Load so that only events of this load can end the wait.
		events.clear();
		SwingUtilities.invokeAndWait(() -> {
			for (int k = 0; k < 3; k++) {
				// getRowCount is read on every pass, so rows revealed by an expansion are expanded
				// as well.
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
			}
			for (int i = 0; i < tree.getRowCount(); i++) {
				for (int k = 0; k < names.length; k++) {
					// Every row whose text contains a name matches. For names[0], setSelectionRow
					// replaces the whole selection.
					if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains(names[k])) {
						if (k == 0) {
							tree.setSelectionRow(i);
						} else {
							tree.addSelectionRow(i);
						}
					}
				}
			}
		});
		for (AbstractButton b : ViewerDriver.all(frame, AbstractButton.class)) {
			if ("Load".equals(b.getText())) {
				SwingUtilities.invokeAndWait(() -> b.doClick());
			}
		}
		if (!name.contains("REPORT")) {
			String e;
			// Returns on the loading-complete event, or after 30 s with no event at all. A timeout
			// is not reported; the steps just go on.
			while ((e = events.poll(30, TimeUnit.SECONDS)) != null && !e.startsWith("data_loading_complete")) {
			}
			Thread.sleep(1000);
		}
	}

	/** Runs the action bound to the key in the screen's input map. */
	private static void key(XPscreen screen, String key) throws Exception {
		// A key with no binding leaves a null here, and the call then fails on the event thread.
		final Action a = screen.getActionMap().get(
				screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key)));
		SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, key)));
		Thread.sleep(300);
	}

	/** Clicks the menu item whose action is the named (inner) class. */
	private static void menu(String simpleName) throws Exception {
		JMenuItem item = item(simpleName);
		if (item != null) {
			SwingUtilities.invokeAndWait(() -> item.doClick());
			Thread.sleep(300);
			return;
		}
		// A missing menu entry is printed, not thrown; the test output filter keeps "NO MENU"
		// lines.
		System.out.println("NO MENU " + simpleName);
	}

	private static JMenuItem item(String simpleName) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			// Only the direct entries of each top-level menu are searched, not submenus. getMenu
			// returns null for a bar child that is not a JMenu.
			for (Component c : (m == null ? new Component[0] : m.getMenuComponents())) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() != null
						&& ((JMenuItem) c).getAction().getClass().getSimpleName().equals(simpleName)) {
					return (JMenuItem) c;
				}
			}
		}
		return null;
	}

	private static JMenu helpMenu() {
		JMenu last = null;
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			if (frame.getJMenuBar().getMenu(i) != null) {
				last = frame.getJMenuBar().getMenu(i);
			}
		}
		return last;
	}

	private static int bright(JComponent port, int x0, int y0, int w, int h) throws Exception {
		return ViewerDriver.bright(port, x0, y0, w, h);
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		return ViewerDriver.waitFor(c);
	}
}
