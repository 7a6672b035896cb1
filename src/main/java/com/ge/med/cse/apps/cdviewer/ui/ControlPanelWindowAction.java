package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XpColorMapPanel;
import com.ge.med.cse.cvf.cpanels.XpFilterPanel;
import com.ge.med.cse.cvf.cpanels.XpFlipRotatePanel;
import com.ge.med.cse.cvf.cpanels.XpImageControlPanel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Shows one control panel of the screen (the image tools panels of the View menu) in a window of
 * its own beside the viewer. The panel is made and given the screen on first use; closing the
 * window hides it.
 */
public abstract class ControlPanelWindowAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	private XPcaPanel panel = null;
	private JDialog dialog = null;

	/** The panel this entry shows. */
	protected abstract XPcaPanel createPanel();

	/** The panel, once shown. */
	public XPcaPanel getPanel() {
		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!(getCapable() instanceof XPscreen)) {
			return;
		}
		XPscreen screen = (XPscreen) getCapable();
		if (panel == null) {
			panel = createPanel();
			panel.setProperties(CvPropertiesManager.getProperties());
			panel.setScreen(screen);
			panel.panelStart();
			Window owner = SwingUtilities.getWindowAncestor(screen);
			dialog = new JDialog(owner, String.valueOf(getValue(Action.NAME)));
			dialog.getContentPane().add(panel, BorderLayout.CENTER);
			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			dialog.pack();
			if (owner != null) {
				dialog.setLocation(owner.getX() + owner.getWidth() - dialog.getWidth() - 20, owner.getY() + 80);
			}
		}
		dialog.setVisible(true);
	}

	/** Mouse modes, link and min/max of the ports. */
	public static class ImageControl extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_IMAGE_CONTROL_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new XpImageControlPanel();
		}
	}

	/** Rotate, flip and reset. */
	public static class FlipRotate extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_FLIP_ROTATE_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new XpFlipRotatePanel();
		}
	}

	/** Colour maps. */
	public static class ColorMap extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_COLOR_MAP_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new XpColorMapPanel();
		}
	}

	/** Edge, smoothing and grey scale filters. */
	public static class Filter extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_FILTER_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new XpFilterPanel();
		}
	}
}
