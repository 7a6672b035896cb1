/*
 * Offers window-level presets in a right-click popup over an image viewport. On a right click it
 * finds the viewport's Capable, which is kept after the first lookup. It skips while cine is
 * playing, loads the preset model for the current modality, rebuilds the menu items and shows the
 * menu. Choosing an item passes its preset key to a shared XpWindowPresetAction, which applies it
 * to the stored capable. The popup is static, so every instance fills and shows the same menu.
 */
package com.ge.med.cse.cvf.aac;

import com.ge.med.cse.cvf.action.XpWindowPresetAction;
import com.ge.med.cse.cvf.model.WWWLModel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.ui.ActiveAnnotationControl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class CVAAWWWL implements ActiveAnnotationControl, ActionListener {

	private final static Logger logger = Logger.getLogger(CVAAWWWL.class
			.getName());
	private static JPopupMenu popup = new JPopupMenu("Presets");
	private String modality;
	private WWWLModel wwlookup;
	private XpWindowPresetAction action;
	private Capable capable;

	public CVAAWWWL() {
		popup.setName("presetPopUp");
		action = new XpWindowPresetAction();
	}
	/**
	 * Rebuilt from scratch on each click so the menu matches the model just loaded. Each item
	 * reads as its title plus shortcut, for example "Title (K)", and carries the preset key as its
	 * action command.
	 */
	private void updatePresets() {
		popup.removeAll();
		String[] presets = wwlookup.getPresets();
		for (int i = 0; i < presets.length; i++) {
			JMenuItem menu = new JMenuItem();
			popup.add(menu);
			String key = wwlookup.getShortCutKey(presets[i]);
			menu.setText(wwlookup.getTitle(presets[i]) + " (" + key + ")");
			menu.setActionCommand(presets[i]);
			menu.addActionListener(this);
			popup.setFocusable(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// The key is set on the action before it runs, because one action object serves every menu
		// item.
		action.setPreset(cmd);
		action.actionPerformed(e);
	}

	@Override
	public void listenTo(Component c) {

	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON3) {
			// A capable found once is reused on later clicks. The ancestor must be an XpViewport
			// and also a Capable, otherwise the click is ignored.
			if (capable == null) {
				// Check for xpviewport and if it implements capable.
				XpViewport viewport = (XpViewport) SwingUtilities
						.getAncestorOfClass(XpViewport.class, e.getComponent());
				if (viewport == null || !(viewport instanceof Capable)) {
					return;
				}
				capable = (Capable) viewport;
			}
			if (capable == null) {
				logger.log(Level.WARNING, "Port is null");
				return;
			}
			if (CvUtils.isCinePlaying(capable)) {
				logger.log(Level.WARNING, "Cine is running");
				return;
			}
			modality = CvUtils.getCurrentModality(capable);
			// When no modality is found, the model from the previous click stays in wwlookup.
			if (modality != null)
				wwlookup = WWWLModel.getModel(modality);
			updatePresets();
			// The action is pointed at the current capable before the menu opens, so a chosen
			// preset applies to this viewport.
			action.setCapable(capable);
			// A popup that is already open is moved to the click point instead of being shown
			// again.
			if (!popup.isVisible()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			} else {
				popup.setLocation(e.getX(), e.getY());
			}
		}
	}
	public String getShortDescription() {
		return CvUtils.getResourceBundle().getString(
				"AA_WL_TOOLTIP");
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * @param capable the capable to set
	 */
	public void setCapable(Capable capable) {
		this.capable = capable;
	}

	

}
