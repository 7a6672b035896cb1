/*
 * Fills the box from the comma-separated property, trimming entries and skipping blank ones. Each
 * selection hands the chosen map to the colour-map capability of the Capable last given to
 * setCapable. A "gray" entry in any case sends null.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Toolbar box of colour maps (the "colorMaps" property, default gray,hot,rainbow); the chosen
 * map goes to the selected port of the screen, "gray" restores the grey scale.
 */
public class MVColorMapCombo extends JComboBox<String> implements PlasmaControl {

	private static final long serialVersionUID = 1L;
	private Capable capable = null;

	public MVColorMapCombo() {
		for (String s : CvPropertiesManager.getProperty("colorMaps", "gray,hot,rainbow").split(",")) {
			if (s.trim().length() > 0) {
				addItem(s.trim());
			}
		}
		setToolTipText("Color map");
		setEnabled(false);
		// The listener is added after the items, so filling the box calls apply only on later
		// selections.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});
	}

	@Override
	public void setCapable(Capable capable) {
		this.capable = capable;
	}

	private void apply() {
		// Before setCapable is called, or with nothing selected, a selection changes nothing.
		if (capable == null || getSelectedItem() == null) {
			return;
		}
		ColorMapCapable cmc = (ColorMapCapable) capable.getCapable(ColorMapCapable.class.getName());
		// A port without a colour-map capability ignores the selection.
		if (cmc == null) {
			return;
		}
		String name = getSelectedItem().toString();
		cmc.setColorMap("gray".equalsIgnoreCase(name) ? null : XPutil.getColorTable(name));
	}
}
