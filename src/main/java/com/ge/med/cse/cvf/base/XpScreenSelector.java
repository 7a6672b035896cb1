package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.MultiSelectionCapable;
import com.ge.med.cse.cvf.idc.XpSelection;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Class for handling ctrl + left click and left click mouse events.
 * - Ctrl + left click mouse event calls the selectionCapable setComponentSelection().
 * - Left click mouse event clears the multiSelection followed single componentSelection.
 * 
 */

public class XpScreenSelector extends MouseAdapter implements XpSelection.SelectionListener {

	protected XPscreen screen = null;
	/**
	 * Either capability may be null, in which case every mouse press is ignored.
	 */
	protected SelectionCapable selCap = null;
	protected MultiSelectionCapable mSelCap = null;
	private JComponent _target = null;

	public XpScreenSelector(XPscreen screen) {
		this.screen = screen;
		selCap = (SelectionCapable) screen.getCapable(SelectionCapable.class.getName());
		mSelCap = (MultiSelectionCapable) screen.getCapable(MultiSelectionCapable.class.getName());
	}

	/**
	 * When the target is Selectable, it is marked selected on every press, before port selection
	 * runs.
	 */
	public void setTarget(JComponent comp) {
		_target = comp;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (screen == null || selCap == null || mSelCap == null)
			return;

		if (_target instanceof Selectable) {
			((Selectable) _target).setSelected(true);
		}
		super.mousePressed(e);

		// Alt and shift must be up, so ctrl+shift or ctrl+alt clicks fall through to the plain
		// left-click branch.
		int offmask = (MouseEvent.ALT_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK);
		int onmask = (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK);
		// Masking with both sets and comparing to onmask requires button 1 and ctrl down while alt
		// and shift are up.
		if ((e.getModifiersEx() & (onmask | offmask)) == onmask) {

			// left button with ctrl key pressed (no alt or shift) - use for single selection
			JComponent[] ports = screen.getAllPorts();
			for (int i = 0; i < ports.length; i++) {
				// locate port which contains mouse-click as its selected source.
				if ((ports[i] == e.getSource()) || (e.getSource() instanceof Component && ports[i].isAncestorOf((Component) e.getSource()))) {
					// The port index in getAllPorts order becomes the component selection; the
					// first matching port wins.
					selCap.setComponentSelection(i);
					return;
				}
			}
		} else if (SwingUtilities.isLeftMouseButton(e)) {

			// clear selMgr selections if any
			mSelCap.clearSelection();

			// then select the single port under the mouse-click (component selection)
			JComponent[] ports = screen.getAllPorts();
			for (int i = 0; i < ports.length; i++) {
				// locate port which contains mouse-click as its selected source.
				if ((ports[i] == e.getSource()) || (e.getSource() instanceof Component && ports[i].isAncestorOf((Component) e.getSource()))) {
					// A click on a descendant of a port still selects that port; a click outside
					// all ports changes nothing.
					selCap.setComponentSelection(i);
					return;
				}
			}
		}
	}
}
