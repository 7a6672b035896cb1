package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;

import java.awt.Color;
import java.util.Map;
import java.util.Properties;

/**
 * API used for drawing/recording annotation
 */

public interface AnnotCapable extends Capable {
	/**
	 * Gets the list of annotation group names
	 * 
	 * @return list of names
	 */
	public String[] getAnnotationGroups();

	/**
	 * Gets the list of annotation item names
	 * 
	 * @return list of names
	 */
	public String[] getAnnotationItems();

	/**
	 * Toggles all items by group name
	 * 
	 * @param group annotation group name; one of the groups returned from
	 *              getAnnotationGroups
	 * @param get   group flag
	 */
	public void setAnnotationGroup(String group, boolean get);

	/**
	 * Toggles given items by name
	 * 
	 * @param item   annotation item names
	 * @param toggle new state of the annotation items
	 */
	public void setAnnotationItems(String[] item, boolean toggle);

	/**
	 * Query all items by name
	 * 
	 * @param item  annotation item names
	 * @param state states of the annotation items
	 */
	public void queryAnnotationItems(String[] item, boolean[] state);

	/**
	 * Query current state by name
	 * 
	 * @param item annotation item name
	 */
	public boolean queryAnnotationItem(String item);

	/**
	 * gets the annotation item names of a group
	 * 
	 * @param group annotation group name
	 */
	public String[] getAnnotationItems(String group);

	/**
	 * Sets the annotation color
	 * 
	 * @param color
	 */
	public void setAnnotationColor(Color color);

	/**
	 * gets the annotation's color
	 *
	 * @return Color value
	 */
	public Color getAnnotationColor();

	/**
	 * Sets annotation visible or hidden.
	 * 
	 * @param enable
	 */
	public void setAnnotationVisible(boolean enable);

	/**
	 * get if annotation is visible
	 * 
	 * @return true visible, false hidden
	 */
	public boolean isAnnotationVisible();

	/**
	 * set annotation generator
	 * 
	 * @param gen
	 * @param args
	 */
	public void setAnnotationGenerator(Class gen, Properties args);

	/**
	 * get annotation generator
	 */
	XpAnnotationGenerator getAnnotationGenerator();

	/**
	 * get annotation group values.
	 * 
	 * @return annotation group items.
	 */
	public String getAnnotationGroup();

	/**
	 * get annotation item visible states
	 * 
	 * @return annotation item with corresponding boolean visible state.
	 */
	public Map<String, Boolean> getAnnotationItemStates();
}
