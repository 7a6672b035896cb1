package com.ge.med.idc;

/**
 * Creates a component (for instance an ROI) from the user's mouse input on a ComponentCapable.
 */
public interface ComponentCreator {

	/**
	 * The listener is told when this creator begins and when it adds a component.
	 */
	public void addComponentCreationListener(ComponentCreationListener l);
}
