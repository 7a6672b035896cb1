package com.ge.med.cse.cvf.laf.hds;

import com.ge.med.cse.cvf.util.CvPropertiesManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * This class is a UI Tabbed layout
 */
public class HDSTabbedUI extends MetalTabbedPaneUI {

	// Border around the content area
	Border cBorder = new EmptyBorder(0, 0, 0, 0); // no content border

	// top left bottom right used space between two tabs
	Insets tabinset = new Insets(3, 3, 1, 9);

	Insets tabInsets_ = new Insets(0, 0, 0, 0); // should not occupy extra rect

	// Tab insets may be overridden by the "TabbedPane.tabInsets" property (top,left,bottom,right)
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// This replaces the field's initial (3,3,1,9) with zero insets, so tabs get no padding
		// unless the property is set.
		tabinset.set(tabInsets_.top, tabInsets_.left, tabInsets_.bottom, tabInsets_.right);
		String prop = CvPropertiesManager.getProperty("TabbedPane.tabInsets");
		if (prop != null) {
			// Expects four comma-separated integers with no spaces around them; fewer entries or
			// non-numbers throw out of installUI.
			String[] insets = prop.trim().split(",");
			tabinset.set(Integer.parseInt(insets[0]), Integer.parseInt(insets[1]), Integer.parseInt(insets[2]),
					Integer.parseInt(insets[3]));
		}
	}

	protected Border getContentBorder() {
		return cBorder;
	}

	/**
	 * This method gets the tabs insets
	 */
	@Override
	protected Insets getTabInsets(int placement, int index) {
		// rotate insets to adjust to the placement of tabs
		Insets rotatedInsets = new Insets(0, 0, 0, 0);
		// A fresh Insets per call keeps the shared tabinset unchanged while it is rotated for
		// left, bottom or right tabs.
		rotateInsets(tabinset, rotatedInsets, placement);
		return rotatedInsets;
	}

}
