/*
 * Base class that holds a list of handles for an ROI. Subclasses add and remove handles and reach
 * them by index. GraphicDescriptor pairs a graphic type name with a copied array of image points.
 */
package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpHandle;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of graphics reshaped through handles: keeps the handles in index order.
 */
public abstract class XpRoiHandleContainer implements Serializable {

    /**
     * List order is the index order that get(i) uses.
     */
    private List<XpHandle> handles = new ArrayList<XpHandle>();

    public void add(XpHandle h) {
        handles.add(h);
    }

    public boolean remove(XpHandle h) {
        return handles.remove(h);
    }

    public XpHandle get(int i) {
        return handles.get(i);
    }

    public int getNumHandles() {
        return handles.size();
    }

    /**
     * Swaps in a new empty list instead of emptying the old one.
     */
    protected void clearHandles() {
        handles = new ArrayList<XpHandle>();
    }

    /** A presentation state description of a graphic: its type and image points. */
    public static class GraphicDescriptor implements GSPSGraphic, Serializable {

        private final String type;
        private final Point2D[] points;

        public GraphicDescriptor(String type, Point2D[] points) {
            this.type = type;
            // The array is copied, so later changes to the caller's array do not reach the
            // descriptor; null becomes an empty array.
            this.points = points == null ? new Point2D[0] : points.clone();
        }

        public String getGraphicType() {
            return type;
        }

        public Point2D[] getPoints() {
            // Each call returns a fresh copy, so callers cannot change the stored points.
            return points.clone();
        }
    }
}
