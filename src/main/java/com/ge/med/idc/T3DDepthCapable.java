package com.ge.med.idc;

/**
 * A 3D display that knows the depth of each of its pixels.
 */
public interface T3DDepthCapable {

	/**
	 * Returns the patient (RAS) coordinates at the display point (x, y), into ras when not null.
	 */
	public double[] getRASCoords(int x, int y, double[] ras);
}
