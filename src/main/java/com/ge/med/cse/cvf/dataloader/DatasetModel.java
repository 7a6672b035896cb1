package com.ge.med.cse.cvf.dataloader;

/**
 * Holds a dataset and the data built from it for display.
 */
public interface DatasetModel {

	Dataset getDataset();

	/**
	 * The shown models accept null; their data is then null.
	 */
	void setDataset(Dataset dataset);

	/** The data for display at the index; null when none. */
	Object getModelData(int index);
}
