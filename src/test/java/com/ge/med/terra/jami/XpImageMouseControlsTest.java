package com.ge.med.terra.jami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.event.MouseEvent;

import org.junit.Test;

public class XpImageMouseControlsTest {

    @Test
    public void dragsZoomAndPanTheCameraOfA3DPort() {
        T3DViewport port = new T3DViewport();
        port.setSize(100, 100);
        // Eye at z -1 looking at (3, 4, 0): the view runs along +z with +y up.
        port.setCamera(new double[] { 3, 4, -1 }, new double[] { 3, 4, 0 }, new double[] { 0, 1, 0 });
        port.setViewHeight(100);
        // dragDispatch answers false for every drag; the test calls zoom and pan directly.
        XpImageMouseControls mc = new XpImageMouseControls() {
            protected boolean dragDispatch(MouseEvent e, double dx, double dy) {
                return false;
            }
        };
        mc.setTarget(port);

        // 10 pixels up shows 10% more magnified: the view height shrinks by 1.1
        mc.zoom(0, -10);
        // 100 / 1.1 is about 90.91.
        assertEquals(100 / 1.1, port.getViewHeight(), 1e-9);

        // looking along +z with +y up the screen's right is -x: a drag 10 pixels right and up
        // (0.1 mm each, view height / port height) moves eye and look 1 mm to +x and to -y
        port.setViewHeight(10);
        mc.pan(10, -10);
        assertArrayEquals(new double[] { 4, 3, 0 }, port.getLookPoint(null), 1e-9);
        assertArrayEquals(new double[] { 4, 3, -1 }, port.getEyePoint(null), 1e-9);
    }
}
