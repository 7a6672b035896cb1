package com.ge.med.idc;

import java.awt.image.RenderedImage;

/**
 * A DICOM image: its attributes and its pixel data.
 */
public interface XjImage extends XjDicomObject {

	public String getFilePath();

	public int getWidth();

	public int getHeight();

	/**
	 * The pixel data, expected to be getWidth() by getHeight() pixels.
	 */
	public RenderedImage getImageData();
}
