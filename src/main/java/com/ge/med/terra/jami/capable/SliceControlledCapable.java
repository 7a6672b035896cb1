package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpSlice;

/**
 * A slice source whose active slice can be set.
 */
public interface SliceControlledCapable extends SliceSourceCapable {

	/**
	 * The index of the active slice among the getNumSlices slices.
	 */
	public int getActiveSliceIndex();

	public void setActiveSliceIndex(int sliceIndex);
}
