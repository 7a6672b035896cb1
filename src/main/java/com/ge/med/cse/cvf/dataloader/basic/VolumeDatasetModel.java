package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.Dataset;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.idc.XjVolumeModel;

import java.util.HashMap;

/**
 * Dataset model for volumes: the dataset data (one volume, or an array of volumes) and the
 * volume models built from them, by index.
 */
public class VolumeDatasetModel implements DatasetModel {

	private Dataset dataset = null;
	private final HashMap<Integer, XjVolumeModel> volumeModels = new HashMap<Integer, XjVolumeModel>();

	public VolumeDatasetModel() {
	}

	public VolumeDatasetModel(Dataset dataset) {
		this.dataset = dataset;
	}

	@Override
	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	/** The data at the index: element of an array dataset, or the data itself at index 0. */
	@Override
	public Object getModelData(int index) {
		Object data = (dataset == null) ? null : dataset.getData();
		if (data instanceof Object[]) {
			Object[] arr = (Object[]) data;
			return (index >= 0 && index < arr.length) ? arr[index] : null;
		}
		return (index == 0) ? data : null;
	}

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
