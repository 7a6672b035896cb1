package com.ge.med.idc;

/**
 * Positioning in the frames of a port: index of the frame shown first.
 */
public interface FramePositioningCapable extends Capable {

	public int getNumFrames();

	public int getFrameIndex();

	public void setFrameIndex(int index);
}
