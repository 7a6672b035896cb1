package com.ge.med.idc;

/**
 * Propagation of ROIs to other images; the mode is one of the PROPAGATION_MODE_* names.
 */
public interface PropagationCapable extends Capable {

	public void propagateROI();

	/**
	 * Propagates only between the two given image numbers.
	 */
	public void propagateROI(int fromImgNum, int toImgNum);

	public void setPropagationMode(String mode);

	public String getPropagationMode();
}
