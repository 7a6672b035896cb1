package com.ge.med.iungo.laf;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

/**
 * A top-level menu that is open takes its colours from the open style of the style sheet.
 */
public class CSSMenuUITest {

    @Test
    public void openTopLevelMenuPaintsWithTheOpenStyle() throws Exception {
        com.ge.med.cse.cvf.util.CvPropertiesManager.loadPropertyValues(
                com.ge.med.cse.apps.cdviewer.CDViewerAppMain.class.getResourceAsStream("MediaViewer.properties"));
        LookAndFeelUtil.setupLAF();
        JMenuBar bar = new JMenuBar();
        JMenu menu = new JMenu("Tools");
        bar.add(menu);
        menu.setSelected(true);
        menu.setSize(80, 24);
        BufferedImage img = new BufferedImage(80, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        menu.paint(g);
        g.dispose();
        // hds.css: .dropdown.open .dropdown-toggle { color: #ffffff; background-color: #1e73be }
        assertEquals(new Color(0xffffff), menu.getForeground());
    }
}
