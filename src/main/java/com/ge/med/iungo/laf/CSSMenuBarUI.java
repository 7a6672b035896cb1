/*
 * A menu bar delegate that swaps Metal's bar painting for a CSS background and border. installUI
 * gives the bar a CSSBorder and turns off opacity. paint and getPreferredSize each look up the
 * bar's style with CSS.getInfo and push it into the component through
 * Background.updateComponentProperties. Both use the CSS path only while the border is still a
 * CSSBorder, and otherwise fall back to Metal. Painting goes through a pooled off-screen buffer,
 * so the finished bar can be blended with the CSS opacity.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalMenuBarUI;

public class CSSMenuBarUI extends MetalMenuBarUI {
    private static final Logger LOGGER = Logger.getLogger(CSSMenuBarUI.class.getName());

    public static ComponentUI createUI(JComponent component) {
        assert (component instanceof JMenuBar);
        LOGGER.entering(CSSMenuBarUI.class.getName(), "createUI");
        return new CSSMenuBarUI(component);
    }

    /**
     * Kept only so the assertions can check that this delegate serves the one bar it was created
     * for.
     */
    private final JComponent component_; 

    protected CSSMenuBarUI(JComponent component) {
        component_ = component;
    }

    @Override
    public void installUI(JComponent component) {
        assert(component == component_); 
        
        LOGGER.entering(CSSMenuBarUI.class.getName(), "installUI");
        super.installUI(component);
        component.setBorder(new CSSBorder());
        // A non-opaque bar makes Swing paint what lies behind it first, which a CSS opacity below
        // 1 needs in order to show through.
        component.setOpaque(false);
    }

    @Override
    public void paint(Graphics g, JComponent component) {
        BackgroundInfo info = CSS.getInfo(component);
        Background.updateComponentProperties(component, info);

        Border border = component.getBorder();
        if (border instanceof CSSBorder) {
            // The buffer is the component's size and comes from a pool. It is returned with
            // recycleBuffer once it has been drawn onto g.
            BufferedImage bi = Background.getBuffer(component.getSize());
            Graphics2D g2 = bi.createGraphics();
            Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder) border);
            g2.setFont(component.getFont());
            Background.addFontRenderingHints(g2, component);
            // Metal's own painting of the bar goes onto the buffer's graphics, over the CSS
            // background, not onto the screen graphics.
            super.paint(g2, component);
            // The whole buffer is drawn onto the real graphics in one step at info.opacity, so the
            // background and bar contents fade together.
            Background.paintFromBuffer(g, bi, info.opacity);
            Background.recycleBuffer(bi);
        } else {
            super.paint(g, component);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        assert(component == component_); 
        
        Dimension size;
        Border border = component.getBorder();
        if (border instanceof CSSBorder) {
            BackgroundInfo info = CSS.getInfo(component);
            Background.updateComponentProperties(component, info);

            size = super.getPreferredSize(component);
            // The superclass can return null and leave sizing to the layout manager. The layout's
            // size is used then, or an empty Dimension when there is no layout.
            if (size == null) {
                size = component.getLayout() != null
                        ? component.getLayout().preferredLayoutSize(component) : new Dimension();
            }
            Insets in = border.getBorderInsets(component);
            // A positive CSS size replaces the computed one and adds the border insets. For
            // example, height 30 with insets top 4 and bottom 2 gives 36. A zero or negative size
            // keeps the computed value.
            if (info.size.width > 0) {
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
