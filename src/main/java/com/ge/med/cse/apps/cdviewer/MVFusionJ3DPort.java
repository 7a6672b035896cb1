package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.dataloader.basic.DynamicVolumeDatasetLayeredLoader;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.idc.Fusion3DCapable;
import com.ge.med.idc.XjVolumeModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * 3D port of the fused screens: besides its own volume it takes the volume layer the layered
 * loader hands it (the CT under the PT) and shows the two fused; a layer that is its own volume
 * is not fused again. With more than one layer the thickness control of the port is off.
 */
public class MVFusionJ3DPort extends J3DViewport implements Fusion3DCapable {

	private final ArrayList<XjVolumeModel> layers = new ArrayList<XjVolumeModel>();

	public MVFusionJ3DPort() {
		super();
		addPropertyChangeListener(DynamicVolumeDatasetLayeredLoader.VOLUME_LAYER, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// This is locked because getNumVolumeLayers may run on another thread while a new
				// layer arrives.
				synchronized (layers) {
					// Only one layer is kept, and each event replaces the one before.
					layers.clear();
					// A layer that is the port's own volume is left out, so it is not fused with
					// itself.
					if (evt.getNewValue() instanceof XjVolumeModel && evt.getNewValue() != getVolumeModel()) {
						layers.add((XjVolumeModel) evt.getNewValue());
					}
					reformatter.setLayerVolumeModel(layers.isEmpty() ? null : layers.get(0));
				}
				// This is called outside the lock, so the refresh never holds it.
				refreshContents();
			}
		});
	}

	/** Own volume plus the fused layers. */
	public int getNumVolumeLayers() {
		synchronized (layers) {
			return 1 + layers.size();
		}
	}
}
