package com.ge.med.idc;

/**
 * Blends the RGB pixels of several image layers into one.
 */
public interface XjFusionPixelCombiner {

	/**
	 * Blends layers[i] (each width*height ARGB pixels) into output.
	 */
	public void blendRGB(int[][] layers, int width, int height, int[] output);
}
