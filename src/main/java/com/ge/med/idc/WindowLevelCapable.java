package com.ge.med.idc;

/**
 * Window (width/level) of the displayed pixel values, given as the window's minimum and maximum.
 */
public interface WindowLevelCapable extends Capable {

	/**
	 * A min of 0 and max of 400 make a window of width 400 and level 200.
	 */
	public void setWinMinMax(double min, double max);

	public double getWinMin();

	public void setWinMin(double min);

	public double getWinMax();

	public void setWinMax(double max);

	/**
	 * Returns to the image's own default window.
	 */
	public void resetWindowing();

	public void setWinUpperLimit(double limit);

	public double getWinUpperLimit();

	public void setWinLowerLimit(double limit);

	public double getWinLowerLimit();

	public void setVideoInverted(boolean inverted);

	public boolean isVideoInverted();

	/**
	 * Returns {min, max} of the pixel values that can be windowed.
	 */
	public double[] getRange();
}
