/*
 * Gives a JDesktopPane a CSSBorder, turns off its opacity, and paints and sizes it from CSS. paint
 * renders the border and background into a new ARGB image and lets the basic desktop UI paint on
 * top of it. It then draws the image onto g under an SRC_OVER composite at the CSS opacity and
 * restores the previous composite. getPreferredSize replaces either dimension with the CSS size
 * plus border insets when that size is positive.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicDesktopPaneUI;

public class CSSDesktopPaneUI extends BasicDesktopPaneUI {

    private static final Logger LOGGER = Logger.getLogger(CSSDesktopPaneUI.class.getName());
    private final JComponent component_;

    public static ComponentUI createUI(JComponent component) {
        assert component instanceof JDesktopPane;
        LOGGER.entering(CSSDesktopPaneUI.class.getName(), "createUI");

        return new CSSDesktopPaneUI(component);
    }

    protected CSSDesktopPaneUI(JComponent component) {
        component_ = component;
    }

    @Override
    public void installUI(JComponent component) {
        assert component == component_; // Only sized for its designated UI
        LOGGER.entering(CSSDesktopPaneUI.class.getName(), "installUI");

        super.installUI(component);

        // The border is set after super.installUI so it replaces whatever border that call
        // installed.
        component.setBorder(new CSSBorder());
        component.setOpaque(false);
    }

    @Override
    public void paint(Graphics g, JComponent component) {
        Border border = component.getBorder();
        if (border instanceof CSSBorder) {
            Graphics2D g2 = (Graphics2D) g;
            Composite composite = g2.getComposite();
            BackgroundInfo info = CSS.getInfo(component);

            // A new image sized to the component is allocated on every paint. The BufferedImage
            // constructor rejects a zero width or height.
            BufferedImage bi = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D big = bi.createGraphics();
            big.setClip(new Rectangle(component.getWidth(), component.getHeight()));

            ((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());

            // The composite is set on the target graphics, not on the buffer, so the opacity is
            // applied once when the finished image is drawn.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
            big.setFont(component.getFont());
            // The CSS foreground is copied only when it differs, so an unchanged color does not
            // call setForeground on every paint.
            if (info.foreground != null && !info.foreground.equals(component.getForeground())) {
                component.setForeground(info.foreground);
            }

            super.paint(big, component);

            g2.drawImage(bi, 0, 0, null);
            // Restores the caller's composite so later painting on g is not faded.
            g2.setComposite(composite);
        } else {
            super.paint(g, component);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        assert component == component_; // Only sized for its designated UI
        Dimension size = super.getPreferredSize(component);

        Border border = component.getBorder();

        if (border instanceof CSSBorder) {
            Insets in = border.getBorderInsets(component);
            LOGGER.fine("SIZE:" + size + "\tINSETS:" + in);
            BackgroundInfo info = CSS.getInfo(component);
            // When the superclass gives null and CSS sets a size, the current size serves as the
            // base for the dimension CSS leaves unset.
            if (size == null && (info.size.width > 0 || info.size.height > 0)) {
                size = component.getSize();
            }
            if (info.size.width > 0) {
                size.width = in.left + in.right + info.size.width;
            }
            if (info.size.height > 0) {
                size.height = in.top + in.bottom + info.size.height;
            }
        }

        return size;
    }
}
