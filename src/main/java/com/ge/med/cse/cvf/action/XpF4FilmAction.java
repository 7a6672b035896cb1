/*
 * Switches the control area to the film panel, without printing anything. actionPerformed uses the
 * collapsable panel controller when one was injected through setCollapsablePanelController, and
 * otherwise the selector of the control area set through setControlArea. With neither set, it does
 * nothing. The selection, properties and screen callbacks are accepted and ignored.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.CollapsablePanelListener;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.cse.cvf.ui.XpCollapsablePanelController;
import com.ge.med.terra.xpv.base.CapableListener;
import com.ge.med.terra.xpv.base.XPcontrolArea;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * The <code>XpF4FilmAction</code> provides functionality to set the display active
 * panel to Film panel.
 * 
 */
public class XpF4FilmAction extends BaseAction implements CapableListener, CollapsablePanelListener {
    XPcontrolArea carea = null;

    XpCollapsablePanelController controller = null;

    @Override
    protected String getName() {
        return "XP_F4_FILM";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When both are set, the controller takes priority; in both paths, XpFilmPanel's class
        // name is the key of the item to select.
        if (controller != null) {
            controller.setSelectedItem(XpFilmPanel.class.getName());
        } else if (carea != null) {
            carea.getSelector().setSelectedItem(XpFilmPanel.class.getName());
        }
    }

    @Override
    public void selectionChanged(JComponent oldPort, JComponent newPort) {

    }

    @Override
    public void setControlArea(XPcontrolArea ca) {
        carea = ca;
    }

    @Override
    public void setProperties(Properties properties) {
    }

    @Override
    public void setScreen(XPscreen screen) {
    }

    @Override
    public void setCollapsablePanelController(XpCollapsablePanelController controller) {
        this.controller = controller;
    }
}
