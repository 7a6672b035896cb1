/*
 * Styles a JTextField from CSS, treating it as an input element inside an emulated div. Before
 * painting, and before measuring when the border is a CSSBorder, fixClientProperties rewrites the
 * field's CSS element, type, class and trailing icon from its editable and enabled state. It then
 * copies the class to the div so CSS rules see both. paintSafely draws the CSS border, background
 * and text into an off-screen buffer and puts it on screen with the CSS opacity. A focus listener
 * repaints on every focus change so the focus styling is redrawn.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.CSSFontIcon;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * One delegate serves one field; component_ holds the field it was created for.
 */
public class CSSTextFieldUI extends MetalTextFieldUI {
    private final static Logger LOGGER = Logger.getLogger(CSSTextFieldUI.class.getName());
    /**
     * Kept so uninstallUI can remove exactly the listener that installUI added; it is null while
     * the delegate is not installed.
     */
    private FocusListener focusListener_ = null;

    /**
     * Returns a new CSSTextFieldUI. One delegate is allocated per JTextField.
     *
     * @return a new CSSTextFieldUI
     *
     */
    public static ComponentUI createUI(JComponent c) {
        assert (c instanceof JTextField);
        LOGGER.entering(CSSTextFieldUI.class.getName(), "createUI");
        return new CSSTextFieldUI(c);
    }

    final private JComponent component_;

    protected CSSTextFieldUI(JComponent c) {
        component_ = c;
    }

    /**
     * Installs the UI on a JTextField.
     *
     * @param c the JTextField object
     */
    @Override
    public void installUI(JComponent c) {
        assert (c == component_);
        LOGGER.entering(CSSTextFieldUI.class.getName(), "installUI");
        super.installUI(c);
        c.setOpaque(false);
        // The field's CSS parent is always this delegate's div, replacing any parent set earlier.
        c.putClientProperty("css_parent", divContainer);
        divContainer.putClientProperty("css_element", "div");
        // The guard keeps a repeated installUI on the same delegate from adding a second listener.
        if (null == focusListener_) {
            component_.addFocusListener(focusListener_ = new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    component_.repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    component_.repaint();
                }
            });
        }
    }

    @Override
    public void uninstallUI(final JComponent c) {
        super.uninstallUI(c);
        // Nulling the field lets a later installUI add a fresh listener.
        if (null != focusListener_) {
            component_.removeFocusListener(focusListener_);
            focusListener_ = null;
        }
    }

    /**
     * Never shown; it only carries the div element and a copy of the field's class for the CSS
     * lookup.
     */
    private final JComponent divContainer = new JComponent() {
    };

    /**
     * Paints the Component.
     *
     * @param g the {@link Graphics} context in which to paint
     */
    @Override
    public void paintSafely(Graphics g) {
        final JComponent component = getComponent();
        assert (component == component_);

        // Class and element are fixed first so the CSS lookup below sees the current editable and
        // enabled state.
        fixClientProperties();
        Background.addFontRenderingHints((Graphics2D) g, component);
        Border b = component.getBorder();
        if (b instanceof CSSBorder) {
            final JTextComponent editor = getComponent();
            // Disabled text is drawn in the CSS foreground, so its color comes from the CSS rather
            // than the base look and feel.
            editor.setDisabledTextColor(component.getForeground());

            final Graphics2D g2 = (Graphics2D) g;
            final Composite composite = g2.getComposite();

            BackgroundInfo i = CSS.getInfo(component);
            Background.updateComponentProperties(component, i);
            divContainer.putClientProperty("css_class", component.getClientProperty("css_class"));

            final Object iconObj = component.getClientProperty("css_icon_after");
            if (iconObj instanceof CSSFontIcon) {
                CSSFontIcon icon = (CSSFontIcon) iconObj;
                // The trailing icon takes the first border color from the CSS.
                icon.color_ = i.borderColor[0];
            }

            LOGGER.fine("DEBUG TEXT FIELD INFO(" + ((JTextField)component).getText() + "):" + i);

            final BufferedImage bi = Background.getBuffer(component.getSize());
            final Graphics2D big = bi.createGraphics();
            // The clip matches the field, so border and background drawing stays within its
            // bounds.
            big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
            ((CSSBorder) b).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());

            // The opacity composite is set on g2, not on the buffer graphics, so it only affects
            // drawing the finished buffer; the original composite is restored afterwards.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, i.opacity));
            big.setFont(component.getFont());
            Background.addFontRenderingHints(big, component);
            // The text is painted on top of the border and background inside the buffer.
            super.paintSafely(big);

            g2.drawImage(bi, 0, 0, null);
            g2.setComposite(composite);
            Background.recycleBuffer(bi);
        } else {
            super.paintSafely(g);
        }
    }

    private void fixClientProperties() {
        final JComponent component = getComponent();
        String undeditableCssClass = "uneditable-input";
        String origCssClass = (String) component.getClientProperty("css_class");
        // An uneditable field drops the input element and type and gains uneditable-input: class
        // has-warning becomes has-warning uneditable-input, and an empty or null class becomes
        // just uneditable-input. The contains check keeps repeated calls from appending it twice.
        if (!((JTextField) component).isEditable()) {
            // Set alternate css class since this text field should look like a label.
            component.putClientProperty("css_element", null);
            component.putClientProperty("css_attribute_type", null);
            if (origCssClass == null || origCssClass.equals("")) {
                component.putClientProperty("css_class", undeditableCssClass);
            } else {
                if (!origCssClass.contains(undeditableCssClass)) {
                    component.putClientProperty("css_class", origCssClass + ' ' + undeditableCssClass);
                }
            }
            // Suppress the focus decoration on uneditable inputs.
            component.putClientProperty("css_focus", Boolean.FALSE);
        } else {
            // An editable field is an input of type text. If uneditable-input is present, it is
            // cut out and the ends are trimmed, turning x uneditable-input into x, and the focus
            // suppression is cleared.
            component.putClientProperty("css_element", "input");
            component.putClientProperty("css_attribute_type", "text");
            if (origCssClass != null && origCssClass.contains(undeditableCssClass)) {
                // remove uneditable-input from css class list.
                final String newCssClass = origCssClass.replace(undeditableCssClass, "").trim();
                component.putClientProperty("css_class", newCssClass);
                component.putClientProperty("css_focus", null);
            }

        }
        String disabledCssClass = "disabled";
        // Re-read so the disabled step builds on the class written above.
        origCssClass = (String) component.getClientProperty("css_class");
        // The same add-or-remove scheme keyed on enabled state: x on a disabled field becomes x
        // disabled, and goes back to x once the field is enabled again.
        if (!component.isEnabled()) {
            if (origCssClass == null || origCssClass.equals("")) {
                component.putClientProperty("css_class", disabledCssClass);
            } else {
                if (!origCssClass.contains(disabledCssClass)) {
                    component.putClientProperty("css_class", origCssClass + ' ' + disabledCssClass);
                }
            }
        } else {
            if (origCssClass != null && origCssClass.contains(disabledCssClass)) {
                // remove disabled from css class list.
                final String newCssClass = origCssClass.replace(disabledCssClass, "").trim();
                component.putClientProperty("css_class", newCssClass);
            }
        }
        divContainer.putClientProperty("css_class", component.getClientProperty("css_class"));
        // The icon is chosen from the class as read before the disabled step, and only for
        // editable fields. success is checked before warning and error, so a class holding both
        // success and error gets the success icon. Any other class, or an uneditable field, clears
        // the icon.
        if (origCssClass != null && ((JTextComponent) component).isEditable()) {
            if (origCssClass.contains("success")) {
                component.putClientProperty("css_icon_after", getIcon("success"));
            } else if (origCssClass.contains("warning")) {
                component.putClientProperty("css_icon_after", getIcon("warning"));
            } else if (origCssClass.contains("error")) {
                component.putClientProperty("css_icon_after", getIcon("error"));
            } else component.putClientProperty("css_icon_after", null);
        } else {
            component.putClientProperty("css_icon_after", null);
        }
    }

    /**
     * success and warning map to their own glyphs and font sizes, and any other name maps to a
     * third. All sizes scale with the CSS zoom: zoom 1.5 gives a 42x42 box and a success font size
     * of 30.
     */
    private Icon getIcon(String icon) {
        return CSSFontIcon.getIcon("success".equals(icon) ? '\uf402' : "warning".equals(icon) ? '\uf109' : '\uf42c',
                        "success".equals(icon) ? (float) (CSS.getZoom() * 20) : "warning".equals(icon) ? (float) (CSS.getZoom() * 13): (float) (CSS.getZoom() * 18),
                        new Dimension((int)(CSS.getZoom() * 28), (int)(CSS.getZoom() * 28)));

   }

    /**
     * Returns the preferred size of the text field, using the CSS size where one is set.
     *
     * @param c the {@link JComponent}
     * @return the size of the {@link JTextField}
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
        assert (c == component_);
        final Dimension size;
        Border b = c.getBorder();
        if (b instanceof CSSBorder) {
            fixClientProperties();
            BackgroundInfo i = CSS.getInfo(c);
            Background.updateComponentProperties(c, i);
            size = super.getPreferredSize(c);
            Insets in = b.getBorderInsets(c);
            // A positive CSS size replaces the base size plus the insets: a height of 20 with top
            // and bottom insets of 5 gives 30. Zero or less keeps the base value.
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
