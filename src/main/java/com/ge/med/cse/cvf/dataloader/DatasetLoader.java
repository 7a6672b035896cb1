package com.ge.med.cse.cvf.dataloader;

import com.ge.med.idc.TaskMonitor;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Loads the data of a dataset model into a port.
 */
public interface DatasetLoader {

	/**
	 * The shown loaders ignore the properties and the monitor.
	 */
	void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor);
}
