package com.ge.med.cse.cvf.dataloader;

import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * Checks images before loading. Returns a status string; each validator documents the value it
 * returns for valid data.
 */
public interface DatasetValidator {

	/**
	 * The volume validator rejects a null array as invalid.
	 */
	String validateImages(DMTagValueInterface[] imgs);
}
