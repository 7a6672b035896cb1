package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Selects every region of interest and every user annotation on the current capable, then repaints
 * it so the selection shows. ROIs of type CvImageGrid are left unselected, and nothing happens
 * when there is no capable.
 */
public class XpSelectAllKeyAction extends BaseAction implements
        PlasmaControl {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getName() {
        return getClass().getName();
    }

    /**
     * Replaces the base configure with an empty body, so no setup runs when this action is
     * configured.
     */
    @Override
    protected void configure() {
    }

    public void actionPerformed(ActionEvent e) {
        if (getCapable() != null) {
            ROICapable roicap = getROICapable();
            UserAnnoCapable userannotcap = getUserAnnotationCapable();
            if (roicap != null) {
                List roilist = roicap.getRois();
                for (int i = 0; i < roilist.size(); i++) {
                    RoiActor actor = (RoiActor) roilist.get(i);
                    // The instanceof RoiActor test is false for null, so null entries are skipped;
                    // CvImageGrid entries are kept out of the selection.
                    if (actor instanceof RoiActor
                            && !(actor instanceof CvImageGrid)) {
                        actor.setSelected(true);
                    }
                }
            }
            if (userannotcap != null) {
                List annotList = userannotcap.getUserAnnos();
                for (int i = 0; i < annotList.size(); i++) {
                    // Entries that are not XpUserAnnotationModel are skipped rather than cast.
                    if (annotList.get(i) instanceof XpUserAnnotationModel) {
                        XpUserAnnotationModel model = (XpUserAnnotationModel) annotList
                                .get(i);
                        model.setSelected(true);
                    }
                }
            }
            // A single repaint after both loops shows all the selection changes together.
            getCapable().repaint();
        }

    }
}
