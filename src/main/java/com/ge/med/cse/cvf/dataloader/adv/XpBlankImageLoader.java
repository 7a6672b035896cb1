/*
 * Prepares a composite viewport for progressive loading by filling it with empty image slots, one
 * per expected image. load accepts only an XpCompositePort whose dataset data is a DMObject or a
 * DMComposite. It works out the slot count and asks the dataset's validator about the images, then
 * hands the verdict to loadImages. loadImages either sizes the port on the Swing event thread or
 * reports an invalid modality to the monitor.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Class for loading blank images
 * 
 */

public class XpBlankImageLoader implements DatasetLoader {

	/**
	 * Method to load blank images
	 * 
	 * @param viewport
	 *            ,model,prop,taskMonitor
	 * @return void
	 */
	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		// Every failure, including the IllegalArgumentExceptions below, ends in the catch, which
		// prints the trace and reports a failure unless it is an InterruptedException.
		try {
			Object data = model.getDataset().getData();
			if (viewport instanceof XpCompositePort) {
				final XpCompositePort compPort = (XpCompositePort) viewport;
				if (data instanceof DMObject) {
					DMObject dmo = (DMObject) data;
					int totalImages = 0;
					try {
						// A property of "12" gives 12 slots; a missing or non-numeric value makes
						// parseInt throw, and the count falls back to the number of related
						// "image" objects.
						totalImages = Integer.parseInt(prop.getProperty("NO_OF_IMAGES"));
					} catch (Exception e) {
						totalImages = dmo.getNumberOfRelated("image");
					}
					String str = model.getDataset().getDataSetValidator().validateImages(dmo.getRelated("image"));
					loadImages(compPort, totalImages, str, monitor);
				}

				else if (data instanceof DMComposite) {
					DMComposite dmo = (DMComposite) data;
					DMTag[] tags = DatasetLoaderUtils.getNeededTags(dmo);
					// For a composite, the slot count is the number of images read with the tags
					// from getNeededTags.
					DMImage[] dmImg = dmo.getImages(tags);
					int totalImages = dmImg.length;
					String str = model.getDataset().getDataSetValidator()
							.validateImages((new DMTagValueInterface[] { dmo }));
					loadImages(compPort, totalImages, str, monitor);
				} else {
					throw new IllegalArgumentException("Invalid dataset");
				}
			} else {
				throw new IllegalArgumentException("Invalid viewport");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
			if (!(ex instanceof InterruptedException))
				monitor.taskFailed("DATA_LOADING_TASK_2D_SINGLE_IMAGE",
						"DATA_LOADING_EXCEPTION", ex);
		}
	}

	/**
	 * Only SUPPORTED_MODALITY, compared after trimming and ignoring case, sizes the port; a null
	 * verdict throws NullPointerException, which the catch in load reports.
	 */
	private void loadImages(final XpCompositePort compPort, final int totalImages, String str, TaskMonitor monitor) {

		if ("SUPPORTED_MODALITY".equalsIgnoreCase(str.trim())) {
			if (SwingUtilities.isEventDispatchThread()) {
				// The new array holds only nulls, giving the port totalImages empty positions for
				// later replaceImage calls.
				compPort.setImages(new XjImage[totalImages]);
			} else {
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						compPort.setImages(new XjImage[totalImages]);
					}
				};
				try {
					// invokeAndWait blocks until the port is sized; if it throws, the same
					// runnable is queued with invokeLater and runs later instead.
					SwingUtilities.invokeAndWait(runnable);
				} catch (Exception e) {
					e.printStackTrace();
					SwingUtilities.invokeLater(runnable);
				}
			}
		} else {
			monitor.taskFailed("DATA_LOADING_TASK_2D_SINGLE_IMAGE", "INVALID_MODALITY", null);
		}
	}

}
