/*
 * Toggles the paging mode of the viewport bound to this action and keeps the action's icon and
 * tooltip in step with it. setCapable binds the action to a component and registers the listener.
 * actionPerformed flips the paging flag through PagingCapable. The resulting "paging_property"
 * change event then drives the listener that swaps the icon and tooltip.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/** Action that manages switching the pagination mode on or off.
 * 
 */
public class XpDynamicPagingOnOffAction extends BaseAction
{

    @Override
    protected String getName()
    {
        // Also the prefix of the icon and tooltip resource keys, for example
        // XP_DYNAMIC_PAGEABLE_ICON_OFF.
        return "XP_DYNAMIC_PAGEABLE";
    }

    @Override
    protected void configure()
    {
        // Starts with the _OFF icon and tooltip before any paging event has arrived.
        putValue(Action.SMALL_ICON, CvUtils.getIcon(getName() + "_ICON_OFF"));
        putValue(Action.SHORT_DESCRIPTION, getResourceBundle().getString(getName() + "_TOOLTIP_OFF"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Nothing happens when the bound capable offers no PagingCapable; the icon is changed by
        // the listener, not here.
        PagingCapable page = (PagingCapable) getCapable().getCapable(PagingCapable.class.getName());
        if (page != null)
        {
            if (!page.isPagingOn())
            {
                page.setPaging(true);
            }
            else
            {
                page.setPaging(false);
            }
        }
    }

    @Override
    public void setCapable(Capable cap)
    {
        Capable compcap = cap;
        // A capable that is not a component is replaced by its PagingCapable sub-capability; the
        // action is bound and listened to only when the result is a JComponent.
        if (!(cap instanceof JComponent))
        {
            compcap = cap.getCapable(PagingCapable.class.getName());
        }
        if (compcap != null && compcap instanceof JComponent)
        {
            super.setCapable(compcap);
            compcap.addPropertyChangeListener(paginglistener);
        }
    }


    /** Updates icon and tooltip whenever the paging state changes. */
    private transient PropertyChangeListener paginglistener = new PropertyChangeListener()
    {
        boolean val = false;
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getPropertyName().equals("paging_property"))
            {
                // Concatenation turns a null value into "null", which parses as false;
                // Boolean.TRUE gives "true", so val is true and the _ICON_OFF and _TOOLTIP_OFF
                // keys are chosen.
                val = Boolean.parseBoolean("" + evt.getNewValue());
                // The new icon is scaled to the current icon's width and height, so the shown icon
                // keeps its size when the state flips.
                int iw = ((Icon)getValue(Action.SMALL_ICON)).getIconWidth();
                int ih = ((Icon)getValue(Action.SMALL_ICON)).getIconHeight();
                putValue(Action.SMALL_ICON, CvUtils.getScaledIcon(CvUtils.getIcon(getName() + (val ? "_ICON_OFF" : "_ICON")), iw, ih));
                putValue(Action.SHORT_DESCRIPTION, getResourceBundle().getString(getName() + (val ? "_TOOLTIP_OFF" : "_TOOLTIP")));
            }
        }
    };
}
