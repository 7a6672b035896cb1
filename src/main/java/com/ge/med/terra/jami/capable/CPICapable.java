package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpCPI;

/**
 * Presentation state (CPI: graphics, annotations and display settings) of a display.
 */
public interface CPICapable extends Capable {

	/**
	 * Sets the presentation state the display uses.
	 */
	public void setCPI(XpCPI cpi);

	public XpCPI getCPI();

	/**
	 * Removes the graphics of the presentation state.
	 */
	public void clearGraphics();
}
