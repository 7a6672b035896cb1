package com.ge.med.idc;

import javax.swing.event.MouseInputListener;

/**
 * Annotations that react to the mouse: each key names an annotation item, its listener and the
 * tooltip shown over it.
 */
public interface ActiveAnnotationCapable extends Capable {

	public void setActiveAnnotationListener(String key, MouseInputListener listener, String toolTip);

	/**
	 * This removes the listeners and tooltips of all keys at once.
	 */
	public void clearActiveAnnotationListeners();
}
