/*
 * Shows a GSPS series over the image series it refers to. run finds the referenced series with
 * findReferencedSeries and sets it as the data of the 2D dataset model. It then runs a blank-image
 * loader and a replace-image loader against the viewport, both reporting through an inner
 * TaskMonitor. That monitor forwards begin, progress and failure to the caller's monitor, and on
 * taskDone applies a presentation state object to the viewport with loadCPI. update and the inner
 * monitor share gspsObject, so a GSPS object delivered through update is used in place of the
 * first sorted image of the series.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.appframework.ContextProvider;
import com.ge.med.cse.cvf.appframework.DataContext;
import com.ge.med.cse.cvf.base.CvImageLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;

/**
 * Loads GSPS series
 * <p>
 * The job of this loader is to take a GSPS series and compose it over 
 * its underlying image series.
 *
 */
public class XpGSPSLoader implements Runnable, Observer {
	private DMObject[] series = null;
	private DMObject[] referencedSeries = null;
	private TaskMonitor taskMonitor = null;
	/**
	 * Passed to both image loaders instead of taskMonitor, so their completion triggers the
	 * presentation-state step.
	 */
	private TaskMonitor gspsTaskMonitor = null;
	private XpReplaceImageLoader reploader = null;
	private XpViewport vp = null;
	private DMObject gspsObject = null;

	public XpGSPSLoader(final DMObject[] series, XpViewport vp,
			TaskMonitor taskmonitor) {

		if (series == null) {
			this.series = new DMObject[0];
		} else {
			this.series = Arrays.copyOf(series, series.length);
		}
		this.taskMonitor = taskmonitor;
		this.vp = vp;
		this.gspsTaskMonitor = new TaskMonitor() {

			public void taskProgress(String taskName, int units) {
				taskMonitor.taskProgress(taskName, units);
			}

			public void taskFailed(String taskName, String reason, Exception e) {
				taskMonitor.taskFailed(taskName, reason, e);
			}

			public void taskDone(String taskName) {

				// Without an object from update, the first image of the first series after sorting
				// is used. An empty series reports GSPS_LOAD_FAILED instead.
				if (gspsObject == null) {
					DMObject[] prObjs = series[0].getRelated("image");

					if (prObjs == null || prObjs.length == 0) {
						taskMonitor.taskFailed(taskName,
								"GSPS_LOAD_FAILED", null);
						return;
					}
					CvUtils.sortImages(prObjs);
					gspsObject = prObjs[0];
				}
				// A status of 0 completes the GSPS task and any other value fails it. gspsObject
				// is then cleared, so a later taskDone chooses again.
				int status = CvImageLoader.getInstance().loadCPI(vp, gspsObject);
				if (status == 0)
					taskMonitor.taskDone("DATA_LOADING_TASK_GSPS_SERIES");
				else
					taskMonitor.taskFailed(taskName,
							"GSPS_LOAD_FAILED", null);
				gspsObject = null;
			}

			public void taskBegin(String taskName, int totalWork) {
				taskMonitor.taskBegin(taskName, totalWork);
			}

		};
	}

	public void run() {
		try {
			// Total work is the number of series. series[0] is read just below, so at least one
			// series is needed.
			taskMonitor.taskBegin("DATA_LOADING_TASK_GSPS_SERIES", series.length);
			
			String statusMsg = findReferencedSeries(vp,
					series[0]);
			
			DataContext dataContext = ContextProvider
					.getDataContext(DatasetLoaderUtils.APP_ID);
			reploader = new XpReplaceImageLoader();
			final DatasetModel model = dataContext.getDatasetModel("DATASET_2D_1");

			if ("GSPS_REFERENCED_SERIES_FOUND".equals(statusMsg)) {
				XpBlankImageLoader blankloader = new XpBlankImageLoader();
				model.getDataset().setData(referencedSeries[0]);
				blankloader.load(vp, model, CvPropertiesManager.getProperties(),
						gspsTaskMonitor);
				reploader.load(vp, model, CvPropertiesManager.getProperties(),
						gspsTaskMonitor);

				// On the event thread the replace loader's work is moved to a new thread so the
				// Swing thread is not held. Elsewhere it runs on the current thread.
				if (SwingUtilities.isEventDispatchThread()) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							reploader.run();
						}
					});
					thread.start();
				} else {
					reploader.run();
				}
			} else {
				taskMonitor.taskFailed("DATA_LOADING_TASK_GSPS_SERIES",
						statusMsg, null);
			}

		} finally {
			// The inner monitor captured the constructor's series and vp parameters, not these
			// fields, so clearing them here does not affect a taskDone that arrives later.
			vp = null;
			series = null;
			referencedSeries = null;
			gspsTaskMonitor = null;
			gspsObject = null;
		}
	}

	public void update(Observable o, Object arg) {

		// A GSPS object is kept for the next taskDone. Any other notification goes to the replace
		// loader once run has created it.
		if (arg instanceof DMObject && CPIUtils.isGSPS((DMObject) arg)) {
			gspsObject = (DMObject) arg;
		} else if (reploader != null) {
			reploader.update(o, arg);
		}
	}
	
	public String findReferencedSeries(XpViewport viewport, 
			DMObject gspsDmo) {
		
		// Only the first series is checked, and an empty array skips the check.
		if (series.length != 0) {
			if (!DatasetLoaderUtils.isPRSeries(series[0]))
				return "NOT_A_GSPS_SERIES";
		}

		DMComposite gspsObject = null;

		// A series uses the first composite of its first image and an image uses its own first
		// composite. Any other type leaves null and returns NO_IMAGE_PRESENT.
		if (gspsDmo.getType().equalsIgnoreCase("series")) {
			gspsObject = gspsDmo.getRelated("image")[0].getComposites()[0];
		} else if (gspsDmo.getType().equalsIgnoreCase("image")) {
			gspsObject = gspsDmo.getComposites()[0];
		}

		if (gspsObject == null) {
			return "NO_IMAGE_PRESENT";
		}

		DMSession session = gspsObject.getSession();
		// Find the image referenced by the presentation state
		referencedSeries = null;

		String refSerUID = null;

		// Only the first item of each nested sequence is read. Its Referenced SOP Instance UID
		// (0008,1155) is matched against the images' SOP Instance UID (0008,0018) in the session.
		Object obj = gspsObject.getValue(0x28, 0x3110);

		if (obj instanceof DMSequence) {
			DMiSequence seq = ((DMSequence) obj).getPeer();

			DMObject[] dmos = null;

			obj = seq.getValue(0, new DMTag(0x8, 0x1140));

			if (obj instanceof DMiSequence) {
				DMiSeqItem item = ((DMiSequence) obj).getItem(0);

				Object serUid = item.getValue(new DMTag(0x8, 0x1155));
				if (serUid != null) {
					DMQuery dmq = new DMQuery("(0x0008,0x0018) = "
							+ serUid);
					dmos = session.getRelated("image", dmq);
					if (dmos == null || dmos.length == 0) {
						return "GSPS_REF_IMAGE_NOT_FOUND";
					}

					// Use the series UID and query for the actual referenced series
					refSerUID = (String) dmos[0].getValue(0x20, 0x0E);
					// Run another query and get the series 
					DMQuery query = new DMQuery(
							"(0x0020,0x000E) = " + refSerUID);

					// Get the referenced object
					referencedSeries = dmos[0].getRelated("series", query);

				}
			}
		}

		// This result also covers a missing sequence or UID, which leaves referencedSeries null.
		if (referencedSeries == null || referencedSeries.length == 0)
			return "GSPS_REFERENCED_SERIES_NOT_FOUND";
		else
			return "GSPS_REFERENCED_SERIES_FOUND";
	}

}
