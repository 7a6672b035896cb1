package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvFreeHandRoi;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Action class for adding FreeHand measure ROI to the selected view port.
 * Command definition: <code>&lt;command action="FreeHand"/&gt;</code>
 * eg, <code>&lt;command action="FreeHand"&gt;140 140&lt;/command&gt;</code>
 */
public class XpFreeHandROIAction extends BaseAction implements
        ComponentCreationListener {

    private static final Logger logger =
            Logger.getLogger(XpFreeHandROIAction.class.getName());
    
    /** Whether ROI creation is restricted to calibrated images. */
    private static final boolean imageCalibration = Boolean
    		.parseBoolean(CvPropertiesManager.getProperty(
    				"cvf.imageCalibration", "false"));
    
    /** False when the selected image needs calibration */
    private boolean calibrated = true;
    
    @Override
    public void setCapable(Capable cap) {
        super.setCapable(cap);
    }

    @Override
    protected String getName() {
        return "XP_FREEHAND_ROI";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        logger.log(Level.INFO, "XpFreeHandROIAction.actionPerformed()");
        XjVolumeCapable volCap = (XjVolumeCapable) getCapable()
                .getCapable(XjVolumeCapable.class.getName());
        FrameCapable frameCapable = (FrameCapable) getCapable().getCapable(
                FrameCapable.class.getName());
        // A volume capable alone is enough; without one the frame has to pass the measurement
        // check.
        if (volCap == null
                && (frameCapable == null || !CvUtils.measurementsValid(frameCapable.getFrame()))) {
            getLogger().log(UserMessageLevel.USER_MSG,
                    CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
            return;
        } // If image is calibrated, only then allow ROI to be created
        else if (imageCalibration) {
			final JComponent port = getSelectedViewport();
			calibrated = true;
			// 3D ports and ports without a frame skip the calibration check and count as
			// calibrated.
			if (port != null && !(port instanceof T3DCapable)
					&& port instanceof FrameOwner) {
				/** Get Dicom header */
				XpImage img = ((FrameOwner) port).getFrame();
				if (img instanceof XpDicomObject) {
					final XpDicomObject dicomObj = (XpDicomObject) img;
					calibrated = !CvUtils.needCalibration(dicomObj);
				}
			}
		}
        
        if (imageCalibration && !calibrated) {
            final String message = CvUtils.getResourceBundle().getString(
                    "ROI_NOT_SUPPORTED");
            final JComponent comp = getSelectedMainViewport();
            JOptionPane.showMessageDialog(comp, message);
        }
        else 
        {
            Point2D pt = null;
            String[] params = getParams();
            // With coordinates given, the ROI is placed right away at that point; without them,
            // the user draws it interactively.
            if (params != null && params.length > 0) {
                pt = parseParams(params);
                //Nullify the parameters after consuming them
                setParams(null);
                if (pt != null) {
                    CvFreeHandRoi roi = new CvFreeHandRoi(pt.getX(), pt.getY());
                    getROICapable().add(roi); 
                } else {
                    getLogger().log(Level.WARNING, "Angle Points returned NULL.");
                }
            } else {
                // Stays disabled until componentAddedNotification reports that the drawn ROI was
                // added, which stops a second creator from starting in the meantime.
                setEnabled(false);
                // Create a polygon, wait for user clicks, and then add to the
                // image
                try {
                    final ComponentCreator cc =
                            CvFreeHandRoi.getComponentCreator(0);
                    cc.addComponentCreationListener(this);

                    // set up managed component capability
                    final ComponentCapable compCap = getComponentCapable();
                    compCap.setAutoRepaint(true);
                    compCap.setComponentCreator(cc);
                } catch (Exception exp) {
                    getLogger()
                            .log(Level.WARNING,
                                    "Error during polygon roi action creation, ",
                                    exp);
                }
            }
        }
    }

    /**
     * Parses the command arguments and return the Point2D
     * The parameters are x and y co-ordinate each has to be 
     * within View ports dimension with in the Image boundry.
     * @param st, the command parameter array string 
     * @return Point2D
     */
    private Point2D parseParams(String[] st) {
        // Exactly two integer arguments are needed, x then y; decimal values fail to parse and
        // give null.
        if (st.length == 2) {
            try {
                int x = Integer.parseInt(st[0]);
                int y = Integer.parseInt(st[1]);

                Point2D pt = new Point2D.Double(x, y);

                // The point is passed through getValidImagePoint against the ROI capable before it
                // is used.
                pt = CvUtils.getValidImagePoint(pt, getROICapable());
                return pt;
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Unable to parse argument", e);
            }
        } else {
            getLogger().log(UserMessageLevel.USER_MSG,
                    CvUtils.getResourceBundle().getString("INV_PARAM"));
            getLogger().log(Level.WARNING, "Invalid command arguments");
        }
        return null;
    }

    @Override
    public void componentAddedNotification(ComponentCapable cc) {
        setEnabled(true);
    }

    @Override
    public void componentCreationNotification(ComponentCapable cc) {
        // ignore this
    }

}
