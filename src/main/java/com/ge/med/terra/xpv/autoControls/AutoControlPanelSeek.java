package com.ge.med.terra.xpv.autoControls;

import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.XPcaPanel;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Finds the control panel a control is placed in, so that the control can ask it for the
 * capability it works on. Added to the control as an AncestorListener it follows the control when
 * it is moved to another panel.
 */
public class AutoControlPanelSeek implements AncestorListener {

    private final JComponent control_;
    /**
     * Null until a panel is found, or while the control has none.
     */
    private XPcaPanel panel_ = null;

    public AutoControlPanelSeek(JComponent control) {
        control_ = control;
    }

    /**
     * @return the named capability of the enclosing control panel, or null when the control is in
     *         none.
     */
    public Capable getCapable(String capableIFName) {
        // Searches again on every call while none has been found, which covers a control added
        // before this listener was.
        if (panel_ == null) {
            seek();
        }
        return (panel_ != null) ? panel_.getCapable(capableIFName) : null;
    }

    private void seek() {
        panel_ = (XPcaPanel) SwingUtilities.getAncestorOfClass(XPcaPanel.class, control_);
    }

    public void ancestorAdded(AncestorEvent event) {
        seek();
    }

    public void ancestorRemoved(AncestorEvent event) {
        // After removal, the search finds no panel when none remains among the ancestors, and the
        // capability then is null.
        seek();
    }

    /**
     * A move keeps the same ancestors, so the panel stays the same.
     */
    public void ancestorMoved(AncestorEvent event) {
    }
}
