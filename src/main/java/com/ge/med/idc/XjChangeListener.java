package com.ge.med.idc;

import java.util.EventObject;

/**
 * Told when the state of a source has changed.
 */
public interface XjChangeListener {

	/**
	 * The event's source is the object whose state changed.
	 */
	public void stateChanged(EventObject e);
}
