package com.ge.med.idc;

/**
 * Camera of a 3D view: eye and look points and up vector in RAS, view height (field of view),
 * aspect ratio and the clip offsets along the view direction. Getters fill the given array, or
 * a new one when it is null, and return it.
 */
public interface T3DCapable extends Capable {

	public double[] getLookPoint(double[] look_pt);

	public double[] getEyePoint(double[] eye_pt);

	public double[] getUp(double[] up_v);

	/**
	 * Sets eye point, look point and up vector in one call.
	 */
	public void setCamera(double[] eyePoint, double[] lookPoint, double[] up);

	public double getViewHeight();

	public double getAspectRatio();

	/**
	 * The offsets lie along the view direction and are read back by getViewClip.
	 */
	public void setViewClip(double[] clipOffsets);

	public double[] getViewClip(double[] view_clip);

	/**
	 * Gives the bounds of the world: upper left corner and the three sides.
	 */
	public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside);
}
