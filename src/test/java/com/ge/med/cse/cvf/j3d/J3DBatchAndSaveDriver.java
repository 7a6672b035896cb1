/*
 * Drives the whole viewer from the main thread: it starts the application, accepts its agreement,
 * picks and loads the MR series, then steps through each batch job and save, printing tagged lines
 * to standard output for a parent test to filter. Swing work runs on the event thread through
 * onEdt. Between steps the main thread blocks on waitFor polls, on the application's
 * data_loading_complete event, or on saved, which rereads the CD's DICOMDIR until a series with
 * the expected description has enough images. Components are found by walking every window's tree,
 * menus included, and matching type and component name. Any throwable is printed, and the JVM
 * exits with 0 either way.
 */
package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.cse.apps.cdviewer.CDViewerAppMain;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.j3d.action.J3DSaveAsDicomAction;
import com.ge.med.cse.cvf.j3d.action.J3DSaveAsSeriesAction;
import com.ge.med.cse.cvf.j3d.action.J3DSaveScreenAsDicomAction;
import com.ge.med.cse.cvf.j3d.action.VavBatchPanelAction;
import com.ge.med.cse.cvf.j3d.cpanels.SaveAsProtocolDialog;
import com.ge.med.cse.cvf.j3d.cpanels.VavBatchProgressPanel;
import com.ge.med.cse.cvf.j3d.cpanels.VavBatchRxPanel;
import com.ge.med.cse.cvf.j3d.cpanels.VavLoopBatchUI;
import com.ge.med.cse.cvf.j3d.cpanels.VavPreviewPanel;
import com.ge.med.cse.cvf.j3d.cpanels.VavRotateBatchUI;
import com.ge.med.cse.cvf.j3d.vav.ui.VavImageProgressVc;
import com.ge.med.cse.cvf.saveimage.SaveDialog;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Runs the viewer on a CD folder in this JVM, loads the MR series in 3D and plays the batch panel
 * (File menu, Batch: loop, oblique from a protocol, rotate saved as a protocol), the three 3D
 * saves of the File menu and the F1, F2 and F3 of its Film Panel, printing "PANEL", "PAGED mm", "PROGRESS rows maximum overlay", "OVERLAYS drawn...", "PREVIEW view images mm", "RESTORED view", "PROTOCOL offered" and "SAVED description images"
 * as each job's objects reach the CD's DICOMDIR; exits when done. Arguments: CD folder, protocol
 * folder.
 */
public class J3DBatchAndSaveDriver {

	/**
	 * Prefix of the batch panel's component names; its controls are looked up as this class name
	 * plus a suffix such as _okButton.
	 */
	private static final String RX = VavBatchRxPanel.class.getName();
	private static String cd;

	public static void main(String[] args) throws Exception {
		// The CD path is also kept in cd so that saved can reopen the DICOMDIR after each job.
		cd = args[0];
		System.setProperty("REPOSITORY_PATH", cd);
		System.setProperty("STOP_REDIRECT", "true");
		System.setProperty("VVBatchProtcolDir", args[1]);
		try {
			run();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		// Flushes so buffered output, including a printed stack trace, is written before
		// System.exit ends the JVM.
		System.out.flush();
		System.exit(0);
	}

	private static void run() throws Exception {
		CDViewerAppMain.main(new String[0]);
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// Queues the name of every application property change; the main thread drains the queue
		// while waiting for the load.
		ContextProvider.getApplicationContext("MediaViewer").getApplication()
				.addPropertyChangeListener(evt -> events.add(evt.getPropertyName()));
		final AbstractButton agree = waitFor(() -> button("Agree"));
		onEdt(() -> agree.doClick());
		// Waits for the first JTree to have at least two rows.
		final JTree tree = waitFor(() -> {
			JTree t = first(JTree.class, null);
			return (t != null && t.getRowCount() >= 2) ? t : null;
		});
		Thread.sleep(1500);
		CvPropertiesManager.setProperty("mv.mr.default.load", "3d");
		onEdt(() -> {
			// The row count is read again on every step, so rows revealed by expandRow in this
			// pass are visited too.
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
			}
			// Selects every row whose label contains the MR series text; with several matches, the
			// last one stays selected.
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains("MR, T1 AXIAL")) {
					tree.setSelectionRow(i);
				}
			}
		});
		// the series node gets its object from the session's thread: Load is enabled once it has it
		final AbstractButton load = waitFor(() -> {
			AbstractButton b = first(AbstractButton.class, "MV_DATA_SELECTOR_LOAD_BUTTON");
			return b != null && b.isEnabled() ? b : null;
		});
		onEdt(() -> load.doClick());
		// Polls in 5-second slices so the 120-second deadline is checked even when no event
		// arrives; other event names are taken off the queue and ignored.
		long end = System.currentTimeMillis() + 120000;
		while (!"data_loading_complete".equals(events.poll(5, TimeUnit.SECONDS))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no data_loading_complete");
			}
		}
		Thread.sleep(1000);
		// The 3D layout is taken to be the showing screen with exactly four ports.
		final XPscreen screen = waitFor(() -> {
			for (XPscreen s : all(XPscreen.class)) {
				if (s.isShowing() && s.getAllPorts().length == 4) {
					return s;
				}
			}
			return null;
		});

		// File menu, Batch
		onEdt(() -> {
			// Selects port 0 before opening the batch panel from the File menu.
			screen.setComponentSelection(0);
			menuItem(VavBatchPanelAction.class).doClick();
		});
		// The empty string is the ready marker and null means not yet, the pattern every waitFor
		// lambda here follows.
		waitFor(() -> first(VavBatchRxPanel.class, null) != null && first(VavBatchRxPanel.class, null).isShowing() ? "" : null);
		// Prints the number of mode tabs of the batch panel.
		System.out.println("PANEL " + first(JTabbedPane.class, RX + "_modeSelectionTab").getTabCount());

		// loop: start on the axial port, page it four slices, end, five images
		onEdt(() -> {
			click(VavLoopBatchUI.class.getName() + "_start");
			J3DViewport axial = (J3DViewport) screen.getAllPorts()[0];
			// Records the look point's z, pages the axial port four frames, and prints how far z
			// moved; the test uses this as the loop's extent.
			double z = axial.getLookPoint(null)[2];
			axial.setFrameIndex(axial.getFrameIndex() + 4);
			System.out.println("PAGED " + (axial.getLookPoint(null)[2] - z));
			click(VavLoopBatchUI.class.getName() + "_end");
			enter(VavLoopBatchUI.class.getName() + "_numImages", "5");
			describe("Loop");
			click(RX + "_okButton");
		});
		saved("Loop", 5);
		// the progress panel: the job's row, its Status (the bar's maximum set as the job began)
		// and the overlay on its port
		onEdt(() -> {
			// Each table row adds its first two columns, and the bar maximum is read from the
			// renderer component for row 0, column 1, so the table must have a row.
			JTable t = first(first(VavBatchProgressPanel.class, null), JTable.class, null);
			String rows = "";
			for (int i = 0; i < t.getRowCount(); i++) {
				rows += " " + t.getValueAt(i, 0) + " " + t.getValueAt(i, 1);
			}
			// The last field is true when the axial port's 3D component holds a
			// VavImageProgressVc.
			System.out.println("PROGRESS" + rows + " " + ((JProgressBar) t.getCellRenderer(0, 1)
					.getTableCellRendererComponent(t, null, false, false, 0, 1)).getMaximum() + " "
					+ (first(((J3DViewport) screen.getAllPorts()[0]).getT3DComponent(), VavImageProgressVc.class, null) != null));
		});
		onEdt(() -> click(VavBatchProgressPanel.class.getName() + "_closeButton"));
		// as the next job's overlay joins the axial port, which of its overlays draw
		final Container axialVc = ((J3DViewport) screen.getAllPorts()[0]).getT3DComponent();
		// Installed before the oblique job starts so it sees that job's overlay being added; it
		// removes itself on the first overlay, so only one report is printed.
		axialVc.addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				if (!(e.getChild() instanceof VavImageProgressVc)) {
					return;
				}
				axialVc.removeContainerListener(this);
				// Deferred with invokeLater so the check runs after the add event; each overlay is
				// painted into a transparent image and counts as drawn if any pixel is non-zero.
				SwingUtilities.invokeLater(() -> {
					String drawn = "";
					for (Component c : axialVc.getComponents()) {
						if (c instanceof VavImageProgressVc) {
							BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
							c.paint(b.getGraphics());
							drawn += " " + Arrays.stream(b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth())).anyMatch(p -> p != 0);
						}
					}
					System.out.println("OVERLAYS" + drawn);
				});
			}
		});

		// oblique: the protocol of the protocol folder
		onEdt(() -> {
			JLabel more = first(JLabel.class, RX + "_moreLabel");
			// The label is not a button, so each of its listeners is called directly with a
			// synthetic press and release at (1, 1).
			MouseEvent me = new MouseEvent(more, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
			for (MouseListener ml : more.getMouseListeners()) {
				ml.mousePressed(me);
				ml.mouseReleased(me);
			}
			JComboBox<?> protocols = first(JComboBox.class, RX + "_protocolList");
			// Hides a popup the press may have opened, then selects the entry whose string form is
			// Sagittal slabs; the last match wins.
			protocols.setPopupVisible(false);
			for (int i = 0; i < protocols.getItemCount(); i++) {
				if ("Sagittal slabs".equals(String.valueOf(protocols.getItemAt(i)))) {
					protocols.setSelectedIndex(i);
				}
			}
		});
		// preview on the port: its first and last image, then back
		onEdt(() -> {
			click(RX + "_preview");
			J3DViewport axial = (J3DViewport) screen.getAllPorts()[0];
			// Moves the preview slider to its maximum and prints the view type, the maximum plus
			// one as the image count, and how far the look point's x moved.
			JSlider slider = first(first(VavPreviewPanel.class, null), JSlider.class, null);
			double x = axial.getLookPoint(null)[0];
			slider.setValue(slider.getMaximum());
			System.out.println("PREVIEW " + axial.getViewType() + " " + (slider.getMaximum() + 1) + " "
					+ Math.abs(axial.getLookPoint(null)[0] - x));
			AbstractButton close = null;
			// Takes the last showing button labelled Close; if there is none, close stays null and
			// doClick throws, which main prints.
			for (AbstractButton b : all(AbstractButton.class)) {
				if ("Close".equals(b.getText()) && b.isShowing()) {
					close = b;
				}
			}
			close.doClick();
			System.out.println("RESTORED " + axial.getViewType());
			describe("Oblique");
			click(RX + "_okButton");
		});
		saved("Oblique", 4);
		onEdt(() -> click(VavBatchProgressPanel.class.getName() + "_closeButton"));

		// rotate: four images, saved as a protocol first
		onEdt(() -> {
			screen.setComponentSelection(0);
			// Tab index 2 holds the rotate controls filled in next.
			first(JTabbedPane.class, RX + "_modeSelectionTab").setSelectedIndex(2);
			enter(VavRotateBatchUI.class.getName() + "_Number of images", "4");
			describe("Rotate");
		});
		// Queued without waiting; the dialog it opens is then found by polling the windows.
		SwingUtilities.invokeLater(() -> click(RX + "_saveAsProtocolButton"));
		final SaveAsProtocolDialog dialog = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof SaveAsProtocolDialog && w.isShowing()) {
					return (SaveAsProtocolDialog) w;
				}
			}
			return null;
		});
		onEdt(() -> {
			((JTextField) first(dialog, JTextField.class, "SaveAsProtocolDialogProtocolNameTxt")).setText("Rotate 4");
			((JComboBox<?>) first(dialog, JComboBox.class, "SaveAsProtocolDialogAnatomyText")).setSelectedItem("Head");
			((AbstractButton) first(dialog, AbstractButton.class, "SaveDialogOkBtn")).doClick();
		});
		// Prints PROTOCOL offered once for each list entry named Rotate 4, then starts the job.
		onEdt(() -> {
			JComboBox<?> protocols = first(JComboBox.class, RX + "_protocolList");
			for (int i = 0; i < protocols.getItemCount(); i++) {
				if ("Rotate 4".equals(String.valueOf(protocols.getItemAt(i)))) {
					System.out.println("PROTOCOL offered");
				}
			}
			click(RX + "_okButton");
		});
		saved("Rotate", 4);
		// the same rotate with Ref ticked: the reference image and the four images
		onEdt(() -> {
			click(VavBatchProgressPanel.class.getName() + "_closeButton");
			describe("Reference");
			// Ticks the reference image, so the saved series is expected to hold five images
			// rather than four.
			click(RX + "_ReferenceImage");
			click(RX + "_okButton");
		});
		saved("Reference", 5);
		onEdt(() -> click(RX + "_exit"));

		// the 3D saves of the File menu, each with its save dialog
		save(J3DSaveAsDicomAction.class, "Frame", 1);
		save(J3DSaveScreenAsDicomAction.class, "Screen", 4);
		save(J3DSaveAsSeriesAction.class, "Series", 6);

		// File menu, Film Panel: its F1, F2 and F3 clicked with the mouse on them (the panel's window
		// lies over a port) while the sagittal port is selected, each job's sheet in the film folder
		onEdt(() -> {
			// Port 2 is selected before the Film Panel opens.
			screen.setComponentSelection(2);
			menuItem(VavBatchPanelAction.Film.class).doClick();
		});
		// For each button: wait until it shows, move the real pointer to its centre with Robot,
		// wait until the button reports the pointer over it, click, then wait until the default
		// print service reports no film printing in progress.
		for (String name : new String[] { "FilmImage", "FilmPage", "FilmMid" }) {
			final AbstractButton film = waitFor(() -> first(AbstractButton.class, name) != null && first(AbstractButton.class, name).isShowing()
					? first(AbstractButton.class, name) : null);
			java.awt.Point at = ViewerDriver.edt(() -> film.getLocationOnScreen());
			new java.awt.Robot().mouseMove(at.x + film.getWidth() / 2, at.y + film.getHeight() / 2);
			waitFor(() -> ViewerDriver.edt(() -> film.getMousePosition()));
			onEdt(() -> film.doClick());
			// A new print job is created on every poll only to ask whether film printing is in
			// progress.
			waitFor(() -> CvUtils.isFilmPrintingInProgress(CvUtils.getDefaultPrintService().createPrintJob()) ? null : "");
		}
	}

	/**
	 * Opens a File menu action's save dialog, enters the description in its first text field,
	 * presses save and waits for the images.
	 */
	private static void save(final Class<?> action, String description, int images) throws Exception {
		onEdt(() -> menuItem(action).doClick());
		final SaveDialog dialog = waitFor(() -> {
			Window[] ws = Window.getWindows();
			// Scans from the end of Window.getWindows() and takes the first showing SaveDialog
			// found.
			for (int i = ws.length - 1; i >= 0; i--) {
				if (ws[i] instanceof SaveDialog && ws[i].isShowing()) {
					return (SaveDialog) ws[i];
				}
			}
			return null;
		});
		onEdt(() -> {
			first(dialog, JTextField.class, null).setText(description);
			((AbstractButton) first(dialog, AbstractButton.class, "SaveDialogSaveBtn")).doClick();
		});
		saved(description, images);
	}

	/** Waits until a series of that description has the images in the CD's DICOMDIR. */
	private static void saved(final String description, final int images) throws Exception {
		// Opens a new session every 300 ms for up to 60 seconds; n is -1 when no series matches,
		// and the last count is printed even when the deadline passes short of images.
		long end = System.currentTimeMillis() + 60000;
		int n = -1;
		while (System.currentTimeMillis() < end) {
			n = -1;
			try {
				DMSession s = new DMSession(new String[] { "dicomdir", cd });
				for (DMObject se : s.getRelated("series")) {
					if (description.equals(String.valueOf(se.getValue(0x0008, 0x103E)).trim())) {
						// A later matching series overwrites an earlier count.
						n = se.getRelated("image").length;
					}
				}
			} catch (RuntimeException | InternalError e) {
				// the DICOMDIR is being written (a mapped file cut short faults): read it again
			}
			if (n >= images) {
				break;
			}
			Thread.sleep(300);
		}
		Thread.sleep(500);
		System.out.println("SAVED " + description + " " + n);
	}

	private static void describe(String description) {
		// Sets the editable combo's text and fires an action on its editor field, so action
		// listeners see the new description as if Enter were pressed.
		JComboBox<?> box = first(JComboBox.class, RX + "_seriesDescription");
		box.getEditor().setItem(description);
		((JTextField) box.getEditor().getEditorComponent()).postActionEvent();
	}

	private static void enter(String name, String text) {
		JTextField f = first(JTextField.class, name);
		// Sets the text and fires the field's action so listeners take the value.
		f.setText(text);
		f.postActionEvent();
	}

	private static void click(String name) {
		((AbstractButton) first(AbstractButton.class, name)).doClick();
	}

	private static AbstractButton button(String text) {
		// Returns the first showing button with exactly that text, or null so the surrounding
		// waitFor keeps polling.
		for (AbstractButton b : all(AbstractButton.class)) {
			if (text.equals(b.getText()) && b.isShowing()) {
				return b;
			}
		}
		return null;
	}

	private static JMenuItem menuItem(Class<?> action) {
		// Matches the exact class of an item's action, not a subclass; throws AssertionError when
		// no menu holds one.
		for (JMenu m : all(JMenu.class)) {
			for (Component c : m.getMenuComponents()) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() != null
						&& ((JMenuItem) c).getAction().getClass() == action) {
					return (JMenuItem) c;
				}
			}
		}
		throw new AssertionError("no menu item " + action.getName());
	}

	private static void onEdt(Runnable r) throws Exception {
		ViewerDriver.edt(r::run);
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		// Every wait here has a 60-second limit.
		return ViewerDriver.waitFor(60000, c);
	}

	private static <T> T first(Class<T> type, String name) {
		// Returns the first match in window order; a null name matches any name.
		for (Window w : Window.getWindows()) {
			T t = first(w, type, name);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static <T> T first(Component c, Class<T> type, String name) {
		// Collects all matches depth-first before filtering by name, so the whole tree is walked
		// even when its root matches.
		List<T> l = new ArrayList<T>();
		collect(c, type, l);
		for (T t : l) {
			if (name == null || name.equals(((Component) t).getName())) {
				return t;
			}
		}
		return null;
	}

	private static <T> List<T> all(Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Window w : Window.getWindows()) {
			collect(w, type, l);
		}
		return l;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> out) {
		// Depth-first, parent before children. A JMenu's items live in its popup menu rather than
		// among its children, so they are walked through getMenuComponents. A JMenu is also a
		// Container, so its own children are walked as well.
		if (type.isInstance(c)) {
			out.add(type.cast(c));
		}
		if (c instanceof JMenu) {
			for (Component k : ((JMenu) c).getMenuComponents()) {
				collect(k, type, out);
			}
		}
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				collect(k, type, out);
			}
		}
	}
}
