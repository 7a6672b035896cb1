/*
 * Hides the overlay graphics in the selected viewport when the command runs. A viewport offering
 * XpCPICapable is asked to turn its graphics off as a whole. Otherwise the action falls back to
 * the ROICapable view: it hides each ROI actor that implements Visible and, if the view also
 * handles user annotations, each annotation model. Any exception is logged at warning level and
 * its stack trace printed, so exceptions do not reach the caller.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.capable.Visible;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * This class is used to hide all the models from a screen
 */
public class XpHideGraphicsAction extends BaseAction {

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.med.cse.cvf.base.BaseAction#getName()
     */
    @Override
    protected String getName() {
        return "XP_HIDE_GRAPHICS";
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            String[] params = getParams();
            // The command takes no arguments, so any non-null parameter array is rejected, even an
            // empty one; it is reported to the user, logged and cleared before returning so it
            // does not linger for the next invocation.
            if (params != null) {
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
                getLogger().log(Level.WARNING, "Invalid parameter passed with command"); //$NON-NLS-1$
                this.setParams(null);
                return;
            }

                  
            // The XpCPICapable path takes priority; when it is present, the ROI and annotation
            // lists are not touched.
            JComponent comp = findSelectedViewportByClass(XpCPICapable.class);
            if (comp != null) {
                ((XpCPICapable)comp).showGraphics(false);
            } else {
                ROICapable rcap = getROICapable();
                if (rcap != null) {
	                List rois = rcap.getRois();
	                if(rois != null) {
	                    for (int j=0; j<rois.size(); j++){
	                        RoiActor ra = (RoiActor) rois.get(j);
	                        // ROI actors that do not implement Visible are skipped and stay shown.
	                        if(ra instanceof Visible) {
	                            ((Visible)ra).setVisible(false);
	                        }
	                    }
	                }
                    
                    if(rcap instanceof UserAnnoCapable) {
                    	List annoList = ((UserAnnoCapable)rcap).getUserAnnos();
                        if(annoList != null ) {
							int size  = annoList.size(); 	
			                for (int j=0; j<size; j++){
			                    // Each list element is cast directly, so an entry of another type
			                    // throws and ends the loop through the outer catch, leaving later
			                    // entries visible.
			                    XpUserAnnotationModel annoModel = (XpUserAnnotationModel)annoList.get(j);
			                    annoModel.setVisible(false);
			                }
                        }
                    }
               }
            }        	
        	
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during hide graphics", exp); //$NON-NLS-1$
            exp.printStackTrace();
        }
    }
}
