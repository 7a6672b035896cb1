/*
 * Paints a JOptionPane through CSS when it carries the CSSBorder that installUI puts on it. paint
 * looks up the style, draws the border and background into a new ARGB image the size of the
 * component, and copies the CSS foreground onto the component. It then runs the Basic paint into
 * that image and draws the image with the CSS opacity. getPreferredSize starts from the Basic size
 * and lets a positive CSS width or height, plus border insets, replace it. A pane whose border has
 * been replaced gets plain Basic painting and sizing.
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
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

/**
 * This is a {@link BasicOptionPaneUI} for CSS rendering.
 * 
 */
public class CSSOptionPaneUI extends BasicOptionPaneUI
{

  private static final Logger LOGGER = Logger.getLogger(CSSOptionPaneUI.class.getName());

  /**
   * Create UI
   */
  public static ComponentUI createUI(JComponent component)
  {
    assert(component instanceof JOptionPane);
    LOGGER.entering(CSSOptionPaneUI.class.getName(), "createUI");
    return new CSSOptionPaneUI(component);
  }

  /**
   * The option pane this UI was created for; createUI makes one instance per pane.
   */
  private final JComponent component_;

  /**
   * Construct CSSOptionPaneUI
   */
  protected CSSOptionPaneUI(JComponent component)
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
    LOGGER.entering(CSSOptionPaneUI.class.getName(), "installUI");
    super.installUI(component);
    // This border is what selects the CSS path in paint and getPreferredSize; the pane is made
    // non-opaque so the CSS background decides what shows.
    component.setBorder(new CSSBorder());
    component.setOpaque(false);
  }

  /**
   * 
   * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics,
   *      javax.swing.JComponent)
   */
  @Override
  public void paint(Graphics g, JComponent component)
  {
    Border border = component.getBorder();
    if (border instanceof CSSBorder)
    {
      Graphics2D g2 = (Graphics2D)g;
      Composite composite = g2.getComposite();
      BackgroundInfo info = CSS.getInfo(component);
      // A new buffer is allocated on each paint and sized to the component, so the component's
      // width and height must be positive for BufferedImage to accept them.
      BufferedImage bi = new BufferedImage(component.getWidth(),
                                           component.getHeight(),
                                           BufferedImage.TYPE_INT_ARGB);
      Graphics2D big = bi.createGraphics();
      // The clip keeps border and background painting inside the buffer bounds.
      big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
      ((CSSBorder)border).paintBorderAndBackground(component,
                                                   big,
                                                   0,
                                                   0,
                                                   component.getWidth(),
                                                   component.getHeight());
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
      big.setFont(component.getFont());
      // setForeground is called only when the CSS color is present and differs, so an unchanged
      // color causes no property change.
      if (info.foreground != null && !info.foreground.equals(component.getForeground()))
      {
        component.setForeground(info.foreground);
      }
      super.paint(big, component);
      g2.drawImage(bi, 0, 0, null);
      g2.setComposite(composite);
    }
    else
    {
      super.paint(g, component);
    }
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicOptionPaneUI#getPreferredSize(javax.swing.JComponent)
   */
  @Override
  public Dimension getPreferredSize(JComponent component)
  {
    assert(component == component_);
    Dimension size = super.getPreferredSize(component);
    Border border = component.getBorder();

    if (border instanceof CSSBorder)
    {
      Insets in = border.getBorderInsets(component);
      LOGGER.fine("SIZE:" + size + "\tINSETS:" + in);
      BackgroundInfo info = CSS.getInfo(component);
      // For example, top and bottom insets of 5 with a CSS height of 40 give 50; a CSS size of 0
      // keeps the Basic value on that axis.
      if (info.size.width > 0) size.width = in.left + in.right + info.size.width;
      if (info.size.height > 0) size.height = in.top + in.bottom + info.size.height;
    }

    return size;
  }

}
