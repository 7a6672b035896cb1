package com.ge.med.cse.cvf.dataloader;

import com.ge.med.idc.TaskMonitor;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Loads several dataset models into several ports together (compare and fusion screens).
 */
public interface MultiDatasetLoader extends DatasetLoader {

	/**
	 * Ports and models pair up by array index.
	 */
	void load(JComponent[] ports, DatasetModel[] models, Properties prop, TaskMonitor monitor);
}
