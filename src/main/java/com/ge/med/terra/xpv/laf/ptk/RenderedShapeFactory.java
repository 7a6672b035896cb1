package com.ge.med.terra.xpv.laf.ptk;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Renders shapes (arrows, button faces) into images: the shape filled with the interior colour on
 * the exterior colour, its edge shaded by an EdgeProfile, anti-aliased.
 */
public final class RenderedShapeFactory {

    private RenderedShapeFactory() {
    }

    /**
     * @param size size of the image.
     * @param shape the shape, in image coordinates.
     * @param profile shading of the shape's edge; null for none.
     * @param interior colour inside the shape.
     * @param exterior colour outside the shape (may be transparent).
     * @param cutout an area left in the exterior colour; null for none.
     * @return the rendered image.
     */
    public static Image getRenderedShape(Dimension size, Shape shape, EdgeProfile profile, Color interior, Color exterior, Rectangle cutout) {
        // BufferedImage rejects a width or height of zero or less, so an empty size gives a 1x1
        // image.
        int w = Math.max(1, size.width);
        int h = Math.max(1, size.height);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Src writes the exterior colour exactly as given, alpha included. A null exterior gives
        // fully transparent pixels.
        g.setComposite(AlphaComposite.Src);
        g.setColor(exterior != null ? exterior : new Color(0, true));
        g.fillRect(0, 0, w, h);
        g.setComposite(AlphaComposite.SrcOver);
        if (interior != null && shape != null) {
            g.setColor(interior);
            g.fill(shape);
            if (profile != null && profile.getWidth() > 0) {
                // The clip keeps only the inner half of each stroke, so the shading never spills
                // onto the exterior.
                g.setClip(shape);
                int steps = (int) Math.ceil(profile.getWidth());
                // Widest stroke first: a stroke of width 2(i+1) reaches i+1 pixels inward, and
                // each narrower one paints over the band nearer the edge. A width of 2.3 gives 3
                // steps, with strokes 6, 4, then 2.
                for (int i = steps - 1; i >= 0; i--) {
                    g.setColor(shade(interior, profile.getShade(i)));
                    g.setStroke(new BasicStroke(2f * (i + 1)));
                    g.draw(shape);
                }
                g.setClip(null);
            }
        }
        if (cutout != null) {
            // Src puts the exterior colour back inside the cutout, replacing any shape pixels
            // there.
            g.setComposite(AlphaComposite.Src);
            g.setColor(exterior != null ? exterior : new Color(0, true));
            g.fill(cutout);
        }
        g.dispose();
        return img;
    }

    /** @return c lightened (s &gt; 0) or darkened (s &lt; 0) by the fraction s. */
    private static Color shade(Color c, double s) {
        int r = c.getRed();
        int gr = c.getGreen();
        int b = c.getBlue();
        // Color rejects components outside 0..255, so s must lie in -1..1. For example, r = 100
        // and s = 0.5 give 100 + 77 = 177.
        if (s >= 0) {
            r += (int) ((255 - r) * s);
            gr += (int) ((255 - gr) * s);
            b += (int) ((255 - b) * s);
        } else {
            r += (int) (r * s);
            gr += (int) (gr * s);
            b += (int) (b * s);
        }
        return new Color(r, gr, b, c.getAlpha());
    }
}
