package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.CPoint;

/**
 * Transforms points between the coordinate systems of a display.
 */
public interface CTransformCapable {

	/**
	 * Transforms in into the coordinate system csystem, writing the result into out.
	 */
	public void transform(CPoint in, CPoint out, byte csystem);
}
