package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.terra.tap.dm.DMObject;

/**
 * An image object of a series with a flag telling whether it is already shown in its port.
 */
public class CvDMObject {

	private final DMObject dmObject;
	/**
	 * Volatile, so a flag set on one thread is seen on another without locking.
	 */
	private volatile boolean loadDone = false;

	public CvDMObject(DMObject dmObject) {
		this.dmObject = dmObject;
	}

	public DMObject getDmObject() {
		return dmObject;
	}

	public boolean isLoadDone() {
		return loadDone;
	}

	public void setLoadDone(boolean loadDone) {
		this.loadDone = loadDone;
	}
}
