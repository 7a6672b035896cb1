package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.RowColCapable;

/**
 * Row by column layout that can show one port maximized.
 */
public interface XpRowColCapable extends RowColCapable {

	public void maximize();

	/**
	 * Returns from the maximized port to the row by column layout.
	 */
	public void minimize();

	public boolean isMaximized();
}
