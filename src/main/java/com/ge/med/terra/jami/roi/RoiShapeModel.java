package com.ge.med.terra.jami.roi;

import java.awt.Shape;
import java.io.Serializable;

/**
 * The shape of an ROI in image pixel coordinates (the shape object is kept and changed in place).
 */
public class RoiShapeModel implements Serializable {

    /**
     * This is the same Shape object callers hold, so moving it in place changes this model.
     */
    private Shape shape;

    public RoiShapeModel(Shape shape) {
        this.shape = shape;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }
}
