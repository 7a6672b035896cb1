/*
 * Removes the selected ROIs, except image grids, and the selected user annotations from the
 * viewport bound to this action, then repaints it. actionPerformed rejects any parameters and runs
 * eraseROI before eraseUA. Any exception is logged as a warning instead of being passed on. Each
 * erase step is skipped when its capability is absent.
 */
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
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/** CV Feature: Erase Selected Graphics button action.
 *  <p>
 *  This class disposes the selected registered ROI and UserAnnotation with ROICapable and UserAnnoCapable.
 *  The selected ROI and UA cannot be disposed outside the viewable range of the XpViewports.
 * 
 */
public class XpEraseSelectedAction extends BaseAction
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
            // Any parameter makes the call invalid: the user is told, the parameters are cleared,
            // and nothing is erased.
            if (params != null && params.length > 0)
            {
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
                setParams(null);
            }
            else
            {
                eraseROI();
                eraseUA();
                getCapable().repaint();
            }
        }
        catch (Exception exp)
        {
            // A failure partway, for example in eraseUA, leaves the ROIs already removed; nothing
            // is rolled back.
            getLogger().log(Level.WARNING, "Exception during erase selected graphics, {0}", exp);
        }
    }

    protected void eraseROI()
    {
        ROICapable roicap = getROICapable();
        if (roicap != null)
        {
            // Selected items are gathered first and removed after the loop, so remove never runs
            // while the for-each is still iterating the list getRois returned.
            List<RoiActor> roiList = roicap.getRois();
            Vector <RoiActor> selectedROI = new Vector<RoiActor>();
            
            for (RoiActor roia : roiList) 
            {
                // Image grids are left in place even when selected.
                if ((!(roia instanceof CvImageGrid)) && (roia.isSelected()))
                {
                    selectedROI.add(roia);
                }
            }
            for (int i=0; i < selectedROI.size(); i++)
            {
                roicap.remove(selectedROI.get(i));
                getLogger().log(Level.FINE, "Removed the roi {0} sucessfully from the view port", selectedROI.get(i));
            }
            // The list is local, so clearing it only empties this collection; the ROIs stay
            // removed.
            selectedROI.clear();
            // Repaints the ROI capability here; actionPerformed then repaints the bound capable as
            // well.
            roicap.repaint();
        }
    }

    protected void eraseUA()
    {
        UserAnnoCapable userannocap = getUserAnnotationCapable();
        if (userannocap != null)
        {
            List<XpUserAnnotationModel> uaList = userannocap.getUserAnnos();
            Vector <XpUserAnnotationModel> selectedUA = new Vector<XpUserAnnotationModel>();
            
            // Unlike the ROI pass, every selected annotation is removed, with no type excluded.
            for (XpUserAnnotationModel uaModel : uaList) 
            {
                if (uaModel.isSelected())
                {
                    selectedUA.add(uaModel);
                }
            }
            for (int i=0; i < selectedUA.size(); i++)
            {
                userannocap.remove(selectedUA.get(i));
                getLogger().log(Level.FINE, "Removed the userannotation {0} sucessfully from the view port", selectedUA.get(i));
            }
            selectedUA.clear();
        }
    }
}
