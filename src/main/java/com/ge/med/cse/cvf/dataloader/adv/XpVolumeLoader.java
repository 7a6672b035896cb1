/*
 * Builds one 3D volume from a series and shows it in four 3D viewports while slices are still
 * arriving. run() validates the series' images, sorts them by location and derives the volume
 * geometry. It then creates a DynamicVolume seeded with the first slice and stores its volume
 * model in the 3D dataset model. On the event dispatch thread, the configured loader receives that
 * model for ports 0 to 3. The remaining slices are then added from the running thread, with
 * progress reported per slice. update() sets a flag, checked between steps, that abandons loading.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetModel;
import com.ge.med.cse.cvf.j3d.DynamicVolume;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

@SuppressWarnings("AccessStaticViaInstance")
public class XpVolumeLoader implements Runnable, Observer {

	private DMObject[] series = null;
	/**
	 * Must hold at least four viewports, since ports 0 to 3 are loaded.
	 */
	private J3DViewport[] ports = null;
	private TaskMonitor monitor = null;
	private volatile boolean isInterrupted = false;
	private Logger logger = Logger.getLogger(XpVolumeLoader.class.getName());

	/**
	 * Arrays are copied. A null argument leaves the matching field null.
	 */
	public XpVolumeLoader(DMObject series[], J3DViewport[] vp, TaskMonitor monitor) {
		if (series != null) {
			this.series = Arrays.copyOf(series, series.length);
		}
		this.monitor = monitor;
		if (vp != null) {
			this.ports = Arrays.copyOf(vp, vp.length);
		}
	}

	@Override
	public void run() {
		try {
			DataContext dataConext = ContextProvider.getDataContext(DatasetLoaderUtils.APP_ID);
			final DynamicVolumeDatasetModel model = (DynamicVolumeDatasetModel) dataConext
					.getDatasetModel("DATASET_3D_SINGLE");

			DMObject[] allImage = series[0].getRelated("image");

			String response = model.getDataset().getDataSetValidator().validateImages(allImage);
			// Only the validator answer DATA_VALID, in any case, lets loading proceed.
			if (!response.equalsIgnoreCase("DATA_VALID")) {
				if (monitor != null) {
					monitor.taskFailed("DATA_LOADING_TASK_VOLUME_SINGLE", response, null);
				}
				logger.log(Level.WARNING, "Volume Validation failed reson: " + response);
				return;
			}

			final DatasetLoader baseLoader = dataConext.getDatasetLoader("DATASET_3D_SINGLE");

			// Output buffers that getVolumeGeometry fills from the sorted slices.
			double[] ras_ulc = new double[3];
			double[] ras_dx = new double[3];
			double[] ras_dy = new double[3];
			double[] ras_dz = new double[3];
			int[] dims = new int[3];

			// Sorting must come first. Both the geometry and the order in which slices are added
			// follow this array.
			J3DGeomUtils.sortSlicesByLocation(allImage);
			J3DGeomUtils.getVolumeGeometry(allImage, ras_ulc, ras_dx, ras_dy, ras_dz, dims);

			if (this.isInterrupted) {
				return;
			}
			DynamicVolume dvol = new DynamicVolume(dims, ras_ulc, ras_dx, ras_dy, ras_dz, allImage);
			DMTag[] tags = DatasetLoaderUtils.getNeededTags(series[0]);
			if (this.isInterrupted) {
				return;
			}
			if (monitor != null) {
				monitor.taskBegin("DATA_LOADING_TASK_VOLUME_SINGLE", allImage.length);
			}
			// The first slice is added before the modality is read from the volume. If that read
			// yields nothing, the first image object's modality is stored on the volume.
			dvol.addImage(allImage[0].getImages(tags)[0]);
			String modDVol = DicomUtils.getModality((XpDicomObject) dvol);
			if (modDVol == null || modDVol.equals("")) {
				DMObject dmObject = allImage[0];
				modDVol = DicomUtils.getModality(dmObject);
				dvol.setModality(modDVol);
			}
			J3DVolumeModel volModel = new J3DVolumeModel(dvol);
			model.putVolumeModel(0, volModel);

			if (monitor != null) {
				monitor.taskProgress("DATA_LOADING_TASK_VOLUME_SINGLE", 0);
			}
			if (this.isInterrupted) {
				return;
			}
			long start = System.currentTimeMillis();
			// Blocks until all four viewports are loaded. An interruption here is not reported as
			// a failure.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Loads the volume into each of the four viewports.
					baseLoader.load(ports[0], model, CvPropertiesManager.getProperties(), monitor);
					baseLoader.load(ports[1], model, CvPropertiesManager.getProperties(), monitor);
					baseLoader.load(ports[2], model, CvPropertiesManager.getProperties(), monitor);
					baseLoader.load(ports[3], model, CvPropertiesManager.getProperties(), monitor);
				}
			});
			System.out.println("XpVolumeLoader.run() ---" + (System.currentTimeMillis() - start));
			int size = allImage.length;
			// Starts at 1 because slice 0 was added above. Progress index i matches the slice just
			// added.
			for (int i = 1; i < size; i++) {
				if (!SwingUtilities.isEventDispatchThread()) {
					dvol.addImage(allImage[i].getImages(tags)[0]);
				} else {
					dvol.addImage(allImage[i].getImages(tags)[0]);
				}
				if (monitor != null) {
					monitor.taskProgress("DATA_LOADING_TASK_VOLUME_SINGLE", i);
				}
				if (this.isInterrupted) {
					return;
				}
			}
			// Marked complete only when every slice was added without interruption.
			dvol.setLoadingComplete();
			if (monitor != null) {
				monitor.taskDone("DATA_LOADING_TASK_VOLUME_SINGLE");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if ((!(ex instanceof InterruptedException)) && (monitor != null)) {
				// This uses the volume task id, as elsewhere in this method.
				monitor.taskFailed("DATA_LOADING_TASK_VOLUME_SINGLE",
						"DATA_LOADING_EXCEPTION", ex);
			}
		} finally {
			// Clearing these makes the loader single-use.
			ports = null;
			series = null;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		this.isInterrupted = true;
	}
}
