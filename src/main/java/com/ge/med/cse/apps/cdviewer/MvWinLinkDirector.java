package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.base.XpWindowingLinkDirector;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.WindowLevelCapable;

/**
 * Window/level link of the 2D screens that passes a change only to ports showing the same
 * modality, so CT and PT windows of the fusion screen stay apart.
 */
public class MvWinLinkDirector extends XpWindowingLinkDirector {

	@Override
	protected void notifyWindowing(Object src) {
		String srcMod = (src instanceof Capable) ? CvUtils.getCurrentModality((Capable) src) : null;
		// src must be a WindowLevelCapable, or this throws ClassCastException.
		double refmin = ((WindowLevelCapable) src).getWinMin();
		double refmax = ((WindowLevelCapable) src).getWinMax();
		for (int i = 0; i < portList.size(); i++) {
			WindowLevelCapable port = portList.get(i);
			if (port.equals(src) || (propOnSelectedPorts && !isSelectedPort(port))) {
				continue;
			}
			String mod = CvUtils.getCurrentModality(port);
			// When either modality is unknown, the change passes.
			if (srcMod != null && mod != null && !srcMod.equalsIgnoreCase(mod)) {
				continue;
			}
			// Ports already at the values are not set again.
			if (port.getWinMin() != refmin || port.getWinMax() != refmax) {
				port.setWinMinMax(refmin, refmax);
			}
		}
	}
}
