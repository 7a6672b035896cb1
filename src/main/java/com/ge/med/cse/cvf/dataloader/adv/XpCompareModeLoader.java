/*
 * Loads two series side by side into two composite viewports on a worker thread. load stores
 * copies of the ports and models plus the monitor, and run then picks a path. Presentation-state
 * series go through CvImageLoader, and a partner image series goes through
 * XpSingleSeriesLoadRunner. Two image series are validated, sized with XpBlankImageLoader and then
 * filled one index at a time, both ports per index, with progress sent to the monitor. update, as
 * an Observer, sets the flag that run checks between steps to stop early.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.dataloader.MultiDatasetLoader;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class implements multidataset loader interface.
 * 
 * This will call other loader based on conditions. For ex. If first series is
 * PR and other series is image, then it will load the PR series through
 * CvImageLoader and the image series through the single series loader.
 * 
 * Using Blank image Loader, it will put empty images, then loads the images
 * into the viewports frame by frame.
 */

public class XpCompareModeLoader implements Runnable, MultiDatasetLoader, Observer, PropertyChangeListener {
	/**
	 * Set by update and never cleared here, so an instance stops loading for good after its first
	 * notification.
	 */
	private boolean isInterrupted = false;
	/**
	 * Next index the fill loop in run writes; it starts at 0 and is changed only by run.
	 */
	private volatile int frameIndex = 0;

	/**
	 * Filled by the multi-port load; run reads entries 0 and 1 of ports and models, so that load
	 * must be called first with at least two of each.
	 */
	JComponent[] ports = null;
	DatasetModel[] models = null;
	TaskMonitor monitor = null;

	@Override
	public void update(Observable o, Object arg) {
		isInterrupted = true;
	}

	/**
	 * Single-viewport loading is not offered; any call throws.
	 */
	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		throw new RuntimeException("Not implemetned");

	}

	@Override
	public void run() {
		try {
			// With fewer than two ports, or ports that are not composite ports, run does nothing
			// and reports nothing.
			if (ports != null && ports.length > 1 && ports[0] instanceof XpCompositePort
					&& ports[1] instanceof XpCompositePort) {
				final XpCompositePort port1 = (XpCompositePort) ports[0];
				final XpCompositePort port2 = (XpCompositePort) ports[1];

				// Both datasets must hold DMObject data; any other type fails the cast and lands
				// in the catch, which reports the failure.
				DMObject dmo1 = (DMObject) models[0].getDataset().getData();
				DMObject dmo2 = (DMObject) models[1].getDataset().getData();

				// When exactly one series is PR, that series goes to CvImageLoader on its own port
				// and the other is loaded by XpSingleSeriesLoadRunner on this thread; when both
				// are PR, both go to CvImageLoader. Each of these paths returns without taskDone
				// from this class.
				if (DatasetLoaderUtils.isPRSeries(dmo1) && !DatasetLoaderUtils.isPRSeries(dmo2)) {
					CvImageLoader.getInstance().loadData(port1, new DMObject[] { dmo1 }, true);
					XpSingleSeriesLoadRunner singleLoader = new XpSingleSeriesLoadRunner(new DMObject[] { dmo2 },
							port2, monitor);
					singleLoader.run();
					return;
				} else if (!DatasetLoaderUtils.isPRSeries(dmo1) && DatasetLoaderUtils.isPRSeries(dmo2)) {
					CvImageLoader.getInstance().loadData(port2, new DMObject[] { dmo2 }, true);
					XpSingleSeriesLoadRunner singleLoader = new XpSingleSeriesLoadRunner(new DMObject[] { dmo1 },
							port1, monitor);
					singleLoader.run();
					return;
				} else if (DatasetLoaderUtils.isPRSeries(dmo1) && DatasetLoaderUtils.isPRSeries(dmo2)) {
					CvImageLoader.getInstance().loadData(port1, new DMObject[] { dmo1 }, true);
					CvImageLoader.getInstance().loadData(port2, new DMObject[] { dmo2 }, true);
					return;
				} else {
					DMObject[] allImg1 = dmo1.getRelated("image");
					DMObject[] allImg2 = dmo2.getRelated("image");
					String result = models[0].getDataset().getDataSetValidator().validateImages(allImg1);
					String str = models[1].getDataset().getDataSetValidator().validateImages(allImg2);

					// Each series must pass its own dataset's validator; otherwise the task fails
					// with INVALID_MODALITY and nothing is loaded.
					if (str.equalsIgnoreCase("SUPPORTED_MODALITY")
							&& result.equalsIgnoreCase("SUPPORTED_MODALITY")) {

						// Checks for interrupt
						if (isInterrupted)
							return;

						DMTag[] tags1 = DatasetLoaderUtils.getNeededTags(dmo1);
						DMTag[] tags2 = DatasetLoaderUtils.getNeededTags(dmo2);

						// Each sorted entry carries a load-done flag, so on the per-image path an
						// index is fetched at most once.
						ArrayList<CvDMObject> mvDMObjectList1 = DatasetLoaderUtils.sortImagesWithImageNumber(allImg1);
						ArrayList<CvDMObject> mvDMObjectList2 = DatasetLoaderUtils.sortImagesWithImageNumber(allImg2);

						String nodeType1 = dmo1.getType();
						String nodeType2 = dmo2.getType();
						DMComposite[] imageComps1 = null;
						DMComposite[] imageComps2 = null;
						int numFrames1 = 1;
						int numFrames2 = 1;
						String modality1 = "";
						String modality2 = "";
						DMImage[] imgDM1 = null;
						DMImage[] imgDM2 = null;

						// Slot counts default to the number of image objects; a multi-frame MG
						// image below replaces this with its frame count.
						int size1 = mvDMObjectList1.size();
						int size2 = mvDMObjectList2.size();

						if ("image".equalsIgnoreCase(nodeType1)) {
							modality1 = DicomUtils.getModality(dmo1);
							// Only the first image's composites are read; an empty image list
							// throws here, and the catch reports it.
							imageComps1 = allImg1[0].getComposites();
							if (imageComps1 != null && imageComps1.length > 0) {
								numFrames1 = CvDSAImageUtils.getNumFrames(imageComps1[0]);
								tags1 = DatasetLoaderUtils.getNeededTags(imageComps1[0]);
								imgDM1 = imageComps1[0].getImages(tags1);

								// For multi-frame MG, the dataset's data is swapped to the
								// composite so XpBlankImageLoader takes its DMComposite branch and
								// sizes the port from the composite's images; the images are also
								// sorted by location.
								if (numFrames1 > 1 && "MG".equalsIgnoreCase(modality1)) {
									models[0].getDataset().setData(imageComps1[0]);
									size1 = numFrames1;
									CvUtils.sort3DImageSetByLocation(imgDM1);
								}
								// A supported composite leads only to another interrupt check;
								// imgDM1 stays set either way, which selects the composite path in
								// the fill loop.
								if (imgDM1 != null && imgDM1.length > 0) {
									String str1 = models[0].getDataset().getDataSetValidator()
											.validateImages(imageComps1);
									if ("SUPPORTED_MODALITY".trim().equalsIgnoreCase(str1)) {
										if (isInterrupted)
											return;
									}
								}
							}

						}

						if ("image".equalsIgnoreCase(nodeType2)) {
							modality2 = DicomUtils.getModality(dmo2);
							imageComps2 = allImg2[0].getComposites();
							if (imageComps2 != null && imageComps2.length > 0) {
								numFrames2 = CvDSAImageUtils.getNumFrames(imageComps2[0]);
								tags2 = DatasetLoaderUtils.getNeededTags(imageComps2[0]);
								imgDM2 = imageComps2[0].getImages(tags2);

								if (numFrames2 > 1 && "MG".equalsIgnoreCase(modality2)) {
									models[1].getDataset().setData(imageComps2[0]);
									size2 = numFrames2;
									CvUtils.sort3DImageSetByLocation(imgDM2);
								}
								if (imgDM2 != null && imgDM2.length > 0) {
									String str2 = models[1].getDataset().getDataSetValidator()
											.validateImages(imageComps2);
									if ("SUPPORTED_MODALITY".trim().equalsIgnoreCase(str2)) {
										if (isInterrupted)
											return;
									}
								}
							}
						}

						port1.putClientProperty("NODE_TYPE", nodeType1);
						port2.putClientProperty("NODE_TYPE", nodeType2);

						// Both ports get empty slots first, port1 then port2, so the loop below
						// only replaces existing positions; the blank loader reports its own
						// failures to the same monitor.
						XpBlankImageLoader blankLoader = new XpBlankImageLoader();
						blankLoader.load(port1, models[0], CvPropertiesManager.getProperties(), monitor);
						if (isInterrupted)
							return;
						blankLoader.load(port2, models[1], CvPropertiesManager.getProperties(), monitor);
						if (isInterrupted)
							return;

						// The task length is the larger series. With size1 = 3 and size2 = 5,
						// maxsize is 5; indices 0 to 2 fill both ports, 3 and 4 fill only port2,
						// and each index counts once.
						int maxsize = size1 > size2 ? size1 : size2;

						monitor.taskBegin("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE", maxsize);

						int totalnumberOfImagesShow = 0;
						monitor.taskProgress("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE",
								totalnumberOfImagesShow);

						// The loop ends only when the count of filled indices reaches maxsize; an
						// index where neither port has work adds nothing.
						while (totalnumberOfImagesShow != maxsize) {
							boolean isParsed = false;

							if (isInterrupted)
								return;
							// frameIndex wraps to 0 once it passes the last index, so a start
							// other than 0 still reaches every index.
							if (frameIndex + 1 > maxsize)
								frameIndex = 0;
							final int temp = frameIndex;

							// When the first composite's images were read, the frame at temp comes
							// from a CvMedicalDmImageList built over them, and that list is
							// rebuilt for every index.
							if (size1 > temp && imgDM1 != null) {
								CvImageLoader.CvMedicalDmImageList imgPixelCheck = new CvImageLoader.CvMedicalDmImageList(
										port1, imgDM1);
								XpMedicalImage[] medicalDmImg = imgPixelCheck.getImages();
								final XpMedicalImage medimg = medicalDmImg[temp];
								// replaceImage always runs on the event thread: directly when
								// already there, otherwise through invokeAndWait, which waits for
								// it.
								if (SwingUtilities.isEventDispatchThread())
									port1.replaceImage(medimg, temp);
								else {
									final int toSet = temp;
									SwingUtilities.invokeAndWait(new Runnable() {
										@Override
										public void run() {
											port1.replaceImage(medimg, toSet);
										}
									});
								}
								isParsed = true;
							} else if (size1 > temp && !mvDMObjectList1.get(temp).isLoadDone()) {
								final XpMedicalImage[] imgs1 = XpMedicalDmImage
										.wrapDMImages(mvDMObjectList1.get(temp).getDmObject().getImages(tags1));
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										if (isInterrupted)
											return;
										port1.replaceImage(imgs1[0], temp);
									}
								});
								mvDMObjectList1.get(temp).setLoadDone(true);
								isParsed = true;
							}

							// Same steps for the second port, using its own size, images and tags.
							if (size2 > temp && imgDM2 != null) {
								CvImageLoader.CvMedicalDmImageList imgPixelCheck = new CvImageLoader.CvMedicalDmImageList(
										port2, imgDM2);
								XpMedicalImage[] medicalDmImg = imgPixelCheck.getImages();
								final XpMedicalImage medimg = medicalDmImg[temp];
								if (SwingUtilities.isEventDispatchThread())
									port2.replaceImage(medimg, temp);
								else {
									final int toSet = temp;
									SwingUtilities.invokeAndWait(new Runnable() {
										@Override
										public void run() {
											port2.replaceImage(medimg, toSet);
										}
									});
								}
								isParsed = true;
							} else if (size2 > temp && !mvDMObjectList2.get(temp).isLoadDone()) {
								final XpMedicalImage[] imgs2 = XpMedicalDmImage
										.wrapDMImages(mvDMObjectList2.get(temp).getDmObject().getImages(tags2));
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										if (isInterrupted)
											return;
										port2.replaceImage(imgs2[0], temp);
									}
								});
								mvDMObjectList2.get(temp).setLoadDone(true);
								isParsed = true;
							}

							// Progress counts indices, not images, so an index that fills both
							// ports advances it by one.
							if (isParsed) {
								totalnumberOfImagesShow++;
								if (monitor != null)
									monitor.taskProgress("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE",
											totalnumberOfImagesShow);
							}

							frameIndex = frameIndex + 1;
						}

						monitor.taskDone("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE");
					} else {
						monitor.taskFailed("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE",
								"INVALID_MODALITY", null);
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// An InterruptedException, which invokeAndWait can throw, is printed but not reported
			// as a failure.
			if (!(ex instanceof InterruptedException))
				monitor.taskFailed("DATA_LOADING_TASK_2D_CIOMPARE_IMAGE",
						"DATA_LOADING_EXCEPTION", ex);
		}
	}

	@Override
	public void load(JComponent[] ports, DatasetModel[] models, Properties prop, TaskMonitor monitor) {
		// The arrays are copied, so later changes to the caller's arrays do not reach run, though
		// the port and model objects themselves are shared.
		if (ports != null)
			this.ports = Arrays.copyOf(ports, ports.length);
		else
			this.ports = null;
		if (models != null)
			this.models = Arrays.copyOf(models, models.length);
		else
			this.models = null;
		this.monitor = monitor;

		if (ports != null) {
			// At least two ports are needed here; FrameIndex events from the second port reach
			// propertyChange, which takes no action on them.
			ports[1].addPropertyChangeListener("FrameIndex", this);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
}
