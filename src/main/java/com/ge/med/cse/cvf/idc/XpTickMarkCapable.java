package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * Tick mark rulers along the image edges; the orientation (0 or 1) selects the ruler.
 */
public interface XpTickMarkCapable extends Capable {

	/**
	 * Orientation 0 or 1 chooses which edge ruler.
	 */
	public void addTickMark(int orientation);

	public void removeTickMark(int orientation);
}
