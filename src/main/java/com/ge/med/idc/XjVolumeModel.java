package com.ge.med.idc;

/**
 * The rendering model of a volume.
 */
public interface XjVolumeModel {

	/**
	 * The volume this model renders.
	 */
	public XjVolumeInfo getVolume();
}
