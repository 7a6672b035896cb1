package com.ge.med.terra.jami.capable;

import java.awt.image.BufferedImage;

import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;

/**
 * Renders views of a volume into images, for batch and saved images.
 */
public interface T3DRenderer {

	public void setVolume(XjVolumeInfo vol);

	public XjVolumeInfo getVolume();

	public void setVolumeModel(XjVolumeModel vm);

	public XjVolumeModel getVolumeModel();

	public void setRenderStyle(String renderStyle);

	public String getRenderStyle();

	/**
	 * The camera sits at eyePoint and looks at lookPoint, and up gives the screen's upward
	 * direction.
	 */
	public void setCamera(double[] eyePoint, double[] lookPoint, double[] up);

	public void setViewHeight(double height);

	public void setViewClip(double[] clipOffsets);

	/**
	 * Sets the images rendered into: 16 bit luminance and 32 bit RGB.
	 */
	public void setOutput(BufferedImage lum16, BufferedImage rgb32);

	/**
	 * Renders the current view into the output images.
	 */
	public void sample();

	/**
	 * Stored luminance values map to real values as stored times slope plus intercept.
	 */
	public double getRescaleSlope();

	public double getRescaleIntercept();
}
