package com.ge.med.idc;

/**
 * Fusion of image layers: each layer is a set of images, blended by a pixel combiner.
 */
public interface FusionCapable extends Capable {

	/**
	 * Adds a layer; returns its index.
	 */
	public int addImageLayer(XjImage[] images);

	/**
	 * Removes a layer; returns the number of layers left.
	 */
	public int removeImageLayer(int layer);

	/**
	 * Takes a layer index as returned by addImageLayer.
	 */
	public void selectImageLayer(int layer);

	public int getImageLayer();

	public int getNumImageLayers();

	public void setPixelCombiner(XjFusionPixelCombiner combiner);

	public XjFusionPixelCombiner getPixelCombiner();
}
