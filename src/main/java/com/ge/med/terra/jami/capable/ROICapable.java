package com.ge.med.terra.jami.capable;

import java.util.List;

import com.ge.med.idc.ComponentCapable;
import com.ge.med.terra.jami.RoiActor;

/**
 * The ROIs (regions of interest) of a display; they are created on it by component creators.
 */
public interface ROICapable extends ComponentCapable {

	public void add(RoiActor ra);

	/**
	 * True when ra was one of the display's ROIs and is now removed.
	 */
	public boolean remove(RoiActor ra);

	public List getRois();

	/**
	 * The selected ROI, or null.
	 */
	public RoiActor getRoi();
}
