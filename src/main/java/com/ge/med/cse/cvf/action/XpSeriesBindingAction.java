/*
 * Switches series binding on or off and keeps the action's selected state and tooltip in step with
 * it. The field isSeriesBindingOn is shared by configure, the property listener and
 * actionPerformed. actionPerformed stores the new status in the display preferences and publishes
 * it as the Series_binding client property. The listener, registered on the capable in setCapable,
 * reacts to that property by updating the field, the selection and the tooltip.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class XpSeriesBindingAction extends BaseAction {

    boolean isSeriesBindingOn = false;
    Logger logger = Logger.getLogger(this.getClass().getName());
    
    @Override
    protected String getName() {
        return "XP_SERBIND";
    }
    
    protected PropertyChangeListener pcl = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt) {
            if(evt.getPropertyName().equalsIgnoreCase("Series_binding")){
                // The new value must be a Boolean; both places in this class that write the
                // property use Boolean.valueOf.
                isSeriesBindingOn = ((Boolean)evt.getNewValue()).booleanValue();
                configure(isSeriesBindingOn);
            }
        }
    };
    
    /**
     * The capable must be a JComponent, or the casts below throw ClassCastException. Removing the
     * listener before adding it keeps it registered only once when the same component is set
     * again.
     */
    public void setCapable(Capable cap){
        super.setCapable(cap);
        ((JComponent)cap).removePropertyChangeListener("Series_binding",pcl);
        ((JComponent)cap).addPropertyChangeListener("Series_binding",pcl);
    }
    
    @Override
    protected void configure() {
        super.configure();
        // The initial state comes from the stored display preference, not from any client
        // property.
        isSeriesBindingOn = XPDisplayPrefsUtils.getSeriesBindingStatus();
        setToolTipHint(isSeriesBindingOn);
        setSelected(isSeriesBindingOn);
    }
    
    protected void configure(boolean seriesbinding) {
        setToolTipHint(seriesbinding);
        setSelected(seriesbinding);
    }
    
    /**
     * Purpose  : change action toolTip based on (Series Binding ON and OFF)
     */
    private void setToolTipHint(boolean seriesBindingStatus) {
        // Tooltip keys are built from the action name: XP_SERBIND_TOOLTIP when on and
        // XP_SERBIND_OFF_TOOLTIP when off.
        if (seriesBindingStatus) {
            this.setToolTip(getI18NString(getName() + "_TOOLTIP"));
        } else {
            this.setToolTip(getI18NString(getName() + "_OFF" + "_TOOLTIP"));
        }
    }

    public void actionPerformed(ActionEvent anActionEvent) {
        TransactionLogName tln = new TransactionLogName(
                "TID=CV_SeriesBinding");
        String[] params = getParams();
        if (params != null && params.length > 0) {
            setParams(null);
            // Arguments are matched ignoring case, so "On" and "OFF" both work; any other word is
            // reported as invalid and the field keeps its current value for the update below.
            if (params[0].toLowerCase().equals("on"))
                isSeriesBindingOn = true;
            else if (params[0].toLowerCase().equals("off"))
                isSeriesBindingOn = false;
            else {
                getLogger().log(Level.WARNING, "Invalid command argument");
                getLogger().log(
                        UserMessageLevel.USER_MSG,
                        CvUtils.getResourceBundle()
                                .getString(("INV_PARAM")));
            }
        } else {
            // With no argument the stored preference is inverted, so the toggle follows the saved
            // status rather than the field.
            isSeriesBindingOn = !XPDisplayPrefsUtils.getSeriesBindingStatus();
        }
        try {
            logger.log(Level.FINEST, "{0} begin", tln);
            XPDisplayPrefsUtils.updateSeriesBindingStatus(isSeriesBindingOn);
            // The property goes on the nearest enclosing XPscreen when there is one, and otherwise
            // on the capable itself if it is a JComponent.
            Container c=SwingUtilities.getAncestorOfClass(XPscreen.class, (Component) getCapable());
            if(c!=null)
            	((XPscreen)c).putClientProperty("Series_binding", Boolean.valueOf(isSeriesBindingOn));
            else if(getCapable() instanceof JComponent)
                ((JComponent)getCapable()).putClientProperty("Series_binding",Boolean.valueOf(isSeriesBindingOn));
            logger.log(Level.FINEST, "{0} end",tln);
        } catch (Exception exp) {
            getLogger().log(Level.WARNING, "Exception during series binding status update , {0}", new Object[]{exp});
        }
    }

}
