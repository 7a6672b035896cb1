/*
 * Base for graph objects. It gives each subclass a toString that names its runtime class, and a
 * PropertyChangeSupport through which listeners, for every property or for one named property,
 * receive change events fired through firePropertyChange.
 */
package com.ge.med.cse.cvf.miroi;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class AbstractGraphObject implements GraphObject {


	public static final String UPDATE_DATASET = "UPDATE_DATASET";
	public static final String UPDATE_LEGEND = "UPDATE_LEGEND";

	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("GraphObject Type: ");
		buffer.append(this.getClass().getSimpleName());
		return buffer.toString();
	}
	
	 /**
	  * Created with this object as the event source. Field initialisers run before any subclass
	  * constructor body, so listeners can already be added there.
	  */
	 protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	    
	    /**
	     * Add PropertyChangeListener for a named property.
	     * 
	     * @param propName
	     * @param pcl
	     */
	    public final void addPropertyChangeListener(String propName, PropertyChangeListener pcl)
	    {
	        pcs.addPropertyChangeListener(propName, pcl);
	    }
	    
	    /**
	     * Add PropertyChangeListener.
	     * 
	     * @param pcl
	     */
	    public final void addPropertyChangeListener(PropertyChangeListener pcl)
	    {
	        pcs.addPropertyChangeListener(pcl);
	    }

	 
	    public final void removePropertyChangeListener(String propName, PropertyChangeListener pcl)
	    {
	        pcs.removePropertyChangeListener(propName, pcl);
	    }
	    
	    /**
	     * Fire property change
	     */
	    public final void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	    {
	        // PropertyChangeSupport sends no event when the old and new values are equal and
	        // non-null, so callers must pass differing values for listeners to hear a change.
	        pcs.firePropertyChange(propertyName, oldValue, newValue);
	    }

}
