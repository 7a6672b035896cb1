package com.ge.med.iungo.laf;

import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;

/**
 * Text pane delegate that styles the pane as a CSS "body" unless another element has been set.
 */
public class CSSTextPaneUI extends BasicTextPaneUI {
    private final static Logger LOGGER = Logger.getLogger(CSSTextPaneUI.class.getName());

    /**
     * Returns a new CSSTextPaneUI.
     *
     * @return a new CSSTextPaneUI
     */
    public static ComponentUI createUI(JComponent c) {
        assert (c instanceof JTextPane);
        LOGGER.entering(CSSTextPaneUI.class.getName(), "createUI");
        return new CSSTextPaneUI(c);
    }

    final private JComponent component_;

    protected CSSTextPaneUI(JComponent c) {
        component_ = c;
    }

    /**
     * Installs the UI on the JTextPane.
     *
     * @param c the JTextPane object to be the UI
     */
    @Override
    public void installUI(JComponent c) {
        assert (c == component_);
        LOGGER.entering(CSSTextPaneUI.class.getName(), "installUI");
        super.installUI(c);
        c.setOpaque(false);
        if (c.getClientProperty("css_element") == null) {
            c.putClientProperty("css_element", "body");
        }
    }

    /**
     * Paints the view in the JTextPane (UI).
     *
     * @param g the Graphics object to paint on
     */
    @Override
    public void paintSafely(Graphics g) {
        final JComponent c = getComponent();
        assert (c == component_);
        BackgroundInfo i = CSS.getInfo(c);
        // The font and colour are applied only when they differ, so repeated paints don't fire
        // property changes.
        if (i.font != null && !i.font.equals(c.getFont())) {
            c.setFont(i.font);
        }
        if (i.foreground != null && !i.foreground.equals(c.getForeground())) {
            c.setForeground(i.foreground);
        }
        Background.addFontRenderingHints((Graphics2D) g, c);
        super.paintSafely(g);
    }
}
