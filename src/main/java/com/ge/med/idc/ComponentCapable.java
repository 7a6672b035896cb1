package com.ge.med.idc;

/**
 * A display on which components are created interactively by a ComponentCreator.
 */
public interface ComponentCapable extends Capable {

	public void setComponentCreator(ComponentCreator cc);
}
