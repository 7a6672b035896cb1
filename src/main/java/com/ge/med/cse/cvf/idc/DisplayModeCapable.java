package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

public interface DisplayModeCapable extends Capable
{
	/**
	 * 
	 * FIT_TO_VIEWPORT: the image will always fit into a single viewport and scale to fill it.
	 * TRUE_SIZE_DISPLAY: the image will be exactly filled like it will print out.
	 *
	 */

	enum DisplayMode {FIT_TO_VIEWPORT, TRUE_SIZE_DISPLAY, TRUE_PIXEL_DISPLAY};
	/**
	 * Implementations presumably announce changes under DISPLAY_MODE_PROPERTY.
	 */
	public void setDisplayMode(final DisplayMode mode);
	public DisplayMode getDisplayMode();

	public static final String DISPLAY_MODE_PROPERTY = "display_mode_property";
}
