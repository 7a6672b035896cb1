package com.ge.med.terra.jami.capable;

import com.ge.med.terra.jami.XpImage;

/**
 * A display that shows an image frame.
 */
public interface FrameOwner {

	/**
	 * The frame shown (the selected one), or null.
	 */
	public XpImage getFrame();
}
