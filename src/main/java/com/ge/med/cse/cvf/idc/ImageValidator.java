package com.ge.med.cse.cvf.idc;

import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * Decides whether the viewer can show a selection of DICOM objects.
 */
public interface ImageValidator {

	/**
	 * Judges the whole selection in one call.
	 */
	public boolean isValid(DMTagValueInterface[] sel);
}
