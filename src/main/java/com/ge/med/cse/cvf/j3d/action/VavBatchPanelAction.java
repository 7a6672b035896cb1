package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.j3d.cpanels.J3DFilmPanel;
import com.ge.med.cse.cvf.j3d.cpanels.VavBatchRxPanel;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shows the batch panel (VavBatchRxPanel) of the 3D screen. The 3D control panels live in a control
 * area of their own, shown in a window beside the screen while a panel is selected; the panel's
 * exit button or closing the window deselects it.
 */
public class VavBatchPanelAction extends BaseAction {

	private static XPcontrolArea area = null;
	private static JDialog dialog = null;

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
			getControlArea((XPscreen) cap).getSelector().setSelectedItem(getPanelName());
		}
	}

	/** The control area of the 3D panels on the screen, made on first use. */
	public static synchronized XPcontrolArea getControlArea(final XPscreen screen) {
		if (area == null) {
			area = new XPcontrolArea();
			area.setScreen(screen);
			Properties p = new Properties();
			p.setProperty("ControlAreas", VavBatchRxPanel.class.getName() + "," + J3DFilmPanel.class.getName());
			area.setProperties(p);
			area.getSelector().setSelectedItem(null);
			area.getSelector().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showSelected(screen);
				}
			});
		}
		return area;
	}

	private static void showSelected(XPscreen screen) {
		boolean show = area.getSelector().getSelectedItem() != null;
		if (show && dialog == null) {
			Window owner = SwingUtilities.getWindowAncestor(screen);
			dialog = new JDialog(owner, "3D");
			dialog.getContentPane().add(area, BorderLayout.CENTER);
			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					area.getSelector().setSelectedItem(null);
				}
			});
			dialog.pack();
			if (owner != null) {
				dialog.setLocation(owner.getX() + owner.getWidth() - dialog.getWidth() - 20, owner.getY() + 80);
			}
		}
		if (dialog != null) {
			if (show) {
				dialog.setTitle(area.getSelector().getSelectedItem().equals(VavBatchRxPanel.class.getName()) ? "Batch" : "Film");
				dialog.pack();
				// room for the rows a batch tab shows later (the protocol row of oblique and rotate)
				dialog.setSize(dialog.getWidth(), dialog.getHeight() + 60);
			}
			if (dialog.isVisible() != show) {
				dialog.setVisible(show);
			}
		}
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
