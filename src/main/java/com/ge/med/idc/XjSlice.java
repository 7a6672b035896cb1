package com.ge.med.idc;

/**
 * A slice (image plane) with its position in patient space.
 */
public interface XjSlice {
}
