/*
 * Supplies look-and-feel helpers. Static accessors read the palette colors P2 to P8 from
 * UIManager, border factories hand each compass side to LafUtils for a side-button border, and
 * icon factories return 14x14 arrow icons. ArrowIcon builds a triangle from a point table picked
 * by its direction, has RenderedShapeFactory turn it into an image, and draws that image at an
 * inset.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.laf.ptk.EdgeProfile;
import com.ge.med.terra.xpv.laf.ptk.EdgeProfileRounded;
import com.ge.med.terra.xpv.laf.ptk.RenderedShapeFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class XPui {

  public XPui() {

  }

  /**
   * Returns whatever UIManager holds under "P2", or null if the installed look and feel set no
   * Color there.
   */
  public static Color p2() {
    return UIManager.getColor("P2");
  }

  public static Color p4() {
    return UIManager.getColor("P4");
  }

  public static Color p3() {
    return UIManager.getColor("P3");
  }

  public static Color p5() {
    return UIManager.getColor("P5");
  }

  public static Color p6() {
    return UIManager.getColor("P6");
  }

  public static Color p7() {
    return UIManager.getColor("P7");
  }

  public static Color p8() {
    return UIManager.getColor("P8");
  }

  public static Border northBorder() {
    return LafUtils.createSideButtonBorder(SwingConstants.NORTH);
  }

  public static Border southBorder() {
    return LafUtils.createSideButtonBorder(SwingConstants.SOUTH);
  }

  public static Border eastBorder() {
    return LafUtils.createSideButtonBorder(SwingConstants.EAST);
  }

  public static Border westBorder() {
    return LafUtils.createSideButtonBorder(SwingConstants.WEST);
  }

  // the direction is an index into the arrow point table of ArrowIcon
  public static Icon upIcon() {
    // Row 1 has its base at 3h/4 and its apex at (w/2, h/4), so the arrow points up; row 0 is its
    // mirror, and rows 2 and 3 point right and left.
    return new ArrowIcon(14, 14, 1);
  }

  public static Icon downIcon() {
    return new ArrowIcon(14, 14, 0);
  }

  public static Icon leftIcon() {
    return new ArrowIcon(14, 14, 3);
  }

  public static Icon rightIcon() {
    return new ArrowIcon(14, 14, 2);
  }

  private static class ArrowIcon implements Icon {

    int width = 10;
    int height = 10;
    int dir = 0;

    public ArrowIcon(int w, int h, int direction) {
      width = w;
      height = h;
      dir = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      drawIcon(c, g, x, y, width, height);
    }

    public int getIconWidth() {
      return width;
    }

    public int getIconHeight() {
      return height;
    }

    private void drawIcon(Component c, Graphics g, int x, int y, int width, int height) {
      boolean enabled = true;
      boolean pressed = false;
      // The inset is ceil(min(width, height) / 9); for 14x14 that is ceil(1.56) = 2, so the arrow
      // fills a 10x10 box.
      int in = (int) Math.ceil(Math.min(width, height) / 9.0);
      int w = width - (2 * in);
      int h = height - (2 * in);
      Dimension size = new Dimension(w, h);
      // Icons too small to leave room inside the inset draw nothing; for example, width 2 gives in
      // = 1 and w = 0.
      if ((size.width <= 0) || (size.height <= 0)) {
        return;
      }

      // Each row holds two base corners and then the apex, as x,y pairs relative to the inset box,
      // so dir must be 0 to 3.
      float p[][] = {
          {0.0f, h / 4.0f, w, h / 4.0f, w / 2.0f, h * 3 / 4.0f},
          {0.0f, h * 3 / 4.0f, w, h * 3 / 4.0f, w / 2.0f, h / 4.0f},
          {w / 4.0f, 0.0f, w / 4.0f, h, w * 3 / 4.0f, h / 2.0f},
          {w * 3 / 4.0f, 0.0f, w * 3 / 4.0f, h, w / 4.0f, h / 2.0f},
      };

      int i = dir;
      Shape shape;
      GeneralPath path = new GeneralPath();
      path.moveTo(p[i][0], p[i][1]);
      path.lineTo(p[i][2], p[i][3]);
      path.lineTo(p[i][4], p[i][5]);
      path.closePath();
      shape = path;

      EdgeProfile round = new EdgeProfileRounded(0.0, 0.0);

      // enabled and pressed are fixed locals, so the arrow always takes the component's foreground
      // color.
      Color arrowColor = enabled ?
          (pressed ? c.getBackground() : c.getForeground()) :
          UIManager.getColor("P4");
      // The background is fully transparent, so only the triangle covers what lies beneath.
      Color clear = new Color(0, true);
      Rectangle rect = null;

      Image rendered = RenderedShapeFactory.getRenderedShape(
          size,
          shape,
          round,
          arrowColor,
          clear,
          rect);
      // The image is drawn offset by the inset, which centres the w by h box inside the icon's
      // bounds.
      g.drawImage(rendered, x + in, y + in, null);
      return;
    }
  }
}
