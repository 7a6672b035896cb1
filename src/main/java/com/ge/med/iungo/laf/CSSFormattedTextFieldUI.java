/*
 * Styles a JFormattedTextField through CSS. Before each paint and each preferred-size query,
 * fixClientProperties rewrites the field's CSS class, element and type from its editable and
 * enabled state, picks a status icon, and mirrors the class onto a separate "div" component
 * registered as the field's css_parent. paintSafely then renders the CSS border and background
 * into a pooled buffer, lets the basic UI paint the text into it, and draws the result at the CSS
 * opacity. A focus listener added in installUI and removed in uninstallUI repaints the field on
 * focus changes.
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
import javax.swing.JFormattedTextField;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.text.JTextComponent;

public class CSSFormattedTextFieldUI extends BasicFormattedTextFieldUI {

   private static final Logger LOGGER = Logger.getLogger(CSSTextFieldUI.class.getName());
   private FocusListener focusListener_ = null;
   /**
    * Serves as the field's CSS parent. It carries element "div" and a copy of the field's class,
    * so rules that depend on the parent can match.
    */
   private JComponent divContainer = new JComponent() {};
   private final JComponent component_;

   public static ComponentUI createUI(JComponent component) {
      assert component instanceof JFormattedTextField;
      LOGGER.entering(CSSFormattedTextFieldUI.class.getName(), "createUI");

      return new CSSFormattedTextFieldUI(component);
   }

   protected CSSFormattedTextFieldUI(JComponent component) {
      component_ = component;
   }

   @Override
   public void installUI(JComponent component) {
      assert component == component_; // Only sized for its designated UI
      LOGGER.entering(CSSFormattedTextFieldUI.class.getName(), "installUI");

      super.installUI(component);
      component.setOpaque(false);

      component.putClientProperty("css_parent", divContainer);
      divContainer.putClientProperty("css_element", "div");

      // The null check keeps a repeated installUI from adding a second listener.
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
   public void uninstallUI(JComponent component) {
      super.uninstallUI(component);

      if (null != focusListener_) {
         component_.removeFocusListener(focusListener_);
         focusListener_ = null;
      }
   }

   @Override
   public void paintSafely(Graphics g) {
      JComponent component = getComponent();
      assert component == component_; // Only sized for its designated UI

      fixClientProperties();

      Border border = component.getBorder();

      if (border instanceof CSSBorder) {
         JTextComponent editor = getComponent();
         // Disabled text is drawn in the field's current foreground, so a disabled field keeps the
         // CSS text color.
         editor.setDisabledTextColor(component.getForeground());

         Graphics2D g2 = (Graphics2D) g;
         Composite composite = g2.getComposite();

         BackgroundInfo info = CSS.getInfo(component);
         Background.updateComponentProperties(component, info);
         divContainer.putClientProperty("css_class", component.getClientProperty("css_class"));

         Object icon = component.getClientProperty("css_icon_after");
         // A status icon takes the first CSS border color, so it matches the field's border.
         if (icon instanceof CSSFontIcon) {
            ((CSSFontIcon) icon).color_ = info.borderColor[0];
         }
         LOGGER.fine("DEBUG FORMATTED TEXT FIELD INFO(" + ((JFormattedTextField) component).getText() + "):" + info);

         BufferedImage bi = Background.getBuffer(component.getSize());
         Graphics2D big = bi.createGraphics();

         // The clip limits CSS painting to the component's own bounds inside the buffer.
         big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
         ((CSSBorder) border).paintBorderAndBackground(component, big, 0, 0, component.getWidth(), component.getHeight());
         // The opacity is set on the target graphics, so the text and background in the buffer
         // fade together when it is drawn.
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
         big.setFont(component.getFont());
         Background.addFontRenderingHints(big, component);
         super.paintSafely(big);

         g2.drawImage(bi, 0, 0, null);
         g2.setComposite(composite);
         // The buffer goes back to the pool only after it has been drawn onto g.
         Background.recycleBuffer(bi);
      } else {
         super.paintSafely(g);
      }
   }

   /**
    * Non-editable fields drop the "input" element and "text" type so input rules stop matching,
    * gain the class "uneditable-input", and have css_focus forced to false. Editable fields get
    * the element and type back and lose that class. For example, class "span3" becomes "span3
    * uneditable-input" and later "span3" again; checks use contains, so the class is added only
    * once.
    */
   private void fixClientProperties() {
      JComponent component = getComponent();

      String undeditableCssClass = "uneditable-input";

      // fixing css_class if the field is uneditable
      String origCssClass = (String) component.getClientProperty("css_class");

      if (!((JFormattedTextField) component).isEditable()) {
         component.putClientProperty("css_element", null);
         component.putClientProperty("css_attribute_type", null);

         if (origCssClass != null && !origCssClass.equals("")) {
            if (!origCssClass.contains(undeditableCssClass)) {
               component.putClientProperty("css_class", origCssClass + " " + undeditableCssClass);
            }
         } else {
            component.putClientProperty("css_class", undeditableCssClass);
         }
         component.putClientProperty("css_focus", Boolean.FALSE);
      } else {
         component.putClientProperty("css_element", "input");
         component.putClientProperty("css_attribute_type", "text");

         if (origCssClass != null && origCssClass.contains(undeditableCssClass)) {
            String newCssClass = origCssClass.replace(undeditableCssClass, "").trim();
            component.putClientProperty("css_class", newCssClass);
            component.putClientProperty("css_focus", null);
         }
      }

      // fixing css_class if the field is disabled
      String disabledCssClass = "disabled";
      // Re-read so the disabled step works on the class as just rewritten. It follows the same
      // add-once, remove-on-return pattern with "disabled".
      origCssClass = (String) component.getClientProperty("css_class");

      if (!component.isEnabled()) {
         if (origCssClass != null && !origCssClass.equals("")) {
            if (!origCssClass.contains(disabledCssClass)) {
               component.putClientProperty("css_class", origCssClass + " " + disabledCssClass);
            }
         } else {
            component.putClientProperty("css_class", disabledCssClass);
         }
      } else {
         if (origCssClass != null && origCssClass.contains(disabledCssClass)) {
            String newCssClass = origCssClass.replace(disabledCssClass, "").trim();
            component.putClientProperty("css_class", newCssClass);
         }
      }
      // The div parent is given the final class so parent-based rules see the same state as the
      // field.
      divContainer.putClientProperty("css_class", component.getClientProperty("css_class"));

      // check if 'success', 'warning' or 'error' css class is present
      if (origCssClass != null && ((JTextComponent) component).isEditable()) {
         // Picks the icon for the first of "success", "warning" and "error" found as a substring
         // of the class read after the editable step. For example, "has-error warning" gets the
         // warning icon. Non-editable fields, or a null class, get no icon.
         component.putClientProperty("css_icon_after", origCssClass.contains("success")
            ? getIcon("success")
            : (origCssClass.contains("warning")
               ? getIcon("warning")
               : (origCssClass.contains("error") ? getIcon("error") : null)));
      } else {
         component.putClientProperty("css_icon_after", null);
      }
   }

   private Icon getIcon(String icon) {
      // "success" and "warning" each get their own glyph and size, and any other name gets the
      // error glyph. Sizes and the square box scale with CSS.getZoom(): zoom 1.5 gives size 30 for
      // success inside a 42x42 box.
      return CSSFontIcon.getIcon(("success".equals(icon) ? (char) 0xF402 : (("warning".equals(icon) ? (char) 0xf109 : (char) 0xf42c))),
         "success".equals(icon) ? (float) (CSS.getZoom() * 20) : (("warning".equals(icon) ? (float) (CSS.getZoom() * 13) : (float) (CSS.getZoom() * 18))),
         new Dimension((int) (CSS.getZoom() * 28), (int) (CSS.getZoom() * 28)));
   }

   @Override
   public Dimension getPreferredSize(JComponent component) {
      assert component == component_; // Only sized for its designated UI
      Border border = component.getBorder();
      Dimension size;

      if (border instanceof CSSBorder) {
         // Runs before measuring as well, so the size reflects the class the next paint will use.
         fixClientProperties();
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
