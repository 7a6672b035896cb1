/*
 * Styles a JTable from CSS by giving each painted cell an emulated DOM path of td, tr, tbody and
 * table. installUI swaps in a renderer pane whose paintComponent tags each renderer with client
 * properties. It also sets the hover and active state of the shared row just before each cell is
 * drawn, so each cell reads the state of its own row. A mouse adapter keeps the row under the
 * pointer in mouseRow_ and repaints the old and new rows when it changes. When the table's border
 * is a CSSBorder, paint draws through an off-screen buffer and getPreferredSize applies CSS sizes.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * One delegate serves one table; the component given to createUI is stored and later asserted to
 * be the one installed, painted and measured.
 */
public class CSSTableUI extends BasicTableUI {
    private final static Logger LOGGER = Logger.getLogger(CSSTableUI.class.getName());

    /**
     * Returns a new CSSTableUI. One delegate is allocated per JTable.
     *
     * @return a new CSSTableUI object
     */
    public static ComponentUI createUI(JComponent c) {
        assert (c instanceof JTable);
        LOGGER.entering(CSSTableUI.class.getName(), "createUI");
        return new CSSTableUI(c);
    }

    /**
     * The table this delegate serves; the mouse adapter and the renderer pane read it because
     * their callbacks get no table argument.
     */
    final private JComponent component_;

    protected CSSTableUI(JComponent c) {
        component_ = c;
    }

    /**
     * Emulated ancestors of each cell: tr_ is the parent of every td, tbody_ the parent of tr_,
     * and table_ the parent of tbody_. They are never displayed and only carry client properties
     * for the CSS lookup.
     */
    private JComponent table_ = new JComponent() {};
    private JComponent tbody_ = new JComponent() {};
    private JComponent tr_ = new JComponent() {};
    /**
     * One border instance is shared by every renderer painted through this table.
     */
    private CSSBorder border_ = new CSSBorder();
    /**
     * Row under the mouse pointer, or -1 when there is none; the renderer pane compares each
     * painted row against it to set hover.
     */
    private int mouseRow_ = -1;

    private MouseAdapter mouseAdapter_ = new MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent me) {
            JTable table = (JTable) component_;
            int mouseRow = table.rowAtPoint(me.getPoint());
            if (mouseRow != mouseRow_) {
                int columns = table.getColumnCount();
                // When the pointer has left all rows, the rectangle falls back to the old row. A
                // column index equal to the column count lies past the last column, so its
                // rectangle starts at the table's right edge. Its union with column 0 of the other
                // row spans both rows across the full width. Example: moving from row 2 to row 5
                // repaints the band from row 2 through row 5.
                Rectangle dirty = table.getCellRect(mouseRow != -1 ? mouseRow : mouseRow_, columns, true);
                dirty = dirty.union(table.getCellRect(mouseRow_ != -1 ? mouseRow_ : mouseRow, 0, true));
                // This is updated before the repaint so the repainted rows see the new hover row.
                mouseRow_ = mouseRow;
                component_.repaint(dirty);
            }
        }

        @Override
        public void mouseExited(MouseEvent me) {
            // This uses the table field inherited from BasicTableUI and clears hover on the last
            // row when the pointer leaves the table.
            if (mouseRow_ != -1) {
                int columns = table.getColumnCount();
                Rectangle dirty = table.getCellRect(mouseRow_, columns, true);
                dirty = dirty.union(table.getCellRect(mouseRow_, 0, true));
                mouseRow_ = -1;
                component_.repaint(dirty);
            }
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            JTable table = (JTable) component_;
            // Same as mouseMoved, so a drag whose release lands on another row still moves the
            // hover row.
            int mouseRow = table.rowAtPoint(me.getPoint());
            if (mouseRow != mouseRow_) {
                int columns = table.getColumnCount();
                Rectangle dirty = table.getCellRect(mouseRow != -1 ? mouseRow : mouseRow_, columns, true);
                dirty = dirty.union(table.getCellRect(mouseRow_ != -1 ? mouseRow_ : mouseRow, 0, true));
                mouseRow_ = mouseRow;
                component_.repaint(dirty);
            }
        }
    };

    /**
     * Removes the mouse listeners installed by this delegate, then uninstalls the UI.
     *
     * @param c the {@link JComponent}
     */
    @Override
    public void uninstallUI(final JComponent c) {
        LOGGER.entering(CSSTableUI.class.getName(), "uninstallUI");
        // Removes the same adapter instance that installUI added.
        c.removeMouseListener(mouseAdapter_);
        c.removeMouseMotionListener(mouseAdapter_);
        super.uninstallUI(c);
    }

    /**
     * Installs the UI, a CSS-aware renderer pane and the mouse listeners on the table.
     *
     * @param c the {@link JComponent}
     */
    @Override
    public void installUI(final JComponent c) {
        assert (c == component_);
        LOGGER.entering(CSSTableUI.class.getName(), "createUI");
        super.installUI(c);
        // replace the renderer pane with one that annotates each cell with CSS data
        c.remove(rendererPane);
        rendererPane = new CellRendererPane() {
            @Override
            // intercept to annotate element with css data
            public void paintComponent(Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate) {
                // Parents, sizes and optionally validates the renderer as the base paintComponent
                // does, so it is set up before being annotated.
                if (c instanceof JComponent) {
                    if (c.getParent() != this) {
                        this.add(c);
                    }
                    c.setBounds(x, y, w, h);
                    if (shouldValidate) {
                        c.validate();
                    }
                    JComponent jc = (JComponent) c;
                    // The renderer gets the shared border and no opaque fill, so the CSS
                    // backgrounds of the td and tr can show through.
                    jc.setOpaque(false);
                    jc.setBorder(border_);
                    jc.putClientProperty("css_class", "");
                    jc.putClientProperty("css_element", "td");
                    jc.putClientProperty("css_parent", tr_);

                    JTable t = (JTable) component_;
                    // The row is looked up from the cell's top-left corner, which the pane
                    // receives in table coordinates.
                    int row = t.rowAtPoint(new Point(x, y));
                    boolean selected = t.isRowSelected(row);
                    boolean rollover = row == mouseRow_;

                    // tr_ is shared by all cells, so its hover and active state must be set for
                    // this cell's row right before painting; a cell painted later in another row
                    // overwrites it.
                    tr_.putClientProperty("css_hover", rollover);
                    tr_.putClientProperty("css_class",
                            Boolean.valueOf(selected).booleanValue() ? "active" : "");

                    // The key ties this pane, this renderer, the row state and the cell size
                    // together. For example, a selected, non-hover 120x34 cell ends in
                    // true|false|120x34, so cached CSS results differ whenever any of these
                    // change.
                    final String cacheKey = "" +
                            System.identityHashCode(this) + '|' + System.identityHashCode(jc) + '|' +
                            selected + '|' + rollover + '|' +
                            w + 'x' + h;
                    jc.putClientProperty("css_cacheKey", cacheKey);
                }
                super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
                // cache key is transient, for the duration of this paintComponent() call
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    jc.putClientProperty("css_cacheKey", null);
                }
            }
        };
        c.add(rendererPane);
        // These listeners stay until uninstallUI removes them.
        c.addMouseListener(mouseAdapter_);
        c.addMouseMotionListener(mouseAdapter_);

        // mark up emulated DOM hierarchy
        if (c.getClientProperty("css_element") == null) {
            c.putClientProperty("css_element", "table");
        }
        if (c.getClientProperty("css_class") == null) {
            c.putClientProperty("css_class", "table table-hover");
        }
        tr_.putClientProperty("css_element", "tr");
        tr_.putClientProperty("css_parent", tbody_);
        tbody_.putClientProperty("css_element", "tbody");
        tbody_.putClientProperty("css_parent", table_);
        // table_ copies the table's class and element once at install, so later changes on the
        // table itself are not mirrored here.
        table_.putClientProperty("css_class", c.getClientProperty("css_class"));
        table_.putClientProperty("css_element", c.getClientProperty("css_element"));

        // configure look and feel attributes of the table itself
        c.setOpaque(false);
        JTable table = (JTable) c;
        // Fixed 34-pixel rows and row-only selection, with no grid lines or spacing, so each row
        // paints as one continuous block.
        table.setRowHeight(34);
        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(true);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
    }

    /**
     * Paints the table, with its CSS background when it has a CSS border.
     *
     * @param g the {@link Graphics} context in which to paint
     * @param c the {@link JComponent}
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        assert (c == component_);
        Border b = c.getBorder();
        if (b instanceof CSSBorder) {
            BackgroundInfo i = CSS.getInfo(c);
            Background.updateComponentProperties(c, i);
            // The background goes into a buffer the size of the table, and the table's own
            // painting goes on top in the same buffer. The result is then copied to g with the CSS
            // opacity and the buffer is handed back.
            BufferedImage bi = Background.getBuffer(c.getSize());
            Graphics2D g2 = bi.createGraphics();
            Background.paintBackgroundToBuffer(g2, c, i, (CSSBorder) b);
            g2.setFont(c.getFont());
            Background.addFontRenderingHints(g2, c);
            super.paint(g2, c);
            Background.paintFromBuffer(g, bi, i.opacity);
            Background.recycleBuffer(bi);
        } else {
            super.paint(g, c);
        }
    }

    /**
     * Returns the preferred size of the table, using the CSS size where one is set.
     *
     * @param c the {@link JComponent}
     * @return a {@link Dimension} object containing the preferred width and
     * height of the table
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        assert (c == component_);
        final Dimension size;
        Border b = c.getBorder();
        if (b instanceof CSSBorder) {
            BackgroundInfo i = CSS.getInfo(c);
            Background.updateComponentProperties(c, i);
            size = super.getPreferredSize(c);
            Insets in = b.getBorderInsets(c);
            // A positive CSS width or height replaces the computed value, plus the border insets:
            // a width of 300 with left and right insets of 6 gives 312. Zero or less keeps the
            // base value.
            if (i.size.width > 0) {
                size.width = in.left + in.right + i.size.width;
            }
            if (i.size.height > 0) {
                size.height = in.top + in.bottom + i.size.height;
            }
        } else {
            size = super.getPreferredSize(c);
        }
        return size;
    }
}
