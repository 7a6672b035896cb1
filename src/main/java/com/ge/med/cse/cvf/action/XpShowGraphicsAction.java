/*
 * Makes graphics visible on the selected viewport. A viewport of type XpCPICapable does this
 * itself through showGraphics(true). Otherwise each ROI that implements Visible is made visible,
 * and so is each user annotation when the same ROI capable also holds annotations. Errors are
 * logged and do not propagate.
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

public class XpShowGraphicsAction extends BaseAction {
    @Override
    protected String getName() {
        return "XP_SHOW_GRAPHICS";
    }

    public void actionPerformed(ActionEvent e) {
        try {
            String[] params = getParams();
            // Any non-null parameter array is rejected, even an empty one.
            if (params != null) {
                getLogger().log(Level.WARNING, "Invalid parameter passed with command");
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INV_PARAM"));
                setParams(null);
                return;
            }
            JComponent comp = findSelectedViewportByClass(XpCPICapable.class);
            if (comp != null) {
                ((XpCPICapable) comp).showGraphics(true);
            } else {
                ROICapable rcap = getROICapable();
                if (rcap != null) {
                    List rois = rcap.getRois();
                    if (rois != null) {
                        for (int j = 0; j < rois.size(); j++) {
                            RoiActor ra = (RoiActor) rois.get(j);
                            if (ra instanceof Visible) {
                                ((Visible) ra).setVisible(true);
                            }
                        }
                    }
                }
                // Annotations are reached only through the ROI capable, so when getROICapable
                // returns null they are left as they are.
                if (rcap instanceof UserAnnoCapable) {
                    List annoList = ((UserAnnoCapable) rcap)
                            .getUserAnnos();
                    if (annoList != null) {
                        int size = annoList.size();
                        for (int j = 0; j < size; j++) {
                            // Each entry is cast to XpUserAnnotationModel; an entry of another
                            // type throws ClassCastException, which the catch below logs, and the
                            // entries after it are left as they were.
                            XpUserAnnotationModel am = (XpUserAnnotationModel) annoList
                                    .get(j);
                            am.setVisible(true);
                        }
                    }
                }
            }
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during hide graphics",exp);
            exp.printStackTrace();
        }
    }
}
