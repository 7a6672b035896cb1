package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Text area delegate. When the area sits in a scroll pane, the CSS "textarea" styling is moved
 * onto the scroll pane.
 */
public class CSSTextAreaUI extends BasicTextAreaUI {
    private static final Logger logger_ = Logger.getLogger(CSSTextAreaUI.class.getName());
    private FocusListener focusListener_ = null;

    /**
     * Returns a new CSSTextAreaUI. One delegate is allocated per JTextArea.
     *
     * @return a new TextAreaUI
     *
     */
    public static ComponentUI createUI(JComponent c) {
        assert (c instanceof JTextArea);
        logger_.entering(CSSTextAreaUI.class.getName(), "createUI");
        return new CSSTextAreaUI(c);
    }

    final private JComponent component_;

    protected CSSTextAreaUI(JComponent c) {
        component_ = c;
    }

    /**
     * This component only exists to be the CSS parent of the text area. It is never shown.
     */
    private JComponent blockquote_ = new JComponent() {
    };
    private JScrollPane scroll_ = null;

    @Override
    public void installUI(JComponent c) {
        assert (c == component_);
        logger_.entering(CSSTextAreaUI.class.getName(), "installUI");
        super.installUI(c);
        c.setBorder(new CSSBorder());
        c.setOpaque(false);
        blockquote_.putClientProperty("css_element", "blockquote");
        // Element and parent values that the caller has already set are kept.
        if (c.getClientProperty("css_parent") == null) {
            c.putClientProperty("css_parent", blockquote_);
        }
        if (c.getClientProperty("css_element") == null) {
            c.putClientProperty("css_element", "textarea");
        }
        // This guard stops a second listener being added if installUI runs again without
        // uninstallUI in between.
        if (null == focusListener_) {
            component_.addFocusListener(focusListener_ = new FocusListener() {
                private void repaint(){
                    Container parent = component_.getParent();
                    Container grandparent = parent instanceof JViewport ? parent.getParent() : null;
                    // A viewport's parent is checked so that the styled scroll pane is repainted
                    // rather than just the text.
                    if (grandparent instanceof JScrollPane) {
                        // repaint the scrollpane if there is one - painting the textarea only will
                        // paint over the scrollpane border and remove the border highlight when focus is lost
                        ((JScrollPane) grandparent).repaint();
                    } else {
                        component_.repaint();
                    }
                }
                @Override
                public void focusGained(FocusEvent e) {
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        }
    }

    /**
     * Uninstalls the UI and removes the focus listener installed by this delegate.
     *
     * @param c the {@link JComponent}
     */
    @Override
    public void uninstallUI(final JComponent c) {
        logger_.entering(CSSTextAreaUI.class.getName(), "uninstallUI");
        super.uninstallUI(c);
        if (null != focusListener_) {
            component_.removeFocusListener(focusListener_);
            focusListener_ = null;
        }
    }

    /**
     * Inside a scroll pane, the textarea element and blockquote parent are moved from the text
     * area to the scroll pane, so the scroll pane is styled as the field. Once moved, the
     * condition no longer holds, so this runs only once per scroll pane.
     */
    private void shuffleCSSProperties() {
        final JComponent component = getComponent();
        final Container parent = component.getParent();
        final Container grandparent = parent instanceof JViewport ? parent.getParent() : null;
        if (grandparent instanceof JScrollPane &&
                "textarea".equals(component.getClientProperty("css_element")) &&
                blockquote_ == component.getClientProperty("css_parent")) {
            scroll_ = (JScrollPane) grandparent;
            scroll_.putClientProperty("css_element", "textarea");
            scroll_.putClientProperty("css_parent", blockquote_);
            component.putClientProperty("css_element", null);
            component.putClientProperty("css_parent", null);
            // Clearing the font lets the viewport inherit its font again.
            parent.setFont(null);   // flush viewport's font
        }
    }

    /**
     * Paints the Component.
     *
     * @param g the {@link Graphics} context in which to paint
     */
    @Override
    public void paintSafely(Graphics g) {
        final JComponent component = getComponent();
        shuffleCSSProperties();
        // scroll_ stays set once a scroll pane has been found, so its CSS properties are refreshed
        // on every paint.
        if (scroll_ != null) {
            BackgroundInfo sInfo = CSS.getInfo(scroll_);
            Background.updateComponentProperties(scroll_, sInfo);
        }
        BackgroundInfo i = CSS.getInfo(component);
        Background.updateComponentProperties(component, i);
        // After properties have been shuffled to a scroll pane, the element is null here too, so
        // the UIResource font is cleared in that case as well.
        if (component.getClientProperty("css_element") == null) {
            // no element name, so not inside of a CSS context, so act "normal"
            if (component.getFont() instanceof UIResource) {
                // if the font is a UIResource, unset it so that text boxes can inherit from their parents in the dialogs.
                component.setFont(null);
            }
        }

        // set up a complete CSS context for rendering inner text
        Background.addFontRenderingHints((Graphics2D) g, component);

        Border b = component.getBorder();
        if (b instanceof CSSBorder) {
            // Text is painted over the CSS background in a buffer, which is then drawn at the CSS
            // opacity.
            BufferedImage bi = Background.getBuffer(component.getSize());
            Graphics2D g2 = bi.createGraphics();
            Background.paintBackgroundToBuffer(g2, component, i, (CSSBorder) b);
            g2.setFont(component.getFont());
            Background.addFontRenderingHints(g2, component);
            super.paintSafely(g2);
            Background.paintFromBuffer(g, bi, i.opacity);
            Background.recycleBuffer(bi);
        } else {
            super.paintSafely(g);
        }
    }

    /**
     * Calculates preferred size.
     *
     * @param c the {@link JComponent}
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        assert (c == component_);
        shuffleCSSProperties();
        if (scroll_ != null) {
            BackgroundInfo sInfo = CSS.getInfo(scroll_);
            Background.updateComponentProperties(scroll_, sInfo);
        }
        BackgroundInfo info = CSS.getInfo(c);
        Background.updateComponentProperties(c, info);
        if (c.getClientProperty("css_element") == null) {
            // no element name, so not inside of a CSS context, so act "normal"
            if (c.getFont() instanceof UIResource) {
                // if the font is a UIResource, unset it so that text boxes can inherit from their parents in the dialogs.
                c.setFont(null);
            }
        }
        Dimension size = super.getPreferredSize(c);
        Border b = c.getBorder();
        if (b instanceof CSSBorder) {
            Insets in = b.getBorderInsets(c);
            // The CSS size is the content size plus the border insets. A value of 0 or less keeps
            // the size from super.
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
