package com.ge.med.terra.xpv.laf.ptk;

import com.ge.med.terra.xpv.laf.AbstractNumberedThumSliderUI;
import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.laf.PtkColors;
import com.ge.med.terra.xpv.laf.Title;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Borders and delegates of the PTK (CUI) look: bevelled button borders drawn in the PtkColors
 * palette (P1 light edge, P4 dark edge, P9 line), title borders and a numbered slider thumb.
 */
public final class PtkUtils {

    /**
     * Used only to ask borders for their insets.
     */
    private static final Component DUMMY = new JLabel();

    private PtkUtils() {
    }

    /**
     * The fallback is used when the palette has no such colour.
     */
    private static Color color(String name, Color def) {
        Color c = PtkColors.getColor(name);
        return (c != null) ? c : def;
    }

    /**
     * A button border: a bevel on the given sides (light top and left, dark bottom and right) and
     * a 1 pixel separator line on the others, so that buttons of a group share their inner edges.
     * One pixel of shadow on each bevelled side is soft (see getSoftInsets).
     */
    static class PtkButtonBorder extends AbstractBorder {
        private static final long serialVersionUID = 1L;
        final boolean top_;
        final boolean left_;
        final boolean bottom_;
        final boolean right_;
        final boolean line_;

        PtkButtonBorder(boolean top, boolean left, boolean bottom, boolean right, boolean line) {
            top_ = top;
            left_ = left;
            bottom_ = bottom;
            right_ = right;
            line_ = line;
        }

        public Insets getBorderInsets(Component c, Insets insets) {
            // 2 pixels on a bevelled side (line and bevel), 1 on the others (line only); without
            // the outer line that pixel is left unpainted.
            insets.top = top_ ? 2 : 1;
            insets.left = left_ ? 2 : 1;
            insets.bottom = bottom_ ? 2 : 1;
            insets.right = right_ ? 2 : 1;
            return insets;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Color light = color("P1", Color.white);
            Color dark = color("P4", Color.gray);
            Color line = color("P9", Color.darkGray);
            Color old = g.getColor();
            // outer line on all sides when shown
            if (line_) {
                g.setColor(line);
                // w - 1 and h - 1 because drawRect covers width + 1 pixels; the line fills exactly
                // w x h.
                g.drawRect(x, y, w - 1, h - 1);
            }
            g.setColor(light);
            // The bevel lies one pixel inside the outer line.
            if (top_) g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
            if (left_) g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            // Dark is drawn after light, so it takes the corner pixels where the bevels meet.
            g.setColor(dark);
            if (bottom_) g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
            if (right_) g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
            // The caller's colour is restored for whatever paints after the border.
            g.setColor(old);
        }

        Insets getSoftInsets() {
            // One pixel on each bevelled side, none elsewhere.
            return new Insets(top_ ? 1 : 0, left_ ? 1 : 0, bottom_ ? 1 : 0, right_ ? 1 : 0);
        }
    }

    public static Border createPtkButtonBorder(boolean top, boolean left, boolean bottom, boolean right) {
        return new PtkButtonBorder(top, left, bottom, right, true);
    }

    /** A button border bevelled on all sides. */
    public static Border createPtkButtonBorder1() {
        return new PtkButtonBorder(true, true, true, true, true);
    }

    public static Border createRaisedBorder() {
        return BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED, color("P1", Color.white), color("P4", Color.gray));
    }

    public static Border createLoweredBorder() {
        return BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED, color("P1", Color.white), color("P4", Color.gray));
    }

    /** A tool button border: bevelled, without the outer line. */
    public static Border createToolButtonBorder() {
        return new PtkButtonBorder(true, true, true, true, false);
    }

    public static Border createCuiInternalBorder() {
        return new EmptyBorder(2, 2, 2, 2);
    }

    /**
     * @return a tabbed pane delegate without the content border.
     */
    public static TabbedPaneUI createBorderlessTabbedPaneUI() {
        return new BasicTabbedPaneUI() {
            // Zero insets so the tab content fills the pane.
            protected Insets getContentBorderInsets(int tabPlacement) {
                return new Insets(0, 0, 0, 0);
            }

            protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
            }
        };
    }

    /**
     * @param side SwingConstants.TOP, LEFT, BOTTOM or RIGHT.
     * @return a border bevelled on that side only.
     */
    public static Border createSideBorder(int side) {
        // Any other value bevels no side, leaving 1 pixel insets all round.
        return new PtkButtonBorder(side == SwingConstants.TOP, side == SwingConstants.LEFT,
                side == SwingConstants.BOTTOM, side == SwingConstants.RIGHT, false);
    }

    public static String getRowColComboUIClassName() {
        return CuiComboBoxUI.class.getName();
    }

    public static AbstractNumberedThumSliderUI createNumberThumbSliderUI() {
        return new LafUtils.DefaultNumberedThumbSliderUI();
    }

    /**
     * Borders of the two parts (button, arrow) of palette combo buttons, index [part][line]: part 0
     * is the left (button) part, 1 the right (arrow) part; line 1 has the outer line, 0 not.
     *
     * @param cbb true when the two parts are framed as one box (no line between them).
     */
    public static Border[][] getPtkStaticBorder(boolean cbb) {
        Border[][] b = new Border[2][2];
        for (int line = 0; line < 2; line++) {
            // With cbb the inner sides (right of the button, left of the arrow) lose their bevel,
            // so the two parts read as one box.
            b[0][line] = new PtkButtonBorder(true, true, true, !cbb, line == 1);
            b[1][line] = new PtkButtonBorder(true, !cbb, true, true, line == 1);
        }
        return b;
    }

    public static Border getPaletteComboButtonBorder(boolean left, Border[][] staticBorders, boolean borderline) {
        // Without given borders a new set without cbb is made on every call.
        Border[][] b = (staticBorders != null) ? staticBorders : getPtkStaticBorder(false);
        return b[left ? 0 : 1][borderline ? 1 : 0];
    }

    /**
     * A title border whose title colour and text can be changed.
     */
    private static class PtkTitledBorder extends TitledBorder implements Title {
        private static final long serialVersionUID = 1L;

        PtkTitledBorder(Border border, String title, int justification) {
            super(border, title, justification, TitledBorder.DEFAULT_POSITION);
            setTitleColor(color("P10", Color.black));
        }
    }

    public static Title createSubTitleBorder(String name) {
        // A single 1 pixel line above the title.
        return new PtkTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, color("P4", Color.gray)), name, TitledBorder.LEADING);
    }

    /**
     * @param square true for a plain frame, false for a bevelled one.
     * @param alignment the title's justification (TitledBorder.LEFT, CENTER, ...).
     */
    public static Title createTitlePanelBorder(boolean square, int alignment) {
        Border frame = square ? BorderFactory.createLineBorder(color("P9", Color.darkGray)) : createPtkButtonBorder1();
        // The title is empty; it is set later through Title.
        return new PtkTitledBorder(frame, "", alignment);
    }

    /**
     * @return the part of the border's insets that is shadow rather than line (0 for borders other
     *         than the PTK button borders).
     */
    public static Insets getSoftInsets(Border b) {
        // Borders other than the PTK button borders have no soft part.
        if (b instanceof PtkButtonBorder) {
            return ((PtkButtonBorder) b).getSoftInsets();
        }
        return new Insets(0, 0, 0, 0);
    }

    public static int getComboButtonTop(Border b) {
        // No border counts as 0.
        return (b != null) ? b.getBorderInsets(DUMMY).top : 0;
    }

    public static int getComboButtonBottom(Border b) {
        return (b != null) ? b.getBorderInsets(DUMMY).bottom : 0;
    }

    public static int getComboButtonRight(Border b) {
        return (b != null) ? b.getBorderInsets(DUMMY).right : 0;
    }

    public static Border createFrameBorder(int width) {
        return BorderFactory.createLineBorder(color("P10", Color.black), width);
    }

    /**
     * @return a tree cell renderer drawing on the tree's own background.
     */
    public static TreeCellRenderer getTreeCellRenderer() {
        DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
        // No background when not selected, so the tree's own background shows through.
        r.setBackgroundNonSelectionColor(null);
        r.setBackgroundSelectionColor(color("P8", Color.gray));
        r.setBorderSelectionColor(null);
        return r;
    }
}
