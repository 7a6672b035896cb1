package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Links the mouse cursor of 2D ports that show the same anatomy (the fusion screen). A move over
 * one port puts the same relative point on every other connected port as the client property
 * {@link #LINKED_CURSOR}; leaving the port clears it. Ports that draw a linked cursor read it.
 */
public class LinkedCursorDirector implements XpViewportDirector {

	public static final String LINKED_CURSOR = "LinkedCursorPoint";

	private final ArrayList<XpViewport> portList = new ArrayList<XpViewport>();

	private final MouseAdapter listener = new MouseAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
			notifyCursor(e.getSource(), e.getPoint());
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			notifyCursor(e.getSource(), e.getPoint());
		}

		@Override
		public void mouseExited(MouseEvent e) {
			notifyCursor(e.getSource(), null);
		}
	};

	@Override
	public void connectViewport(XpViewport viewport) {
		if (viewport != null && !portList.contains(viewport)) {
			portList.add(viewport);
			viewport.addMouseMotionListener(listener);
			viewport.addMouseListener(listener);
		}
	}

	@Override
	public void disconnectViewport(XpViewport viewport) {
		if (portList.remove(viewport)) {
			viewport.removeMouseMotionListener(listener);
			viewport.removeMouseListener(listener);
			viewport.putClientProperty(LINKED_CURSOR, null);
		}
	}

	@Override
	public void disconnectAllViewports() {
		for (XpViewport vp : new ArrayList<XpViewport>(portList)) {
			disconnectViewport(vp);
		}
	}

	/** Copies the point, scaled to each port's size; null clears it. */
	protected void notifyCursor(Object src, Point p) {
		if (!(src instanceof JComponent)) {
			return;
		}
		JComponent from = (JComponent) src;
		for (XpViewport vp : portList) {
			if (vp == src) {
				continue;
			}
			Point q = null;
			if (p != null && from.getWidth() > 0 && from.getHeight() > 0) {
				q = new Point(p.x * vp.getWidth() / from.getWidth(), p.y * vp.getHeight() / from.getHeight());
			}
			vp.putClientProperty(LINKED_CURSOR, q);
			vp.repaint();
		}
	}
}
