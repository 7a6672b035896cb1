/*
 * Puts the first volume of a volume dataset model into a 3D viewport, building and caching a
 * volume model from the raw volume data the first time. Models of any other type are ignored.
 */
package com.ge.med.cse.cvf.dataloader.basic;

import com.ge.med.cse.cvf.dataloader.DatasetLoader;
import com.ge.med.cse.cvf.dataloader.DatasetModel;
import com.ge.med.idc.TaskMonitor;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Basic 3D/volume dataset loader.  This loader can exist/function without the TAP framework.
 */
public class Basic3DDatasetLoader implements DatasetLoader {

	public Basic3DDatasetLoader() {
	}

	@Override
	public void load(JComponent viewport, DatasetModel model, Properties prop,
			TaskMonitor monitor) {
		if (model instanceof VolumeDatasetModel) {
			VolumeDatasetModel volDsModel = (VolumeDatasetModel)model;
			XjVolumeModel volmodel = volDsModel.getVolumeModel(0);
			// The volume model at index 0 is built only once and stored back into the dataset
			// model, so later loads reuse it.
			if (volmodel == null) {
				XjVolumeInfo volume = (XjVolumeInfo)volDsModel.getModelData(0);
	            volmodel = new J3DVolumeModel(volume);
	            volDsModel.putVolumeModel(0, volmodel);
			}
			// The viewport must be a T3DViewport; any other component makes this cast throw
			// ClassCastException.
			T3DViewport t3dvp = (T3DViewport)viewport;
	        t3dvp.setVolumeModel(volmodel);
	        t3dvp.refreshContents();
		}
	}

}
