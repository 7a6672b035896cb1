package com.ge.med.cse.cvf.appframework;

import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-application data: the dataset models and loaders by dataset name, and which datasets each
 * screen shows.
 */
public class DataContext {

	/**
	 * All maps are guarded by this object's lock; putting a name again replaces the earlier entry.
	 */
	private final HashMap<String, DatasetModel> models = new HashMap<String, DatasetModel>();
	private final HashMap<String, DatasetLoader> loaders = new HashMap<String, DatasetLoader>();
	private final HashMap<String, List<String>> screenDatasets = new HashMap<String, List<String>>();

	public synchronized void putDatasetModel(String dataset, DatasetModel model) {
		models.put(dataset, model);
	}

	public synchronized DatasetModel getDatasetModel(String dataset) {
		return models.get(dataset);
	}

	public synchronized void putDatasetLoader(String dataset, DatasetLoader loader) {
		loaders.put(dataset, loader);
	}

	public synchronized DatasetLoader getDatasetLoader(String dataset) {
		return loaders.get(dataset);
	}

	/** A dataset is listed once per screen, in the order first added. */
	public synchronized void addDatasetForScreen(String screen, String dataset) {
		List<String> l = screenDatasets.get(screen);
		if (l == null) {
			l = new ArrayList<String>();
			screenDatasets.put(screen, l);
		}
		// Linear search keeps each screen's list free of duplicates; adding a dataset twice keeps
		// its first place.
		if (!l.contains(dataset)) {
			l.add(dataset);
		}
	}

	/** The datasets of the screen; empty when none were added. */
	public synchronized String[] getDatasetsForScreen(String screen) {
		List<String> l = screenDatasets.get(screen);
		// Returns a new array, so callers cannot change the stored list.
		return (l == null) ? new String[0] : l.toArray(new String[l.size()]);
	}
}
