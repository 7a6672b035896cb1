package com.ge.med.terra.xpv.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * The arrangement of the ports of a screen, also shown as a small icon of its cells.
 * <p>
 * The layout string is "CxR" for a grid of C columns and R rows filled row by row (e.g. "2x1" is
 * two ports side by side), optionally followed by ":" and the cells as "x,y,w,h" in grid units
 * separated by ";" (e.g. "2x2:0,0,1,2;1,0,1,1;1,1,1,1" is one tall port on the left and two on the
 * right). Children of the container past the number of cells get no area.
 */
public class XPscreenLayout implements LayoutManager, Icon {

    private static final int ICON_WIDTH = 32;
    private static final int ICON_HEIGHT = 24;

    private final String layoutString;
    private final int cols;
    private final int rows;
    /** Cells in grid units. */
    private final Rectangle2D.Double[] cells;

    /**
     * @param layoutString "CxR" or "CxR:x,y,w,h;..." as described for the class.
     * @throws IllegalArgumentException when the string does not describe a layout.
     */
    public XPscreenLayout(String layoutString) {
        if (layoutString == null) {
            throw new IllegalArgumentException("null layout");
        }
        // Lower case lets "2X1" parse like "2x1"; the stored string keeps the caller's case.
        String s = layoutString.trim().toLowerCase();
        String name = s;
        String cellSpec = null;
        int colon = s.indexOf(':');
        if (colon >= 0) {
            name = s.substring(0, colon).trim();
            cellSpec = s.substring(colon + 1).trim();
        }
        // "2x" gives one part, so cr[1] throws; that and a non-number are both caught below and
        // reported as IllegalArgumentException.
        String[] cr = name.split("x");
        try {
            cols = Integer.parseInt(cr[0].trim());
            rows = Integer.parseInt(cr[1].trim());
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("Bad layout \"" + layoutString + "\"", ex);
        }
        // Checked after parsing, so "2x1x3" parses two numbers and is still rejected for having
        // three parts.
        if (cols < 1 || rows < 1 || cr.length != 2) {
            throw new IllegalArgumentException("Bad layout \"" + layoutString + "\"");
        }
        List<Rectangle2D.Double> list = new ArrayList<Rectangle2D.Double>();
        // "2x1:" with nothing after the colon gives the plain grid.
        if (cellSpec == null || cellSpec.isEmpty()) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Cell index is r * cols + c, so in "2x2" cell 2 is the left port of the
                    // second row.
                    list.add(new Rectangle2D.Double(c, r, 1, 1));
                }
            }
        } else {
            // A trailing ";" is dropped by split, but an empty cell between two ";" has one field
            // and is rejected.
            for (String cell : cellSpec.split(";")) {
                String[] v = cell.split(",");
                if (v.length != 4) {
                    throw new IllegalArgumentException("Bad cell \"" + cell + "\" in layout \"" + layoutString + "\"");
                }
                try {
                    list.add(new Rectangle2D.Double(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()),
                            Double.parseDouble(v[2].trim()), Double.parseDouble(v[3].trim())));
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Bad cell \"" + cell + "\" in layout \"" + layoutString + "\"", ex);
                }
            }
        }
        this.cells = list.toArray(new Rectangle2D.Double[0]);
        // Kept as given (only trimmed), not in the lower case used for parsing.
        this.layoutString = layoutString.trim();
    }

    /** @return one port filling the screen. */
    public static XPscreenLayout layout1x1() {
        return new XPscreenLayout("1x1");
    }

    /** @return two ports side by side. */
    public static XPscreenLayout layout2x1() {
        return new XPscreenLayout("2x1");
    }

    /**
     * @return the name part ("CxR") of a layout string.
     */
    public static String getLayoutName(String layoutString) {
        if (layoutString == null) {
            return null;
        }
        int colon = layoutString.indexOf(':');
        return (colon >= 0 ? layoutString.substring(0, colon) : layoutString).trim();
    }

    public int getNoOfPorts() {
        return cells.length;
    }

    public String getLayoutString() {
        return layoutString;
    }

    public String toString() {
        return layoutString;
    }

    // LayoutManager

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        // 256 pixels per grid unit, e.g. "2x1" with no insets prefers 512 x 256.
        return new Dimension(256 * cols + in.left + in.right, 256 * rows + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        // One pixel per grid unit.
        return new Dimension(cols + in.left + in.right, rows + in.top + in.bottom);
    }

    /**
     * Gives child i the area of cell i; children past the cells get an empty area.
     */
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        double w = parent.getWidth() - (in.left + in.right);
        double h = parent.getHeight() - (in.top + in.bottom);
        // Cell edges are rounded from absolute positions so neighbouring cells share an edge with
        // no gap or overlap, e.g. width 100 and 3 columns give edges 0, 33, 67, 100 and widths 33,
        // 34, 33.
        double cw = w / cols;
        double ch = h / rows;
        int n = parent.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component c = parent.getComponent(i);
            if (i < cells.length) {
                Rectangle2D.Double r = cells[i];
                int x0 = in.left + (int) Math.round(r.x * cw);
                int y0 = in.top + (int) Math.round(r.y * ch);
                int x1 = in.left + (int) Math.round((r.x + r.width) * cw);
                int y1 = in.top + (int) Math.round((r.y + r.height) * ch);
                c.setBounds(x0, y0, x1 - x0, y1 - y0);
            } else {
                // Zero size so a child without a cell is not shown.
                c.setBounds(0, 0, 0, 0);
            }
        }
    }

    // Icon

    public int getIconWidth() {
        return ICON_WIDTH;
    }

    public int getIconHeight() {
        return ICON_HEIGHT;
    }

    /**
     * Draws the cells as outlined rectangles in the component's foreground colour.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // White when there is no component or it has no foreground.
        Color fg = (c != null && c.getForeground() != null) ? c.getForeground() : Color.white;
        g.setColor(fg);
        // One less than the icon size because drawRect covers width + 1 pixels; the far edge then
        // lands on pixel 31 of 32 (23 of 24).
        double cw = (double) (ICON_WIDTH - 1) / cols;
        double ch = (double) (ICON_HEIGHT - 1) / rows;
        for (Rectangle2D.Double r : cells) {
            int x0 = x + (int) Math.round(r.x * cw);
            int y0 = y + (int) Math.round(r.y * ch);
            int x1 = x + (int) Math.round((r.x + r.width) * cw);
            int y1 = y + (int) Math.round((r.y + r.height) * ch);
            g.drawRect(x0, y0, x1 - x0, y1 - y0);
        }
    }
}
