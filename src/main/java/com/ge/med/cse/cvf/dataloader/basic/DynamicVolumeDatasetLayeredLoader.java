package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeModel;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Adds the first volume model of the dataset model as an extra (fused) layer of a port. The port
 * receives it as the client property {@link #VOLUME_LAYER}; ports that fuse layers listen to it.
 */
public class DynamicVolumeDatasetLayeredLoader implements DatasetLoader {

	public static final String VOLUME_LAYER = "VOLUME_LAYER";

	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		// A null port is ignored, but the model need not hold a volume.
		if (!(model instanceof VolumeDatasetModel) || viewport == null) {
			return;
		}
		XjVolumeModel volmodel = ((VolumeDatasetModel) model).getVolumeModel(0);
		// A null volume model removes the property, since putClientProperty with null removes the
		// key. Listeners hear the change as a property change.
		viewport.putClientProperty(VOLUME_LAYER, volmodel);
	}
}
