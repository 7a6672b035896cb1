package com.ge.med.idc;

/**
 * A volume: its geometry, its DICOM attributes and those of each of its slices.
 */
public interface XjVolumeInfo extends XjDicomObject, XjVolumeGeometry {

	/**
	 * Path of the file of a composite object the volume was made from.
	 */
	public String getRelatedComposite();

	/**
	 * Reads the attribute of one slice, where getValue reads that of the whole volume.
	 */
	public Object getVSliceValue(int sliceNo, int group, int element);

	public int getBitsPerVoxel();

	public int getPixelType();
}
