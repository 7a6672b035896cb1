package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpSlice;

/**
 * Told when the active slice of a slice source changes.
 */
public interface SliceListener {

	/**
	 * Called with the slice source and its new active slice.
	 */
	public void setActiveSlice(Object source, XpSlice slice);
}
