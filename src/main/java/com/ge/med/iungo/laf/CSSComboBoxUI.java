/*
 * Gives a Swing combo box a CSS-driven appearance on top of the Metal combo UI. installUI tags the
 * combo with CSS client properties (class "btn", element "select") and installs a CSSBorder. It
 * also swaps in a renderer pane that strips borders and opacity from the cell renderer and copies
 * the combo's font and foreground onto it. When the border is a CSSBorder, paint and
 * getPreferredSize resolve the combo's style through CSS.getInfo. The popup, arrow button and
 * editor are replaced by variants that take their colors from the combo or from a CSS "select"
 * element.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.ZoomedIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.CellRendererPane;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * One instance serves exactly one combo box, because component_ is fixed at construction and the
 * inner renderer pane, arrow button and editor all read from it.
 */
public class CSSComboBoxUI extends MetalComboBoxUI {

    private static final Logger logger_ = Logger.getLogger(CSSComboBoxUI.class.getName());

    /**
     * Set by createEditorComponent when the editor text field is built, and kept so uninstallUI
     * can detach it and reset it to null.
     */
    private FocusListener focusListener_ = null;
    /**
     * The combo this UI was created for. The asserts in installUI, paint and getPreferredSize
     * check that the UI is only applied to it.
     */
    private final JComponent component_;

    /**
     * Factory looked up by UIManager. A new instance is returned per call because each instance
     * holds its own component.
     */
    public static ComponentUI createUI(JComponent component) {
        assert component instanceof JComboBox;
        logger_.entering(CSSComboBoxUI.class.getName(), "createUI");

        return new CSSComboBoxUI(component);
    }

    protected CSSComboBoxUI(JComponent component) {
        component_ = component;
    }

    @Override
    public void paintCurrentValue(Graphics g,Rectangle bounds,boolean hasFocus) {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c;

        // Index -1 asks the renderer for the combo's display area rather than a list row. The
        // value shows as selected only while the combo has focus and the popup is closed.
        c = renderer.getListCellRendererComponent(
                listBox, comboBox.getSelectedItem(), -1,
                hasFocus && !isPopupVisible(comboBox), false);
        // The last argument validates the renderer only when it is a JPanel, so panel renderers
        // lay out their children before they are painted.
        currentValuePane.paintComponent(g,c,null,bounds.x,bounds.y,bounds.width,bounds.height,c instanceof JPanel);
    }

    @Override
    protected ComboPopup createPopup() {
        // Popup whose background comes from the CSS rules for a plain "select" element,
        // independent of the combo's own classes.
        return new BasicComboPopup(comboBox) {

            {
                // A fresh component carrying only the "select" element property is queried, so the
                // popup color does not pick up the combo's "btn" class.
                JComponent select = new JComponent() {
                };
                select.putClientProperty("css_element", "select");
                BackgroundInfo info = CSS.getInfo(select);
                // new Color(int) ignores the alpha byte, so the popup background is opaque
                // whatever alpha the CSS value had.
                setBackground(new Color(info.background.getRGB()));
            }

            @Override
            protected int getPopupHeightForRowCount(int maxRowCount) {
                // At most maxRowCount rows are measured, fewer when the combo holds fewer items.
                // For example, maxRowCount 8 with 3 items measures 3 rows.
                int minRowCount = Math.min(maxRowCount, comboBox.getItemCount());
                int height = 0;

                ListCellRenderer renderer = list.getCellRenderer();
                Object value = null;
                // The renderer pane may be missing; sizing then goes on without it
                CellRendererPane rendererPane = null;
                try {
                    // The list's first child is taken to be its renderer pane. If it is absent or
                    // of another type, the exception is printed and rows are measured without a
                    // parent.
                    rendererPane = (CellRendererPane) list.getComponent(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                for (int i = 0; i < minRowCount; ++i) {
                    value = list.getModel().getElementAt(i);
                    Component c = renderer.getListCellRendererComponent(list, value, i, false, false);
                    if (rendererPane != null) {
                        // Parenting the renderer component while it is measured puts properties it
                        // inherits from its parents in place before its preferred size is read. It
                        // is removed again right after.
                        rendererPane.add(c);
                    }
                    height += c.getPreferredSize().height;
                    if (rendererPane != null) {
                        rendererPane.remove(c);
                    }
                }
                // An empty combo, or renderers that report zero height, fall back to the combo's
                // own height so the popup does not collapse.
                if (height == 0) {
                    height = comboBox.getHeight();
                }

                // The viewport border and the scroll pane border each add their top and bottom
                // insets. The insets are requested with a null component.
                Border border = scroller.getViewportBorder();
                if (border != null) {
                    Insets insets = border.getBorderInsets(null);
                    height += insets.top + insets.bottom;
                }

                border = scroller.getBorder();
                if (border != null) {
                    Insets insets = border.getBorderInsets(null);
                    height += insets.top + insets.bottom;
                }

                return height;
            }

        };
    }

    @Override
    public void installUI(JComponent component) {
        assert component == component_; // Only sized for its designated UI
        logger_.entering(CSSComboBoxUI.class.getName(), "installUI");

        // super.installUI creates the popup and its list and adds the default renderer pane, so it
        // must run before the steps below replace or tag those parts.
        super.installUI(component);

        // installProperty only applies when the application has not set opaque itself. The
        // explicit setOpaque after it turns opacity off in every case, so the CSS background shows
        // through.
        LookAndFeel.installProperty(component, "opaque", Boolean.FALSE);
        component.setOpaque(false);
        component.setBorder(new CSSBorder());
        // These properties are the selector inputs for CSS.getInfo: the combo matches rules for a
        // "select" element with class "btn" and a "multiple" attribute present.
        component.putClientProperty("css_class", "btn");
        component.putClientProperty("css_element", "select");
        component.putClientProperty("css_attribute_multiple", "");

        // Drops the padding BasicComboBoxUI puts around the displayed value, leaving the spacing
        // to the CSS border insets.
        padding = new Insets(0, 0, 0, 0);

        // The stock renderer pane is replaced by one that restyles every renderer component placed
        // in it. paintCurrentValue paints through the new pane.
        component.remove(currentValuePane);
        currentValuePane = new CellRendererPane() {

            // True while super.paintComponent runs. That call can add the renderer through
            // addImpl, and the flag stops update from running a second time within the same paint.
            private boolean painting_ = false;

            // Removes the renderer's border and opacity so the CSS background under the value
            // stays visible. Font and foreground are copied from the combo only while the renderer
            // still holds UIResource defaults, so values set explicitly on the renderer are kept.
            private void update(Component c) {
                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;
                    jc.setBorder(null);
                    jc.setOpaque(false);
                }

                Font crFont = c.getFont();
                Font cbFont = component_.getFont();
                if ((cbFont != null) && (crFont instanceof UIResource) && !cbFont.equals(crFont)) {
                    c.setFont(cbFont);
                }

                Color crFG = c.getForeground();
                Color cbFG = component_.getForeground();
                if ((cbFG != null) && (crFG instanceof UIResource) && !cbFG.equals(crFG)) {
                    c.setForeground(cbFG);
                }
            }

            // Restyles components added from outside a paint, for example when the pane is first
            // handed a renderer.
            @Override
            public void addImpl(Component c, Object constraints, int index) {
                if (!painting_) {
                    update(c);
                }
                super.addImpl(c, constraints, index);
            }

            @Override
            public void paintComponent(Graphics g, Component c, Container p, int x, int y, int w, int h,
                    boolean shouldValidate) {
                // Restyles before every paint too, because a renderer already parented to this
                // pane is not added again and so skips addImpl.
                update(c);
                painting_ = true;
                super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
                painting_ = false;
            }
        };
        // Re-adds the replacement pane so it becomes a child of the combo.
        component.add(currentValuePane);

        // CSS : Set the class attribute so we get the correct look for the element
        try {
            ((JComponent) listBox.getClientProperty("css_listparent")).putClientProperty("css_class", "dropdown-menu");
            // Runs only if the parent lookup above succeeded. A missing "css_listparent" property
            // makes the line above throw, so only a warning is logged and neither the list nor its
            // parent gets the "dropdown-menu" class.
            listBox.putClientProperty("css_class", "dropdown-menu");
        } catch (Exception ex) {
            logger_.log(Level.WARNING, "Could not access css_listparent for JComboBox dropdown.");
        }
    }

    @Override
    public void uninstallUI(JComponent component) {
        super.uninstallUI(component);

        // editor is the editor component BasicComboBoxUI tracks; the listener is removed only when
        // both it and the stored listener exist.
        if (null != editor) {
            if (null != focusListener_) {
                editor.removeFocusListener(focusListener_);
                focusListener_ = null;
            }
        }
    }

    @Override
    protected JButton createArrowButton() {
        UIDefaults defaults_ = UIManager.getDefaults();

        // The arrow shows the "icon-chevron-down" icon from UIDefaults. It draws no border,
        // follows the combo's foreground and cannot take focus, so keyboard focus stays on the
        // combo.
        JButton button = new JButton(new ZoomedIcon(defaults_.getIcon("icon-chevron-down"))) {

            @Override
            public Border getBorder() {
                return null;
            }

            @Override
            public Color getForeground() {
                return component_.getForeground();
            }

            @Override
            public Insets getInsets() {
                Insets insets = super.getInsets();
                // Left and right insets are zeroed. getMinimumSize adds these insets to the width,
                // so they contribute nothing there.
                return new Insets(insets.top, 0, insets.bottom, 0);
            }

            @Override
            public boolean isFocusable() {
                return false;
            }
        };

        return button;
    }

    @Override
    protected ComboBoxEditor createEditor() {
        return new BasicComboBoxEditor.UIResource() {

            @Override
            protected JTextField createEditorComponent() {
                // The border is removed again in updateUI because a look-and-feel update
                // reinstalls a default border when the current one is null.
                JTextField editor = new JTextField("", 9) {

                    @Override
                    public void updateUI() {
                        super.updateUI();
                        setBorder(null);
                        revalidate();
                    }

                    @Override
                    public Color getForeground() {
                        // Text and caret follow the combo's foreground, so a CSS color applied to
                        // the combo carries over to the editor.
                        return component_.getForeground();
                    }

                    @Override
                    public Color getCaretColor() {
                        return component_.getForeground();
                    }
                };
                editor.setBorder(null);
                // The assignment keeps the listener for uninstallUI. Repainting the combo on each
                // focus change lets its painting reflect the new focus state.
                editor.addFocusListener(focusListener_ = new FocusListener() {

                    @Override
                    public void focusGained(FocusEvent e) {
                        component_.repaint();
                    }

                    @Override
                    public void focusLost(FocusEvent e) {
                        component_.repaint();
                    }
                });
                return editor;
            }
        };
    }

    @Override
    public void paintCurrentValueBackground(Graphics g,
            Rectangle bounds, boolean hasFocus) {
        // Left empty so the CSS background is not painted over.
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        // While the superclass has not marked the size dirty, a copy of the cached size is
        // returned so callers cannot alter the cache.
        if (!isMinimumSizeDirty) {
            return new Dimension(cachedMinimumSize);
        }
        Dimension size = null;

        // Non-editable case: display size plus the combo's insets, the arrow button's horizontal
        // insets and the button's minimum width. For example, a display of 80x20, combo insets of
        // 2 on every side and a 16-pixel button give 80+4+0+16 = 100 by 20+4 = 24.
        if (!comboBox.isEditable()
                && arrowButton != null) {
            Insets buttonInsets = arrowButton.getInsets();
            Insets insets = comboBox.getInsets();

            size = getDisplaySize();
            size.width += insets.left + insets.right;
            size.width += buttonInsets.left + buttonInsets.right;
            size.width += arrowButton.getMinimumSize().width;
            size.height += insets.top + insets.bottom;
        } else if (comboBox.isEditable()
                && arrowButton != null
                && editor != null) {
            // Editable case: starts from the superclass size, takes 4 off the height and widens by
            // the arrow button's left and right margins.
            size = super.getMinimumSize(c);
            Insets margin = arrowButton.getMargin();
            if (margin != null) {
                size.height -= 4;
                size.width += margin.left + margin.right;
            } else {
                logger_.severe("The margin of the arrow button is null.");
            }
        } else {
            // Without an arrow button, or when editable without an editor, the superclass size is
            // used unchanged.
            size = super.getMinimumSize(c);
        }
        // The result is cached and the dirty flag cleared, so later calls return the copy until
        // the superclass marks it dirty again.
        cachedMinimumSize.setSize(size.width, size.height);
        isMinimumSizeDirty = false;

        return new Dimension(cachedMinimumSize);
    }

    @Override
    public void paint(Graphics g, JComponent component) {
        assert component == component_; // Only sized for its designated UI
        // With a CSS border, the whole combo is drawn into a pooled offscreen buffer: first the
        // CSS background and border, then the Metal painting. paintFromBuffer then copies the
        // buffer onto g at the CSS opacity, and the buffer is handed back through recycleBuffer.
        Border border = component.getBorder();

        if (border instanceof CSSBorder) {
            BackgroundInfo info = CSS.getInfo(component);
            Background.updateComponentProperties(component, info);

            BufferedImage bi = Background.getBuffer(component.getSize());
            Graphics2D g2 = bi.createGraphics();
            Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder) border);

            // Graphics from the buffer starts with default settings, so the component's font and
            // rendering hints are applied before Metal paints any text.
            g2.setFont(component.getFont());
            Background.addFontRenderingHints(g2, component);
            super.paint(g2, component);

            Background.paintFromBuffer(g, bi, info.opacity);
            Background.recycleBuffer(bi);
        } else {
            super.paint(g, component);
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        assert component == component_; // Only sized for its designated UI
        Border border = component.getBorder();
        Dimension size;

        // A positive CSS width or height replaces the measured one, with the border insets added.
        // For example, a CSS width of 120 with left and right insets of 5 gives 130; a zero width
        // keeps the superclass width.
        if (border instanceof CSSBorder) {
            BackgroundInfo info = CSS.getInfo(component);
            Background.updateComponentProperties(component, info);
            size = super.getPreferredSize(component);

            Insets in = border.getBorderInsets(component);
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
