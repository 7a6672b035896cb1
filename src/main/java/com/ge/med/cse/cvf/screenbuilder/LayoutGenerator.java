package com.ge.med.cse.cvf.screenbuilder;

import com.ge.med.terra.xpv.base.XPscreenLayout;

/**
 * Builds screen layouts from the ".layout" value of a screen. "1x1" and "2x1" use the stock
 * layouts; any other value is handed to the layout as its layout string.
 */
public class LayoutGenerator {

	public XPscreenLayout build(String layoutStr) {
		// A null value throws. Matching ignores case, and the trimmed value is what gets passed
		// on.
		String s = layoutStr.trim();
		if ("1x1".equalsIgnoreCase(s)) {
			return XPscreenLayout.layout1x1();
		}
		if ("2x1".equalsIgnoreCase(s)) {
			return XPscreenLayout.layout2x1();
		}
		return new XPscreenLayout(s);
	}
}
