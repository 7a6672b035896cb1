package com.ge.med.cse.cvf.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * <p>This border paints a rough line to indicate an "imaging" border. The line is
 * drawn as a series of filled polygons over a light gray band on each edge.</p>
 */
public class ProcessingLineBorder extends AbstractBorder {
    private Color darkGray  = new Color(127, 127, 127);
    private Color lightGray = new Color(192, 192, 192);
    private int  thickness = 2;

    /**
     * Creates a new ProcessingLineBorder object.
     */
    public ProcessingLineBorder() {
        
    }

    /**
     * Creates a new ProcessingLineBorder object.
     *
     * @param  thick  the thickness
     */
    public ProcessingLineBorder(int thick) {
       
        thickness = thick;
    }

    /**
     * setThickness - Executor of this method sets the thickness
     *
     * @param   thick   the thickness
     *
     * @attention  NONE
     */
    public void setThickness(int thick) {
        thickness = thick;
    }

    /**
     * Paints the rough line along all four edges of the given area.
     *
     * @param  c       the component this border is painted for
     * @param  g       the graphics to paint with
     * @param  x       x position of the painted border
     * @param  y       y position of the painted border
     * @param  width   width of the painted border
     * @param  height  height of the painted border
     */
    public void paintBorder(Component c, Graphics g, int x, int y,
                            int width, int height) {
        int[] xpts = new int[4];
        int[] ypts = new int[4];
        boolean smoothRightTopEdge = false;
        boolean smoothLeftBottomEdge = false;
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

        // top edge
        g2.setColor(lightGray);
        g2.fillRect(x, y, width, thickness);
        g2.setColor(darkGray);

        // Teeth repeat every 8 thickness units, each reaching back 4 units, e.g. thickness 2
        // places teeth at x+2, x+18 and so on.
        for (int i = x+thickness; i <= x + width; i += 8 * thickness) {
            xpts[0] = i;

            // A tooth landing exactly on the right corner is flattened, and the right edge then
            // starts its teeth at the top so the corner pattern continues.
            if (i == x + width) {
                smoothRightTopEdge = true;
                xpts[1] = i;
            } else {
                xpts[1] = i + (4 * thickness);
            }

            xpts[2] = i;
            xpts[3] = i - (4 * thickness);
            ypts[1] = ypts[0] = y;
            ypts[2] = ypts[3] = y + thickness;
            g2.fillPolygon(xpts, ypts, 4);
        }

        // left edge
        g2.setColor(lightGray);
        g2.fillRect(x, y+thickness, thickness, height-thickness);
        g2.setColor(darkGray);

        for (int i = y+thickness; i <= y + height; i += 8 * thickness) {
            xpts[0] = x;
            xpts[1] = x + thickness;
            xpts[2] = x + thickness;
            xpts[3] = x;
            ypts[0] = i;
            ypts[1] = i - (4 * thickness);
            ypts[2] = ypts[0];

            // A tooth landing exactly on the bottom corner is flattened, and the bottom edge then
            // starts right after the left band.
            if (i == y + height) {
                smoothLeftBottomEdge = true;
                ypts[3] = i;
            } else {
                ypts[3] = i + (4 * thickness);
            }

            g2.fillPolygon(xpts, ypts, 4);
        }

        // right edge
        g2.setColor(lightGray);
        g2.fillRect(x+width-thickness, y + thickness, thickness, height-thickness);
        g2.setColor(darkGray);

        int i;
        if (smoothRightTopEdge) {
            i = y+thickness;
        } else {
            // Without a top corner tooth, the right edge starts 7 units down so its teeth do not
            // run into the top-edge pattern.
            i = y+(7 * thickness);
        }
        for (; i <= y + height;
                                  i += 8 * thickness) {
            xpts[0] = x + width - thickness;
            xpts[1] = x + width;
            xpts[2] = x + width;
            xpts[3] = x + width - thickness;
            ypts[0] = i;
            ypts[1] = i - (4 * thickness);
            ypts[2] = i;

            if (i == y + height) {
                ypts[3] = i;
            } else {
                ypts[3] = i + (4 * thickness);
            }

            g2.fillPolygon(xpts, ypts, 4);
        }

        // bottom edges
        g2.setColor(lightGray);
        // The bottom band leaves out both side bands, which already cover the corners.
        g2.fillRect(x+thickness, y+height-thickness, width-2*thickness, thickness);
        g2.setColor(darkGray);

        if (smoothLeftBottomEdge) {
            i = x+thickness;
        } else {
            i = x+(8 * thickness);
        }

        for (; i <= x + width -thickness; i += 8 * thickness) {
            xpts[0] = i;
            xpts[1] = i + (4 * thickness);
            xpts[2] = i;

            if (i == x) {
                xpts[3] = i;
            } else {
                xpts[3] = i - (4 * thickness);
            }

            ypts[0] = ypts[1] = y + height - thickness;
            ypts[2] = ypts[3] = y + height;
            g2.fillPolygon(xpts, ypts, 4);
        }
    }

    /**
     * getBorderInsets - Executor of this method returns the insets of this border,
     * no matter who the component is.
     *
     * @param   c  the component for which this border insets value applies.
     *
     * @attention  NONE
     *
     * @return  the insets of the border.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(thickness, thickness, thickness, thickness);
    }

    /**
     * getBorderInsets - Executor of this method reinitializes the insets parameter
     * with this border's current insets.Return the insets instance for reference
     *
     * @param   c  the component for which this border insets value applies.
     *
     * @param     insets    the insets object to fill in
     *
     * @attention  NONE
     *
     * @return  the reference for the insets
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        // All four insets are set to the thickness and the given object is returned.
        insets.bottom = insets.right = insets.top = insets.left = thickness;
        return insets;
    }
}
