package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Paints a component (a port with its images and graphics) into an image of a given size, for
 * printing and saving.
 */
public class XpComponentSave {

    /**
     * The component painted at w x h. type: 4 colour (RGB), 2 8 bit grey, other 16 bit grey.
     * The component gets its old size back afterwards.
     */
    public BufferedImage renderOffscreen(JComponent c, int w, int h, int type) {
        // Sizes are raised to at least 1, since BufferedImage rejects zero or negative sizes.
        w = Math.max(1, w);
        h = Math.max(1, h);
        int biType = (type == 4) ? BufferedImage.TYPE_INT_RGB
                : (type == 2 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_USHORT_GRAY);
        BufferedImage bi = new BufferedImage(w, h, biType);
        Dimension old = c.getSize();
        // The whole tree is laid out at the new size before painting, so children fill the image.
        c.setSize(w, h);
        layoutTree(c);
        Graphics2D g = bi.createGraphics();
        c.paint(g);
        g.dispose();
        // Size and layout are restored after painting, so the component looks as before on screen.
        c.setSize(old);
        layoutTree(c);
        return bi;
    }

    /**
     * doLayout places only direct children; the recursion reaches nested containers.
     */
    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            Container ct = (Container) c;
            ct.doLayout();
            for (Component ch : ct.getComponents()) {
                layoutTree(ch);
            }
        }
    }
}
