package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.j3d.cpanels.J3DFilmPanel;
import com.ge.med.cse.cvf.j3d.cpanels.VavBatchRxPanel;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.Action;

/**
 * Shows the batch panel (VavBatchRxPanel) of the 3D screen. The 3D control panels live in a control
 * area of their own, shown in a window beside the screen while a panel is selected; the panel's
 * exit button or closing the window deselects it.
 */
public class VavBatchPanelAction extends BaseAction {

	/**
	 * One area shared by this action and its Film subclass, bound to the screen of the first call.
	 */
	private static XPcontrolArea area = null;

	@Override
	protected String getName() {
		return "VavBatchPanelAction";
	}

	@Override
	protected void configure() {
		super.configure();
		this.putValue(Action.NAME, "Batch");
	}

	/** The panel class this action shows. */
	protected String getPanelName() {
		return VavBatchRxPanel.class.getName();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Capable cap = getCapable();
		if (cap instanceof XPscreen) {
			// Choosing the panel class name in the area's selector shows that panel. A capable
			// that is not a screen does nothing.
			getControlArea((XPscreen) cap).getSelector().setSelectedItem(getPanelName());
		}
	}

	/** The control area of the 3D panels on the screen, made on first use. */
	public static synchronized XPcontrolArea getControlArea(XPscreen screen) {
		// Made once. Later calls, even for another screen, get this same area, and the lock keeps
		// concurrent first calls from making two.
		if (area == null) {
			area = new XPcontrolArea();
			area.setScreen(screen);
			Properties p = new Properties();
			// Only panels named here can be selected, so getPanelName must return one of these
			// class names.
			p.setProperty("ControlAreas", VavBatchRxPanel.class.getName() + "," + J3DFilmPanel.class.getName());
			area.setProperties(p);
			// room for the rows a batch tab shows later (the protocol row of oblique and rotate)
			area.showInWindow(60);
		}
		return area;
	}

	/** Shows the 3D film panel (J3DFilmPanel) in the same control area. */
	public static class Film extends VavBatchPanelAction {
		@Override
		protected void configure() {
			super.configure();
			this.putValue(Action.NAME, "Film Panel");
		}

		@Override
		protected String getPanelName() {
			return J3DFilmPanel.class.getName();
		}
	}
}
