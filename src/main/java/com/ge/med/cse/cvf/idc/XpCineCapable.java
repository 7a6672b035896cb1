package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.CineCapable;

/**
 * Cine that can be paused and resumed where it stood.
 */
public interface XpCineCapable extends CineCapable {

	/**
	 * Keeps the current frame, so resumeCine continues from it.
	 */
	public void pauseCine();

	public void resumeCine();

	public boolean isPaused();
}
