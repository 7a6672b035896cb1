package com.ge.med.terra.xpv.mouseController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * The cursors of the mouse modes, drawn as white outlines on black (black shadow) so they show on
 * any image. Where custom cursors cannot be made (no display) the nearest standard cursor is used.
 */
public final class CustomCursor {

    /** Paging: up and down arrows. */
    public static final Cursor PAGE_CURSOR = make("page", Cursor.N_RESIZE_CURSOR);
    /** Panning: four arrows. */
    public static final Cursor PAN_CURSOR = make("pan", Cursor.MOVE_CURSOR);
    /** Zooming: a magnifier. */
    public static final Cursor ZOOM_CURSOR = make("zoom", Cursor.CROSSHAIR_CURSOR);
    /** Windowing: a half dark, half light disc. */
    public static final Cursor WL_CURSOR = make("wl", Cursor.HAND_CURSOR);
    /** 3D rotation: a circular arrow around a dot. */
    public static final Cursor ROTATION_3D_CURSOR = make("rot3d", Cursor.MOVE_CURSOR);

    private CustomCursor() {
    }

    private static Cursor make(String name, int fallback) {
        // Custom cursors cannot be made without a display, so use the standard cursor.
        if (GraphicsEnvironment.isHeadless()) {
            return Cursor.getPredefinedCursor(fallback);
        }
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension d = tk.getBestCursorSize(32, 32);
            // A size of 0x0 means the platform has no custom cursors.
            if (d.width <= 0 || d.height <= 0) {
                return Cursor.getPredefinedCursor(fallback);
            }
            BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Scales the 32-unit figure to the smaller side of the best size. At 64x64, s = 2.
            double s = Math.min(d.width, d.height) / 32.0;
            g.scale(s, s);
            // black shadow first, then the white figure
            g.setColor(Color.black);
            // The shadow stroke is 2 wider than the white one, leaving a black rim of about 1
            // pixel on each side.
            g.setStroke(new BasicStroke(4f));
            draw(g, name);
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(2f));
            draw(g, name);
            g.dispose();
            // The hotspot is the centre of the image.
            return tk.createCustomCursor(img, new Point(d.width / 2, d.height / 2), name);
        } catch (RuntimeException ex) {
            return Cursor.getPredefinedCursor(fallback);
        }
    }

    /** Draws the figure of a cursor in a 32x32 box centred on (16,16). */
    private static void draw(Graphics2D g, String name) {
        if (name.equals("page")) {
            g.drawLine(16, 4, 16, 28);
            g.drawLine(16, 4, 11, 9);
            g.drawLine(16, 4, 21, 9);
            g.drawLine(16, 28, 11, 23);
            g.drawLine(16, 28, 21, 23);
        } else if (name.equals("pan")) {
            g.drawLine(16, 4, 16, 28);
            g.drawLine(4, 16, 28, 16);
            g.drawLine(16, 4, 12, 8);
            g.drawLine(16, 4, 20, 8);
            g.drawLine(16, 28, 12, 24);
            g.drawLine(16, 28, 20, 24);
            g.drawLine(4, 16, 8, 12);
            g.drawLine(4, 16, 8, 20);
            g.drawLine(28, 16, 24, 12);
            g.drawLine(28, 16, 24, 20);
        } else if (name.equals("zoom")) {
            g.drawOval(6, 6, 14, 14);
            g.drawLine(19, 19, 27, 27);
            g.drawLine(10, 13, 16, 13);
            g.drawLine(13, 10, 13, 16);
        } else if (name.equals("wl")) {
            g.drawOval(6, 6, 20, 20);
            // The white pass fills the same left half (from 90° over 180°), so the black fill
            // shows only as the shadow edge.
            g.fillArc(6, 6, 20, 20, 90, 180);
        } else {
            g.drawArc(6, 6, 20, 20, 30, 300);
            g.drawLine(26, 10, 26, 4);
            g.drawLine(26, 10, 20, 10);
            g.fillOval(14, 14, 4, 4);
        }
    }
}
