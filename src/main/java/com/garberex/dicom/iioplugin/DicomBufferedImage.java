package com.garberex.dicom.iioplugin;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformation;
import com.garberex.dicom.iioplugin.transform.GrayscaleTransformationFactory;
import com.garberex.dicom.iioplugin.transform.impl.VoiLutWindowTransformation;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * A special {@link java.awt.image.BufferedImage}-implementation for dicom
 * images offering additional support for grayscale-transformations.
 */
public class DicomBufferedImage extends BufferedImage {

	/**
	 * Shared with the reader; the create methods change its state for a while and put it back
	 * before returning.
	 */
	private RenderableImage renderableImage;
	private int minimumPixelValue;
	private int maximumPixelValue;

	/**
	 * The raster is used as given and alpha is marked premultiplied; no properties are attached.
	 */
	DicomBufferedImage(RenderableImage renderableImage, ColorModel cm,
			WritableRaster raster) {
		super(cm, raster, true, null);
		this.renderableImage = renderableImage;
	}

	DicomBufferedImage(RenderableImage renderableImage, int width, int height,
			int imageType) {
		super(width, height, imageType);
		this.renderableImage = renderableImage;
	}

	/**
	 * Returns a new BufferedImage using the default window and level
	 * definitions. Non-grayscale images are returned unchanged.
	 * 
	 * @return a new BufferedImage
	 */
	public BufferedImage createDefaultImage(boolean autoWindowLevel) {
		// the grayscale index is copied before the transformations are
		// applied, so that it can be restored afterwards
		if (renderableImage.getGrayscaleIndex() == null) {
			return this;
		}
		// The null branch of this test cannot be taken after the early return above; copy() is
		// what lets the index be put back, since applyTransformations changes the one the
		// renderable image holds.
		GrayscaleIndex originalGrayscaleIndex = ((renderableImage
				.getGrayscaleIndex() == null) ? null : renderableImage
				.getGrayscaleIndex().copy());
		GrayscaleTransformationFactory.applyTransformations(renderableImage,
				autoWindowLevel);
		// Must run before the index is restored, because the LUT is built from the transformed
		// grayscale values.
		BufferedImage re8BitImage = renderTo8bitLut();
		// restore the original grayscale index
		renderableImage.setGrayscaleIndex(originalGrayscaleIndex);
		return re8BitImage;
	}

	/**
	 * Returns a new BufferedImage using the specified windowCenter and
	 * windowWidth settings.
	 * 
	 * @throws UnsupportedOperationException
	 *             if this method is used on non-grayscale images
	 * @return a new BufferedImage
	 */
	public BufferedImage createImage(double windowCenter, double windowWidth)
			throws UnsupportedOperationException {
		// the grayscale index is copied before the transformations are
		// applied, so that it can be restored afterwards
		if (renderableImage.getGrayscaleIndex() == null) {
			// this is not supported for non-grayscale images
			throw new UnsupportedOperationException(
					"This method is only supported for grayscale images.");
		}
		GrayscaleIndex originalGrayscaleIndex = ((renderableImage
				.getGrayscaleIndex() == null) ? null : renderableImage
				.getGrayscaleIndex().copy());
		// temporarily replace the voi lut transformation by a window
		// transformation with the specified windowCenter and windowWidth
		GrayscaleTransformation originalTransformation = renderableImage
				.getVoiLutTransformation();
		// Used only for this call; the original VOI LUT transformation is put back below so later
		// calls see the default window.
		VoiLutWindowTransformation transformation = new VoiLutWindowTransformation(
				windowCenter, windowWidth);
		renderableImage.setVoiLutTransformation(transformation);
		GrayscaleTransformationFactory.applyTransformations(renderableImage,
				false);
		BufferedImage re8BitImage = renderTo8bitLut();
		// restore the original grayscale index and transformation
		renderableImage.setGrayscaleIndex(originalGrayscaleIndex);
		renderableImage.setVoiLutTransformation(originalTransformation);
		return re8BitImage;
	}

	/**
	 * Renders this image to 8 bit using a LUT built from the grayscale values
	 * of the {@link GrayscaleIndex} of {@link #renderableImage}.
	 * 
	 * @return an 8 bit rendering of this image
	 */
	private BufferedImage renderTo8bitLut() {
		int[] grayscaleValues = renderableImage.getGrayscaleIndex()
				.getGrayscaleValues();
		int pixelDepth = grayscaleValues.length;
		GrayscaleIndex.PixelRange pixelRange = renderableImage
				.getGrayscaleIndex().getPixelRange();
		byte[] lookupTable = new byte[pixelDepth];
		for (int i = 0; i < pixelDepth; i++) {
			// Scales each value into 0..256 relative to the pixel range; e.g. min 0, length 4096,
			// value 2048 gives 128. The byte cast wraps 256 to 0, so a value equal to min plus
			// length lands at black.
			lookupTable[i] = (byte) (((grayscaleValues[i] - pixelRange
					.getMinimum()) * 256) / pixelRange.getLength());
		}
		// Offset 0 means a source sample s is looked up at index s, so samples must stay below the
		// grayscale value count.
		LookupTableJAI lut = new LookupTableJAI(lookupTable, 0);
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(this);
		pb.add(lut);
		// The lookup runs on this image's raster, so the result is a new image and this one is
		// left as it was.
		RenderedOp renderedOp = JAI.create("lookup", pb, null);
		return renderedOp.getAsBufferedImage();
	}

	/**
	 * Returns the maximum pixel value determined while creation.
	 * 
	 * @return the maximum sample value of this image
	 */
	public int getMaximumPixelValue() {
		return maximumPixelValue;
	}

	public void setMaximumPixelValue(int maximumPixelValue) {
		this.maximumPixelValue = maximumPixelValue;
	}

	/**
	 * Returns the minimum pixel value determined while creation.
	 * 
	 * @return the minimum sample value of this image
	 */
	public int getMinimumPixelValue() {
		return minimumPixelValue;
	}

	public void setMinimumPixelValue(int minimumPixelValue) {
		this.minimumPixelValue = minimumPixelValue;
	}

}
