/*
 * Toggles whether graphics are visible on the selected viewport each time the action fires, and
 * keeps the toolbar icon and tooltip in step with that state. When the selected viewport supports
 * XpCPICapable, the whole job is handed to it. Otherwise each visible ROI and each user annotation
 * is switched one by one, and a "showhide_property" change is fired on the capable. setCapable
 * registers shlistener, which reacts to that property by choosing the hide or show icon and
 * tooltip. The showGraphics flag is shared between clicks and flips after each toggle that
 * completes.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.capable.Visible;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
* This action shows or hides all graphics on the active image viewport of
* the CSI ImagePanel.
*
*/
public class XpShowHideGraphics extends BaseAction {

    /**
     * Visibility to apply on the next click. Because it starts at false, the first click hides
     * graphics; after that the flag alternates.
     */
    boolean showGraphics = false;

    /**
    * Get the action name
    */
    @Override
    protected String getName() {
        return "XP_SHOW_HIDE_GRAPHICS";
    }

    @Override
    protected void configure() {
        // The initial icon and tooltip are the hide variants, matching the first click, which
        // hides.
        putValue(Action.SMALL_ICON, CvUtils.getIcon(getName() + "_ICON_HIDE"));
        putValue(Action.SHORT_DESCRIPTION, getResourceBundle().getString(getName() + "_TOOLTIP_HIDE"));
    }

    /**
    * Show or Hide graphics on click
    */
    @Override
    public void actionPerformed(ActionEvent e) {
        getLogger().log(Level.FINE, "User selected to " + (showGraphics ? "show" : "hide") + " the graphics");

        try {
            JComponent comp = findSelectedViewportByClass(XpCPICapable.class);

            //If capable found, then perform for new impl
            if (comp != null) {
                ((XpCPICapable) comp).showGraphics(showGraphics);

            } else { //else do for old impl of T3D and csi one.

                ROICapable roiCapable = getROICapable();
                UserAnnoCapable userAnnoCapable = getUserAnnotationCapable();

                if (roiCapable != null) {
                    List<RoiActor> lst = roiCapable.getRois();

                    // Walks the ROI list from the last element down. Only ROIs that implement
                    // Visible are changed; the others are left as they are.
                    for (int i = lst.size() - 1; i >= 0; i--) {
                        RoiActor ra = lst.get(i);

                        if (ra instanceof Visible) {
                            ((Visible)ra).setVisible(showGraphics);
                        }
                    }
                }

                if (userAnnoCapable != null) {

                    // Copies the annotations into an array before setting visibility, so the loop
                    // works on a fixed snapshot.
                    XpUserAnnotationModel[] uams = (XpUserAnnotationModel[]) userAnnoCapable.getUserAnnos().toArray(new XpUserAnnotationModel[]{});

                    for (int i = 0; i < uams.length; i++) {
                        uams[i].setVisible(showGraphics);
                    }
                }

                comp = (JComponent) getCapable();
                // The old and new values are always opposite, so the boolean property change is
                // never suppressed as unchanged, and shlistener always gets to update the icon.
                comp.firePropertyChange("showhide_property", !showGraphics, showGraphics);
            }

            // Flipped only after the visibility calls complete. If any of them throws, the flag
            // keeps its value and the next click applies the same state again.
            showGraphics = !showGraphics;
            comp.updateUI();

        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during show hide graphics, {0}", exp);
            exp.printStackTrace();
        }
    }

    /**
    * set the SelectionCapable for which this action is performed on
    */
    @Override
    public void setCapable(Capable cap) {
        Capable compcap = cap;

        // A capable that is not a component is asked for its XpCPICapable. Only a JComponent
        // result is stored and listened to; otherwise the current capable is left unchanged.
        if (!(cap instanceof JComponent)) {
            compcap = cap.getCapable(XpCPICapable.class.getName());
        }

        if ((compcap != null) && (compcap instanceof JComponent)) {
            super.setCapable(compcap);
            compcap.addPropertyChangeListener(shlistener);
        }
    }

    private transient PropertyChangeListener shlistener = new PropertyChangeListener() {

        boolean val;

        /**
        * Show or Hide icon change on property change
        */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("showhide_property")) {
                // A new value of true (graphics shown) selects the hide icon and tooltip, and
                // false selects the show ones. The new icon is scaled to the width and height of
                // the current icon.
                val = Boolean.parseBoolean(evt.getNewValue() + "");
                int iw = ((Icon) getValue("SmallIcon")).getIconWidth();
                int ih = ((Icon) getValue("SmallIcon")).getIconHeight();

                putValue(Action.SMALL_ICON, CvUtils.getScaledIcon( 
                                                CvUtils.getIcon(getName() + (val ? "_ICON_HIDE" : "_ICON")), iw, ih));


                putValue(Action.SHORT_DESCRIPTION,
                         getResourceBundle().getString(getName() + (val ? "_TOOLTIP_HIDE" : "_TOOLTIP")));
            }
        }
    };
}
