/*
 * Keeps a list of connected viewports and, while at least one is connected, one global AWT mouse
 * listener. A move or drag inside a connected port, or inside any component within it, is
 * converted to that port's coordinates and passed to notifyCursor. notifyCursor scales the point
 * to each other port, stores it there and collects glass-pane points for CrossLayer to paint.
 * Disconnecting the last port removes the listener and gives the window back its earlier glass
 * pane.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Links the mouse cursor of 2D ports that show the same anatomy (the fusion screen). While the
 * mouse moves over one connected port, every other connected port gets the same relative point as
 * the client property {@link #LINKED_CURSOR} and a small cross is drawn there on the window's
 * glass pane; leaving the port clears it.
 */
public class LinkedCursorDirector implements XpViewportDirector {

	public static final String LINKED_CURSOR = "LinkedCursorPoint";
	/**
	 * Half length of each cross line in pixels, so a cross spans 17 pixels each way.
	 */
	private static final int ARM = 8;

	private final ArrayList<XpViewport> portList = new ArrayList<XpViewport>();
	private final CrossLayer layer = new CrossLayer();

	private final AWTEventListener listener = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			// The listener sees mouse events of every component in the application, so events from
			// anything outside the connected ports are dropped here.
			if (!(event instanceof MouseEvent) || !(event.getSource() instanceof Component)) {
				return;
			}
			MouseEvent e = (MouseEvent) event;
			Component src = (Component) e.getSource();
			XpViewport from = portOf(src);
			if (from == null) {
				return;
			}
			// MOUSE_EXITED also fires when the mouse moves from the port into a child component;
			// the cursor is cleared only when the point really lies outside the port.
			if (e.getID() == MouseEvent.MOUSE_EXITED && !from.contains(SwingUtilities.convertPoint(src, e.getPoint(), from))) {
				notifyCursor(from, null);
			} else if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
				notifyCursor(from, SwingUtilities.convertPoint(src, e.getPoint(), from));
			}
		}
	};

	@Override
	public synchronized void connectViewport(XpViewport viewport) {
		if (viewport != null && !portList.contains(viewport)) {
			// The global listener is added only for the first port and removed again with the last
			// one, so it is never registered twice.
			if (portList.isEmpty()) {
				Toolkit.getDefaultToolkit().addAWTEventListener(listener,
						AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}
			portList.add(viewport);
		}
	}

	@Override
	public synchronized void disconnectViewport(XpViewport viewport) {
		if (portList.remove(viewport)) {
			// The removed port loses its linked point, so it no longer carries one from the ports
			// still connected.
			viewport.putClientProperty(LINKED_CURSOR, null);
			if (portList.isEmpty()) {
				Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
				layer.clear();
			}
		}
	}

	@Override
	public synchronized void disconnectAllViewports() {
		// Iterates over a copy because disconnectViewport removes from portList, which would break
		// an iterator on the list itself.
		for (XpViewport vp : new ArrayList<XpViewport>(portList)) {
			disconnectViewport(vp);
		}
	}

	/**
	 * With nested connected ports, the first one in connection order wins.
	 */
	private synchronized XpViewport portOf(Component c) {
		for (XpViewport vp : portList) {
			if (c == vp || SwingUtilities.isDescendingFrom(c, vp)) {
				return vp;
			}
		}
		return null;
	}

	/** Copies the point, scaled to each port's size, to the other ports; null clears it. */
	protected synchronized void notifyCursor(JComponent from, Point p) {
		ArrayList<Point> marks = new ArrayList<Point>();
		JRootPane root = SwingUtilities.getRootPane(from);
		for (XpViewport vp : portList) {
			if (vp == from) {
				continue;
			}
			Point q = null;
			// A null point, or a source with zero width or height, leaves q null, so each other
			// port's property is cleared and no cross is added.
			if (p != null && from.getWidth() > 0 && from.getHeight() > 0) {
				// Scales by the size ratio with integer division. For example, p = (100, 50) on a
				// 200x100 source becomes (200, 150) on a 400x300 port.
				q = new Point(p.x * vp.getWidth() / from.getWidth(), p.y * vp.getHeight() / from.getHeight());
				if (root != null && vp.isShowing()) {
					marks.add(SwingUtilities.convertPoint(vp, q, root.getGlassPane()));
				}
			}
			vp.putClientProperty(LINKED_CURSOR, q);
		}
		// An empty mark list hides the glass pane, which removes the crosses when the mouse
		// leaves.
		layer.show(root, marks);
	}

	/** Draws the crosses on the glass pane of the window, over the ports. */
	private static class CrossLayer {
		private JRootPane root = null;
		private Component previousGlass = null;
		private final ArrayList<Point> marks = new ArrayList<Point>();
		private final JComponent glass = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(Color.YELLOW);
				g2.setStroke(new BasicStroke(1f));
				for (Point m : marks) {
					g2.drawLine(m.x - ARM, m.y, m.x + ARM, m.y);
					g2.drawLine(m.x, m.y - ARM, m.x, m.y + ARM);
				}
				g2.dispose();
			}
		};

		void show(JRootPane r, ArrayList<Point> pts) {
			if (r == null) {
				return;
			}
			// On first use, or when the ports are in another window, the old window's glass pane
			// is restored before this one is installed.
			if (root != r) {
				clear();
				root = r;
				previousGlass = r.getGlassPane();
				r.setGlassPane(glass);
			}
			marks.clear();
			marks.addAll(pts);
			// The glass pane is visible only while there are crosses to draw.
			glass.setVisible(!marks.isEmpty());
			glass.repaint();
		}

		void clear() {
			marks.clear();
			if (root != null) {
				root.setGlassPane(previousGlass);
				// The restored glass pane is hidden as well as put back.
				previousGlass.setVisible(false);
				root = null;
			}
		}
	}
}
