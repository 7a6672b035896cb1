/*
 * Gives JPanels CSS styling from a single shared UI instance, which keeps no per-panel fields.
 * installUI tags a panel as a "body" element unless an element is already set. At paint time, a
 * panel with a css_class and no border receives a CSSBorder and becomes non-opaque; from then on
 * it is painted through a pooled buffer with CSS background, border and opacity. Other panels only
 * take the CSS background color, and only when their own background is unset or a UIResource.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * This is a panel UI that renders components using CSS.
 * 
 */
public class CSSPanelUI extends BasicPanelUI
{
  private static final Logger LOGGER = Logger.getLogger(CSSPanelUI.class.getName());

  /**
   * One instance for every panel, created on the first createUI call.
   */
  private static ComponentUI ui_ = null;

  /**
   * 
   * @see javax.swing.plaf.basic.BasicPanelUI#createUI(javax.swing.JComponent)
   */
  public static ComponentUI createUI(JComponent component)
  {
    assert(component instanceof JPanel);
    LOGGER.entering(CSSPanelUI.class.getName(), "createUI");
    if (ui_ == null)
    {
      synchronized (CSSPanelUI.class)
      {
        if (ui_ == null)
        {
          ui_ = new CSSPanelUI();
        }
      }
    }
    return ui_;
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicPanelUI#installUI(javax.swing.JComponent)
   */
  @Override
  public void installUI(JComponent component)
  {
    LOGGER.entering(CSSPanelUI.class.getName(), "installUI");
    super.installUI(component);

    // A css_element set before installation is kept.
    if (component.getClientProperty("css_element") == null)
    {
      component.putClientProperty("css_element", "body");
    }
  }

  /**
   * 
   * @see javax.swing.plaf.ComponentUI#paint(Graphics, javax.swing.JComponent)
   */
  @Override
  public void paint(Graphics g, JComponent component)
  {
    // A panel opts into full CSS painting by having a css_class and no border; a panel with its
    // own border keeps it and stays on the simpler path. Once set, the CSSBorder is not removed
    // here.
    if (component.getClientProperty("css_class") != null)
    {
      if (component.getBorder() == null)
      {
        component.setBorder(new CSSBorder());
        component.setOpaque(false);
      }
    }

    BackgroundInfo info = CSS.getInfo(component);

    Border border = component.getBorder();
    if (border instanceof CSSBorder)
    {
      Background.updateComponentProperties(component, info);
      BufferedImage bi = Background.getBuffer(component.getSize());
      Graphics2D g2 = bi.createGraphics();
      Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder)border);

      // render text
      g2.setFont(component.getFont());
      Background.addFontRenderingHints(g2, component);
      super.paint(g2, component);

      // The buffer is composited with the CSS opacity and then returned to the pool, so bi must
      // not be used afterwards.
      Background.paintFromBuffer(g, bi, info.opacity);
      Background.recycleBuffer(bi);
    }
    else
    {
      Color c = info.background;
      Color cc = component.getBackground();
      // An application color such as Color.RED set with setBackground is not a UIResource, so it
      // is kept; a null or look-and-feel default is replaced by the CSS color.
      if (c != null && !c.equals(cc) && (cc == null || cc instanceof UIResource))
      {
        component.setBackground(c);
      }
      super.paint(g, component);
    }

  }

}
