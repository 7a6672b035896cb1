package com.ge.med.cse.cvf.appframework;

import com.ge.med.idc.TaskMonitor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of an application run in the framework. It carries the life cycle steps and the property
 * change events (mode and loading changes) that panels and actions listen to.
 */
public abstract class Application {

	/**
	 * Events fired here carry this application as their source.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public abstract void initialize(String[] args);

	public abstract void startup();

	public abstract void ready();

	public abstract void shutdown();

	/** The monitor that data loaders report to. */
	public abstract TaskMonitor getDataLoadingMonitor();

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	/**
	 * The listener hears only the named property.
	 */
	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(name, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String name, PropertyChangeListener l) {
		pcs.removePropertyChangeListener(name, l);
	}

	/**
	 * As with PropertyChangeSupport, nothing fires when the old and new values are equal and not
	 * null.
	 */
	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		pcs.firePropertyChange(name, oldValue, newValue);
	}
}
