package com.ge.med.idc;

import java.beans.PropertyChangeListener;

/**
 * A component that can be selected; it fires COMPONENT_SELECTED and COMPONENT_UNSELECTED.
 */
public interface Selectable {

	/**
	 * A change fires COMPONENT_SELECTED or COMPONENT_UNSELECTED to that property's listeners.
	 */
	public void setSelected(boolean selected);

	public boolean isSelected();

	public void addPropertyChangeListener(String property, PropertyChangeListener l);

	public void removePropertyChangeListener(String property, PropertyChangeListener l);
}
