/*
 * Paints a popup menu separator through CSS once installUI has given it a CSSBorder and made it
 * non-opaque. paint looks up the style and draws border and background into a new ARGB image the
 * size of the separator. It copies the CSS foreground onto the component when it differs, runs the
 * Basic separator painting into the image, and draws the image with the CSS opacity.
 * getPreferredSize keeps the Basic size unless the style gives a positive width or height, which
 * then replaces that axis together with the border insets. A separator whose border was replaced
 * is painted and sized by the Basic UI alone.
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
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuSeparatorUI;

/**
 * This is a UI that renders components using CSS.
 * 
 */
public class CSSPopupMenuSeparatorUI extends BasicPopupMenuSeparatorUI
{

  private static final Logger LOGGER = Logger.getLogger(CSSPopupMenuSeparatorUI.class.getName());

  /**
   * 
   * @see javax.swing.plaf.basic.BasicPopupMenuSeparatorUI#createUI(javax.swing.JComponent)
   */
  public static ComponentUI createUI(JComponent component)
  {
    assert(component instanceof JPopupMenu.Separator);
    LOGGER.entering(CSSPopupMenuSeparatorUI.class.getName(), "createUI");
    return new CSSPopupMenuSeparatorUI(component);
  }

  /**
   * The separator this UI was created for; createUI makes one instance per separator.
   */
  private final JComponent component_;

  /**
   * Construct CSSPopupMenuSeparatorUI
   */
  protected CSSPopupMenuSeparatorUI(JComponent component)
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
    LOGGER.entering(CSSPopupMenuSeparatorUI.class.getName(), "installUI");
    super.installUI(component);
    // This border selects the CSS path in paint and getPreferredSize.
    component.setBorder(new CSSBorder());
    component.setOpaque(false);
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicPopupMenuSeparatorUI#paint(java.awt.Graphics,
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

      // A new buffer is allocated on each paint, sized to the component, so its width and height
      // must be positive for BufferedImage to accept them.
      BufferedImage bi = new BufferedImage(component.getWidth(),
                                           component.getHeight(),
                                           BufferedImage.TYPE_INT_ARGB);
      Graphics2D big = bi.createGraphics();
      // The clip keeps border and background painting inside the buffer.
      big.setClip(new Rectangle(component.getWidth(), component.getHeight()));
      ((CSSBorder)border).paintBorderAndBackground(component,
                                                   big,
                                                   0,
                                                   0,
                                                   component.getWidth(),
                                                   component.getHeight());
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, info.opacity));
      big.setFont(component.getFont());
      // The foreground is set before the Basic paint runs, so the separator line can take the CSS
      // color; setForeground is skipped when the color is absent or already equal.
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
   * @see javax.swing.plaf.basic.BasicPopupMenuSeparatorUI#getPreferredSize(javax.swing.JComponent)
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
      // For example, left and right insets of 2 with a CSS width of 50 give 54; a CSS size of 0
      // keeps the Basic value on that axis.
      if (info.size.width > 0) size.width = in.left + in.right + info.size.width;
      if (info.size.height > 0) size.height = in.top + in.bottom + info.size.height;
    }

    return size;
  }

}
