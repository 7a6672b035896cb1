/*
 * Loads matching CT and PT slices into three composite viewports, CT, PT and a fused view, on a
 * worker thread. load stores copies of the ports and models and registers for FrameIndex events on
 * the second port. run pairs the slices and gives each port empty positions. It then fills one
 * slice index per pass, building all three views inside one invokeAndWait. propertyChange moves
 * frameIndex so the slice being viewed is loaded next, and update sets the flag that stops the
 * loop.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.dataloader.MultiDatasetLoader;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpImageLayer;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpMedicalDmImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class implements multidataset loader interface.
 * 
 * This will load the matching CT and PT slices of the passed datasets into the
 * CT, PT and fusion viewports.
 */

public class XpFusionImageDataLoader implements MultiDatasetLoader, Observer, Runnable, PropertyChangeListener {
	/**
	 * Volatile, so a value set by update is seen by the polling loop in run; nothing here clears
	 * it.
	 */
	volatile boolean isInterrupted = false;

	private JComponent[] ports = null;
	private DatasetModel[] models = null;
	private TaskMonitor taskMitor = null;

	/**
	 * Written by both propertyChange and run; volatile makes the latest write visible to the loop.
	 */
	private volatile int frameIndex = 0;

	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void load(JComponent[] ports, DatasetModel[] models, Properties prop, TaskMonitor monitor) {
		if (ports != null)
			this.ports = Arrays.copyOf(ports, ports.length);
		else
			this.ports = null;
		if (models != null)
			this.models = Arrays.copyOf(models, models.length);
		else
			this.models = null;
		taskMitor = monitor;

		if (ports != null) {
			ports[1].addPropertyChangeListener("FrameIndex", this);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		isInterrupted = true;
	}

	@Override
	public void run() {

		if (ports != null) {
			if (ports[0] instanceof XpCompositePort) {
				Object obj1, obj2;
				// Exactly two models are accepted. This throw and the one for non-DMObject data
				// sit outside the try, so the finally does not remove the listener for them.
				if (models.length == 2) {
					obj1 = models[0].getDataset().getData();
					obj2 = models[1].getDataset().getData();
				} else {
					throw new RuntimeException("Can not support more than two data set");
				}

				if (obj1 instanceof DMObject && obj2 instanceof DMObject) {
					try {
						DMObject dmo1 = (DMObject) obj1;
						DMObject dmo2 = (DMObject) obj2;

						String modObj0 = DicomUtils.getModality(dmo1);
						String modObj1 = DicomUtils.getModality(dmo2);
						DMObject dmoCT = null;
						DMObject dmoPT = null;
						// The CT and PT roles follow modality, in either order; any other pair
						// leaves both null and fails the task with INVALID_FUSION_IMAGE.
						if (modObj0.equalsIgnoreCase("CT") && modObj1.equalsIgnoreCase("PT")) {
							dmoCT = dmo1;
							dmoPT = dmo2;
						} else if (modObj0.equalsIgnoreCase("PT") && modObj1.equalsIgnoreCase("CT")) {
							dmoPT = dmo1;
							dmoCT = dmo2;
						}
						if (dmoCT != null && dmoPT != null && DatasetLoaderUtils.isFusionValid(dmoCT, dmoPT)) {
							/**
							 * Find matching images
							 */
							DMObject ctpet[][] = DatasetLoaderUtils.filterMatchingSlieces(dmoCT, dmoPT);
							// Row 0 holds the CT slices and row 1 the PT slices, matched by index.
							// null means no match: an error dialog is shown and run returns, and
							// the finally still detaches the listener.
							if (ctpet == null) {
								JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(ports[0]),
										CvUtils.getResourceBundle().getObject("ERROR_MATCHING_SLICE_NOT_FOUND"),
										CvUtils.getResourceBundle().getString("MEDIA_VIEWER_TITLE"),
										JOptionPane.ERROR_MESSAGE);
								return;
							}

							DMTag tagsCT[] = DatasetLoaderUtils.getNeededTags(dmoCT);
							DMTag tagsPT[] = DatasetLoaderUtils.getNeededTags(dmoPT);

							DMObject ctDMO[] = ctpet[0];
							DMObject ptDMO[] = ctpet[1];
							
							final XpCompositePort compPortCT = (XpCompositePort) ports[0];
							final XpCompositePort compPortPT = (XpCompositePort) ports[1];
							final XpCompositePort compPortFusion = (XpCompositePort) ports[2];
							
							// All three ports get one empty position per CT slice, so slice i
							// lands at position i in every port; ports[2] must exist.
							compPortCT.setImages(new XjImage[ctDMO.length]);
							compPortPT.setImages(new XjImage[ctDMO.length]);
							compPortFusion.setImages(new XjImage[ctDMO.length]);

							final int size = ctDMO.length;
							int totalnumberOfImagesShow = 0;
							taskMitor.taskBegin("DATA_LOADING_TASK_2D_FUSION_IMAGE", size);
							int numberOfImages = ctDMO.length;
							// A null entry marks a slice not yet painted; entries become true only
							// inside the event-thread runnable.
							Boolean isPaintComplated[] = new Boolean[numberOfImages];
							taskMitor.taskProgress("DATA_LOADING_TASK_2D_FUSION_IMAGE",
									totalnumberOfImagesShow);
							while (totalnumberOfImagesShow != numberOfImages) {
								if (isInterrupted)
									return;
								int next = frameIndex;
								// A negative index, which propertyChange yields for frame 0, or
								// one past the end resets to 0.
								if (next < 0 || (next + 1) > numberOfImages) {
									next = 0;
									frameIndex = 0;
								}

								final int temp = next;

								if (isPaintComplated[temp] == null) {
									if (isInterrupted)
										return;

									final XpMedicalImage[] imgsCT = XpMedicalDmImage
											.wrapDMImages(ctDMO[temp].getImages(tagsCT));

									final XpMedicalImage[] imgsPT = XpMedicalDmImage
											.wrapDMImages(ptDMO[temp].getImages(tagsPT));

									final int toSet = temp;

									if (isInterrupted)
										return;
									// Progress is reported with the count before this slice, so
									// the first slice reports 0, and only that slice triggers the
									// full refresh of the fusion port.
									final int toNonotify = totalnumberOfImagesShow;
									try {
										SwingUtilities.invokeAndWait(new Runnable() {
											@Override
											public void run() {
												compPortCT.replaceImage(imgsCT[0], toSet);
												compPortPT.replaceImage(imgsPT[0], toSet);
												// The fused view starts from the PT image, and the
												// CT layer is added to that scene after
												// refreshContents.
												compPortFusion.replaceImage(imgsPT[0], toSet);
												// Overlay the CT image as a layer on the fusion scene
												XpImageLayer layer = new XpImageLayer(imgsCT[0]);
												layer.resetWindowing();
												compPortFusion.refreshContents();
												compPortFusion.getScene(toSet).addImageLayer(layer);
												// under the CT layer the PT is not inverted (it was, as on a
												// PT port, when replaced before its layer came)
												compPortFusion.setVideoInverted(false);
												compPortFusion.refreshContents();
												if (toNonotify == 0)
													compPortFusion.refresh();

												isPaintComplated[temp] = true;
												taskMitor.taskProgress("DATA_LOADING_TASK_2D_FUSION_IMAGE",
														toNonotify);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The count grows for each attempt, even when invokeAndWait
									// threw, so a failed slice still counts toward the end of the
									// loop.
									totalnumberOfImagesShow++;
								}
								// This increment makes the viewed frame the next one tried:
								// viewing frame 7 sets 6, and this step turns it into 7, unless
								// the loop reads the 6 first and loads slice 6.
								frameIndex = frameIndex + 1;
							}
							taskMitor.taskDone("DATA_LOADING_TASK_2D_FUSION_IMAGE");
						}

						else {
							taskMitor.taskFailed("DATA_LOADING_TASK_2D_FUSION_IMAGE",
									"INVALID_FUSION_IMAGE", null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						taskMitor.taskFailed("DATA_LOADING_TASK_2D_FUSION_IMAGE", "DATA_LOADING_EXCEPTION", ex);
					} finally {
						// The finally runs on every exit from the try, including the early
						// returns, and drops ports and models, so a second run without a new load
						// call does nothing.
						ports[1].removePropertyChangeListener("FrameIndex", this);
						ports = null;
						models = null;
					}
				} else {
					throw new RuntimeException("Invalid data from model");
				}
			}
		}

	}

	// To detect change in frame index
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The source must be a CvSeriesDisplayer. Storing one less than its frame index lets the
		// increment in run land on the displayed frame.
		int newIndex = ((CvSeriesDisplayer) evt.getSource()).getFrameIndex();
		frameIndex = newIndex - 1;
	}

}
