package com.ge.med.terra.jami;

import java.awt.geom.Point2D;

/**
 * A graphic as a presentation state stores it: a DICOM graphic type (POINT, POLYLINE, CIRCLE,
 * ELLIPSE, ...) and its points in image pixel coordinates.
 */
public interface GSPSGraphic {

    String getGraphicType();

    /**
     * Points in image pixel coordinates, as the presentation state stores them.
     */
    Point2D[] getPoints();
}
