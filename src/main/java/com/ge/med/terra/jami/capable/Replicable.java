package com.ge.med.terra.jami.capable;

/**
 * An object that can be copied (cut/copy of graphics).
 */
public interface Replicable {

	/**
	 * Public, unlike Object.clone, so a copy can be made through this interface.
	 */
	public Object clone();
}
