package com.ge.med.idc;

/**
 * A 3D view that shows a second (fused) volume layer.
 */
public interface Fusion3DCapable extends Capable {
}
