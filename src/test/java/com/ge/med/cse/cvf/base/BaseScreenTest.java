/*
 * Checks that a BaseScreen made for an application name takes the control class listed under that
 * name's PortControls key and puts an instance of it on the overlay of a port added at index 0.
 */
package com.ge.med.cse.cvf.base;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.cpanels.J3DThkPagingPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;

import java.awt.Component;
import java.util.Properties;

import org.junit.Test;

public class BaseScreenTest {

    @Test
    public void anApplicationScreenPutsTheApplicationsPortControlsOnAnUnnamedPort() {
        Properties p = new Properties();
        // The value is the control's class name, then an @, then East.
        p.setProperty("SomeApp.PortControls", J3DThkPagingPopPanel.class.getName() + "@East");
        BaseScreen screen = new BaseScreen("SomeApp");
        screen.setProperties(p);
        J3DViewport port = new J3DViewport();
        screen.addPort(port, 0);
        // The overlay is read from the port's "FadeAwayOverLay" client property; if it is absent,
        // the cast gives null and the next line throws.
        FadeAwayOverLay overlay = (FadeAwayOverLay) port.getClientProperty("FadeAwayOverLay");
        Component[] controls = overlay.getOnPortComponents();
        assertEquals(1, controls.length);
        assertEquals(J3DThkPagingPopPanel.class, controls[0].getClass());
    }
}
