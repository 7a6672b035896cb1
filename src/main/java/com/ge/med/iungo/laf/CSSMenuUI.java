/*
 * Draws a JMenu through CSS lookups by presenting it as an HTML-like "a" element inside invisible
 * "li" and "ul" components that exist only to carry style client properties. Each paint and
 * preferred-size call first rebuilds that ancestor chain: a menu in a menu bar gets
 * "a.dropdown-toggle < li.dropdown < ul.nav.nav-pills", and any other menu gets "a < li <
 * ul.dropdown-menu.active". The CSS style is then looked up and the background painted into a
 * pooled buffer. The Basic painting runs into the same buffer and calls back into paintBackground
 * and paintText, which set the li class again and look the style up again before drawing. A mouse
 * listener stores hover state as a client property and repaints.
 */
package com.ge.med.iungo.laf;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.graphics.Background;
import com.ge.med.iungo.graphics.ZoomedIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

import sun.swing.SwingUtilities2;

/**
 * This is a UI that renders component using CSS.
 * 
 */
public class CSSMenuUI extends BasicMenuUI
{

  private static final Logger LOGGER = Logger.getLogger(CSSMenuUI.class.getName());

  /**
   * Created once in installUI; the null check keeps a repeated installUI from registering a second
   * listener on the same menu.
   */
  private MouseListener mouseListener = null;

  /**
   * The one menu this UI instance serves; createUI makes a new instance per menu, so the
   * placeholder components below belong to that menu alone.
   */
  private final JComponent component_;

  /**
   * Create UI
   */
  public static ComponentUI createUI(JComponent component)
  {
    assert(component instanceof JMenu);
    LOGGER.entering(CSSMenuUI.class.getName(), "createUI");
    return new CSSMenuUI(component);
  }

  /**
   * Chevron icon from UIDefaults wrapped in a ZoomedIcon; prepareComponent puts it on menus that
   * sit in a menu bar.
   */
  private Icon icon = null;

  /**
   * Construct CSSMenuUI
   */
  protected CSSMenuUI(JComponent component)
  {
    component_ = component;
  }

  /**
   * Never shown on screen; it only holds css_element, css_class and css_parent client properties
   * so CSS lookups see a ul/li ancestry above the menu.
   */
  private JComponent ulDropdown = new JComponent(){
  };

  private JComponent liDropdown = new JComponent(){
  };

  private JComponent ulNav = new JComponent(){
  };

  /**
   * 
   * @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent)
   */
  @Override
  public void installUI(JComponent component)
  {
    assert(component == component_);
    LOGGER.entering(CSSMenuUI.class.getName(), "installUI");
    super.installUI(component);
    component.setBorder(new CSSBorder());
    component.setOpaque(false);
    UIDefaults defaults = UIManager.getDefaults();

    // The icon is read from UIManager defaults at install time, so it reflects the defaults
    // present when the UI is installed.
    icon = new ZoomedIcon(defaults.getIcon("icon-chevron-down"));

    if (mouseListener == null)
    {
      mouseListener = new MouseAdapter()
        {

          @Override
          public void mouseEntered(MouseEvent e)
          {
            // The cast holds because the listener is only added to component_, which createUI
            // expects to be a JMenu.
            JMenu menuTemp = (JMenu)e.getSource();
            // Hover is not set while the popup is open, but the menu is still repainted; leaving
            // the menu always clears hover.
            if (!menuTemp.getPopupMenu().isShowing())
            {
              menuTemp.putClientProperty("css_hover", Boolean.TRUE);
            }
            menuTemp.repaint();
          }

          @Override
          public void mouseExited(MouseEvent e)
          {
            JMenu menuTemp = (JMenu)e.getSource();
            menuTemp.putClientProperty("css_hover", Boolean.FALSE);
            menuTemp.repaint();
          }

        };
      component_.addMouseListener(mouseListener);
    }

  }

  /**
   * Builds the menu-bar chain and places the text left of the chevron icon, so the arrow follows
   * the label.
   */
  private void prepareComponent(JComponent component)
  {
    component.putClientProperty("css_element", "a");
    component.putClientProperty("css_class", "dropdown-toggle");
    component.putClientProperty("css_parent", this.liDropdown);
    this.liDropdown.putClientProperty("css_element", "li");
    this.liDropdown.putClientProperty("css_class", "dropdown");
    this.liDropdown.putClientProperty("css_parent", this.ulNav);
    this.ulNav.putClientProperty("css_element", "ul");
    this.ulNav.putClientProperty("css_class", "nav nav-pills");
    ((AbstractButton)this.component_).setHorizontalTextPosition(SwingConstants.LEFT);
    ((JMenu)this.component_).setIcon(icon);
  }

  /**
   * Builds the nested-menu chain: the li has an empty class under "ul.dropdown-menu active". The
   * menu's own css_class is left untouched and no icon is set.
   */
  private void prepareComponentAsMenuItem(JComponent component)
  {
    component.putClientProperty("css_element", "a");
    component.putClientProperty("css_parent", this.liDropdown);
    this.liDropdown.putClientProperty("css_element", "li");
    this.liDropdown.putClientProperty("css_class", "");
    this.liDropdown.putClientProperty("css_parent", this.ulDropdown);
    this.ulDropdown.putClientProperty("css_element", "ul");
    this.ulDropdown.putClientProperty("css_class", "dropdown-menu active");
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicMenuItemUI#paint(java.awt.Graphics,
   *      javax.swing.JComponent)
   */
  @Override
  public void paint(Graphics g, JComponent component)
  {

    // The parent is checked on every paint, so a menu moved into or out of a menu bar is restyled
    // on its next paint.
    if (component.getParent() instanceof JMenuBar)
    {
      prepareComponent(component);
    }
    else
    {
      prepareComponentAsMenuItem(component);
    }

    // A top-level menu that is armed or selected is styled "dropdown open"; otherwise it is plain
    // "dropdown". The class is set after the ancestor chain is rebuilt, which resets it, and before
    // the CSS lookup.
    if (component.getParent() instanceof JMenuBar)
    {
      ButtonModel model = ((JMenu)component).getModel();
      if (model.isArmed() || (this.component_ instanceof JMenu && model.isSelected()))
      {
        this.liDropdown.putClientProperty("css_class", "dropdown open");
      }
      else
      {
        this.liDropdown.putClientProperty("css_class", "dropdown");
      }
    }

    Border border = component.getBorder();

    // Only the CSSBorder that installUI sets triggers CSS painting; if a caller replaces the
    // border, the menu gets plain Basic painting.
    if (border instanceof CSSBorder)
    {
      BackgroundInfo info = CSS.getInfo(component);
      Background.updateComponentProperties(component, info);
      BufferedImage bi = Background.getBuffer(component.getSize());
      Graphics2D g2 = bi.createGraphics();


      Background.paintBackgroundToBuffer(g2, component, info, (CSSBorder)border);

      // render text
      g2.setFont(component.getFont());
      // The Basic paint calls paintBackground and paintText below, which overwrite the li class
      // and the info field before they draw.
      super.paint(g2, component);

      // Opacity is applied once to the composed image, so background and text fade together.
      Background.paintFromBuffer(g, bi, info.opacity);
      Background.recycleBuffer(bi);
    }
    else
    {
      super.paint(g, component);
    }
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicMenuItemUI#paintBackground(java.awt.Graphics,
   *      javax.swing.JMenuItem, java.awt.Color)
   */
  @Override
  protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
  {

    int menuWidth = menuItem.getWidth();
    int menuHeight = menuItem.getHeight();

    // The model comes from this UI's own menu. Only a menu inside a menu bar can get "dropdown
    // open"; any other menu has the empty li class from prepareComponentAsMenuItem replaced with
    // "dropdown".
    ButtonModel model = ((JMenu)this.component_).getModel();

    if ((component_.getParent() instanceof JMenuBar)&&(model.isArmed() || ( menuItem instanceof JMenu && model.isSelected())))
    {
      this.liDropdown.putClientProperty("css_class", "dropdown open");
    }
    else
    {
      this.liDropdown.putClientProperty("css_class", "dropdown");
    }

    info = CSS.getInfo(this.component_);
    Background.paint(info, g, 0, 0, menuWidth, menuHeight);
  }

  /**
   * Style last looked up by paintBackground or paintText; each assigns it before reading it.
   */
  private BackgroundInfo info;

  /**
   * 
   * @see javax.swing.plaf.basic.BasicMenuItemUI#paintText(java.awt.Graphics,
   *      javax.swing.JMenuItem, java.awt.Rectangle, java.lang.String)
   */
  @Override
  protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text)
  {
    // This uses the painted item's own model with no menu-bar check, so an armed menu that is not
    // in a menu bar also gets "dropdown open" for its text style.
    ButtonModel model = menuItem.getModel();

    if (model.isArmed() || ( menuItem instanceof JMenu && model.isSelected()))
    {
      this.liDropdown.putClientProperty("css_class", "dropdown open");
    }
    else
    {
      this.liDropdown.putClientProperty("css_class", "dropdown");
    }

    info = CSS.getInfo(this.component_);

    FontMetrics fm = SwingUtilities2.getFontMetrics(menuItem, g);

    int mnemIndex = menuItem.getDisplayedMnemonicIndex();

    // Text color comes from the CSS foreground, not from the component's foreground property.
    g.setColor(info.foreground);

    if (!menuItem.isEnabled())
    {
      Color fg = g.getColor();
      // Disabled text keeps its RGB and halves alpha by integer division; for example 255 becomes
      // 127.
      fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), fg.getAlpha() / 2);
      g.setColor(fg);
    }

    Background.addFontRenderingHints((Graphics2D)g, menuItem);

    // textRect.y is the top of the text box, so adding the ascent gives the baseline; the mnemonic
    // character is underlined.
    SwingUtilities2.drawStringUnderlineCharAt(menuItem,
                                              g,
                                              text,
                                              mnemIndex,
                                              textRect.x,
                                              textRect.y + fm.getAscent());
  }

  /**
   * 
   * @see javax.swing.plaf.basic.BasicMenuItemUI#getPreferredSize(javax.swing.JComponent)
   */
  @Override
  public Dimension getPreferredSize(JComponent component)
  {
    assert(component == component_);

    // Sizing rebuilds the same ancestor chain as paint so both see the same styles.
    if (component.getParent() instanceof JMenuBar)
    {
      prepareComponent(component);
    }
    else
    {
      prepareComponentAsMenuItem(component);
    }

    Border border = component.getBorder();
    Dimension size;
    if (border instanceof CSSBorder)
    {
      BackgroundInfo info = CSS.getInfo(component);
      Background.updateComponentProperties(component, info);

      size = super.getPreferredSize(component);

      Insets in = border.getBorderInsets(component);
      // A positive CSS width replaces the Basic width with insets plus that width. For example,
      // left and right insets of 4 with a CSS width of 100 give 108; zero keeps the Basic width.
      // Height is handled on its own in the same way.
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
