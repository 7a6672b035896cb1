package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.geom.Point2D;

/**
 * This Class creates a new line ROI in current viewer: the angle ROI's checks and parameters,
 * with two points.
 */
public class XpLineROIAction extends XpAngleROIAction {

    @Override
    protected String getName() {
        return "XP_LINE_ROI";
    }

    @Override
    protected ROIUtils.ROITYPE getROIType() {
        return ROIUtils.ROITYPE.LINE;
    }

    /**
     * Exactly four numbers, the x,y pairs of the two line ends, each moved to the nearest valid
     * image location; any other count or a bad number gives null and no ROI.
     */
    @Override
    protected Point2D[] parseParams(String[] params) {
        // For example, "10 20 110 20" gives ends (10,20) and (110,20), before each is moved to a
        // valid image point.
        if (params.length != 4) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
            return null;
        }
        try {
            Point2D[] pts = new Point2D[2];
            for (int i = 0; i < pts.length; i++) {
                pts[i] = CvUtils.getValidImagePoint(new Point2D.Double(Double.parseDouble(params[2 * i]),
                        Double.parseDouble(params[2 * i + 1])), this.getROICapable());
            }
            return pts;
        } catch (Exception e) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"), e);
            return null;
        }
    }
}
