package com.ge.med.idc;

/**
 * A volume whose slices are computed on demand (curved or thin reformats); shown only in 2D.
 */
public interface XjDynamicVolume extends XjVolumeInfo {
}
