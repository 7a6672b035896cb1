package com.ge.med.cse.cvf.print;

import com.ge.med.cse.apps.cdviewer.CDViewerAppMain;
import com.ge.med.cse.apps.cdviewer.ui.ControlPanelWindowAction;
import com.ge.med.cse.apps.cdviewer.ui.FilmControlArea;
import com.ge.med.cse.cvf.action.XpSaveAsJPEGAction;
import com.ge.med.cse.cvf.action.XpSaveStateAction;
import com.ge.med.cse.cvf.action.XpScreenSaveAction;
import com.ge.med.cse.cvf.action.XpTextPageSeriesAction;
import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.cse.cvf.miroi.XpMiroiPanel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.cse.cvf.textpage.TextPage;
import com.ge.med.idc.Capable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.base.XPscreen;

import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import static com.ge.med.cse.apps.cdviewer.ViewerDriver.all;
import static com.ge.med.cse.apps.cdviewer.ViewerDriver.first;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.jfree.chart.ChartPanel;

/**
 * Runs the viewer on a CD folder (a writable copy) in this JVM, loads the MR series and plays the
 * film and save jobs through the viewer's own keys and menus, printing what each leaves
 * ("SHEETS job n", "BRIGHT job ...", "GREEN job ...", "SAVED ...", "LISTED ...", "MIROI ...", "TEXTPAGE ..."); exits when done. Arguments: CD
 * folder, film folder, JPEG file.
 */
public class FilmAndSaveDriver {

	/**
	 * Film sheets land here. sheets() reads and deletes every file after each job, so each job
	 * counts only its own sheets.
	 */
	private static File filmDir;

	public static void main(String[] args) throws Exception {
		// All of these are set before run() starts the viewer.
		System.setProperty("REPOSITORY_PATH", args[0]);
		System.setProperty("STOP_REDIRECT", "true");
		System.setProperty(IOSPrintService.DIR_PROPERTY, args[1]);
		System.setProperty(IOSPrintService.SCALE_PROPERTY, "1");
		System.setProperty("IMAGE_SAVE_PATH", args[2]);
		filmDir = new File(args[1]);
		try {
			run();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		// Flushed so every printed line reaches the parent before exit.
		System.out.flush();
		// The viewer's open windows keep the AWT event thread, and with it the JVM, running. Exit
		// ends it.
		System.exit(0);
	}

	private static void run() throws Exception {
		CDViewerAppMain.main(new String[0]);
		// Application events arrive on other threads, and the queue lets this thread wait on them
		// with a timeout. The listener is added before Load so the loading-complete event cannot
		// be missed.
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ContextProvider.getApplicationContext("MediaViewer").getApplication()
				.addPropertyChangeListener(evt -> events.add(evt.getPropertyName() + " " + evt.getNewValue()));
		final JFrame frame = ViewerDriver.shownFrame();
		ViewerDriver.agree(frame);
		// Waits until the tree's first row has a non-blank label, that is, until the CD is listed.
		final JTree tree = waitFor(() -> {
			JTree t = first(frame, JTree.class);
			return (t != null && t.getRowCount() >= 1 && !"".equals(String.valueOf(t.getPathForRow(0).getLastPathComponent()).trim())) ? t : null;
		});
		// rows: 0 ROE, 1 MR exam, 2 MR (6 images)
		SwingUtilities.invokeAndWait(() -> {
			tree.expandRow(0);
			tree.expandRow(1);
			tree.setSelectionRow(2);
		});
		// Every button labelled "Load" is clicked.
		for (AbstractButton b : all(frame, AbstractButton.class)) {
			if ("Load".equals(b.getText())) {
				SwingUtilities.invokeAndWait(() -> b.doClick());
			}
		}
		String e;
		// Skips events until loading completes. It stops after 30 s without an event and goes on
		// either way.
		while ((e = events.poll(30, TimeUnit.SECONDS)) != null && !e.startsWith("data_loading_complete")) {
		}
		final XPscreen screen = first(frame, XPscreen.class);
		Thread.sleep(1000);

		// a rectangle ROI on the shown image, green on the sheets of F1, F2 and F3
		SwingUtilities.invokeAndWait(() -> ((ROICapable) ((Capable) screen.getViewportComponent(screen.getComponentSelection()))
				.getCapable(ROICapable.class.getName())).add(new CvRectangularRoi.Rectangle(new Rectangle2D.Double(10, 10, 30, 30))));
		// F1: the selected (or pointed) port, one sheet
		key(screen, "F1");
		sheets("F1");
		// F2 on a 2x2 layout: one sheet of four cells
		SwingUtilities.invokeAndWait(() -> ((RowColCapable) screen.getCapable(RowColCapable.class.getName())).setRowCol(2, 2));
		Thread.sleep(1000);
		key(screen, "F2");
		sheets("F2");
		// F3: the whole composite on one page
		key(screen, "F3");
		sheets("F3");
		// Back to one cell so F4 and the saves below work on a single port.
		SwingUtilities.invokeAndWait(() -> ((RowColCapable) screen.getCapable(RowColCapable.class.getName())).setRowCol(1, 1));
		Thread.sleep(500);

		// F4: the film panel; series of images 2..6 every 2nd
		key(screen, "F4");
		// F4 may show the panel in a window of its own, so every showing window is searched and
		// the first panel found is used.
		XpFilmPanel found = null;
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (found == null && w.isShowing()) {
				found = first(w, XpFilmPanel.class);
			}
		}
		final XpFilmPanel panel = found;
		System.out.println("PANEL " + (panel != null && panel.isShowing()));
		FilmControlArea area = (FilmControlArea) SwingUtilities.getAncestorOfClass(FilmControlArea.class, panel);
		System.out.println("PANEL SELECTED " + area.getSelector().getSelectedItem());
		// Range, from, to and interval are set before Series is clicked, all on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			named(panel, "FilmRange", AbstractButton.class).doClick();
			// From 2 to 6, every 2nd: images 2, 4 and 6, which makes three sheets.
			named(panel, "FilmFrom", JSpinner.class).setValue(2);
			named(panel, "FilmTo", JSpinner.class).setValue(6);
			named(panel, "FilmInterval", JSpinner.class).setValue(2);
			named(panel, "FilmSeries", AbstractButton.class).doClick();
		});
		Thread.sleep(1000);
		sheets("SERIES");

		// save as JPEG/PNG: the file of IMAGE_SAVE_PATH, the size of the port
		JComponent port = (JComponent) screen.getViewportComponent(screen.getComponentSelection());
		menu(frame, XpSaveAsJPEGAction.class);
		File shot = new File(System.getProperty("IMAGE_SAVE_PATH"));
		// Prints "none" when the save wrote no file at that path.
		BufferedImage img = shot.isFile() ? ImageIO.read(shot) : null;
		System.out.println("SAVED JPEG " + (img == null ? "none" : img.getWidth() + "x" + img.getHeight() + " port "
				+ port.getWidth() + "x" + port.getHeight() + " bright " + bright(img)));

		// screen save and save state: objects a new session of the CD lists
		menu(frame, XpScreenSaveAction.class);
		menu(frame, XpSaveStateAction.class);
		// A new session reads the CD folder afresh, so it lists what the saves wrote there.
		DMSession sess = new DMSession(new String[] { "dicomdir", System.getProperty("REPOSITORY_PATH") });
		for (DMObject ser : sess.getRelated("series")) {
			// DICOM (0008,0060) Modality and (0020,0011) Series Number, then the series' image
			// count.
			System.out.println("LISTED " + ser.getValue(0x08, 0x60) + " " + ser.getValue(0x20, 0x11) + " "
					+ ser.getRelated("image").length);
		}
		sess.close();

		// Tools > MIROI, Plot, then Screen Save on the graph's popup: a 512 x 512 OT image of the chart
		menu(frame, ControlPanelWindowAction.Miroi.class);
		XpMiroiPanel miroi = waitFor(() -> ViewerDriver.inDialog(XpMiroiPanel.class));
		// The plot is started by handing the panel a "plot_graph" property change directly.
		SwingUtilities.invokeAndWait(() -> miroi.propertyChange(new PropertyChangeEvent(miroi, "plot_graph", null, null)));
		for (Component c : waitFor(() -> first(frame, ChartPanel.class)).getPopupMenu().getComponents()) {
			if ("Screen Save".equals(((JMenuItem) c).getText())) {
				SwingUtilities.invokeAndWait(() -> ((JMenuItem) c).doClick());
			}
		}
		// Every OT image of the CD is printed, not only the chart's.
		sess = new DMSession(new String[] { "dicomdir", System.getProperty("REPOSITORY_PATH") });
		for (DMObject im : sess.getRelated("image")) {
			if ("OT".equals(im.getValue(0x08, 0x60))) {
				// (0028,0010) Rows and (0028,0011) Columns.
				System.out.println("MIROI OT " + im.getValue(0x20, 0x11) + " " + im.getValue(0x28, 0x10) + "x" + im.getValue(0x28, 0x11));
			}
		}
		sess.close();

		// Tools > Text page series, then its Film and Save buttons: the page as it is shown
		menu(frame, XpTextPageSeriesAction.class);
		final TextPage page = waitFor(() -> ViewerDriver.shown(TextPage.class, java.awt.Window.class));
		// the colour of the column headings as the page shows them
		JTableHeader head = first(page, JTableHeader.class);
		// The header is painted into an image of its own size so its colour can be read.
		BufferedImage shown = new BufferedImage(head.getWidth(), head.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> head.paint(shown.getGraphics()));
		// One pixel in from the left edge at mid height, taken as the headings' background colour.
		int heading = shown.getRGB(1, head.getHeight() / 2);
		SwingUtilities.invokeAndWait(() -> named(page, "Film", AbstractButton.class).doClick());
		Thread.sleep(1000);
		// Counts pixels of exactly that colour on the first sheet.
		System.out.println("TEXTPAGE FILM headings " + count(sheets("TEXTPAGE").get(0), rgb -> rgb == heading));
		SwingUtilities.invokeAndWait(() -> named(page, "Save", AbstractButton.class).doClick());
		// Polled until a new session lists the saved page.
		BufferedImage saved = waitFor(() -> textPageSaved());
		// A green channel above 128 counts as text.
		System.out.println("TEXTPAGE SAVE text " + count(saved, rgb -> ((rgb >> 8) & 0xff) > 128));
	}

	/** The picture of the text page's screen save, once a new session of the CD lists it. */
	private static BufferedImage textPageSaved() {
		DMSession sess = new DMSession(new String[] { "dicomdir", System.getProperty("REPOSITORY_PATH") });
		try {
			for (DMObject ser : sess.getRelated("series")) {
				// An OT series whose first image has Image Comments (0020,4000) containing "Text
				// Page".
				if ("OT".equals(ser.getValue(0x08, 0x60))
						&& String.valueOf(ser.getImages()[0].getValue(0x20, 0x4000)).contains("Text Page")) {
					return ser.getPixelData(null)[0];
				}
			}
			// Returns null while the page is not yet listed.
			return null;
		} finally {
			// Each poll opens and closes a session of its own.
			sess.close();
		}
	}

	/** Number of pixels of the image whose colour passes the test. */
	private static int count(BufferedImage img, java.util.function.IntPredicate test) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if (test.test(img.getRGB(x, y))) {
					n++;
				}
			}
		}
		return n;
	}

	private static void key(XPscreen screen, String key) throws Exception {
		// The action bound to the key for the focused window is run directly on the event thread,
		// so the window needs no keyboard focus.
		final Action a = screen.getActionMap().get(
				screen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(key)));
		SwingUtilities.invokeAndWait(() -> a.actionPerformed(new ActionEvent(screen, ActionEvent.ACTION_PERFORMED, key)));
	}

	private static void menu(JFrame frame, Class<?> action) throws Exception {
		// The first item whose action is of that class is clicked. Otherwise "NO MENU" is printed,
		// a prefix the parent keeps.
		for (Component c : menuItems(frame)) {
			JMenuItem m = (JMenuItem) c;
			if (action.isInstance(m.getAction())) {
				SwingUtilities.invokeAndWait(() -> m.doClick());
				return;
			}
		}
		System.out.println("NO MENU " + action.getSimpleName());
	}

	private static List<Component> menuItems(JFrame frame) {
		List<Component> out = new ArrayList<Component>();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			// getMenu gives null for a bar component that is not a JMenu.
			if (frame.getJMenuBar().getMenu(i) == null) {
				continue;
			}
			// Only the direct items of each menu are taken; items inside submenus are not.
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (c instanceof JMenuItem) {
					out.add(c);
				}
			}
		}
		return out;
	}

	/** Waits for the job to end, prints the number of sheets and whether each shows an image; gives the sheets. */
	private static List<BufferedImage> sheets(String job) throws Exception {
		// Waits up to 30 s for the print job to end, then 300 ms more before reading the folder.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end
				&& CvUtils.isFilmPrintingInProgress(CvUtils.getDefaultPrintService().createPrintJob())) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		File[] files = filmDir.listFiles();
		StringBuilder b = new StringBuilder();
		StringBuilder green = new StringBuilder();
		List<BufferedImage> read = new ArrayList<BufferedImage>();
		// Each sheet is deleted once read, so the next job starts from an empty folder.
		for (File f : files) {
			BufferedImage img = ImageIO.read(f);
			read.add(img);
			b.append(' ').append(bright(img));
			green.append(' ').append(green(img));
			f.delete();
		}
		System.out.println("SHEETS " + job + " " + files.length);
		System.out.println("BRIGHT " + job + b);
		System.out.println("GREEN " + job + green);
		return read;
	}

	/** Share of pixels brighter than mid grey, in per cent. */
	private static int bright(BufferedImage img) {
		int n = 0;
		// Samples every second pixel each way, and the divisor counts those samples: for example,
		// 5 x 5 pixels give 3 x 3 = 9.
		for (int y = 0; y < img.getHeight(); y += 2) {
			for (int x = 0; x < img.getWidth(); x += 2) {
				// A green channel above 128 counts as bright.
				if (((img.getRGB(x, y) >> 8) & 0xff) > 128) {
					n++;
				}
			}
		}
		return n * 100 / (((img.getHeight() + 1) / 2) * ((img.getWidth() + 1) / 2));
	}

	/** Number of green pixels (the ROI's colour on film). */
	private static int green(BufferedImage img) {
		// Green above 150 with red and blue below 100. getRGB packs red in bits 16-23, green in
		// 8-15 and blue in 0-7.
		return count(img, rgb -> ((rgb >> 8) & 0xff) > 150 && ((rgb >> 16) & 0xff) < 100 && (rgb & 0xff) < 100);
	}

	private static <T> T named(Component c, String name, Class<T> type) {
		// Takes the first component of that type with that name; the AssertionError names one that
		// is not found.
		for (T t : all(c, type)) {
			if (name.equals(((Component) t).getName())) {
				return t;
			}
		}
		throw new AssertionError("no " + name);
	}

	private static <T> T waitFor(Callable<T> c) throws Exception {
		// Every wait in the driver gives up after 30 s.
		return ViewerDriver.waitFor(30000, c);
	}
}
