package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * The report cursor (pixel value read-out) of a display.
 */
public interface XpReportCursorCapable extends Capable {

	public void setReportCursorVisible(boolean visible);

	/**
	 * Reports the state last set by setReportCursorVisible.
	 */
	public boolean isReportCursorVisible();
}
