package com.ge.med.terra.jami.capable;

/**
 * An object that can be shown or hidden.
 */
public interface Visible {

	/**
	 * False hides the object; true shows it again.
	 */
	public void setVisible(boolean visible);

	public boolean isVisible();
}
