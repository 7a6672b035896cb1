package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * Base of all capabilities. A component that has capabilities hands out the object that
 * implements a given capability interface, named by its class name.
 */
public interface Capable {

	/**
	 * Returns the object that implements the named capability interface, or null.
	 */
	public Capable getCapable(String capableIFName);

	/**
	 * These listeners hear all properties; the overloads below take one property name.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);

	public void addPropertyChangeListener(String property, PropertyChangeListener l);

	public void removePropertyChangeListener(String property, PropertyChangeListener l);

	/**
	 * Call this after changes made through a capability while auto repaint is off.
	 */
	public void repaint();

	/**
	 * When set, a change made through a capability repaints at once.
	 */
	public boolean isAutoRepaint();

	public void setAutoRepaint(boolean autoRepaint);
}
