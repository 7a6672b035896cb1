package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.ui.XpCollapsablePanelController;

/**
 * Classes implementing this interface can receive information
 * regarding the current collapsable panel controller in use.
 * They can set their controller of this type, and direct all
 * Collapsable-related operations to it.
 */
public interface CollapsablePanelListener {

	/**
     * Sets the controller to use.
     *
     * @param c new controller.
     */
	public void setCollapsablePanelController(XpCollapsablePanelController c);
}
