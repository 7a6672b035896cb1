package com.garberex.dicom.iioplugin;

import com.garberex.dicom.iioplugin.image.GrayscaleIndex;
import com.garberex.dicom.iioplugin.image.RenderableImage;
import com.garberex.dicom.iioplugin.transform.impl.AutoWindowTransformation;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;

/**
 * A factory to create {@link DicomBufferedImage}s based on the attributes of
 * the provided RenderableImage and its associated {@link GrayscaleIndex}. <br>
 * For grayscale-images a {@link ComponentColorModel} in the gray color space
 * is used.
 */
public class DicomBufferedImageFactory {

	/**
	 * Create a BufferedImage according to the {@link ColorModel} and sample
	 * model of the provided {@link RenderableImage}.<br>
	 * The image is constructed from the raw pixel buffer data of the
	 * associated {@link DataBuffer}; grayscale transformations are not applied
	 * yet. In addition, maximum and minimum pixel values are set, taking into
	 * account the modality lut transformation, if specified.
	 * 
	 * @param renderableImage
	 *            the image to use for construction
	 * @return an initialized DicomBufferedImage
	 */
	public static DicomBufferedImage createDicomBufferedImage(
			RenderableImage renderableImage) {
		ColorModel colorModel;
		if (renderableImage.getGrayscaleIndex() != null) {
			// grayscale images use a single component gray color model
			int numBits = renderableImage.getGrayscaleIndex().getPixelDepth();
			// A pixel depth above 8 bits needs 16-bit samples, otherwise bytes suffice; the component
			// size also comes from the pixel depth, which may differ from the stored bits.
			int dataBufferType = numBits > 8 ? DataBuffer.TYPE_USHORT
					: DataBuffer.TYPE_BYTE;
			colorModel = new ComponentColorModel(
					ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { numBits },
					false, false, Transparency.OPAQUE, dataBufferType);
		} else {
			// Non-grayscale images keep the color model the pixel reader produced.
			colorModel = renderableImage.getColorModel();
		}
		DicomBufferedImage dicomBufferedImage = new DicomBufferedImage(
				renderableImage,
				colorModel,
				Raster.createWritableRaster(renderableImage.getSampleModel(),
						renderableImage.getDataBuffer(), new Point(0, 0)));
		// determine max and min pixel values of the grayscale image
		if (renderableImage.getGrayscaleIndex() != null) {
			// the modality lut transformation is taken into account here
			GrayscaleIndex gi = renderableImage.getGrayscaleIndex();
			if (renderableImage.getModalityLutTransformation() != null) {
				// transform a copy, so the referenced grayscale index stays
				// unchanged
				gi = gi.copy();
				// The range is found in modality-transformed units, so the min and max match the
				// values the window is applied to.
				gi = renderableImage.getModalityLutTransformation()
						.transform(gi);
			}
			// Scans the actual buffer rather than trusting the bit depth, so the stored extremes
			// reflect what is really present.
			GrayscaleIndex.PixelRange realPixelRange = AutoWindowTransformation
					.getRealPixelRange(renderableImage.getDataBuffer(), gi);
			dicomBufferedImage
					.setMaximumPixelValue(realPixelRange.getMaximum());
			dicomBufferedImage
					.setMinimumPixelValue(realPixelRange.getMinimum());
		}
		return dicomBufferedImage;
	}

}
