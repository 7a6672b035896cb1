package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.Dataset;
import com.ge.med.idc.XjVolumeModel;

import java.util.HashMap;

/**
 * Dataset model for volumes: the dataset data (one volume, or an array of volumes) and the
 * volume models built from them, by index.
 */
public class VolumeDatasetModel extends ImageDatasetModel {

	private final HashMap<Integer, XjVolumeModel> volumeModels = new HashMap<Integer, XjVolumeModel>();

	public VolumeDatasetModel() {
		super(null);
	}

	public VolumeDatasetModel(Dataset dataset) {
		super(dataset);
	}

	/** The data at the index: element of an array dataset, or the data itself at index 0. */
	@Override
	public Object getModelData(int index) {
		// The raw dataset data, which may be one volume or an array of them.
		Object data = super.getModelData(0);
		if (data instanceof Object[]) {
			Object[] arr = (Object[]) data;
			// Out-of-range indexes give null. Example: 3 volumes at index 3 give null.
			return (index >= 0 && index < arr.length) ? arr[index] : null;
		}
		return (index == 0) ? data : null;
	}

	/**
	 * All map access locks this model, since HashMap does no locking itself.
	 */
	public synchronized XjVolumeModel getVolumeModel(int index) {
		return volumeModels.get(index);
	}

	public synchronized void putVolumeModel(int index, XjVolumeModel model) {
		volumeModels.put(index, model);
	}

	public synchronized void clearVolumeModels() {
		volumeModels.clear();
	}
}
