package com.ge.med.terra.xpv.laf.ptk;

/**
 * How the edge of a rendered shape is shaded: the brightness change of a pixel at a given
 * distance inside the shape's outline.
 */
public abstract class EdgeProfile {

    /**
     * @return the width, in pixels, of the shaded band along the outline (0 for none).
     */
    public abstract double getWidth();

    /**
     * @param distance distance of a pixel from the outline, 0 to getWidth().
     * @return the brightness change there, -1 (black) to 1 (white).
     */
    public abstract double getShade(double distance);
}
