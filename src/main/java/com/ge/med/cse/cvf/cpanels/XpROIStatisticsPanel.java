package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.base.XPcaPanel;

/**
 * Control area panel of the ROI statistics. It stays enabled while cine runs.
 */
public class XpROIStatisticsPanel extends XPcaPanel {

	private static final long serialVersionUID = 1L;

	public XpROIStatisticsPanel() {
		setName("XpROIStatisticsPanel");
		try {
			// Falls back to the English title when the bundle or key cannot be read.
			setTitle(CvUtils.getResourceBundle().getString("XP_ROI_STATISTICS_TITLE"));
		} catch (Exception e) {
			setTitle("ROI Statistics");
		}
	}
}
