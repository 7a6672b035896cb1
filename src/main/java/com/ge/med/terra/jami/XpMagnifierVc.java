/*
 * Draws an enlarged view of a medical image component around the mouse while a chosen button is
 * held. The mouse adapter stores the press point in center and moves it on drag, release clears
 * it, and each change repaints. paintComponent renders the image component into an offscreen RGB
 * buffer. It then scales a source box half the lens size, centred on the mouse, into the full lens
 * box with bilinear interpolation and outlines it in white. Nothing is drawn while center is null.
 */
package com.ge.med.terra.jami;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.event.MouseInputAdapter;

/**
 * A magnifying glass over a medical image view: while the chosen mouse button is held, a
 * w x h window around the mouse shows the image enlarged twice.
 */
public class XpMagnifierVc extends XpVisualComponent {

    private static final double FACTOR = 2.0;
    private final XpMedicalImage2DVc mivc;
    private final double lensW;
    private final double lensH;
    /**
     * Left button by default; any InputEvent button mask can be set.
     */
    private int mouseMask = MouseEvent.BUTTON1_MASK;
    private Point2D center = null;

    public XpMagnifierVc(XpMedicalImage2DVc mivc, double w, double h) {
        this.mivc = mivc;
        this.lensW = w;
        this.lensH = h;
        MouseInputAdapter mia = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only a press carrying a mask bit starts the lens; drags move it only while one
                // is active.
                if ((e.getModifiers() & mouseMask) != 0) {
                    center = e.getPoint();
                    repaint();
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (center != null) {
                    center = e.getPoint();
                    repaint();
                }
            }

            // A release of any button ends the lens.
            public void mouseReleased(MouseEvent e) {
                center = null;
                repaint();
            }
        };
        addMouseListener(mia);
        addMouseMotionListener(mia);
    }

    /** The button (InputEvent mask) that shows the lens. */
    public void setMouseMask(int mask) {
        mouseMask = mask;
    }

    public boolean contains(int x, int y) {
        return false;
    }

    protected void paintComponent(Graphics g) {
        if (center == null) {
            return;
        }
        XpImage2DVc ivc = mivc.getImageVc();
        int w = ivc.getWidth(), h = ivc.getHeight();
        // A BufferedImage cannot be created with a zero size, so painting stops.
        if (w <= 0 || h <= 0) {
            return;
        }
        BufferedImage view = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D vg = view.createGraphics();
        ivc.paint(vg);
        vg.dispose();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Example: a 100x80 lens at (200,150) covers (150,110)-(250,190). The source box is 50x40
        // from (175,130), so it is drawn at twice its size.
        int lx = (int) (center.getX() - lensW / 2), ly = (int) (center.getY() - lensH / 2);
        double sw = lensW / FACTOR, sh = lensH / FACTOR;
        int sx = (int) (center.getX() - sw / 2), sy = (int) (center.getY() - sh / 2);
        g2.drawImage(view, lx, ly, lx + (int) lensW, ly + (int) lensH, sx, sy, sx + (int) sw, sy + (int) sh, null);
        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(1));
        g2.drawRect(lx, ly, (int) lensW, (int) lensH);
        g2.dispose();
    }
}
