/*
 * Builds three custom mouse cursors once, when the class loads, drawing each into an image of the
 * toolkit's preferred cursor size with the hotspot at the image centre. Each shape is drawn twice,
 * a thick black stroke and then a thin white one over it, so it shows on light and dark
 * backgrounds. When headless, when no custom cursor size is offered, or on any exception, the
 * given predefined cursor is returned instead.
 */
package com.ge.med.terra.jami.j3d;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Color;
import java.awt.BasicStroke;
import java.awt.image.BufferedImage;

/**
 * Mouse cursors of the 3D controls, drawn at class load.
 */
public final class CustomCursor {

    private CustomCursor() {
    }

    /** A circular arrow: rotation in the plane. */
    public static final Cursor ROTATION_2D_CURSOR = create("J3D_ROTATION_2D", 0, Cursor.HAND_CURSOR);

    /** A circle with an axis: rotation of the volume. */
    public static final Cursor ROTATION_3D_CURSOR = create("J3D_ROTATION_3D", 1, Cursor.MOVE_CURSOR);

    /** A double arrow: paging through the volume. */
    public static final Cursor PAGE_CURSOR = create("J3D_PAGE", 2, Cursor.N_RESIZE_CURSOR);

    /**
     * shape 0 draws an open arc with a tick, 1 a circle with a flat ellipse inside, and any other
     * value a vertical line with arrowheads at both ends.
     */
    private static Cursor create(String name, int shape, int fallback) {
        try {
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                return Cursor.getPredefinedCursor(fallback);
            }
            Toolkit tk = Toolkit.getDefaultToolkit();
            java.awt.Dimension d = tk.getBestCursorSize(32, 32);
            // getBestCursorSize reports 0 by 0 when the platform has no custom cursors.
            if (d.width <= 0 || d.height <= 0) {
                return Cursor.getPredefinedCursor(fallback);
            }
            BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int c = d.width / 2;
            // A 32 pixel cursor gives centre 16 and radius 10.
            int r = d.width / 3;
            for (int pass = 0; pass < 2; pass++) {
                g.setColor(pass == 0 ? Color.BLACK : Color.WHITE);
                g.setStroke(new BasicStroke(pass == 0 ? 3f : 1f));
                if (shape == 0) {
                    // The arc runs from 30 to 330 degrees, leaving a gap on the right where the
                    // tick at c+r marks the arrowhead.
                    g.drawArc(c - r, c - r, 2 * r, 2 * r, 30, 300);
                    g.drawLine(c + r, c - 2, c + r - 4, c - 6);
                } else if (shape == 1) {
                    g.drawOval(c - r, c - r, 2 * r, 2 * r);
                    g.drawOval(c - r, c - r / 3, 2 * r, 2 * r / 3);
                } else {
                    g.drawLine(c, c - r, c, c + r);
                    g.drawLine(c - 4, c - r + 4, c, c - r);
                    g.drawLine(c + 4, c - r + 4, c, c - r);
                    g.drawLine(c - 4, c + r - 4, c, c + r);
                    g.drawLine(c + 4, c + r - 4, c, c + r);
                }
            }
            g.dispose();
            Image im = img;
            return tk.createCustomCursor(im, new Point(c, c), name);
        } catch (Exception e) {
            return Cursor.getPredefinedCursor(fallback);
        }
    }
}
