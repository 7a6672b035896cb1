/*
 * Draws a centimetre ruler along one edge of the component. It maps the image origin and a point
 * 10 mm away through the component's transform, and takes the distance between them as the
 * on-screen length of one centimetre. It then lays ticks at that spacing, symmetric about the
 * component's centre. Nothing is drawn without a frame, or when a centimetre is under 3 display
 * pixels.
 */
package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A ruler along an edge of the image view (orientation 1 horizontal at the bottom, 0 vertical
 * at the right) with a tick every centimetre of the image (from its pixel spacing), longer
 * every 5 cm.
 */
public class XpTickMarkRuler extends XpVisualComponent {

    /**
     * Values for the constructor's orientation argument; any value other than HORIZONTAL paints
     * the vertical ruler.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 0;
    private final int orientation;

    public XpTickMarkRuler(int orientation) {
        this.orientation = orientation;
        setForeground(Color.WHITE);
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns false for every point, so hit tests never pick this component.
     */
    public boolean contains(int x, int y) {
        return false;
    }

    protected void paintComponent(Graphics g) {
        XpImage img = getFrame();
        if (img == null) {
            return;
        }
        CTransform i2d = getTransform((byte) 0, (byte) 1);
        // A non-positive spacing falls back to 1, so the division below never divides by zero; the
        // ruler then treats 10 image pixels as a centimetre.
        double px = img.getPixelDimensionX() > 0 ? img.getPixelDimensionX() : 1;
        double py = img.getPixelDimensionY() > 0 ? img.getPixelDimensionY() : 1;
        // display pixels per 10 mm along image x and y
        CPoint o = new CPoint(0, 0, 0, (byte) 0), ex = new CPoint(10 / px, 0, 0, (byte) 0), ey = new CPoint(0, 10 / py, 0, (byte) 0);
        i2d.transform(o);
        i2d.transform(ex);
        i2d.transform(ey);
        // Example: pixel spacing 0.5 mm puts ex at x = 20; if the transform doubles lengths, cm =
        // 40 display pixels.
        double cm = (orientation == HORIZONTAL) ? Math.hypot(ex.x - o.x, ex.y - o.y) : Math.hypot(ey.x - o.x, ey.y - o.y);
        if (cm < 3) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getForeground());
        int w = getWidth(), h = getHeight();
        int margin = 6;
        if (orientation == HORIZONTAL) {
            int y = h - margin;
            // Example: w = 400, margin 6, cm = 40: floor(194 / 40) = 4, so start = 200 - 160 = 40
            // and the line runs from 40 to 360.
            double start = w / 2.0 - Math.floor((w / 2.0 - margin) / cm) * cm;
            g2.drawLine((int) start, y, (int) (w - start), y);
            int k = 0;
            // The +0.5 keeps the tick at w - start despite rounding. With the numbers above, ticks
            // fall at 40, 80 … 360, and k = 0 and k = 5 are the long ones.
            for (double x = start; x <= w - start + 0.5; x += cm, k++) {
                g2.drawLine((int) x, y, (int) x, y - (k % 5 == 0 ? 8 : 4));
            }
        } else {
            int x = w - margin;
            double start = h / 2.0 - Math.floor((h / 2.0 - margin) / cm) * cm;
            g2.drawLine(x, (int) start, x, (int) (h - start));
            int k = 0;
            for (double y = start; y <= h - start + 0.5; y += cm, k++) {
                g2.drawLine(x, (int) y, x - (k % 5 == 0 ? 8 : 4), (int) y);
            }
        }
    }
}
