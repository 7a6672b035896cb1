/*
 * Tests XPscreenLayout strings and the port handling of XPscreen. "2x2" gives four cells. After a
 * colon, semicolon-separated groups give each cell as column, row, width and height in grid units.
 * On a screen, ports can be added, selected, switched and laid out, and the tests check that the
 * selection follows a switched port.
 */
package com.ge.med.terra.xpv.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * Ports of a screen laid out by its layout, and the selected port.
 */
public class XPscreenTest {

    @Test
    public void layoutStringsGiveCells() {
        assertEquals(4, new XPscreenLayout("2x2").getNoOfPorts());
        // In a 200x100 panel a 2x2 grid has units of 100x50. So "0,0,1,2" is column 0 spanning two
        // rows, (0,0,100,100), and "1,1,1,1" is (100,50,100,50).
        XPscreenLayout l = new XPscreenLayout("2x2:0,0,1,2;1,0,1,1;1,1,1,1");
        assertEquals(3, l.getNoOfPorts());
        assertEquals("2x2", XPscreenLayout.getLayoutName(l.getLayoutString()));

        JPanel p = new JPanel(l);
        JLabel a = new JLabel(), b = new JLabel(), c = new JLabel(), extra = new JLabel();
        p.add(a);
        p.add(b);
        p.add(c);
        p.add(extra);
        p.setSize(200, 100);
        p.doLayout();
        assertEquals(new Rectangle(0, 0, 100, 100), a.getBounds());
        assertEquals(new Rectangle(100, 0, 100, 50), b.getBounds());
        assertEquals(new Rectangle(100, 50, 100, 50), c.getBounds());
        // A fourth component, beyond the three cells, is expected to get no size.
        assertEquals(0, extra.getWidth());
    }

    @Test
    public void portsSelectionAndLayout() {
        XPscreen s = new XPscreen();
        // A new screen is expected to hold a single EmptyPort placeholder.
        assertEquals(1, s.getNumPorts());
        assertTrue(s.getPort(0) instanceof XPscreen.EmptyPort);

        s.setLayout(XPscreenLayout.layout2x1());
        assertEquals(2, s.getNumPorts());
        JLabel port = new JLabel("p");
        s.addPort(port, 1);
        s.setSelectedPortNumber(1);
        assertSame(port, s.getSelectedPort());
        // The capability lookup by the SelectionCapable name is expected to return the screen
        // itself.
        assertSame(s, s.getCapable("com.ge.med.idc.SelectionCapable"));

        // After the switch the port sits at index 0, and the selected number follows it from 1 to
        // 0.
        s.switchPort(0, 1);
        assertSame(port, s.getPort(0));
        assertEquals(0, s.getSelectedPortNumber());

        s.setSize(200, 100);
        s.doLayout();
        assertEquals(new Rectangle(0, 0, 100, 100), port.getBounds());

        s.setLayout(XPscreenLayout.layout1x1());
        assertEquals(1, s.getNumPorts());
        // Back in 1x1 the count is 1, but getAllPorts still returns both ports. Ports beyond the
        // layout's count are kept, not dropped.
        assertEquals(2, s.getAllPorts().length);
    }
}
