package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.Dataset;
import com.ge.med.cse.cvf.dataloader.DatasetModel;

/**
 * Dataset model for 2D images: the data is a series, an image or a multi-frame composite.
 */
public class ImageDatasetModel implements DatasetModel {

	private Dataset dataset;

	public ImageDatasetModel(Dataset dataset) {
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

	@Override
	public Object getModelData(int index) {
		// Only index 0 holds data. Any other index, or no dataset, gives null.
		return (index == 0 && dataset != null) ? dataset.getData() : null;
	}
}
