package com.ge.med.terra.jami.render;

import com.ge.med.jnu.geom.ConversionUtility;
import com.ge.med.jnu.geom.JnAffineTransform;
import com.ge.med.jnu.geom.JnPoint2D;
import com.ge.med.terra.jami.XpGeomUtils;
import com.ge.med.terra.jami.XpImage;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

/**
 * Base class for offscreen renderers.
 * <p>
 * Offscreen renderers render image data into a provided array.
 *
 * @see XpImagePixelAttributes
 */
public abstract class XpOffscreenRendererBase {

  
  /**
   * One helper per renderer instance, shared by the affine and inverse calculations.
   */
  protected XpGeomUtils geomUtils = new XpGeomUtils();

  /** The colormap selected for rendering the image */
  protected IndexColorModel icm=null;
  
  /**
   * Set by setImage. Zero before any image is set, -1 when the value must come from the pixel
   * data.
   */
  protected int bitsAllocated = 0;

  protected int bitsStored = 0;

  public XpOffscreenRendererBase() {
  }
  
  /**
   * Set the image to render with an affine transform.
   * @param image The input image
   * @param at The transform to map the input image to the output raster
   * @see #getAffineTransform
   */
  public final void setImage(XpImage image, AffineTransform at) {
    // Converts the transform and delegates, so the subclass's JnAffineTransform overload does the
    // actual work.
    setImage(image,ConversionUtility.toJnAffineTransform(at));
  }

  public abstract void setImage(XpImage image, JnAffineTransform at);
 
  /**
   * Get the transform for the image.
   * @return AffineTransform The transform
   */
  public final AffineTransform getAffineTransform() {
    return ConversionUtility.toAffineTransform(getJnAffineTransform());
  }

  /**
   * Get the transform for the image.
   * @return JnAffineTransform The transform
   */
  public abstract JnAffineTransform getJnAffineTransform();


  /**
   * Checks if a transform is tolerably close to the identity, 
   * to the point where it's not worth the time taken to perform a non-trivial transform.
   * @param at The affine transform to check
   * @return true iff the transform is considered trivial
   */
  protected boolean isIdentity(AffineTransform at) {
    return isIdentity(ConversionUtility.toJnAffineTransform(at));
  }

  /**
   * Checks if a transform is tolerably close to the identity, 
   * to the point where it's not worth the time taken to perform a non-trivial transform.
   * @param at The affine transform to check
   * @return true iff the transform is considered trivial
   */
  protected abstract boolean isIdentity(JnAffineTransform at);

  /**
   * Sets this renderer to display <code>image</code>
   * mapped with <code>UL</code>, <code>UR</code>, <code>BR</code>.
   * @param image
   * @param UL Upper Left
   * @param UR Upper Right
   * @param BR Bottom Right
   */
  public final void setImage(XpImage image, Point2D UL, Point2D UR, Point2D BR) {
    setImage(image,ConversionUtility.toJnPoint2D(UL),ConversionUtility.toJnPoint2D(UR),
        ConversionUtility.toJnPoint2D(BR));
  }
  
  public abstract void setImage(XpImage image, JnPoint2D UL, JnPoint2D UR, JnPoint2D BR);
  

  protected final void calcInverse(AffineTransform src, AffineTransform dest) {
    geomUtils.calcInverse(src,dest);
  }
  
  /**
   * Resolves -1 from the first component size of the pixel data's color model, and caches the
   * result. If the pixel data is null, -1 is returned and the lookup is tried again on the next
   * call.
   */
  public int getBitsAllocated() {
		// delayed initialization
		if (bitsAllocated < 0) {
			// Requires a non-null image. Calling this before setImage throws NullPointerException.
			RenderedImage inputImage = this.getImage().getPixelData();
			if (inputImage != null ) {
				int [] cc = inputImage.getColorModel().getComponentSize();
				bitsAllocated = cc[0];
			}
		}
		return bitsAllocated;
	}
  
  public int getBitsStored() {
		// delayed initialization
		if (bitsStored < 0) {
			RenderedImage inputImage = this.getImage().getPixelData();
			if (inputImage != null) {
				int [] cc = inputImage.getColorModel().getComponentSize();
				bitsStored = cc[0];
			}
		}
		return bitsStored;
	}

  public abstract XpImage getImage();
  protected short[] getLuminanceRasterARGBWWWLAffine() {
    // Assumes the pixel data is a BufferedImage backed by unsigned 16-bit storage. Any other type
    // throws ClassCastException.
    BufferedImage img = (BufferedImage)getImage().getPixelData();
    DataBufferUShort dbus = (DataBufferUShort)img.getRaster().getDataBuffer();
    return dbus.getData();
  }

  protected int getLuminanceRasterOffsetARGBWWWLAffine() {
    BufferedImage img = (BufferedImage)getImage().getPixelData();
    DataBufferUShort dbus = (DataBufferUShort)img.getRaster().getDataBuffer();
    // The first sample can start after index 0 of the shared array, so callers must add this
    // offset when indexing it.
    return dbus.getOffset();
  }

  protected boolean interpolationHintIsNearestNeighbor(Object interpolationHint) {
    // Compares by identity with the AWT constant. Any other hint, including null, selects the
    // bilinear paths.
    return interpolationHint == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
  }
}
