package com.ge.med.idc;

/**
 * Told when a component creator has begun a component and when it has added it.
 */
public interface ComponentCreationListener {

	/**
	 * This comes first, when a component is begun; componentAddedNotification follows once it is
	 * added.
	 */
	public void componentCreationNotification(ComponentCapable cc);

	public void componentAddedNotification(ComponentCapable cc);
}
