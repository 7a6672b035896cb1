package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.GSPSGraphic;
import com.ge.med.terra.jami.XpPixelStatistics;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A traced line: points added one by one (image pixel coordinates); its length is measured.
 */
public class XpFreeHandRoi extends XpStatisticsRoi {

    private boolean dragByRoiLabel = false;

    /** Starts the trace at image point (x, y). */
    public XpFreeHandRoi(double x, double y) {
        // The shape is always a GeneralPath; the casts in addPoint and clone rely on that.
        super(new GeneralPath());
        ((GeneralPath) getModelShape()).moveTo(x, y);
        // Statistics are off for a trace: its label gives only the length.
        setCalcPixelStats(false);
    }

    /** Extends the trace to p. */
    public void addPoint(Point2D p) {
        ((GeneralPath) getModelShape()).lineTo(p.getX(), p.getY());
        // Re-places the handles, drops the cached statistics, fires roi_changed and repaints.
        syncModel();
    }

    /** The label text: the ROI label with the length of the trace. */
    public String createRoiStatLabel(XpPixelStatistics ps) {
        // The label holds the traced length in millimetres instead of area and pixel values.
        return getRoiLabel() + ": " + statFormat(getLength()) + " mm";
    }

    /** Whether the trace is moved by dragging its label. */
    public void setDragByRoiLabel(boolean b) {
        dragByRoiLabel = b;
    }

    public boolean isDragByRoiLabel() {
        return dragByRoiLabel;
    }

    /**
     * The trace in a saved state: an INTERPOLATED graphic (a line through its points), so a trace
     * that ends where it began is read back as a trace, not as a closed POLYLINE (a polygon).
     */
    public GSPSGraphic gspsDescription() {
        return new GraphicDescriptor("INTERPOLATED", super.gspsDescription().getPoints());
    }

    public Object clone() {
        XpFreeHandRoi r = (XpFreeHandRoi) super.clone();
        // Gives the copy its own path, so adding points to one trace leaves the other unchanged.
        r.setRoiShapeModel(new RoiShapeModel(new GeneralPath(getModelShape())));
        return r;
    }
}
