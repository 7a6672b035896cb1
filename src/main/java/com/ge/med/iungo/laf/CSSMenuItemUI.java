/*
 * A menu item delegate that styles each item as a link inside a CSS dropdown list. Each instance
 * owns two hidden components, li and ulDropdown, chained as the item's parents, so style lookups
 * see an "a" inside an "li" inside a "ul" with classes "dropdown-menu active". paint sets li's
 * class from the button model and stores the looked-up style in info_. The superclass then calls
 * paintBackground, which reads info_, so paint must run before paintBackground does. paintText
 * dims disabled items, and getPreferredSize applies the CSS width and height plus the border
 * insets.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

import sun.swing.SwingUtilities2;

public class CSSMenuItemUI extends BasicMenuItemUI {
    private static final Logger LOGGER = Logger.getLogger(CSSMenuItemUI.class.getName());

    public static ComponentUI createUI(JComponent component) {
        assert (component instanceof JMenuItem);
        LOGGER.entering(CSSMenuItemUI.class.getName(), "createUI");
        return new CSSMenuItemUI(component);
    }

    /**
     * Kept only for the assertion in getPreferredSize.
     */
    private final JComponent component_; 

    protected CSSMenuItemUI(JComponent component) {
        component_ = component;
    }

    // Parent elements of this menu-item: <li> and <ul> menu-items.
    // They are used to emulate a CSS dropdown menu.
    private JComponent li = new JComponent() {
    };
    private JComponent ulDropdown = new JComponent() {
    };
    /**
     * Set by paint and read by paintBackground while super.paint runs. It stays null until the
     * first paint.
     */
    private BackgroundInfo info_; 

    @Override
    public void installUI(JComponent component) {
        JMenuItem menuItem = (JMenuItem) component;

        // Simulate dropdown menu behavior: use (css_class = dropdown-menu active)
        // choice for UL popup menu contents and single CSS class (li) for its items.
        component.putClientProperty("css_element", "a");
        component.putClientProperty("css_parent", li);
        li.putClientProperty("css_element", "li");
        // Starts with no class, which matches the inactive state that paint also uses.
        li.putClientProperty("css_class", "");
        li.putClientProperty("css_parent", ulDropdown);
        ulDropdown.putClientProperty("css_element", "ul");
        ulDropdown.putClientProperty("css_class", "dropdown-menu active");
        // The ul chain ends at whatever parent the item has when installUI runs. This parent is
        // not updated if the item is moved later.
        ulDropdown.putClientProperty("css_parent", menuItem.getParent());

        LOGGER.entering(CSSMenuItemUI.class.getName(), "installUI");
        super.installUI(component);
        component.setBorder(new CSSBorder());
        component.setOpaque(false);
    }

    @Override
    public void paint(Graphics g, JComponent component) {
        // Mark the <li> parent active while the item is armed or its menu is selected.
        ButtonModel model = menuItem.getModel();
        if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) {
            // The class must change before CSS.getInfo below, so the lookup resolves li.active
            // rules for highlighted items.
            li.putClientProperty("css_class", "active");
        } else {
            li.putClientProperty("css_class", "");
        }

        info_ = CSS.getInfo(component);

        Border border = component.getBorder();
        if (border instanceof CSSBorder) {
            Background.updateComponentProperties(component, info_);

            // Paint into an off-screen buffer, then composite it with the CSS opacity.
            BufferedImage bi = Background.getBuffer(component.getSize());
            // As in the menu bar, painting happens into a pooled buffer, which is composited at
            // the CSS opacity and then recycled.
            Graphics2D g2 = bi.createGraphics();
            Background.paintBackgroundToBuffer(g2, component, info_, (CSSBorder) border);
            g2.setFont(component.getFont());
            Background.addFontRenderingHints(g2, component);
            super.paint(g2, component);
            Background.paintFromBuffer(g, bi, info_.opacity);
            Background.recycleBuffer(bi);
        } else {
            super.paint(g, component);
        }
    }

    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        // For compatibility with CSS box model,
        // width and height of paint area should be JMenuItem's size.
        int menuWidth = menuItem.getWidth();
        int menuHeight = menuItem.getHeight();
        // The whole item area from 0,0 is painted with the stored CSS style, ignoring bgColor.
        // This relies on info_ having been set by paint.
        Background.paint(info_, g, 0, 0, menuWidth, menuHeight);
    }

    @Override
    protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) {
        FontMetrics fm = SwingUtilities2.getFontMetrics(menuItem, g);
        int mnemIndex = menuItem.getDisplayedMnemonicIndex();
        g.setColor(menuItem.getForeground());
        if (!menuItem.isEnabled()) {
            // Disabled items are drawn at half alpha.
            Color fg = g.getColor();
            // Halves only the alpha. For example, an opaque foreground with alpha 255 becomes 127,
            // and the RGB values stay the same.
            fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), fg.getAlpha() / 2);
            g.setColor(fg);
        }
        // The baseline is the text rectangle's top plus the font ascent. The mnemonic character at
        // mnemIndex is underlined, or none when the index is -1.
        SwingUtilities2.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex, textRect.x, textRect.y + fm.getAscent());
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        assert(component == component_); 

        Dimension size;
        Border border = component.getBorder();
        if (border instanceof CSSBorder) {
            BackgroundInfo info = CSS.getInfo(component);
            Background.updateComponentProperties(component, info);

            // Unlike the menu bar, this path has no null fallback, because it uses the size
            // computed by the basic menu item delegate directly.
            size = super.getPreferredSize(component);
            Insets in = border.getBorderInsets(component);
            if (info.size.width > 0) {
                // A positive CSS width or height replaces the computed one and adds the border
                // insets. For example, width 120 with insets 5 and 5 gives 130.
                size.width = in.left + in.right + info.size.width;
            }
            if (info.size.height > 0) {
                size.height = in.top + in.bottom + info.size.height;
            }
        } else {
            size = super.getPreferredSize(component);
        }
        return size;
    }
}
