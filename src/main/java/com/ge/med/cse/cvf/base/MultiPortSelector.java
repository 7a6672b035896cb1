package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.XpSelection;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Selection listener of a port in a multi-select screen. Clicks reach
 * {@link #mouseClicked(Object, int)} with the port (the target) and the click count.
 */
public class MultiPortSelector extends MouseAdapter implements XpSelection.SelectionListener {

	private JComponent target = null;

	public MultiPortSelector() {
		super();
	}

	public void setTarget(JComponent comp) {
		target = comp;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The target, when set, is reported instead of the event source, so a click on a child
		// component still names the port.
		mouseClicked(target != null ? target : e.getSource(), e.getClickCount());
	}

	/** Called for each click on the port; subclasses act on double and triple clicks. */
	public void mouseClicked(Object source, int clickCount) {
	}
}
