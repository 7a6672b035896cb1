package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.j3d.J3DPortLinkingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The link button of the 3D control panel: links the cameras of the 3D ports of one view type
 * while selected.
 */
public class J3DPortLinkUnlinkAction extends BaseAction implements ItemListener {

    protected String getName() {
        return "J3D_LINK_PORTS";
    }

    /**
     * Selection sets linking outright, while actionPerformed toggles the shared manager's current
     * state, so both routes act on the same flag.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            J3DPortLinkingManager.getInstance().setPortsLinked(true);
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            J3DPortLinkingManager.getInstance().setPortsLinked(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        J3DPortLinkingManager m = J3DPortLinkingManager.getInstance();
        m.setPortsLinked(!m.isPortsLinked());
    }
}
