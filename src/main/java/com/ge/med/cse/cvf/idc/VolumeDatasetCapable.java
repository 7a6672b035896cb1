package com.ge.med.cse.cvf.idc;

import com.ge.med.idc.Capable;

/**
 * A capable that holds the volume data set of a 3D viewport.
 */
public interface VolumeDatasetCapable extends Capable {
}
