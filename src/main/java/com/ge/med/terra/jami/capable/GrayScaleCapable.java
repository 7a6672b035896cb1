package com.ge.med.terra.jami.capable;

/**
 * A graphic that can be drawn in gray levels only (for gray scale output).
 */
public interface GrayScaleCapable {

	/**
	 * True draws in gray levels only; false draws normally.
	 */
	public void setGrayScaleMode(boolean grayScale);
}
