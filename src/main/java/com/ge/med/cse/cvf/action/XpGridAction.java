/*
 * Adds, removes or toggles a CvImageGrid ROI on the selected viewport. "on" and "off" force the
 * state. With no argument, the first grid found is removed, or a new one is added if there is
 * none. isApplied reports whether any grid is present. A new grid takes its coordinate system from
 * fetchCoordSystem and, when enabled, its spacing and style from display preferences.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvImageGrid;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Level;

/**
 * Action class for adding Grid to the selected view port
 * Command definition: <code>&lt;command action="grid"/&gt;</code>
 */
public class XpGridAction extends BaseAction {
    /**
     * Read once when the class loads. When true, addGrid copies the display preferences into
     * CvImageGrid before adding the grid.
     */
    private static final boolean grid_prefs_enabled =
            CvPropertiesManager.getBoolean("cvf.grid.prefs_enabled", true);

    /** flag for displaying the Move handles on the CvImageGrid components */
    private static final boolean show_move_handle =
            CvPropertiesManager.getBoolean("cvf.grid.show_move_handle", true);

    @Override
    protected String getName() {
        return "XP_GRID";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Capable cap = getROICapable();
        // The measurement check runs only when the ROI capable is also frame capable. Other
        // capables go straight to argument handling.
        if (cap != null && cap instanceof FrameCapable) {
            XpImage img = ((FrameCapable) cap).getFrame();
            if (!CvUtils.measurementsValid(img)) {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
                return;
            }

        }
        String[] params = getParams();
        if (params != null && params.length > 0) {
            // Lowercasing makes "ON" and "On" valid. Only the first argument is read.
            if (params[0].toLowerCase().equals("on")) {
                addGrid();
            } else if (params[0].toLowerCase().equals("off")) {
                removeGrid();                
            } else {
                getLogger().log(UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle().getString("INV_PARAM"));
                getLogger().log(Level.WARNING, "Invalid command argument");
            }
            // Arguments are cleared after every argument case, including the invalid one.
            setParams(null);
        } else {
            // check whether the CvImageGrid instance present or not
            List<RoiActor> roiList = getROICapable().getRois();
            // In toggle mode, only the first grid found is removed and the method returns. A grid
            // is added only if none exists.
            for (int i = 0; i < roiList.size(); i++) {
                RoiActor ra = roiList.get(i);
                if (ra instanceof CvImageGrid) {
                    getROICapable().remove(ra);
                    return;
                }
            }
            addGrid();
        }
    }

    /**
     * returns true if the action was applied to the capable.
     * 
     * @return boolean - true if applied, false otherwise
     */
    @Override
    public boolean isApplied() {
        // Returns false when there is no capable, no ROI capable or no CvImageGrid among the ROIs.
        Capable cap = getCapable();
        if (cap != null) {
            // check whether the CvImageGrid instance present or not
            if (getROICapable() != null) {
                List<RoiActor> roiList = getROICapable().getRois();
                for (int i = 0; i < roiList.size(); i++) {
                    RoiActor ra = roiList.get(i);
                    if (ra instanceof CvImageGrid) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    private void addGrid() {
        // The coordinate system is computed before the null check. A null capable is not a
        // SelectionCapable, so fetchCoordSystem returns 0.
        byte csystem = fetchCoordSystem(getCapable());
        if (getCapable() != null) {
            final CvImageGrid grid =
                    new CvImageGrid(show_move_handle, csystem);
            // These are static calls on CvImageGrid, so the preference values are set on the
            // class, not only on this grid.
            if (grid_prefs_enabled) {
                boolean glOn = XPDisplayPrefsUtils.getGridLinesOn();
                String ls = XPDisplayPrefsUtils.getLineStyle();
                double gs = XPDisplayPrefsUtils.getGridSpacing();
                double ts = XPDisplayPrefsUtils.getTickSpacing();
                double tl = XPDisplayPrefsUtils.getTickLength();
                CvImageGrid.setGridSpacing(gs);
                CvImageGrid.setTickSpacing(ts);
                CvImageGrid.setTickLength(tl);
                CvImageGrid.setLineStyle(ls);
                CvImageGrid.setGridLinesOn(glOn);
            }
            getROICapable().add(grid);
        } else {
            getLogger().log(Level.WARNING, "Unable to fetch the singular port");
        }
    }

    private void removeGrid() {
        // Removes only the first grid found. Nothing happens when there is no grid.
        List<RoiActor> roiList = getROICapable().getRois();
        for (int i = 0; i < roiList.size(); i++) {
            RoiActor ra = roiList.get(i);
            if (ra instanceof CvImageGrid) {
                getROICapable().remove(ra);
                return;
            }
        }
    }

    /**
     * Follows the selected child through nested SelectionCapable containers. It returns 0 at the
     * first XpCompositePort and 5 at the first T3DViewport. If the chain ends at any other type,
     * the result is 0. For example, a container whose selected child is a T3DViewport gives 5.
     */
    protected byte fetchCoordSystem(Capable cap) {
        while (cap instanceof SelectionCapable) {
            // get the sub component which is selected
            cap =
                    (Capable) ((SelectionCapable) cap)
                            .getViewportComponent(((SelectionCapable) cap)
                                    .getComponentSelection());
            if (cap instanceof XpCompositePort) {
                // image coordinate system
                return 0;
            }
            if (cap instanceof T3DViewport) {
                // volume coordinate system
                return 5;
            }
        }
        return 0;
    }
}
