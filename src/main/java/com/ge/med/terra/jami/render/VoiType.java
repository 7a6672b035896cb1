package com.ge.med.terra.jami.render;

/**
 * Voi function types
 */
public enum VoiType {
    /**
     * The enum constant names are what callers choose on; the order of the constants has no
     * meaning.
     */
    VOI_LUT,  /* use VOI LUT data */
    VOI_LINEAR,
    VOI_SIGMOID,
    VOI_RGB
}
