package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpSlice;

/**
 * A source of slices (the images of a port) with one active slice; listeners follow it.
 */
public interface SliceSourceCapable {

	public int getNumSlices();

	/**
	 * index selects one of the getNumSlices slices.
	 */
	public XpSlice getSlice(int index);

	public XpSlice getActiveSlice();

	public void addSliceListener(SliceListener sl);

	public void removeSliceListener(SliceListener sl);
}
