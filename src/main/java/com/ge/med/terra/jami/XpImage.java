package com.ge.med.terra.jami;

import java.awt.image.RenderedImage;

/**
 * An image a port can show: its pixels, its slice geometry and its default display values.
 */
public interface XpImage {

    RenderedImage getPixelData();

    XpSlice getSlice();

    double getDefaultWindowWidth();

    double getDefaultWindowLevel();

    double getPixelDimensionX();

    double getPixelDimensionY();

    double getRescaleIntercept();

    /**
     * The stored pixel value times the slope, plus the intercept, gives the modality value.
     */
    double getRescaleSlope();

    /** Rotation of the image plane in degrees, 0 when unknown. */
    double getAzimuth();
}
