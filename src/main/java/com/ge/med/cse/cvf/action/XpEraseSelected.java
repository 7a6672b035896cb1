package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/** CV Feature: Erase Selected Graphics button action.
 *  <p>
 *  This class disposes the selected registered ROI and UserAnnotation with ROICapable and UserAnnoCapable.
 *  The selected ROI and UA cannot be disposed outside the viewable range of the XpViewports.
 * 
 */

public class XpEraseSelected extends BaseAction
{

    /**
     * Gets the name property associated with this action
     * 
     * @return erase selected
     */
    protected String getName()
    {
        return "XP_ERASE_SELECTED";
    }

    /**
     * Implementation of the ActionListener.actionPerformed method
     * 
     * @param e
     *            Action event
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String[] params = getParams();
        try
        {
            Object ob = null;
            // Any parameter is rejected; the erase only runs when the action was invoked with
            // none.
            if (params != null && params.length > 0)
            {
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
                setParams(null);
            }
            else
            {
                // ROIs are erased before annotations; if removing an ROI throws, the annotations
                // stay and no repaint happens.
                eraseROI();
                eraseUA();
                getCapable().repaint();
            }
        }
        catch (Exception exp)
        {
            getLogger().log(Level.WARNING, "Exception during erase selected graphics, {0}", exp);
        }
    }

    protected void eraseROI()
    {
        ROICapable roicap = getROICapable();
        if (roicap != null)
        {
            // Copying to an array lets remove() change the capable's list while the loop runs.
            RoiActor[] rois = (RoiActor[]) roicap.getRois().toArray(new RoiActor[0]);
            for (int i = 0; i < rois.length; i++)
            {
                // Image grid ROIs are kept even when selected, so grids survive an erase of the
                // selection.
                if ((!(rois[i] instanceof CvImageGrid)) && (rois[i].isSelected()))
                {
                    roicap.remove(rois[i]);
                    getLogger().log(Level.FINE, "Removed the roi {0} sucessfully from the view port", rois[i]);
                }
            }
        }
    }

    protected void eraseUA()
    {
        UserAnnoCapable userannocap = getUserAnnotationCapable();
        if (userannocap != null)
        {
            // Annotations are also copied first so removal does not disturb the iteration.
            XpUserAnnotationModel[] uams = (XpUserAnnotationModel[]) userannocap.getUserAnnos().toArray(new XpUserAnnotationModel[0]);
            for (int i = 0; i < uams.length; i++)
            {
                if (uams[i].isSelected())
                {
                    userannocap.remove(uams[i]);
                    getLogger().log(Level.FINE, "Removed the userannotation {0} sucessfully from the view port", uams[i]);
                }
            }
        }
    }
}
