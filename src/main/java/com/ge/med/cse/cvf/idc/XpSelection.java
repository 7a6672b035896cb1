package com.ge.med.cse.cvf.idc;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * A port whose selection is made by a SelectionListener attached to its images.
 */
public interface XpSelection {

	/**
	 * Mouse listener that selects the target port; null detaches.
	 */
	public void setSelectionListener(SelectionListener selectionListener);

	/**
	 * Selects its target on the mouse clicks it receives.
	 */
	public static interface SelectionListener extends MouseListener {

		/**
		 * The port this listener selects on clicks.
		 */
		public void setTarget(JComponent target);
	}
}
