package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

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
		System.setProperty("REPOSITORY_PATH", args[0]);
		System.setProperty("STOP_REDIRECT", "true");
		String scenario = args[1];
		CDViewerAppMain.main(new String[0]);

		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ContextProvider.getApplicationContext("MediaViewer").getApplication()
				.addPropertyChangeListener(evt -> events.add(evt.getPropertyName() + " " + evt.getNewValue()));

		final JFrame frame = waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof JFrame && f.isShowing()) {
					return (JFrame) f;
				}
			}
			return null;
		});
		final License licence = waitFor(() -> first(frame, License.class));
		if (licence.isShowing()) {
			System.out.println("LICENCE");
		}
		final AbstractButton agree = first(licence, AbstractButton.class);
		SwingUtilities.invokeAndWait(() -> agree.doClick());
		waitFor(() -> licence.isShowing() ? null : Boolean.TRUE);
		final JTree tree = waitFor(() -> {
			JTree t = first(frame, JTree.class);
			return (t != null && t.getRowCount() >= 1 && !"".equals(String.valueOf(t.getPathForRow(0).getLastPathComponent()).trim())) ? t : null;
		});
		// patients are added one by one: wait until the row count stays the same for a while
		int rows = -1;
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
			System.out.flush();
			System.exit(0);
		}
		if ("remove".equals(scenario)) {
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
			final AbstractButton ok = first(dialog, AbstractButton.class);
			SwingUtilities.invokeLater(() -> ok.doClick());
			Thread.sleep(20000);
			System.exit(3);
		}
		if (scenario.startsWith("load:")) {
			for (int i = 2; i < args.length; i++) {
				String[] kv = args[i].split("=", 2);
				CvPropertiesManager.setProperty(kv[0], kv[1]);
			}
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
				if (b.getParent() != null && b.getText() != null && b.getText().equals(
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("DATASELECTOR_LOAD_BUTTON"))) {
					// Load is enabled once the selected series node has its object from the session
					waitFor(() -> b.isEnabled() ? b : null);
					SwingUtilities.invokeAndWait(() -> b.doClick());
				}
			}
		}
		if (!"patients".equals(scenario)) {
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

	private static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T v = c.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static <T> T first(Component c, Class<T> type) {
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	static <T> List<T> all(Component c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		List<Component> todo = new ArrayList<Component>();
		todo.add(c);
		while (!todo.isEmpty()) {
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
