package com.ge.med.terra.jami.capable;

import java.util.List;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.filter.XpImageOp;

/**
 * Image operations (filters) applied, in order, to the displayed image.
 */
public interface ImageOpCapable extends Capable {

	public void addImageOp(XpImageOp imageOp);

	/**
	 * The operations run in the order this list holds them.
	 */
	public List getImageOps();

	public void clearImageOps();
}
