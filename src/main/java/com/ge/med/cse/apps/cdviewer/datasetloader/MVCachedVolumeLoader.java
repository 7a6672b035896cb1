package com.ge.med.cse.apps.cdviewer.datasetloader;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.basic.VolumeDatasetModel;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.Fusion3DCapable;

import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Puts the volumes already loaded (single or fused) into the ports of another 3D screen, so
 * switching the 3D layout needs no reload. A screen whose datasets include DATASET_3D_FUSION
 * gets the fused volumes: the CT model in the first port, the PT model in the others, and the CT
 * as extra layer of the fusing ports; one whose datasets are DATASET_3D_FUSION alone gets the CT
 * model in every port.
 */
public class MVCachedVolumeLoader {

	public void loadVolumes(String screenName, final J3DViewport[] ports) {
		if (ports == null || ports.length == 0) {
			return;
		}
		DataContext dc = ContextProvider.getDataContext(DatasetLoaderUtils.APP_ID);
		if (dc == null) {
			return;
		}
		final boolean fused = Arrays.asList(dc.getDatasetsForScreen(screenName)).contains("DATASET_3D_FUSION");
		// A screen with the fused slot but no single slot gets the CT model in every port.
		final boolean layerOnly = fused && !Arrays.asList(dc.getDatasetsForScreen(screenName)).contains("DATASET_3D_SINGLE");
		final DatasetLoader base = dc.getDatasetLoader("DATASET_3D_SINGLE");
		final DatasetLoader layered = dc.getDatasetLoader("DATASET_3D_FUSION");
		final VolumeDatasetModel single = (VolumeDatasetModel) dc.getDatasetModel("DATASET_3D_SINGLE");
		final VolumeDatasetModel layer = (VolumeDatasetModel) dc.getDatasetModel("DATASET_3D_FUSION");
		// When nothing is loaded yet, nothing is done and the ports stay as they are.
		if (base == null || single == null || single.getVolumeModel(0) == null) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				for (int i = 0; i < ports.length; i++) {
					if (ports[i] == null) {
						continue;
					}
					// With the fused slot, not layer-only and three ports: port 0 gets the layer
					// model (CT), and ports 1 and 2 get the single model.
					boolean useLayer = fused && (i == 0 || layerOnly) && layer != null && layer.getVolumeModel(0) != null;
					base.load(ports[i], useLayer ? layer : single, CvPropertiesManager.getProperties(), null);
					// Every fusing port also gets the layer, including port 0.
					if (fused && layered != null && layer != null && ports[i] instanceof Fusion3DCapable) {
						layered.load(ports[i], layer, CvPropertiesManager.getProperties(), null);
					}
				}
			}
		};
		// invokeAndWait throws an Error when called from the event thread, so the runnable runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				// A failure is printed and not rethrown, so some ports may be left unloaded.
				e.printStackTrace();
			}
		}
	}
}
