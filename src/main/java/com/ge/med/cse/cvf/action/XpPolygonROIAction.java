/*
 * Adds a closed polygon ROI to the bound image, either at once from coordinates given as
 * parameters or by giving a polygon component creator to the component capable so the user draws
 * it. actionPerformed first requires a volume capable, or a frame with valid measurements.
 * parseParams turns the flat x,y parameter list into image points. In the drawing path the action
 * disables itself and listens to the creator. componentAddedNotification enables it again once the
 * drawn polygon is added, and the exception path does the same.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvPolygonRoi;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.terra.jami.capable.FrameCapable;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.logging.Level;

/**
 * Creates a closed polygon ROI, from x,y pairs given as parameters or drawn by the user with
 * clicks (a double click closes it).
 */
public class XpPolygonROIAction extends BaseAction implements ComponentCreationListener {

    /**
     * THREE * TWO gives the minimum of six parameter values, that is three x,y pairs.
     */
    private static final int THREE = 3;
    private static final int TWO = 2;

    @Override
    protected String getName() {
        return "XP_POLYGON_ROI";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.getLogger().log(Level.INFO, "XpPolygonROIAction.actionPerformed()");

        XjVolumeCapable volCap = (XjVolumeCapable) this.getCapable().getCapable(XjVolumeCapable.class.getName());
        FrameCapable frameCapable = (FrameCapable) this.getCapable().getCapable(FrameCapable.class.getName());
        // Refuses only when neither source is usable: a volume capable alone is enough, and
        // otherwise the frame must exist and have valid measurements.
        if (volCap == null && (frameCapable == null || !CvUtils.measurementsValid(frameCapable.getFrame()))) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        }

        String[] params = getParams();
        try {
            if (params != null && params.length > 0) {
                Point2D[] pts = parseParams(params);
                // Cleared right after parsing, whether or not it succeeded, so a later run without
                // new parameters goes to the drawing path and does not reuse these points.
                setParams(null);
                if (pts != null) {
                    CvPolygonRoi roi = new CvPolygonRoi(pts);
                    roi.setClosed(true);
                    this.getROICapable().add(roi);
                } else {
                    this.getLogger().log(Level.WARNING, "Polygon Points returned NULL.");
                }
            } else {
                // Disabled until the drawn polygon is added, so two creators never run at once.
                setEnabled(false);
                ComponentCreator cc = CvPolygonRoi.getComponentCreator(0);
                cc.addComponentCreationListener(this);
                ComponentCapable compCap = getComponentCapable();
                compCap.setAutoRepaint(true);
                compCap.setComponentCreator(cc);
            }
        } catch (Exception exp) {
            // An exception may come after setEnabled(false), so the action is enabled again here
            // or it would stay disabled.
            setEnabled(true);
            this.getLogger().log(Level.WARNING, "Exception during the polygon roi add", exp);
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
        }
    }

    /**
     * At least three x,y pairs are needed; each point is moved onto the image.
     */
    private Point2D[] parseParams(String[] params) {
        // Six values give three points. Four values are too few, and seven are rejected because
        // the last x would have no y.
        if (params.length < THREE * TWO || params.length % TWO != 0) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INSUFF_PARAM"));
            return null;
        }
        try {
            Point2D[] pts = new Point2D[params.length / TWO];
            for (int i = 0; i < pts.length; i++) {
                // Point i takes params[2i] as x and params[2i+1] as y, so i = 1 reads params[2]
                // and params[3].
                pts[i] = new Point2D.Double(Double.parseDouble(params[TWO * i]), Double.parseDouble(params[TWO * i + 1]));
                pts[i] = CvUtils.getValidImagePoint(pts[i], this.getROICapable());
            }
            return pts;
        } catch (Exception e) {
            this.getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"), e);
            return null;
        }
    }

    @Override
    public void componentAddedNotification(ComponentCapable cc) {
        // Ends the drawing started in actionPerformed by enabling the action for the next polygon.
        setEnabled(true);
    }

    @Override
    public void componentCreationNotification(ComponentCapable cc) {
        // nothing to do until the polygon is added
    }
}
