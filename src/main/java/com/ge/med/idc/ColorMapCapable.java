package com.ge.med.idc;

/**
 * Colour map of the display: one RGB value per entry; null restores the gray scale.
 */
public interface ColorMapCapable extends Capable {

	public void setColorMap(int[] cmap);

	public int[] getColorMap();
}
