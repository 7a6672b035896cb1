package com.ge.med.idc;

import java.awt.Shape;

/**
 * An image whose pixels are held by a server; pixels and statistics are asked from it.
 */
public interface RemoteImage extends XjImage {

	public String getRemoteDescriptor();

	/**
	 * Returns the statistics of the pixels inside the shape rotated by angle.
	 */
	public double[] getStatistics(Shape s, double angle);

	/**
	 * Returns the pixels of the rectangle (x, y, w, h), into pixels when it is large enough.
	 */
	public int[] getPixels(int x, int y, int w, int h, int[] pixels);
}
