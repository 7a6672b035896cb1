package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * This action sets the tranform (zoom), pan and color map, image operations to
 * default values for <em>XpViewports<em>.
 */
public class XpDisplayNormalAction extends BaseAction
{

    /**
     * Gets the name property associated with this action
     * 
     * @return display normal
     */
    @Override
    protected String getName()
    {
        return "XP_DISPLAY_NORMAL";
    }

    /**
     * Implementation of the ActionListener.actionPerformed method.
     * <p>
     * This action also sets the look and feel for volume viewports to default
     * values.
     * </p>
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Any parameter is rejected; the action only runs when it was invoked with none, and the
        // stored parameters are cleared so the next call starts clean.
        String[] params = getParams();
        try
        {

            if (params != null && params.length > 0)
            {
                getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
                setParams(null);
            }
            else
            {
                JComponent comp = findSelectedViewportByClass(XpViewport.class);
                if (comp != null)
                {

                    // Volume viewports are handled apart because they have no pan/zoom capable
                    // reset; casting straight to ImageOpCapable and ColorMapCapable assumes every
                    // T3DViewport implements both, otherwise the ClassCastException is caught and
                    // only logged.
                    if (comp instanceof T3DViewport)
                    {
                        ((ImageOpCapable) comp).clearImageOps();
                        // The 0 to 1 values differ so the property change always fires; listeners
                        // react to the "filter" name, not to the values.
                        comp.firePropertyChange("filter", 0, 1);
                        // Remove the color map.
                        ((ColorMapCapable) comp).setColorMap(null);
                        // Reset the zoom value... tell the listeners that the
                        // gse property has changed:
                        comp.firePropertyChange("gse", 0, 1);
                        if (comp instanceof ViewTypeCapable)
                        {
                            // The viewport is asked for its capability by class name rather than
                            // cast directly, so the actor used is whatever the viewport registers
                            // for ViewTypeCapable.
                            ViewTypeCapable ctCap = (ViewTypeCapable) ((Capable) comp).getCapable(ViewTypeCapable.class.getName());
                            // Resets the actor of the current view type only; other view types
                            // keep their state.
                            ViewTypeCapable.ViewTypeActor vtActor = ctCap.getViewType(ctCap.getViewType());
                            vtActor.reset();
                        }

                    }
                    else
                    {
                        // reset pan/zoom
                        getPanZoomCapable().resetPanZoom();

                        // Remove the image operations.
                        if (comp instanceof ImageOpCapable)
                        {
                            ((ImageOpCapable) comp).clearImageOps();
                        }

                        // Remove the color map.
                        if (comp instanceof ColorMapCapable)
                        {
                            ((ColorMapCapable) comp).setColorMap(null);
                        }

                        // Reset the zoom value... tell the listeners that the
                        // gse property has changed:
                        ((JComponent) (getCapable())).firePropertyChange("filter", 0, 1);
                        ((JComponent) (getCapable())).firePropertyChange("gse", 0, 1);
                        // The property events go to the action's capable, which may be a
                        // container, so the selected viewport itself is repainted here.
                        comp.repaint();
                    }
                }
            }
        }
        catch (Exception exp)
        {
            // Every failure, including a missing capability, ends here, so the user sees no
            // message for a failed reset.
            getLogger().log(Level.WARNING, "Exception during display normal operation, stack trace {0}", new Object[] { exp });
        }
    }
}
