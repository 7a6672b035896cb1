package com.ge.med.cse.apps.cdviewer.ui;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XpAnnotationSettingPanel;
import com.ge.med.cse.cvf.cpanels.XpColorMapPanel;
import com.ge.med.cse.cvf.cpanels.XpFilterPanel;
import com.ge.med.cse.cvf.cpanels.XpFlipRotatePanel;
import com.ge.med.cse.cvf.cpanels.XpImageControlPanel;
import com.ge.med.cse.cvf.cpanels.XpLargeFontAnnotationPanel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JDialog;

/**
 * Shows one control panel of the screen (the image tools panels of the View menu) in a window of
 * its own beside the viewer. The panel is made and given the screen on first use; closing the
 * window hides it.
 */
public abstract class ControlPanelWindowAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The window is made on the first use and then reused by this action.
	 */
	private JDialog dialog = null;

	/** The panel this entry shows. */
	protected abstract XPcaPanel createPanel();

	@Override
	public void actionPerformed(ActionEvent e) {
		// Nothing happens unless the action's capable is a screen.
		if (!(getCapable() instanceof XPscreen)) {
			return;
		}
		XPscreen screen = (XPscreen) getCapable();
		// Later calls reuse the window and its panel, which stay bound to the screen of the first
		// call.
		if (dialog == null) {
			XPcaPanel panel = createPanel();
			// Properties and screen are set before panelStart, so the panel starts with both.
			panel.setProperties(CvPropertiesManager.getProperties());
			panel.setScreen(screen);
			panel.panelStart();
			// The window title is the action's NAME value.
			dialog = XPcontrolArea.windowBeside(screen, String.valueOf(getValue(Action.NAME)), panel);
		}
		// This shows the window again after it was closed and hidden.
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

	/** Full, partial, none or custom screen annotation (its Custom button shows the custom groups). */
	public static class AnnotationSettings extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_ANNOTATION_SETTINGS_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			XPcaPanel p = new XpAnnotationSettingPanel();
			// the window also holds the panel's Custom view (a 300x200 list, OK and Cancel)
			p.setPreferredSize(new Dimension(330, 320));
			return p;
		}
	}

	/** Annotation groups drawn in the large font. */
	public static class LargeFontAnnotation extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_LARGE_FONT_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new XpLargeFontAnnotationPanel();
		}
	}

	/** MIROI: the ROI mean of each frame or image, plotted. */
	public static class Miroi extends ControlPanelWindowAction {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getName() {
			return "XP_MIROI_PANEL";
		}

		@Override
		protected XPcaPanel createPanel() {
			return new com.ge.med.cse.cvf.miroi.XpMiroiPanel();
		}
	}
}
