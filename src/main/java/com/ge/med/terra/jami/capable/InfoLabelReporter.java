package com.ge.med.terra.jami.capable;

/**
 * An object that reports a line of information (for instance ROI statistics).
 */
public interface InfoLabelReporter {

	/**
	 * The information text, or null for none.
	 */
	public String getInfoLabel();
}
