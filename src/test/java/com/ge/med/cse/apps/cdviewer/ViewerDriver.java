package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;

/**
 * Runs the viewer on a CD folder in this JVM and plays one scenario, printing what it sees
 * ("LICENCE", "PATIENTS n", "EVENT name value", "WARNED text") for CDViewerAppMainStartTest; exits
 * when done. Arguments: CD folder, scenario (patients, autoload, remove or load:ROW), and for load
 * the properties name=value to set before loading. With remove the CD's DICOMDIR is deleted and the
 * warning is confirmed, after which the viewer ends itself. With play:CLASS the class's static
 * play(frame, tree, events) drives the viewer.
 */
public class ViewerDriver {

	public static void main(String[] args) throws Exception {
		// Set before CDViewerAppMain.main so they are in place when the viewer starts.
		System.setProperty("REPOSITORY_PATH", args[0]);
		System.setProperty("STOP_REDIRECT", "true");
		String scenario = args[1];
		CDViewerAppMain.main(new String[0]);

		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ContextProvider.getApplicationContext("MediaViewer").getApplication()
				.addPropertyChangeListener(evt -> events.add(evt.getPropertyName() + " " + evt.getNewValue()));

		final JFrame frame = shownFrame();
		final License licence = waitFor(() -> first(frame, License.class));
		// LICENCE is printed only when the panel shows. Agree is clicked either way.
		if (licence.isShowing()) {
			System.out.println("LICENCE");
		}
		agree(frame);
		waitFor(() -> licence.isShowing() ? null : Boolean.TRUE);
		// The tree counts as ready once its first row has a non-blank label.
		final JTree tree = waitFor(() -> {
			JTree t = first(frame, JTree.class);
			return (t != null && t.getRowCount() >= 1 && !"".equals(String.valueOf(t.getPathForRow(0).getLastPathComponent()).trim())) ? t : null;
		});
		// patients are added one by one: wait until the row count stays the same for a while
		int rows = -1;
		// Fifteen checks 100 ms apart: the row count must stay unchanged for 1.5 s. Any change
		// starts the count again.
		for (int stable = 0; stable < 15; stable++) {
			if (tree.getRowCount() != rows) {
				rows = tree.getRowCount();
				stable = 0;
			}
			Thread.sleep(100);
		}
		System.out.println("PATIENTS " + tree.getRowCount());

		if (scenario.startsWith("play:")) {
			// a scenario class of its own: static play(JFrame, JTree, BlockingQueue<String> events)
			Class.forName(scenario.substring(5)).getMethod("play", JFrame.class, JTree.class,
					java.util.concurrent.BlockingQueue.class).invoke(null, frame, tree, events);
			// Flushed before exiting so the parent reads every line the scenario printed.
			System.out.flush();
			System.exit(0);
		}
		if ("remove".equals(scenario)) {
			// With DICOMDIR gone, the viewer shows its warning in a dialog holding a JOptionPane.
			new java.io.File(args[0], "DICOMDIR").delete();
			final javax.swing.JDialog dialog = waitFor(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w instanceof javax.swing.JDialog && w.isShowing()
							&& first(w, javax.swing.JOptionPane.class) != null) {
						return (javax.swing.JDialog) w;
					}
				}
				return null;
			});
			System.out.println("WARNED " + first(dialog, javax.swing.JOptionPane.class).getMessage());
			System.out.flush();
			// The first button in the dialog is taken as the one that confirms.
			final AbstractButton ok = first(dialog, AbstractButton.class);
			SwingUtilities.invokeLater(() -> ok.doClick());
			// The viewer ends itself after the warning. Exit code 3 only happens if it is still
			// running after 20 s.
			Thread.sleep(20000);
			System.exit(3);
		}
		if (scenario.startsWith("load:")) {
			for (int i = 2; i < args.length; i++) {
				// Split at the first '=' only, so a value may itself contain '='.
				String[] kv = args[i].split("=", 2);
				CvPropertiesManager.setProperty(kv[0], kv[1]);
			}
			// ROW counts rows of the tree after the two expanding passes below.
			final int row = Integer.parseInt(scenario.substring(5));
			SwingUtilities.invokeAndWait(() -> {
				for (int k = 0; k < 2; k++) {
					for (int i = 0; i < tree.getRowCount(); i++) {
						tree.expandRow(i);
					}
				}
				tree.setSelectionRow(row);
			});
			for (AbstractButton b : all(frame, AbstractButton.class)) {
				// Matched against the resource bundle text, so the button is found in any locale.
				if (b.getParent() != null && b.getText() != null && b.getText().equals(
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("DATASELECTOR_LOAD_BUTTON"))) {
					// Load is enabled once the selected series node has its object from the session
					waitFor(() -> b.isEnabled() ? b : null);
					SwingUtilities.invokeAndWait(() -> b.doClick());
				}
			}
		}
		if (!"patients".equals(scenario)) {
			// One 30 s deadline for all events. poll gives null when it runs out, which ends the
			// loop. The loop also stops at the first data_loading_complete.
			long end = System.currentTimeMillis() + 30000;
			String e;
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				System.out.println("EVENT " + e);
				if (e.startsWith("data_loading_complete")) {
					break;
				}
			}
		}
		System.out.flush();
		System.exit(0);
	}

	/** The viewer's frame, once it shows. */
	public static JFrame shownFrame() throws Exception {
		return waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JFrame && f.isShowing()) {
					return (JFrame) f;
				}
			}
			return null;
		});
	}

	/** Clicks Agree on the viewer's licence panel in the frame; gives the panel. */
	public static License agree(JFrame frame) throws Exception {
		final License licence = waitFor(() -> first(frame, License.class));
		final AbstractButton agree = first(licence, AbstractButton.class);
		SwingUtilities.invokeAndWait(() -> agree.doClick());
		return licence;
	}

	/** Helpers shared by the viewer drivers and their tests. Polls c every 100 ms for 30 s until it gives a value. */
	public static <T> T waitFor(Callable<T> c) throws Exception {
		return waitFor(30000, c);
	}

	/** Polls c every 100 ms until it gives a value; fails after millis. */
	public static <T> T waitFor(long millis, Callable<T> c) throws Exception {
		// Makes millis / 100 tries. Under 100 ms gives no try and fails at once. An exception from
		// c ends the wait and is thrown to the caller.
		for (long i = 0; i < millis / 100; i++) {
			T v = c.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** A step that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** c's value, computed on the event thread. */
	public static <T> T edt(final Callable<T> c) throws Exception {
		// The arrays carry the value and the exception out of the lambda, so the exception is
		// thrown again on the caller's thread.
		final Object[] out = new Object[1];
		final Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) {
			throw err[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	/** Runs s on the event thread. */
	public static void edt(final Step s) throws Exception {
		edt(() -> {
			s.run();
			return null;
		});
	}

	/**
	 * Plays the scenario class (static play(JFrame, JTree, BlockingQueue)) on the CD folder in a
	 * child JVM run in dir; its lines "PREFIX job fact=value ..." give the facts by job name, each
	 * set of facts with a space at both ends.
	 */
	public static java.util.Map<String, String> play(Path dir, String cd, Class<?> scenario, String prefix) throws Exception {
		List<String> lines = new ArrayList<String>();
		runChild(dir, 180, l -> l.startsWith(prefix), lines, ViewerDriver.class.getName(), cd, "play:" + scenario.getName());
		java.util.Map<String, String> jobs = new java.util.HashMap<String, String>();
		for (String l : lines) {
			// The job name is the first word after the prefix. A line with nothing after the job
			// name throws. A later line for the same job replaces the earlier one.
			String[] jf = l.substring(prefix.length()).split(" ", 2);
			// The spaces at both ends let has() match whole facts, including the first and the
			// last.
			jobs.put(jf[0], " " + jf[1] + " ");
		}
		return jobs;
	}

	/** Presses the key with the focus in the port (the first focusable part of it), as on the keyboard. */
	public static void key(Component port, final int code, final int modifiers) throws Exception {
		// Retried until a showing, focusable component exists. requestFocus does not wait, so the
		// next line waits until the focus has actually moved.
		final Component target = waitFor(() -> edt(() -> {
			for (JComponent c : all(port, JComponent.class)) {
				if (c.isShowing() && c.isFocusable()) {
					c.requestFocus();
					return c;
				}
			}
			return null;
		}));
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == target ? Boolean.TRUE : null);
		edt(() -> {
			long now = System.currentTimeMillis();
			target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		// Gives the viewer time to act on the key before the next step.
		Thread.sleep(400);
	}

	/** Asserts that the job ran and printed each fact. */
	public static void has(java.util.Map<String, String> jobs, String job, String... facts) {
		String got = jobs.get(job);
		assertTrue(job + " ran: " + jobs, got != null);
		for (String f : facts) {
			// The fact must stand between spaces, so "step=1" does not match "step=10".
			assertTrue(job + ":" + got, got.contains(" " + f + " "));
		}
	}

	/** Expands the data selector and selects, for each text, the first row whose label contains it. */
	public static void select(final JTree tree, final String... labels) throws Exception {
		edt(() -> {
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
			}
			List<javax.swing.tree.TreePath> paths = new ArrayList<javax.swing.tree.TreePath>();
			for (String l : labels) {
				for (int i = 0; i < tree.getRowCount(); i++) {
					// Matched by substring of the row's label. A text with no matching row adds
					// nothing and raises no error.
					if (String.valueOf(tree.getPathForRow(i).getLastPathComponent()).contains(l)) {
						paths.add(tree.getPathForRow(i));
						break;
					}
				}
			}
			tree.setSelectionPaths(paths.toArray(new javax.swing.tree.TreePath[0]));
		});
	}

	/** Number of bright pixels of the port's rendering in a rectangle. */
	public static int bright(final javax.swing.JComponent port, final int x0, final int y0, final int w, final int h) throws Exception {
		final int[] n = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			// The rectangle must lie inside the port's size, or getRGB throws.
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(port.getWidth(), port.getHeight(),
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			port.paint(img.getGraphics());
			for (int y = y0; y < y0 + h; y++) {
				for (int x = x0; x < x0 + w; x++) {
					// Only the blue channel counts: a pixel is bright above 128 out of 255.
					if ((img.getRGB(x, y) & 0xff) > 128) {
						n[0]++;
					}
				}
			}
		});
		return n[0];
	}

	/** The viewer's properties (MediaViewer.properties) loaded into CvPropertiesManager. */
	public static void loadViewerProperties() throws Exception {
		try (java.io.InputStream in = CDViewerAppMain.class.getResourceAsStream("MediaViewer.properties")) {
			CvPropertiesManager.loadPropertyValues(in);
		}
	}

	/** A 1x1 screen of the viewer's properties with one series port (getPort(0)), shown in a 640x640 frame. */
	public static com.ge.med.cse.cvf.base.BaseScreen showTestScreen() throws Exception {
		return edt(() -> {
			com.ge.med.cse.cvf.base.BaseScreen screen = new com.ge.med.cse.cvf.base.BaseScreen();
			screen.setProperties(CvPropertiesManager.getProperties());
			screen.setLayout(com.ge.med.terra.xpv.base.XPscreenLayout.layout1x1());
			screen.addPort(new com.ge.med.cse.cvf.base.CvSeriesDisplayer(), 0);
			JFrame frame = new JFrame();
			frame.getContentPane().add(screen);
			frame.setSize(640, 640);
			frame.setVisible(true);
			return screen;
		});
	}

	/** The sample CD (stubs/cd under user.dir); skips the test without a display or without the CD. */
	public static java.io.File sampleCd() {
		org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		java.io.File cd = new java.io.File(System.getProperty("user.dir"), "stubs/cd");
		org.junit.Assume.assumeTrue(new java.io.File(cd, "DICOMDIR").isFile());
		return cd;
	}

	/** A copy of the sample CD at to (the viewer's local database writes into a writable CD folder). */
	public static Path copyCd(Path to) throws Exception {
		Path from = sampleCd().toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk gives each folder before what it contains, so a folder is made before its
			// files are copied into it.
			for (Path f : (Iterable<Path>) s::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to;
	}

	/** Deletes the folder and all in it. */
	public static void deleteTree(Path dir) throws Exception {
		if (dir != null) {
			try (Stream<Path> s = Files.walk(dir)) {
				// Reverse order puts contents before their folder, so each folder is empty when it
				// is deleted. Files that fail to delete are skipped silently.
				s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/**
	 * Runs args (main class and its arguments) in a child JVM on this class path, in dir (with its
	 * temp folder there) or here when dir is null, adds its output lines that keep accepts to lines
	 * and gives its exit code; fails unless it ends within seconds (it is killed then).
	 */
	public static int runChild(Path dir, int seconds, Predicate<String> keep, List<String> lines, String... args) throws Exception {
		// The child runs with the same java as this JVM.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new java.io.File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.font=ALL-UNNAMED", "--add-exports", "java.desktop/sun.swing=ALL-UNNAMED"));
		if (dir != null) {
			// The child's temp files go into dir and are removed with it.
			cmd.add("-Djava.io.tmpdir=" + dir);
		}
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (dir != null) {
			pb.directory(dir.toFile());
		}
		final Process p = pb.start();
		final AtomicBoolean killed = new AtomicBoolean();
		// Watchdog: a child still running after the given seconds is killed. Killing it closes its
		// output, which ends the read loop below.
		Thread watch = new Thread(() -> {
			try {
				if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
					killed.set(true);
					p.destroyForcibly();
				}
			} catch (InterruptedException e) {
				p.destroyForcibly();
			}
		});
		watch.setDaemon(true);
		watch.start();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			// Reads until the child's output closes. Lines that keep rejects are dropped.
			for (String l; (l = r.readLine()) != null;) {
				if (keep.test(l)) {
					lines.add(l);
				}
			}
		}
		// Fails when the child was killed or did not end in time.
		assertTrue("viewer ends", p.waitFor(seconds, TimeUnit.SECONDS) && !killed.get());
		return p.exitValue();
	}

	/** The first line with that prefix, or all lines when none has it. */
	public static String line(List<String> lines, String prefix) {
		for (String l : lines) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		return lines.toString();
	}

	/** The first component of that type in a showing dialog (the panel windows beside the viewer), or null. */
	public static <T> T inDialog(Class<T> type) {
		return shown(type, java.awt.Dialog.class);
	}

	/** The first component of the type in a showing window of the window class. */
	public static <T> T shown(Class<T> type, Class<? extends java.awt.Window> window) {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			T t = (window.isInstance(w) && w.isShowing()) ? first(w, type) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	public static <T> T first(Component c, Class<T> type) {
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	public static <T> List<T> all(Component c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		List<Component> todo = new ArrayList<Component>();
		todo.add(c);
		while (!todo.isEmpty()) {
			// Breadth-first, so first() gives the match nearest the top of the tree.
			Component x = todo.remove(0);
			if (type.isInstance(x)) {
				out.add(type.cast(x));
			}
			if (x instanceof Container) {
				for (Component k : ((Container) x).getComponents()) {
					todo.add(k);
				}
			}
			if (x instanceof JFrame) {
				todo.add(((JFrame) x).getLayeredPane());
			}
		}
		return out;
	}
}
