package com.ge.med.cse.cvf.idc;

import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.capable.CPICapable;

/**
 * Graphics of the presentation state that can be shown or hidden.
 */
public interface XpCPICapable extends CPICapable {

	public void showGraphics(boolean show);

	/**
	 * Reports the state last set by showGraphics.
	 */
	public boolean isGraphicsShowing();

	/**
	 * Applies a presentation state read by the viewer to the display.
	 */
	public void setCvCPI(XpCPI cpi);
}
