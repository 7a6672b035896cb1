package com.ge.med.cse.cvf.dataloader;

/**
 * A named slot of data (a series, a composite or a volume) with the validator that checks it
 * before loading.
 */
public class Dataset {

	private final String name;
	/**
	 * Volatile, so data set on one thread is seen on another without locking.
	 */
	private volatile Object data = null;
	private DatasetValidator validator = null;

	public Dataset(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public DatasetValidator getDataSetValidator() {
		return validator;
	}

	public void setDataSetValidator(DatasetValidator validator) {
		this.validator = validator;
	}
}
