package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpImage;

/**
 * A display that holds a list of frames.
 */
public interface FrameCapable extends FrameOwner, Capable {

	/**
	 * The frame at index; getNumFrames gives the count.
	 */
	public XpImage getFrame(int index);

	public int getNumFrames();
}
