package com.ge.med.idc;

/**
 * A DICOM object that may hold several frames; frame attributes are read per frame number.
 */
public interface XjDicomObjectFrame extends XjDicomObject {

	/**
	 * How the frames of an object are stored.
	 */
	public enum MultiFrameType {
		/** one frame per object */
		SINGLE_FRAME,
		/** several frames sharing one set of attributes */
		MULTI_FRAME,
		/** several frames with per-frame functional groups */
		ENHANCED_MULTI_FRAME
	}

	public int getFrameNumber();

	public int getNumberOfFrames();

	/**
	 * Tells how the frames are stored, which decides whether values can differ from frame to
	 * frame.
	 */
	public MultiFrameType getMultiFrameType();

	/**
	 * Returns the value at a tag path, or null.
	 */
	public Object getValue(String tagPath);

	/**
	 * Reads the attribute named by the tag's group and element.
	 */
	public Object getValue(XjTagValue tag);

	/**
	 * Reads the attribute as it holds for the given frame.
	 */
	public Object getValue(int frameNumber, int group, int element);

	public Object getValue(int frameNumber, XjTagValue tag);

	/**
	 * Fills the tags with the values of the given frame; returns the number filled.
	 */
	public int getValues(int frameNumber, XjTagValue[] tags);
}
