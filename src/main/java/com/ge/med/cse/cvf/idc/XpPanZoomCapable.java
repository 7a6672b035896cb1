package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.PanZoomCapable;

/**
 * Extended version of PanZoomCapable that understands flip/rotate stuff
 */
public interface XpPanZoomCapable extends PanZoomCapable{

	/**
	 * The zoom has been flipped horizontally.
	 */
	public static final String FLIP_HORIZONTAL = "FLIP_HORIZONTAL";
	/**
	 * The zoom has been flipped vertically.
	 */
	public static final String FLIP_VERTICAL = "FLIP_VERTICAL";
	/**
	 * The rotation amount.
	 */
	public static final String ROTATE = "ROTATE";
}
