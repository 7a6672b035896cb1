package com.ge.med.idc;

import javax.swing.JComponent;

/**
 * Selection of one of the components (ports) of a container; -1 selects none.
 */
public interface SelectionCapable extends Capable {

	public int getNumComponents();

	public int getComponentSelection();

	/**
	 * An index from 0 to getNumComponents() - 1 selects a port, and -1 selects none.
	 */
	public void setComponentSelection(int index);

	public JComponent getViewportComponent(int index);
}
