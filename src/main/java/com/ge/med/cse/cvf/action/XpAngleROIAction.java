/*
 * Adds a three-point polygon ROI, which serves as an angle measurement, to the current viewer. The
 * points come either from six numeric command parameters or from interactive drawing. The action
 * runs only on volume viewports or on frames whose measurements are valid. Any failure while
 * adding is logged and reported to the user as unsupported.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.FrameCapable;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.logging.Level;

/**
 * This Class creates a new Polygon Roi in current viewer.
 * angle ROI is three point polygon ROI.
 */
public class XpAngleROIAction extends BaseAction {

    /**
     * Index and count names used when splitting the six parameters into three points.
     */
    private static final int FIVE = 5;
    private static final int FOUR = 4;
    private static final int THREE = 3;
    private static final int TWO = 2;
    private static final int ONE = 1;
    private static final int SIX = 6;
    private static final int ZERO = 0;

    @Override
    protected String getName() {
        return "XP_ANGLE_ROI";
    }

    /** The kind of ROI the user draws when no points are given. */
    protected ROIUtils.ROITYPE getROIType() {
        return ROIUtils.ROITYPE.ANGLE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.getLogger().log(Level.INFO, getClass().getSimpleName() + ".actionPerformed()");

        XjVolumeCapable volCap = (XjVolumeCapable) this.getCapable().getCapable(XjVolumeCapable.class.getName());
        FrameCapable frameCapable = (FrameCapable) this.getCapable().getCapable(FrameCapable.class.getName());

        // Volume viewports always pass. Otherwise a frame capable with a measurement-valid frame
        // is required.
        if (volCap == null) {
            if (frameCapable == null || !CvUtils.measurementsValid(frameCapable.getFrame())) {
                this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
                return;
            }
        }

        Point2D pts[] = null;
        String[] params = getParams();
        try {
            //Get control points either from command params or from the user interaction (CvPolygonRoiTool).
            if (params != null && params.length > 0) {
                // Parameters take priority and are cleared after use, so the next invocation falls
                // back to interactive drawing.
                pts = parseParams(params);
                setParams(null);
            } else {
                // The ROI type comes from getROIType, which decides what the user is asked to
                // draw.
                pts = CvUtils.getROIUtils().getROICoordinates(this.getROICapable(), getROIType());
            }
            // Null points come from a wrong parameter count, a parse failure, or an interactive
            // call that returns no coordinates. In that case no ROI is added.
            if (pts != null) {
                CvPolygonRoi angleROI = new CvPolygonRoi(pts);
                this.getROICapable().add(angleROI);
            } else {
                this.getLogger().log(Level.WARNING, "Angle Points returned NULL.");
            }
        } catch (Exception exp) {
            this.getLogger().log(Level.WARNING, "Exception during the angle roi add", exp);
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
        }
    }

    /**
     * parse the params and add ROI at pixel location specified in params, if the location is valid
     * else moves that ROI to nearest valid location.
     *
     * @param params
     */
    protected Point2D[] parseParams(String[] params) {
        Point2D[] pts = null;

        // Exactly six values are needed, as x,y pairs for three points. Any other count returns
        // null after a user message.
        if (params.length != SIX) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
        } else {
            try {
                Double[] dpts = new Double[SIX];
                for (int i = 0; i < params.length; i++) {
                    // A non-numeric value throws here, before pts is assigned, so the method
                    // returns null.
                    dpts[i] = Double.parseDouble(params[i]);
                }

                //angle specific functionality
                pts = new Point2D[THREE];
                // Values are paired in order. For example, "10","20","30","40","50","60" gives
                // points (10,20), (30,40) and (50,60).
                pts[ZERO] = new Point2D.Double(dpts[ZERO], dpts[ONE]);
                pts[ONE] = new Point2D.Double(dpts[TWO], dpts[THREE]);
                pts[TWO] = new Point2D.Double(dpts[FOUR], dpts[FIVE]);

                // Each point is moved to a valid image location, so out-of-image coordinates are
                // pulled onto the image rather than rejected.
                pts[ZERO] = CvUtils.getValidImagePoint(pts[ZERO], this.getROICapable());
                pts[ONE] = CvUtils.getValidImagePoint(pts[ONE], this.getROICapable());
                pts[TWO] = CvUtils.getValidImagePoint(pts[TWO], this.getROICapable());

            } catch (Exception e) {
                this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"), e);
            }
        }
        return pts;
    }
}
