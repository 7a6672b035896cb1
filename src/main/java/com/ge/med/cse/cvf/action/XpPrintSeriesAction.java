/*
 * Brings up the film panel by selecting it, keyed by the XpFilmPanel class name, in whichever
 * panel selector the action has been given. A collapsable panel controller set through
 * setCollapsablePanelController takes precedence over the control area's selector, and when
 * neither has been supplied the action does nothing. The CapableListener callback and the screen
 * and properties setters are left empty.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.CollapsablePanelListener;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.cse.cvf.ui.XpCollapsablePanelController;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Action that brings up the film panel
 */
public class XpPrintSeriesAction extends BaseAction implements CapableListener, CollapsablePanelListener{

	private XPcontrolArea controlArea;
	/**
	 * Set only through setCollapsablePanelController; when it is non-null it is used in place of
	 * the control area.
	 */
	XpCollapsablePanelController controller = null;

	/** (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName()
	 */
	@Override
	protected String getName() {
		return "XP_PRINT_SERIES";
	}

	/** (non-Javadoc)
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The XpFilmPanel class name is the key handed to either selector, so renaming that class
		// changes which item is requested.
		if(controller != null) {
			controller.setSelectedItem(XpFilmPanel.class.getName());
		}else
			if(controlArea != null) {
				controlArea.getSelector().setSelectedItem(XpFilmPanel.class.getName());
			}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.xpv.base.CapableListener#selectionChanged(javax.swing.JComponent, javax.swing.JComponent)
	 */
	@Override
	public void selectionChanged(JComponent prev, JComponent next) {
		//not implemented
	}

	/* (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.CommandAction#setControlArea(com.ge.med.terra.xpv.base.XPcontrolArea)
	 */
	@Override
	public void setControlArea(XPcontrolArea arg0) {
		// Kept for use when no panel controller is set; if both are null, a press of the action
		// has no effect.
		controlArea = arg0;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.CommandAction#setProperties(java.util.Properties)
	 */
	@Override
	public void setProperties(Properties arg0) {
		//not used
	}

	/* (non-Javadoc)
	 * @see com.ge.med.cse.cvf.base.CommandAction#setScreen(com.ge.med.terra.xpv.base.XPscreen)
	 */
	@Override
	public void setScreen(XPscreen arg0) {
		//not used
	}

	@Override
	public void setCollapsablePanelController(
			XpCollapsablePanelController panelController) {
		controller = panelController;
	}
}
