/*
 * Renders a JPasswordField as a CSS "input" element, type "text" unless set, whose css_parent is a
 * private "div" placeholder. Before each paint or size query, the div copies the field's
 * css_class. A class containing "success", "warning" or "error" picks a trailing font icon, stored
 * as "css_icon_after", and the CSS lookup then reads that state. paintSafely tints the icon with
 * the first border color and draws border and background into a pooled buffer. It then runs the
 * Basic text painting into that buffer and draws the buffer with the CSS opacity. A focus listener
 * added in installUI and removed in uninstallUI repaints when focus is lost.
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
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * This is a UI that renders password fields using CSS.
 * 
 */
public class CSSPasswordFieldUI extends BasicPasswordFieldUI
{

  private static final Logger LOGGER = Logger.getLogger(CSSPasswordFieldUI.class.getName());

  /**
   * Null means no listener is installed; installUI adds at most one and uninstallUI removes it.
   */
  private FocusListener focusListener_ = null;

  /**
   * Placeholder never shown; it carries the "div" element and a copy of the field's css_class for
   * parent-based CSS rules.
   */
  private JComponent divContainer = new JComponent()
    {
    };

  /**
   * Create UI
   */
  public static ComponentUI createUI(JComponent component)
  {
    assert(component instanceof JPasswordField);
    LOGGER.entering(CSSPasswordFieldUI.class.getName(), "createUI");
    return new CSSPasswordFieldUI(component);
  }

  private final JComponent component_;

  /**
   * Construct CSSPasswordFieldUI
   */
  protected CSSPasswordFieldUI(JComponent component)
  {
    component_ = component;
  }

  /**
   * 
   * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
   */
  @Override
  public void installUI(JComponent component)
  {
    assert(component == component_);
    LOGGER.entering(CSSPasswordFieldUI.class.getName(), "installUI");
    super.installUI(component);
    component.setOpaque(false);

    if (component.getClientProperty("css_element") == null)
    {
      component.putClientProperty("css_element", "input");
    }
    if (component.getClientProperty("css_attribute_type") == null)
    {
      component.putClientProperty("css_attribute_type", "text");
    }
    component.putClientProperty("css_parent", divContainer);
    divContainer.putClientProperty("css_element", "div");

    if (null == focusListener_)
    {
      // Gaining focus does nothing; losing focus repaints so the field is redrawn without its
      // focused look.
      component_.addFocusListener(focusListener_ = new FocusListener()
        {
          @Override
          public void focusGained(FocusEvent e)
          {
          }

          @Override
          public void focusLost(FocusEvent e)
          {
            component_.repaint();
          }
        });
    }
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicTextUI#uninstallUI(javax.swing.JComponent)
   */
  @Override
  public void uninstallUI(JComponent component)
  {
    super.uninstallUI(component);
    if (null != focusListener_)
    {
      component_.removeFocusListener(focusListener_);
      focusListener_ = null;
    }
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicTextUI#paintSafely(java.awt.Graphics)
   */
  @Override
  public void paintSafely(Graphics g)
  {
    JComponent component = getComponent();

    assert(component == component_);

    Border border = component.getBorder();

    if (border instanceof CSSBorder)
    {
      // css_class must be a String or null; any other type makes this cast throw.
      String origCssClass = (String)component.getClientProperty("css_class");
      this.divContainer.putClientProperty("css_class", origCssClass);

      if (origCssClass != null)
      {

        // The checks run in the order success, warning, error and the first match wins, so
        // "has-warning has-error" gets the warning icon; a class with none of these gets no icon.
        Object compIcon = origCssClass.contains("success")
                                                          ? getIcon("success")
                                                          : origCssClass.contains("warning")
                                                                                             ? getIcon("warning")
                                                                                             : origCssClass.contains("error")
                                                                                                                              ? getIcon("error")
                                                                                                                              : null;

        component.putClientProperty("css_icon_after", compIcon);
      }
      else
      {
        component.putClientProperty("css_icon_after", null);
      }

      Graphics2D g2 = (Graphics2D)g;
      Composite composite = g2.getComposite();
      BackgroundInfo info = CSS.getInfo(component);
      Background.updateComponentProperties(component, info);

      Object icon = component.getClientProperty("css_icon_after");
      // The icon's color field is assigned in place from the first border color of the current
      // style.
      if (icon instanceof CSSFontIcon)
      {
        ((CSSFontIcon)icon).color_ = info.borderColor[0];
      }

      BufferedImage bi = Background.getBuffer(component.getSize());
      Graphics2D big = bi.createGraphics();
      big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
      ((CSSBorder)border).paintBorderAndBackground(component,
                                                   big,
                                                   0,
                                                   0,
                                                   component.getWidth(),
                                                   component.getHeight());
      // Opacity is set on the target graphics for the buffer draw and restored right after, so
      // later painting is not faded.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
      big.setFont(component.getFont());
      Background.addFontRenderingHints(big, component);
      // The Basic text painting draws into the buffer, so text and caret sit above the CSS
      // background and share its opacity.
      super.paintSafely(big);
      g2.drawImage(bi, 0, 0, null);
      g2.setComposite(composite);
      Background.recycleBuffer(bi);
    }
    else
    {
      super.paintSafely(g);
    }
  }

  /**
   * Picks a character and font size by name: 20 for "success", 13 for "warning", 18 for anything
   * else, each times the zoom. The box is always a square of 28 times the zoom, truncated to int;
   * at zoom 1.5 this gives size 30, 19.5 or 27 in a 42 by 42 box.
   */
  private Icon getIcon(String icon)
  {
    return CSSFontIcon.getIcon( "success".equals(icon)
                                             ? '\uf402'
                                             : "warning".equals(icon) ? '\uf109' : '\uf42c',
                                "success".equals(icon)
                                                       ? (float)(CSS.getZoom() * 20.0)
                                                       : "warning".equals(icon)
                                                                                ? (float)(CSS.getZoom() * 13.0)
                                                                                : (float)(CSS.getZoom() * 18.0),
                                new Dimension((int)(CSS.getZoom() * 28.0), (int)(CSS.getZoom() * 28.0)));
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicTextUI#getPreferredSize(javax.swing.JComponent)
   */
  @Override
  public Dimension getPreferredSize(JComponent component)
  {
    assert(component == component_);

    Border border = component.getBorder();
    Dimension size;

    if (border instanceof CSSBorder)
    {
      // The same div class and icon selection as paintSafely, so sizing sees the same CSS state as
      // painting.
      String origCssClass = (String)component.getClientProperty("css_class");
      this.divContainer.putClientProperty("css_class", origCssClass);

      if (origCssClass != null)
      {

        Object compIcon = origCssClass.contains("success")
                                                          ? getIcon("success")
                                                          : origCssClass.contains("warning")
                                                                                             ? getIcon("warning")
                                                                                             : origCssClass.contains("error")
                                                                                                                              ? getIcon("error")
                                                                                                                              : null;

        component.putClientProperty("css_icon_after", compIcon);
      }
      else
      {
        component.putClientProperty("css_icon_after", null);
      }

      BackgroundInfo info = CSS.getInfo(component);
      Background.updateComponentProperties(component, info);

      size = super.getPreferredSize(component);

      Insets in = border.getBorderInsets(component);
      // A positive CSS width or height, plus the border insets on that axis, replaces the Basic
      // size; for example, insets 6 and 6 with a width of 200 give 212.
      if (info.size.width > 0) size.width = in.left + in.right + info.size.width;
      if (info.size.height > 0) size.height = in.top + in.bottom + info.size.height;
    }
    else
    {
      size = super.getPreferredSize(component);
    }
    return size;
  }

}
