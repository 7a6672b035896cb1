package com.ge.med.idc;

/**
 * A 3D display whose render style (REFORMAT, MIP, MINIP, AVERAGE, ...) can be set.
 */
public interface T3DRenderStyleCapable extends Capable {

	/**
	 * Takes one of the style names listed above, for example MIP.
	 */
	public void setRenderStyle(String renderStyle);
}
