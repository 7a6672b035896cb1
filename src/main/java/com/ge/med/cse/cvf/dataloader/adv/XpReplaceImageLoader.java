/*
 * Loads a dataset's images into a composite viewport, replacing the image at each index. load()
 * must be called first: it stores the viewport, model, properties and monitor, and listens for
 * FrameIndex changes. run() then chooses a path from the dataset's data. A DMComposite has its
 * images replaced in order. A DMObject series is sorted by image number and loaded starting from
 * the frame the viewport currently shows, so scrolling redirects which image loads next. update()
 * sets a flag that the loops check so they stop early, and run() finally detaches the listener and
 * drops its references.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.util.CvDSAImageUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This is an single image load class which load the images into the viewports.
 */
@SuppressWarnings({ "MultipleVariableDeclarations", "ConstantIfStatement", "VarClassNotUsedInScope",
		"AnonymousClassImplementation", "AccessStaticViaInstance" })
public class XpReplaceImageLoader implements DatasetLoader, Observer, Runnable,
		PropertyChangeListener {

	// Set by update(), possibly from another thread, and polled by the loading loops. It is never
	// reset, so an interrupted instance loads nothing more.
	volatile boolean isInterrupted = false;
	private JComponent viewport = null;
	private DatasetModel model = null;
	private TaskMonitor monitor = null;
	private Properties props = null;
	// Index of the next series entry to try. propertyChange() writes it while the worker thread
	// reads and increments it.
	private volatile int frameIndex = 0;

	// Only stores the arguments and registers the listener. Loading happens in run(), which needs
	// these fields and removes the listener again.
	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		this.viewport = viewport;
		this.model = model;
		this.monitor = monitor;
		this.props = prop;
		viewport.addPropertyChangeListener("FrameIndex", this);
	}

	@Override
	public void update(Observable o, Object arg) {
		isInterrupted = true;
	}

	// Reusable element buffer. medicalDmImg.getValue(uid) fills it during the calibration step of
	// loadDMObject.
	private XpDicomElement uid = new XpDicomElement(8, 24);

	// Every outcome passes through the finally block, so one instance serves a single run.
	@Override
	public void run() {
		try {

			Object data = model.getDataset().getData();
			if (viewport instanceof XpCompositePort && data instanceof DMObject) {
				loadDMObject(viewport, data);
			} else if (viewport instanceof XpCompositePort && data instanceof DMComposite) {
				loadDMComposite(viewport, data);
			} else {
				throw new IllegalArgumentException(
						"viewport is not composite port or dataset is not dmobject");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// An interrupted invokeAndWait is not reported as a failure. Any other exception goes
			// to the monitor.
			if (!(ex instanceof InterruptedException)) {
				monitor.taskFailed("DATA_LOADING_TASK_2D_SINGLE_IMAGE",
						"DATA_LOADING_EXCEPTION", ex);
			}
		} finally {
			// Detaching the listener stops later FrameIndex events from reaching this loader after
			// loading ends.
			viewport.removePropertyChangeListener("FrameIndex", this);
			viewport = null;
			model = null;
			props = null;
		}
	}

	private void loadDMComposite(JComponent viewport, Object data)
			throws InvocationTargetException, InterruptedException {
		DMComposite dmo = (DMComposite) data;
		XpCompositePort compPort = (XpCompositePort) viewport;
		DMTag[] tags = DatasetLoaderUtils.getNeededTags(dmo);
		DMImage[] imgDM = dmo.getImages(tags);
		String modality = DicomUtils.getModality(dmo);
		if (imgDM != null && imgDM.length > 0) {
			// Location sorting applies only to MG datasets with more than one image.
			if (imgDM.length > 1 && "MG".equalsIgnoreCase(modality)) {
				CvUtils.sort3DImageSetByLocation(imgDM);
			}
			String validation = model.getDataset().getDataSetValidator()
					.validateImages(new DMTagValueInterface[] { dmo });
			// Images are replaced only when the validator answers SUPPORTED_MODALITY, ignoring
			// case. Otherwise the loop is skipped and only taskDone below is reported.
			if ("SUPPORTED_MODALITY".trim().equalsIgnoreCase(validation)) {
				if (isInterrupted) {
					return;
				}
				String suid = null;
				boolean loadCalibration = false;
				// A calibration factor is looked up only when pixel spacing is absent. It is keyed
				// by the value at (32, 14) plus the image value at (8, 24).
				if (!CvUtils.isPixelSpacingPresent(dmo)) {
					suid = (String) dmo.getValue(32, 14);
					loadCalibration = CvUtils.calibrationExists(suid);
				}
				int totalImage = imgDM.length;
				String imgUID = (String) dmo.getValue(8, 24);
				if (monitor != null) {
					monitor.taskBegin("DATA_LOADING_TASK_2D_SINGLE_IMAGE", (totalImage));
				}
				for (int i = 0; i < totalImage; i++) {
					if (isInterrupted) {
						return;
					}
					final CvImageLoader.CvMedicalDmImageList imgPixelCheck = new CvImageLoader.CvMedicalDmImageList(
							compPort, imgDM);
					XpMedicalImage[] medicalDmImg = imgPixelCheck.getImages();
					if (loadCalibration) {
						double cal = CvUtils.getCalibrationFactor(suid, imgUID);
						// A factor of -1 leaves the slice's pixel sizes unchanged.
						if (cal != -1) {
							XpSlice sl = medicalDmImg[i].getSlice();
							sl.pixelSizeX = cal;
							sl.pixelSizeY = cal;
						}
					}
					final XpMedicalImage medimg = medicalDmImg[i];
					// replaceImage always runs on the event dispatch thread. invokeAndWait blocks
					// the worker until it finishes, so progress counts completed replacements.
					if (SwingUtilities.isEventDispatchThread()) {
						compPort.replaceImage(medimg, i);
					} else {
						final int toSet = i;
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								compPort.replaceImage(medimg, toSet);
							}
						});
					}
					if (monitor != null) {
						monitor.taskProgress("DATA_LOADING_TASK_2D_SINGLE_IMAGE", i);
					}
				}
			}
			if (monitor != null) {
				monitor.taskDone("DATA_LOADING_TASK_2D_SINGLE_IMAGE");
			}
		}
	}

	private void loadDMObject(JComponent viewport, Object data)
			throws InvocationTargetException, InterruptedException {
		DMObject dmo = (DMObject) data;
		XpCompositePort compPort = (XpCompositePort) viewport;
		DMObject[] imgDMO = dmo.getRelated("image");
		if (imgDMO != null && imgDMO.length > 0) {
			String validation = model.getDataset().getDataSetValidator().validateImages(imgDMO);
			if ("SUPPORTED_MODALITY".trim().equalsIgnoreCase(validation)) {
				if (isInterrupted) {
					return;
				}
				DMTag[] tags = DatasetLoaderUtils.getNeededTags(dmo);
				// Images are ordered by image number. The first entry's object alone decides
				// whether calibration applies to the whole series.
				ArrayList<CvDMObject> mvDMObjectList = DatasetLoaderUtils
						.sortImagesWithImageNumber(imgDMO);
				String suid = null;
				boolean loadCalibration = false;
				DMObject firstDmo = mvDMObjectList.get(0).getDmObject();
				if (!CvUtils.isPixelSpacingPresent(firstDmo)) {
					suid = (String) firstDmo.getValue(32, 14);
					loadCalibration = CvUtils.calibrationExists(suid);
				}
				int totalnumberOfImagesShow = 0;
				int totalImage = 0;
				try {
					// NO_OF_IMAGES defaults to the sorted list's size. A non-numeric value reports
					// failure and stops loading.
					totalImage = Integer.parseInt(this.props.getProperty("NO_OF_IMAGES",
							mvDMObjectList.size() + ""));
				} catch (Exception e) {
					monitor.taskFailed("DATA_LOADING_TASK_2D_SINGLE_IMAGE",
							"DATA_LOADING_EXCEPTION", e);
					return;
				}
				if (monitor != null) {
					monitor.taskBegin("DATA_LOADING_TASK_2D_SINGLE_IMAGE", totalImage);
				}

				// Loads images starting at the currently shown frame, wrapping around until all are loaded.
				while (totalnumberOfImagesShow != totalImage) {
					// Wraps past the end. With totalImage 5 and frameIndex 4, the next pass starts
					// again at 0.
					if (frameIndex + 1 > totalImage) {
						frameIndex = 0;
					}
					{
						// A local snapshot, because propertyChange() may change frameIndex while
						// this entry is loading.
						final int currentFrameIndex = frameIndex;
						CvDMObject mvDMObject = mvDMObjectList.get(currentFrameIndex);
						int noOfFrames = 1;
						int repFrameNo = 1;
						DMObject dmObj = mvDMObject.getDmObject();
						Object framesValue = CvDSAImageUtils.getNumFrames(dmObj);
						// Get the number of frames.
						noOfFrames = (framesValue != null) ? Integer.parseInt(framesValue + "") : 1;
						// Multi-frame objects pick their shown frame from (40, 24592) as a 1-based
						// number. Otherwise frame 1 is used.
						if ((noOfFrames > 1)
								&& (dmObj.getValue(40, 24592) != null)) {
							// Retreive frame number from the image object.
							Object repFrameValue = dmObj.getValue(40, 24592);
							repFrameNo = (repFrameValue != null) ? Integer.parseInt(repFrameValue
									+ "") : 1;
						}

						// Entries already loaded are skipped but still advance frameIndex. The
						// counter grows only on new loads, which ends the loop once totalImage
						// images are shown.
						if (!mvDMObject.isLoadDone()) {
							if (isInterrupted) {
								return;
							}
							DMImage[] ims = mvDMObject.getDmObject().getImages(tags);
							String modality = DicomUtils.getModality(mvDMObject.getDmObject());
							if (ims.length > 1 && "MG".equalsIgnoreCase(modality)) {
								CvUtils.sort3DImageSetByLocation(ims);
							}
							// An out-of-range frame number falls back to 1. With 10 images, frame
							// 4 uses ims[3], while frame 12 uses ims[0].
							repFrameNo = repFrameNo < ims.length ? repFrameNo : 1;
							final CvImageLoader.CvMedicalDmImageList imgPixelCheck = new CvImageLoader.CvMedicalDmImageList(
									compPort, new DMImage[] { ims[repFrameNo - 1] });

							XpMedicalImage medicalDmImg = imgPixelCheck.getImages()[0];

							if (loadCalibration) {
								// Fills the shared uid element, whose string then keys the
								// calibration factor.
								medicalDmImg.getValue(uid);
								double cal = CvUtils.getCalibrationFactor(suid, uid.getStringValue());
								if (cal != -1) {
									XpSlice sl = medicalDmImg.getSlice();
									sl.pixelSizeX = cal;
									sl.pixelSizeY = cal;
								}
							}
							final XpMedicalImage medimg = medicalDmImg;

							if (SwingUtilities.isEventDispatchThread()) {
								compPort.replaceImage(medimg, currentFrameIndex);
							} else {
								final int toSet = currentFrameIndex;
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										compPort.replaceImage(medimg, toSet);
									}
								});
							}
							mvDMObject.setLoadDone(true);
							if (monitor != null) {
								monitor.taskProgress("DATA_LOADING_TASK_2D_SINGLE_IMAGE",
										totalnumberOfImagesShow);
							}
							totalnumberOfImagesShow++;
						}
						frameIndex++;
					}
				}
			}
			if (monitor != null) {
				monitor.taskDone("DATA_LOADING_TASK_2D_SINGLE_IMAGE");
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		int newIndex = ((FramePositioningCapable) evt.getSource()).getFrameIndex();
		// The loader resumes from one position before the viewport's reported frame index.
		frameIndex = newIndex - 1;
	}
}
