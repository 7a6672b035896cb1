/*
 * Loads the viewer's properties and runs the look-and-feel set-up, then checks the installed look
 * and feel, two factory property values, UIManager colours, and the colour painted at the centre
 * of a plain button, a primary button and a panel.
 */
package com.ge.med.iungo.laf;

import static org.junit.Assert.assertEquals;

import com.ge.med.cse.apps.cdviewer.lnf.LookAndFeelUtil;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The viewer's start installs the HDx look and feel, and components built afterwards paint with
 * the style sheet's colours.
 */
public class HDxLookAndFeelTest {

    /**
     * The image is filled with magenta first, so any pixel the component leaves unpainted shows as
     * a wrong colour instead of matching by chance.
     */
    private static BufferedImage paint(javax.swing.JComponent c, int w, int h) {
        c.setSize(w, h);
        // doLayout places the children of a component that is never shown on screen.
        c.doLayout();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.magenta);
        g.fillRect(0, 0, w, h);
        c.paint(g);
        g.dispose();
        return img;
    }

    @Test
    public void setupInstallsHDxAndComponentsUseTheStyleSheet() throws Exception {
        // the viewer's start loads its properties, which name the look and feel, before the set-up
        com.ge.med.cse.cvf.util.CvPropertiesManager.loadPropertyValues(
                com.ge.med.cse.apps.cdviewer.CDViewerAppMain.class.getResourceAsStream("MediaViewer.properties"));
        LookAndFeelUtil.setupLAF();
        assertEquals(HDxLightsOnLookAndFeel.class, UIManager.getLookAndFeel().getClass());
        assertEquals("com.ge.med.iungo.laf.CSSToolBarUI", LookAndFeelFactory.getPropertyValue("toolbar.ui"));
        assertEquals("btn btn-primary", LookAndFeelFactory.getPropertyValue("primary.button.css.class"));

        // hds.css: body background #33383e, .btn background #4a525b, .btn-primary #1e73be
        assertEquals(new Color(0xe8ebef), UIManager.getColor("Label.foreground"));
        assertEquals(new Color(0x33383e), UIManager.getColor("Panel.background"));

        JButton b = new JButton("");
        // The button has no text, so its centre pixel is background only.
        assertEquals(new Color(0x4a525b).getRGB(), paint(b, 60, 30).getRGB(30, 15));
        JButton p = new JButton("");
        // Applying the named property gives the button the classes btn btn-primary, and the
        // primary colour then wins over plain .btn.
        LookAndFeelUtil.apply_LnF_CSS_onComp(p, "primary.button.css.class");
        assertEquals(new Color(0x1e73be).getRGB(), paint(p, 60, 30).getRGB(30, 15));

        JPanel panel = new JPanel();
        panel.add(new JLabel(""));
        // The empty label leaves the centre pixel to the panel's body background.
        assertEquals(new Color(0x33383e).getRGB(), paint(panel, 20, 20).getRGB(10, 10));
    }
}
