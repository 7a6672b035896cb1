package com.ge.med.terra.xpv.autoControls;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.xpv.base.XPcaPanel;

import javax.swing.JComponent;

/**
 * A control panel whose controls act on the screen's selected port, or on all ports of the screen
 * when set so.
 */
public class XPcaAutoControlPanel extends XPcaPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Only kept and announced here; listeners of the "all" property act on it.
     */
    private boolean all_ = false;

    /**
     * @param all true when the panel's controls act on all ports of the screen.
     */
    public void setAll(boolean all) {
        boolean old = all_;
        all_ = all;
        // No event is fired when the value stays the same.
        firePropertyChange("all", old, all);
    }

    /**
     * @return the selected port of the screen, or null without a screen.
     */
    public JComponent getSelectedPort() {
        return (getScreen() != null) ? getScreen().getSelectedPort() : null;
    }

    /**
     * @return the ROI capability of the selected port, or null when it has none.
     */
    public ROICapable getROIPort() {
        JComponent port = getSelectedPort();
        // The port itself is asked first, then its own capability lookup.
        if (port instanceof ROICapable) {
            return (ROICapable) port;
        }
        if (port instanceof Capable) {
            Object c = ((Capable) port).getCapable(ROICapable.class.getName());
            if (c instanceof ROICapable) {
                return (ROICapable) c;
            }
        }
        return null;
    }
}
