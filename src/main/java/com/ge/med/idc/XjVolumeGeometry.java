package com.ge.med.idc;

/**
 * Geometry of a volume in patient (RAS) coordinates. Each getter fills the given array, or a new
 * one when it is null, and returns it.
 */
public interface XjVolumeGeometry {

	/**
	 * Passing a reused array saves allocating a new one on each call.
	 */
	public double[] getRASOfOrigin(double[] ras_ulc);

	public int[] getVolumeDimensions(int[] dims);

	public double[] getXDirectionRAS(double[] ras_dx);

	public double[] getYDirectionRAS(double[] ras_dy);

	public double[] getZDirectionRAS(double[] ras_dz);
}
