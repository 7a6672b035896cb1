package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Puts the first volume model of a volume dataset model into a 3D port. The volume may still be
 * filling; the port shows the slices as they arrive.
 */
public class DynamicVolumeDatasetLoader implements DatasetLoader {

	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop, TaskMonitor monitor) {
		// Ports other than 3D ports are left untouched.
		if (!(model instanceof VolumeDatasetModel) || !(viewport instanceof T3DViewport)) {
			return;
		}
		XjVolumeModel volmodel = ((VolumeDatasetModel) model).getVolumeModel(0);
		// With no volume model at index 0 yet, the port keeps what it shows.
		if (volmodel != null) {
			T3DViewport vp = (T3DViewport) viewport;
			vp.setVolumeModel(volmodel);
			// Shows the slices already filled without waiting for the next one.
			vp.refreshContents();
		}
	}
}
