package com.ge.med.cse.cvf.base;

import com.ge.med.cse.apps.cdviewer.DataSelector;
import com.ge.med.cse.apps.cdviewer.ViewerDriver;
import com.ge.med.cse.cvf.commands.TclShell;
import com.ge.med.cse.cvf.textpage.TextPage;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.annotation.XpApdAnnotation;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the core viewer shell XPVApp with one port and its command line on the viewer's MVDMSystem
 * (as the README's XpvShell), loads the sample CD's axial CT series and types commands into the
 * command line, printing what each leaves ("LEVEL", "CORNER", "PARAMETERS", "ANNGROUP", "ROIS",
 * "REFIMAGE", "TEXTPAGE", "USERANNOS"); exits when done. Argument: CD folder.
 */
public class XPVAppCommandDriver {

	private static XPVApp app;

	public static void main(String[] args) throws Exception {
		try {
			run(args[0]);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		System.out.flush();
		// An explicit exit is needed because the open Swing frame would keep the JVM alive.
		System.exit(0);
	}

	private static void run(String cd) throws Exception {
		// Both settings must be in place before XPVApp is constructed and initialised.
		System.setProperty("REPOSITORY_PATH", cd);
		CvPropertiesManager.setProperty("DMSystem", "MV#com.ge.med.cse.apps.cdviewer.MVDMSystem");
		app = new XPVApp();
		SwingUtilities.invokeAndWait(() -> {
			app.init();
			app.getScreen().addPort(new CvSeriesDisplayer(), 0);
			app.getScreen().setComponentSelection(0);
			JFrame f = app.getScreenFrame();
			f.getContentPane().add(app.getCommandLine(), BorderLayout.SOUTH);
			// the viewer's data selector on the CD, hidden: MVDMSystem's local database is its session
			DataSelector selector = new DataSelector();
			// Hidden but added to the frame, so the data selector exists as part of the window.
			selector.setVisible(false);
			f.getContentPane().add(selector, BorderLayout.WEST);
			f.setSize(600, 640);
			f.setVisible(true);
		});
		// (0008,103E) is Series Description; no matching series throws
		// ArrayIndexOutOfBoundsException.
		DMObject ct = new DMSession(new String[] { "dicomdir", cd }).getRelated("series", new DMQuery("(0x0008,0x103E) = CHEST AXIAL"))[0];
		CvImageLoader.getInstance().loadData(new DMObject[] { ct }, false);
		final XpCompositePort port = (XpCompositePort) app.getScreen().getPort(0);
		// Commands are typed only once a frame is shown and the command line is enabled; the sleep
		// leaves time for the first paint.
		waitFor(() -> port.getFrame() != null ? Boolean.TRUE : null);
		waitFor(() -> app.getCommandLine().isEnabled() ? Boolean.TRUE : null);
		Thread.sleep(500);

		type("wl 100");
		WindowLevelCapable wl = (WindowLevelCapable) port.getCapable(WindowLevelCapable.class.getName());
		// The level is the window centre, for example min 50 and max 150 give 100.
		System.out.println("LEVEL " + Math.round((wl.getWinMin() + wl.getWinMax()) / 2));

		for (String level : new String[] { "annno", "annpart", "annfull" }) {
			type(level);
			XpApdAnnotation am = (XpApdAnnotation) ((XpFrameVisualizer) port.getSelectedPort()).getMedicalImageVc().getAnnotationModel();
			System.out.println("CORNER " + level + " " + bright(port, 0, 0, 150, 40) + " PARAMETERS "
					+ am.queryAnnotationItem("Parameters"));
		}
		// custom annotation group 2 of the CT style: Parameters
		for (String group : new String[] { "anngroup off 2", "anngroup on 2" }) {
			type(group);
			XpApdAnnotation am = (XpApdAnnotation) ((XpFrameVisualizer) port.getSelectedPort()).getMedicalImageVc().getAnnotationModel();
			System.out.println("ANNGROUP " + group + " PARAMETERS " + am.queryAnnotationItem("Parameters"));
		}

		ROICapable roi = (ROICapable) port.getCapable(ROICapable.class.getName());
		type("xrefadd 5");
		System.out.println("ROIS xrefadd " + roi.getRois().size() + " LINES " + lines(port));
		shot("xref");
		type("xrefclear");
		System.out.println("ROIS xrefclear " + roi.getRois().size());
		type("xrefadd 5 1");
		type("xrefappend 5 3");
		System.out.println("ROIS xrefappend " + roi.getRois().size() + " LINES " + lines(port));
		type("xrefclear");

		type("refallon");
		System.out.println("REFIMAGE refallon " + com.ge.med.cse.cvf.crossref.XpReferenceImageApp.isRefPortOn(port));
		shot("refimage");
		type("refalloff");
		System.out.println("REFIMAGE refalloff " + com.ge.med.cse.cvf.crossref.XpReferenceImageApp.isRefPortOn(port));

		UserAnnoCapable ua = (UserAnnoCapable) port.getCapable(UserAnnoCapable.class.getName());
		type("userannot \"nodule\"");
		System.out.println("USERANNOS " + ua.getUserAnnos().size());
		shot("userannot");

		type("tps");
		TextPage tp = waitFor(() -> ViewerDriver.shown(TextPage.class, Window.class));
		Thread.sleep(500);
		System.out.println("TEXTPAGE " + text(tp).replaceAll("\\s+", " ").trim());
		shot("textpage");

		// what help writes where the shell shows its messages (user message records)
		java.util.logging.Logger.getLogger(com.ge.med.cse.cvf.commands.CommandHelp.class.getName()).addHandler(new java.util.logging.Handler() {
			public void publish(java.util.logging.LogRecord r) {
				System.out.println("HELP " + r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		type("help");
		type("help ww");
	}

	/** A screenshot into the folder of the system property shots, when set. */
	private static void shot(String name) throws Exception {
		if (System.getProperty("shots") != null) {
			Thread.sleep(300);
			// Waits for the external capture to finish so the next command cannot change the
			// screen during the shot.
			Runtime.getRuntime().exec(new String[] { "import", "-window", "root",
					System.getProperty("shots") + "/" + name + ".png" }).waitFor();
		}
	}

	/** Types the command into the shell's text field and presses Enter (the shell's own evaluation). */
	private static void type(final String command) throws Exception {
		final TclShell shell = app.getCommandLine();
		SwingUtilities.invokeAndWait(() -> {
			ViewerDriver.first(shell, JTextField.class).setText(command);
			shell.evalCommand();
		});
		Thread.sleep(300);
		// This empty task drains the events the command queued before type returns.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** Number of bright pixels of the port's rendering in a rectangle. */
	static int bright(JComponent port, int x0, int y0, int w, int h) throws Exception {
		return ViewerDriver.bright(port, x0, y0, w, h);
	}

	/** Number of horizontal cyan lines (the cross-reference lines) in the port's rendering. */
	static int lines(final JComponent port) throws Exception {
		final int[] n = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage img = new BufferedImage(port.getWidth(), port.getHeight(), BufferedImage.TYPE_INT_RGB);
			port.paint(img.getGraphics());
			boolean last = false;
			for (int y = 0; y < img.getHeight(); y++) {
				int cyan = 0;
				for (int x = 0; x < img.getWidth(); x++) {
					int rgb = img.getRGB(x, y);
					// Cyan here means red below 100 with green and blue above 150.
					if (((rgb >> 16) & 0xff) < 100 && ((rgb >> 8) & 0xff) > 150 && (rgb & 0xff) > 150) {
						cyan++;
					}
				}
				// A row is a line when more than a quarter of it is cyan (over 150 pixels at a
				// width of 600). Only rising edges are counted, so a line several rows thick
				// counts once.
				boolean line = cyan > img.getWidth() / 4;
				if (line && !last) {
					n[0]++;
				}
				last = line;
			}
		});
		return n[0];
	}

	/** The texts of the labels and tables of a component. */
	static String text(Component c) {
		StringBuilder b = new StringBuilder();
		if (c instanceof javax.swing.JLabel) {
			b.append(((javax.swing.JLabel) c).getText()).append(' ');
		}
		if (c instanceof javax.swing.JTable) {
			javax.swing.JTable t = (javax.swing.JTable) c;
			for (int i = 0; i < t.getColumnCount(); i++) {
				b.append(t.getColumnName(i)).append(' ');
			}
			for (int r = 0; r < t.getRowCount(); r++) {
				for (int i = 0; i < t.getColumnCount(); i++) {
					b.append(t.getValueAt(r, i)).append(' ');
				}
			}
		}
		// Labels and tables are containers too, so their children are also read.
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) {
				b.append(text(k));
			}
		}
		return b.toString();
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		// Gives up after 20 seconds.
		return ViewerDriver.waitFor(20000, c);
	}
}
