package com.ge.med.cse.cvf.idc;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import com.ge.med.idc.SelectionCapable;

/**
 * Selection of several ports at once: one primary port (state 0), secondary ports (state 1);
 * unselected ports have state -1.
 */
public interface MultiSelectionCapable extends SelectionCapable {

	/** Border of the primary selected port. */
	public static final Border PRIMARY_SELECTION_BORDER = BorderFactory.createLineBorder(Color.YELLOW, 2);

	/** Border of the other selected ports. */
	public static final Border SECONDARY_SELECTION_BORDER = BorderFactory.createLineBorder(Color.ORANGE, 2);

	/**
	 * Returns 0 for the primary port, 1 for a secondary one and -1 for an unselected one.
	 */
	public int getComponentSelectionState(int portIndex);

	/**
	 * Afterwards every port reports state -1.
	 */
	public void clearSelection();
}
