/*
 * Swing combo box delegate for a compact palette-style combo. The current value is painted inside
 * a bordered, margin-padded area, a narrow arrow button fills a quarter of the inner height at the
 * right edge, and the popup lists every item with rows sized from the combo's height. installUI
 * swaps in a custom renderer pane before the superclass installs the rest. createArrowButton and
 * createEditor store the button and the text component as client properties on the combo box, and
 * the popup reads the button's border from there to line itself up with the button.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.laf.ptk.CuiComboBoxUI;
import com.ge.med.terra.xpv.laf.ptk.EdgeProfile;
import com.ge.med.terra.xpv.laf.ptk.EdgeProfileRounded;
import com.ge.med.terra.xpv.laf.ptk.RenderedShapeFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

public class CuiPaletteComboBoxUI extends CuiComboBoxUI {

   public static void main(String[] argv) {
      LafUtils.handleVersionQuery(argv, "@(#)@BUILD_INFO@");
   }

   /**
    * Builds a new delegate for each component, because the delegate holds per-combo state such as
    * comboBox and currentValuePane.
    */
   public static ComponentUI createUI(JComponent c) {
      return new CuiPaletteComboBoxUI();
   }

   // Overridden methods from superclass

   public void installUI(JComponent c) {

      // The pane takes its opacity and background from the combo box, so the rendered value
      // matches the combo's colors.
      currentValuePane = new CellRendererPane() {

         public boolean isOpaque() {
            return comboBox.isOpaque();
         }

         public Color getBackground() {
            return comboBox.getBackground();
         }

         public boolean isFocusTraversable() {
            return true;
         }

         public void paintComponent(Graphics g, Component c, Container parent, int x, int y, int w, int h, boolean shouldValidate) {
            Border border = LafUtils.getUIPropertyBorder(comboBox, "PaletteComboBox.text.border");
            Insets borderInsets = border.getBorderInsets(c);
            Insets margin = LafUtils.getUIPropertyInsets(comboBox, "ComboBox.text.margin");
            // With no margin property, only the border insets offset the value.
            if (margin == null)
               margin = new Insets(0, 0, 0, 0);
            Insets softInsets = LafUtils.getSoftInsets(border);
            // The effective inset is the border inset plus the margin minus the border's soft
            // inset, e.g. border 2, margin 3, soft 1 gives 2+(3-1)=4 per side.
            Insets insets = new Insets(borderInsets.top + (margin.top - softInsets.top), borderInsets.left + (margin.left - softInsets.left), borderInsets.bottom + (margin.bottom - softInsets.bottom), borderInsets.right + (margin.right - softInsets.right));

            // Opaque or translucent renderers get the margin ring (the four strips between the
            // border and the content) filled with their background, so no stale pixels show there.
            if ((c != null) && (c.isOpaque() || ((c.getBackground() != null) && (c.getBackground().getAlpha() < 0xff)))) {
               g.setColor(c.getBackground());
               g.fillRect(x + borderInsets.left, y + borderInsets.top, w - (borderInsets.left + borderInsets.right), margin.top);
               g.fillRect(x + borderInsets.left, y + h - insets.bottom, w - (borderInsets.left + borderInsets.right), margin.bottom);
               g.fillRect(x + borderInsets.left, y + insets.top, margin.left, h - (insets.top + insets.bottom));
               g.fillRect(x + w - insets.right, y + insets.top, margin.right, h - (insets.top + insets.bottom));
            }
            super.paintComponent(g, c, parent, x + insets.left, y + insets.top, w - (insets.left + insets.right), h - (insets.top + insets.bottom), shouldValidate);
            // The border is painted last over the full area, so it lies on top of the value and
            // the margin fill.
            border.paintBorder(c, g, x, y, w, h);
         }
      };
      // The pane above replaces the default one; the rest is installed as usual.
      super.installUI(c);
   }

   /**
    * Takes three quarters of the inner height off the minimum width, e.g. 100x24 with 2+2 insets
    * gives h=20 and width 100-15=85.
    */
   public Dimension getMinimumSize(JComponent c) {
      Dimension d = super.getMinimumSize(c);
      Insets insets = getInsets();
      int h = d.height - (insets.top + insets.bottom);
      d.width = (int) ((double) d.width - (0.75 * (double) h));
      return d;
   }

   protected LayoutManager createLayoutManager() {
      return new CBLM();
   }

   public class CBLM extends ComboBoxLayoutManager {
      /**
       * The button is a quarter of the inner height wide and placed against the right inset, e.g.
       * height 24 with insets 2/2 gives buttonSize 20 and a 5x20 button. The editor fills the
       * superclass's current-value rectangle.
       */
      public void layoutContainer(Container parent) {
         JComboBox cb = (JComboBox) parent;
         int width = cb.getWidth();
         int height = cb.getHeight();

         Insets insets = getInsets();
         int buttonSize = height - (insets.top + insets.bottom);

         if (arrowButton != null) {
            arrowButton.setBounds(width - (insets.right + (buttonSize / 4)), insets.top, buttonSize / 4, buttonSize);
         }
         if (editor != null) {
            editor.setBounds(rectangleForCurrentValue());
         }
      }
   }

   protected JButton createArrowButton() {
      JButton button = new JButton() {
         private Icon icon = new Icon() {

            private Dimension getSize() {
               // getWidth and getHeight here are the enclosing button's, so a 5x20 button gives
               // in=1 and an icon of 2x1.
               int in = Math.min(getWidth(), getHeight()) / 4;
               int w = 2 * in;
               int h = w / 2;
               return new Dimension(w, h);
            }

            public int getIconWidth() {
               return getSize().width;
            }

            public int getIconHeight() {
               return getSize().height;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
               Dimension size = getSize();
               int w = size.width;
               int h = size.height;

               if ((size.width > 0) && (size.height > 0)) {
                  // A downward triangle: top-left, top-right, then bottom centre.
                  float[][] points = new float [][] { { 0.0f, 0.0f, w, 0.0f, w / 2.0f, h } };
                  int index = 0;
                  // The key holds the button size, which alone fixes w and h, so a resized button
                  // builds and caches a new path.
                  String shapeID = "PaletteComboButton[" + index + "," + getWidth() + "x" + getHeight() + "]";
                  Shape shape = (Shape) shapeCache_.get(shapeID);
                  if (shape == null) {
                     GeneralPath path = new GeneralPath();
                     path.moveTo(points[index][0], points[index][1]);
                     path.lineTo(points[index][2], points[index][3]);
                     path.lineTo(points[index][4], points[index][5]);
                     path.closePath();
                     shape = path;
                     shapeCache_.put(shapeID, shape);
                  }
                  EdgeProfile profile = new EdgeProfileRounded(0.0, 0.0);
                  // Disabled uses the UIManager color "P4". A pressed button draws the arrow in
                  // its background color instead of its foreground. The exterior is fully
                  // transparent.
                  Color interiorColor = (!comboBox.isEnabled() ? UIManager.getColor("P4") : (!getModel().isPressed() ? getForeground() : getBackground()));
                  Color exteriorColor = new Color(0, true);
                  Rectangle cutout = null;
                  Image renderedShape = RenderedShapeFactory.getRenderedShape(size, shape, profile, interiorColor, exteriorColor, cutout);
                  g.drawImage(renderedShape, x, y, null);
               }
            }
         };

         // The lock set below stops updateUI from reinstalling the button's delegate, so the
         // colors, margin and border set here survive.
         public void updateUI() {
            if (getClientProperty("ComboBox.button.uiLock") == null)
               super.updateUI();
         }

         public Icon getIcon() {
            return icon;
         }
      };
      {
         // Each property is applied only when the combo defines it; otherwise the button keeps its
         // defaults.
         Color color;
         if ((color = LafUtils.getUIPropertyColor(comboBox, "ComboBox.button.background")) != null)
            button.setBackground(color);
         if ((color = LafUtils.getUIPropertyColor(comboBox, "ComboBox.button.foreground")) != null)
            button.setForeground(color);
         Insets margin;
         if ((margin = LafUtils.getUIPropertyInsets(comboBox, "ComboBox.button.margin")) != null)
            button.setMargin(margin);
         Border border;
         if ((border = LafUtils.getUIPropertyBorder(comboBox, "PaletteComboBox.button.border")) != null)
            button.setBorder(border);
         button.putClientProperty("ComboBox.button.uiLock", Boolean.TRUE);
         // Stored so the popup can read the button's border when sizing and placing itself.
         comboBox.putClientProperty("ComboBox.button", button);
      }

      return button;
   }

   protected javax.swing.ComboBoxEditor createEditor() {
      // The editor gets the same border and margin keys as the renderer pane, so edited and
      // displayed text line up.
      javax.swing.ComboBoxEditor editor = new javax.swing.plaf.metal.MetalComboBoxEditor.UIResource();
      ((JComponent) editor.getEditorComponent()).setBorder(LafUtils.getUIPropertyBorder(comboBox, "PaletteComboBox.text.border"));
      ((javax.swing.text.JTextComponent) editor.getEditorComponent()).setMargin(LafUtils.getUIPropertyInsets(comboBox, "ComboBox.text.margin"));
      // Exposes the editor's text component on the combo under "ComboBox.text".
      comboBox.putClientProperty("ComboBox.text", editor.getEditorComponent());
      return editor;
   }

   protected javax.swing.plaf.basic.ComboPopup createPopup() {
      return new CuiPaletteComboPopup(comboBox);
   }

   public static class CuiPaletteComboPopup extends CuiComboBoxUI.CuiComboPopup {
      public CuiPaletteComboPopup(JComboBox comboBox) {
         super(comboBox);
      }

      public void configureList() {
         super.configureList();
         // The visible row count equals the item count, so the list asks for room for every item.
         list.setVisibleRowCount(comboBox.getItemCount());
      }

      protected void configureScroller() {
         super.configureScroller();
         // Only vertical scrolling is allowed; list cells take a fixed width in
         // computePopupBounds.
         scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      }

      public void show() {

         // Offsets stay zero when no button is stored or when reading its border throws.
         int top = 0;
         int bottom = 0;
         try {
            JButton button = (JButton) comboBox.getClientProperty("ComboBox.button");
            if (button != null) {
               Border buttonBorder = button.getBorder();
               top = LafUtils.getComboButtonTop(buttonBorder);
               bottom = LafUtils.getComboButtonBottom(buttonBorder);
            }
         } catch (Exception ex) {
         }

         // Row height is the combo height less the button border's top and bottom, e.g.
         // 24-(2+2)=20.
         list.setFixedCellHeight(comboBox.getHeight() - (top + bottom));
         list.setVisibleRowCount(comboBox.getItemCount());

         super.show();
      }

      protected java.awt.Rectangle computePopupBounds(int px, int py, int pw, int ph) {

         int top = 0;
         int bottom = 0;
         int right = 0;
         try {
            JButton button = (JButton) comboBox.getClientProperty("ComboBox.button");
            if (button != null) {
               Border buttonBorder = button.getBorder();
               top = LafUtils.getComboButtonTop(buttonBorder);
               bottom = LafUtils.getComboButtonBottom(buttonBorder);
               right = LafUtils.getComboButtonRight(buttonBorder);
            }
         } catch (Exception ex) {
         }

         Rectangle comboBounds = comboBox.getBounds();

         // A missing viewport border counts as zero insets in the height below.
         Insets viewInsets = (scroller.getViewportBorder() != null ? scroller.getViewportBorder().getBorderInsets(scroller) : new Insets(0, 0, 0, 0));

         // Cell width is the combo width less a quarter of its height, e.g. 100x24 gives 94.
         list.setFixedCellWidth(comboBounds.width - (comboBounds.height / 4));

         // The popup shifts left by the button border's right offset and down by its top offset.
         // Its height is rows times row height plus viewport insets, e.g. 5 items at 20 plus
         // insets.
         return new Rectangle(px - right, py + top, scroller.getPreferredSize().width, list.getVisibleRowCount() * (comboBounds.height - (top + bottom)) + (viewInsets.top + viewInsets.bottom));
      }

      /**
       * Always returns the combo height and ignores maxRowCount; the real popup height is set in
       * computePopupBounds.
       */
      protected int getPopupHeightForRowCount(int maxRowCount) {
         return comboBox.getHeight();
      }
   }
}
