package com.ge.med.cse.cvf.dataloader.basic;

/**
 * Volume dataset model whose volumes fill in while their slices stream in.
 */
public class DynamicVolumeDatasetModel extends VolumeDatasetModel {

	/**
	 * Starts with no dataset, like the no-argument VolumeDatasetModel.
	 */
	public DynamicVolumeDatasetModel() {
		super();
	}
}
