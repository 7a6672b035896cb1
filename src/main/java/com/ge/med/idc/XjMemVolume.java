package com.ge.med.idc;

/**
 * A volume whose voxels are in memory.
 */
public interface XjMemVolume extends XjVolumeInfo {

	/**
	 * Returns the array holding the voxels of the slice.
	 */
	public Object getSliceData(int sliceNo);

	/**
	 * Index of the slice's first voxel in its data array.
	 */
	public int getSliceOffset(int sliceNo);

	/**
	 * True when all slices are in one array, one after the other.
	 */
	public boolean isContiguous();
}
