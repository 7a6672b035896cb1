package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.base.XPcaPanel;

/**
 * Control area panel of the text pages. It stays enabled while cine runs.
 */
public class XpTextPagePanel extends XPcaPanel {

	private static final long serialVersionUID = 1L;

	public XpTextPagePanel() {
		setName("XpTextPagePanel");
		try {
			// Falls back to the English title when the bundle or key cannot be read.
			setTitle(CvUtils.getResourceBundle().getString("XP_TEXT_PAGE_TITLE"));
		} catch (Exception e) {
			setTitle("Text Page");
		}
	}
}
