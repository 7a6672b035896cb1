package com.ge.med.idc;

/**
 * A display whose window presets depend on the modality of its images.
 */
public interface WfPresetCapable extends Capable {

	public String getModality();
}
