/*
 * Starts 2D loading of one series into a viewport. Series for which isPRSeries holds go straight
 * to the shared CvImageLoader. Other series are validated and set as the 2D dataset's data.
 * XpBlankImageLoader then loads blank images and an XpReplaceImageLoader fills them. From the
 * event dispatch thread the replace loader runs on a new thread, otherwise inline. update()
 * forwards interruption to that replace loader.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This class is the entry point of operation for 2D images.
 */
@SuppressWarnings("AccessStaticViaInstance")

public class XpSingleSeriesLoadRunner implements Runnable, Observer {

	private DMObject[] series = null;
	private TaskMonitor taskMonitor = null;
	private XpReplaceImageLoader reploader = null;
	private XpViewport vp = null;

	/**
	 * Creates a runner that loads the given series into the viewport.
	 * 
	 * @param series
	 * @param vp
	 * @param taskmonitor
	 */
	public XpSingleSeriesLoadRunner(DMObject series[], XpViewport vp, TaskMonitor taskmonitor) {
		// The copy keeps later changes to the caller's array out of this runner. Only series[0] is
		// read.
		if (series != null) {
			this.series = Arrays.copyOf(series, series.length);
		} else {
			this.series = null;
		}
		taskMonitor = taskmonitor;
		this.vp = vp;
	}

	@Override
	public void run() {
		try {
			if (DatasetLoaderUtils.isPRSeries(series[0])) {
				if (vp instanceof XpCompositePort) {
					// This path reports a single unit of work. It returns whether or not the
					// viewport is composite.
					taskMonitor.taskBegin("DATA_LOADING_TASK_2D_SINGLE_IMAGE", 1);
					XpCompositePort compPort = (XpCompositePort) vp;
					CvImageLoader imgLoader = CvImageLoader.getInstance();
					imgLoader.loadData(compPort, series, true);
					taskMonitor.taskDone("DATA_LOADING_TASK_2D_SINGLE_IMAGE");
				}
				return;
			}
			DataContext dataContext = ContextProvider.getDataContext(DatasetLoaderUtils.APP_ID);
			this.reploader = new XpReplaceImageLoader();

			DatasetModel model = dataContext.getDatasetModel("DATASET_2D_1");
			DMObject[] imageDmos = series[0].getRelated("image");
			String type = series[0].getType();
			vp.putClientProperty("NODE_TYPE", type);
			DMComposite[] imageComps = null;
			int numFrames = 1;
			// This validates the image objects. For type "image" the result is replaced by
			// validation of the first image's composites, whose frame count also sets numFrames.
			String validation = model.getDataset().getDataSetValidator().validateImages(imageDmos);
			if ("image".equalsIgnoreCase(type)) {
				imageComps = (imageDmos != null) ? imageDmos[0].getComposites() : null;
				numFrames = (imageComps != null) ? (CvDSAImageUtils.getNumFrames(imageComps[0]))
						: 1;
				validation = model.getDataset().getDataSetValidator().validateImages(imageComps);
			}
			// Unlike the replace loader, this comparison is case-sensitive.
			if ("SUPPORTED_MODALITY".equals(validation)) {
				int noOfImages = (imageDmos == null) ? 0 : imageDmos.length;
				Properties props = new Properties();
				props.setProperty("NO_OF_IMAGES", noOfImages + "");
				XpBlankImageLoader blankloader = new XpBlankImageLoader();
				// A multi-frame single image sets its first composite as the dataset, sending the
				// replace loader down its DMComposite path. Anything else goes down the DMObject
				// path.
				if ((numFrames > 1) && ("image".equalsIgnoreCase(type))) {
					if (imageComps != null) {
						model.getDataset().setData(imageComps[0]);
					}
				} else {
					model.getDataset().setData(series[0]);
				}
				// Blank images are loaded before the replace loader registers its FrameIndex
				// listener.
				blankloader.load(vp, model, props, this.taskMonitor); // For load blank image
				this.reploader.load(vp, model, props, this.taskMonitor); // for load image in
				// viewport
				if (SwingUtilities.isEventDispatchThread()) {
					// A separate thread keeps the event dispatch thread free while the replace
					// loader works.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							XpSingleSeriesLoadRunner.this.reploader.run();
						}
					});
					thread.start();
				} else {
					this.reploader.run();
				}
			} else {
				this.taskMonitor
						.taskFailed("DATA_LOADING_TASK_2D_SINGLE_IMAGE", validation, null);
			}
		} finally {
			// Clearing these makes the runner single-use.
			this.vp = null;
			this.series = null;
		}
	}

	/**
	 * Calls before run() has created the replace loader have no effect.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (this.reploader != null) {
			this.reploader.update(o, arg);
		}
	}
}
