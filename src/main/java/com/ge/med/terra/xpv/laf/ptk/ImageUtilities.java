package com.ge.med.terra.xpv.laf.ptk;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads images from the class path.
 */
public final class ImageUtilities {

    private ImageUtilities() {
    }

    /**
     * Loads the image at the class path resource (e.g. "com/ge/med/terra/xpv/cuiIcons/x.gif") and
     * scales it by the factor of the system property "ptk.imageScale" (default 1).
     *
     * @throws IllegalArgumentException when there is no such resource.
     */
    public static Image getScaledImage(String resource) {
        // A class loader path, without a leading "/".
        URL url = ImageUtilities.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("No image resource " + resource);
        }
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        double scale = 1.0;
        try {
            // A value that does not parse counts as 1.
            scale = Double.parseDouble(System.getProperty("ptk.imageScale", "1"));
        } catch (NumberFormatException ex) {
            scale = 1.0;
        }
        // Zero or a negative scale is ignored.
        if (scale == 1.0 || scale <= 0) {
            return img;
        }
        // ImageIcon waits for the image to load, so its size is known here.
        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(img);
        // At least 1 pixel; e.g. 16 pixels at scale 1.5 give 24.
        int w = Math.max(1, (int) Math.round(icon.getIconWidth() * scale));
        int h = Math.max(1, (int) Math.round(icon.getIconHeight() * scale));
        return img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
    }
}
