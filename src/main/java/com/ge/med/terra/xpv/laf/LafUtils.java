/*
 * Gathers helpers whose results depend on the active look and feel. Most factories call
 * isPtkInstalled, which checks the current look and feel's name for "CUI" on every call. They then
 * delegate to PtkUtils or fall back to a plain Swing border, UI, null or zero, so results follow
 * whichever look and feel is active when they are called. The getUIProperty methods share one
 * lookup order: the component's client property, then the UIManager default, then a fixed
 * fallback. DefaultNumberedThumbSliderUI and DefaultTitledBorder are the non-PTK implementations
 * of the two interfaces.
 */
package com.ge.med.terra.xpv.laf;

import com.ge.med.terra.xpv.laf.ptk.PtkUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * This class is a central location for functionality that is dependent on the 
 * selected look and feel. 
 *
 */
public class LafUtils {

  /**
   * Private constructor, because the class is used only through its static members.
   */
  private LafUtils() {
	  
  }

  
  /**
   * Text antialiasing is on only for fonts of size 12 or larger: on for 12, off for 11. Fractional
   * metrics are always switched off.
   */
  public static void antiAlias(Graphics2D g) {
	  g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			  g.getFont().getSize() >= 12 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
				                          : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	  g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
			  RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
  }


  /**
   * Prints the version and exits with status 0 as soon as an argument is exactly "-version" or
   * "-v". Otherwise it returns without any effect.
   */
  public static void handleVersionQuery(String argv[], String version) {
    for(int i=0;i<argv.length;i++) {
      if(argv[i].equals("-version") || argv[i].equals("-v")) {
        System.out.println(version);
        System.exit(0);
      }
    }
  }

  /**
   * Returns the client property if it is a Dimension, else the UIManager value if that is a
   * Dimension, else null. A client property of another type falls through to UIManager instead of
   * ending the lookup.
   */
  public static Dimension getUIPropertyDimension(JComponent component, String name) {
    Object result;
    if(component != null && ((result = component.getClientProperty(name)) instanceof Dimension)) {
      return (Dimension) result;
    }
    if((result = UIManager.get(name)) instanceof Dimension) {
      return (Dimension) result;
    }
    return null;
  }

  /**
   * Uses the same lookup order and returns 0 when neither source holds an Integer, so a missing
   * key reads the same as a stored 0.
   */
  public static int getUIPropertyInt(JComponent component, String name) {
    Object result;
    if(component != null && ((result = component.getClientProperty(name)) instanceof Integer)) {
      return ((Integer)result).intValue();
    }
    if((result = UIManager.get(name)) instanceof Integer) {
      return ((Integer)result).intValue();
    }
    return 0;
  }


  /**
   * Does nothing when the swing.defaultlaf property is set. Otherwise it tries the first candidate
   * class and tries the second only if the first fails; if both fail, the current look and feel
   * stays.
   */
  public final static void setupLAF() {
	System.err.print("LAF set up ....");
    String laf = System.getProperty("swing.defaultlaf");
    if(laf == null) {
      if ( setupLAFclass("com.ge.med.iungo.laf.HDxLightsOnLookAndFeel")) {
        System.out.println( "Look and Feel set to IUNGO" );
      } else if ( setupLAFclass("com.ge.med.ptk.laf.CuiLookAndFeel")) {
        System.out.println( "Look and Feel set to PTK" );
      }
    }
  }
  
  
  /**
   * Loads the class and then installs it. Returns true only when setLookAndFeel completes; the
   * four checked exceptions are printed and swallowed, so setupLAF can go on to the next
   * candidate.
   */
  private static boolean setupLAFclass(final String laf_name) {
    boolean done = false;
    try {
      Class.forName(laf_name);
      UIManager.setLookAndFeel(laf_name);
      done = true;
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (UnsupportedLookAndFeelException e) {
      e.printStackTrace();
    }
    return done;
  }
  
  
  public static Border getUIPropertyBorder(JComponent component, String name) {
    Object result;
    if(component != null && ((result = component.getClientProperty(name)) instanceof Border)) {
      return (Border) result;
    }
    if((result = UIManager.get(name)) instanceof Border) {
      return (Border) result;
    }
    return null;
  }

  public static Insets getUIPropertyInsets(JComponent component, String name) {
    Object result;
    if(component != null && ((result = component.getClientProperty(name)) instanceof Insets)) {
      return (Insets) result;
    }
    if((result = UIManager.get(name)) instanceof Insets) {
      return (Insets) result;
    }
    return null;
  }

  /**
   * A missing or non-Boolean value reads as false.
   */
  public static boolean getUIPropertyBoolean(JComponent component, String name) {
    Object result;
    if(component != null && ((result = component.getClientProperty(name)) instanceof Boolean)) {
      return ((Boolean) result).booleanValue();
    }
    if((result = UIManager.get(name)) instanceof Boolean) {
      return ((Boolean) result).booleanValue();
    }
    return false;
  }

  public static Color getUIPropertyColor(JComponent component, String name) {
    return getUIPropertyColor(component, name, null);
  }

  /**
   * A single condition covers both sources: a non-Color client property falls through to
   * UIManager. defaultColor is returned only when neither source holds a Color.
   */
  public static Color getUIPropertyColor(JComponent component, String name, Color defaultColor) {
    Object result;
    if((component != null && ((result = component.getClientProperty(name)) instanceof Color))
       || ((result = UIManager.get(name)) instanceof Color)) {
      return (Color) result;
    }
    return defaultColor;
  }

  /**
   * Changes the border only under PTK; otherwise the component keeps its current border.
   */
  public static void installButtonBorder(JComponent c, boolean top, boolean left,
      boolean bottom, boolean right) {
    if(isPtkInstalled()) {
      c.setBorder(PtkUtils.createPtkButtonBorder(top, left, bottom, right));
    }
  }

  /**
   * Outside PTK the caller receives null rather than a Swing border.
   */
  public static Border createButtonBorder(boolean top, boolean left,
      boolean bottom, boolean right) {
    if(isPtkInstalled()) {
      return PtkUtils.createPtkButtonBorder(top, left, bottom, right);
    }
    return null;
  }

  /**
   * Checks the look and feel installed at the moment of the call, so the answer changes if the
   * look and feel is switched later.
   */
  private final static boolean isPtkInstalled() {
    return UIManager.getLookAndFeel().getName().indexOf("CUI") >= 0;
  }

  public static Border createRaisedBorder() {
    if (isPtkInstalled()) {
      return PtkUtils.createRaisedBorder();
    } else {
      return BorderFactory.createRaisedBevelBorder();
    }
  }

  public static Border createLoweredBorder() {
    if (isPtkInstalled()) {
      return PtkUtils.createLoweredBorder();
    } else {
      return BorderFactory.createLoweredBevelBorder();
    }
  }

  /**
   * rows and cols specify the layout topology i.e. the number of rows and
   * columns.
   *
   * @param roundedBorder boolean
   */
  public static void installButtonGroupBorder(JComponent[] components, int rows, int cols,
      boolean roundedBorder) {
    // Outside PTK nothing changes. Without rounding, all components share one border with no edge
    // flags set.
    if(isPtkInstalled()) {
      if(!roundedBorder) {
        Border b = PtkUtils.createPtkButtonBorder(false, false, false, false);
        for(int i = 0; i < components.length; i++) {
          components[i].setBorder(b);
        }
      } else {
        // Components are taken in row-major order at index row*cols+col, so the array must hold at
        // least rows*cols entries; null entries are skipped. For rows 1 and cols 3, index 0 gets
        // top, bottom and left, index 1 gets top and bottom, and index 2 gets top, bottom and
        // right.
        for(int row = 0; row < rows; row++) {
          for(int col = 0; col < cols; col++) {

            // determine border parameters
            boolean t = (row == 0); // top
            boolean b = (row == rows - 1); // bottom
            boolean l = (col == 0); // left
            boolean r = (col == cols - 1); // right

            // create a border of type cui button
            Border border = PtkUtils.createPtkButtonBorder(t, l, b, r);

            // set the border on button
            int i = row * cols + col; // current button
            if(components[i] != null) {
              components[i].setBorder(border);
            }
          }
        }
      }
    }
  }

  /**
   * installToolButtonBorder
   *
   * @param c JComponent
   */
  public static void installToolButtonBorder(JComponent c) {
    if(isPtkInstalled()) {
      c.setBorder(PtkUtils.createToolButtonBorder());
    }
  }


  /**
   * Shows the component alone in a packed frame; closing the frame exits the application.
   */
  public static void showComponent(JComponent comp) {
    JFrame f = new JFrame();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setContentPane(comp);
    f.pack();
    f.setVisible(true);
  }


  /**
   * Unlike installButtonBorder, this always sets a border, falling back to the UIManager
   * "Button.border".
   */
  public static void installButtonBorder1(AbstractButton button) {
    if(isPtkInstalled()) {
      button.setBorder(PtkUtils.createPtkButtonBorder1());
    } else {
      button.setBorder(UIManager.getBorder("Button.border"));
    }
  }


  public static Border createInternalBorder() {
    if (isPtkInstalled()) {
      return PtkUtils.createCuiInternalBorder();
    } else {
      return new EmptyBorder(0,0,0,0);
    }
  }

  public static void installBorderLessTabbedPaneUI(JTabbedPane jTabbedPane) {
    if (isPtkInstalled()) {
      jTabbedPane.setUI(PtkUtils.createBorderlessTabbedPaneUI());
    }
  }

  /**
   * Create a custom border suitable for button side components.
   *
   * @param side TOP,LEFT,BOTTOM,RIGHT
   * @return Border
   */
  public static Border createSideButtonBorder (int side) {
    // Outside PTK the side argument is ignored and a raised bevel is returned.
    if (isPtkInstalled()) {
      return PtkUtils.createSideBorder(side);
    } else {
      return new BevelBorder(BevelBorder.RAISED);
    }
  }

  /**
   * Returns a class name, not an instance; outside PTK it names the basic combo box UI.
   */
  public static String getRowColComboUIClassName() {
    if (isPtkInstalled()) {
      return PtkUtils.getRowColComboUIClassName();
    } else {
      return BasicComboBoxUI.class.getName();
    }
  }

  public static AbstractNumberedThumSliderUI getNumberedThumbSliderUI() {
    if (isPtkInstalled()) {
      return PtkUtils.createNumberThumbSliderUI();
    } else {
      return new DefaultNumberedThumbSliderUI();
    }
  }

  /**
   * Plain Swing slider UI that exposes BasicSliderUI's protected geometry through
   * AbstractNumberedThumSliderUI.
   */
  public static class DefaultNumberedThumbSliderUI
      extends BasicSliderUI
      implements AbstractNumberedThumSliderUI {

    public DefaultNumberedThumbSliderUI() {
      // No slider is bound here; BasicSliderUI gets it when the UI is installed on a JSlider.
      super(null);
    }

    /**
     * Returns the UI's own rectangle, not a copy, so it reflects the latest layout.
     */
    public Rectangle getThumbRect() {
      return thumbRect;
    }

    public Rectangle getTrackRect() {
      return trackRect;
    }

    /**
     * Scales the thumb's cross-axis size by 7/16 and truncates the result. A horizontal thumb 16
     * high gives 7; one 20 high gives 8.75, truncated to 8. Needs an installed slider and a
     * laid-out thumbRect.
     */
    public int getTrackWidth() {
      final double kIdealTrackWidth = 7.0;
      final double kIdealThumbHeight = 16.0;
      final double kWidthScalar = kIdealTrackWidth / kIdealThumbHeight;
      if (slider.getOrientation() == JSlider.HORIZONTAL) {
        return (int) (kWidthScalar * thumbRect.height);
      } else {
        return (int) (kWidthScalar * thumbRect.width);
      }
    }

    /**
     * Overrides only to make the protected BasicSliderUI method public, as the interface requires.
     */
    public int xPositionForValue(int v) {
      return super.xPositionForValue(v);
    }

    public int yPositionForValue(int v) {
      return super.yPositionForValue(v);
    }


  }

  /**
   * Returns null outside PTK, as getPaletteComboButtonBorder does.
   */
  public static Border[][] getStaticBorder(boolean cbb) {
    if (isPtkInstalled()) {
      return PtkUtils.getPtkStaticBorder(cbb);
    } else {
      return null;
    }
  }

  public static Border getPaletteComboButtonBorder(
      boolean left,
      Border[][] staticBorders,
      boolean borderline) {
    if (isPtkInstalled()) {
      return PtkUtils.getPaletteComboButtonBorder(left, staticBorders, borderline);
    } else {
      return null;
    }
  }

  /**
   * Outside PTK, returns a DefaultTitledBorder with the given text.
   */
  public static Title getSubTitleBorder(String name) {
    if (isPtkInstalled()) {
      return PtkUtils.createSubTitleBorder(name);
    } else {
      return new DefaultTitledBorder(name);
    }
  }

  public static Title getSubTitleBorder() {
    return getSubTitleBorder("");
  }

  /**
   * TitledBorder already has public getTitle, setTitle, getTitleColor and setTitleColor, so
   * implementing Title needs no extra code.
   */
  private static class DefaultTitledBorder
      extends TitledBorder
      implements Title {


    public DefaultTitledBorder(String title) {
      super(title);
    }

    public DefaultTitledBorder() {
      super("");
    }
  }

  /**
   * The fallback ignores square and alignment and has an empty title.
   */
  public static Title createTitlePanelBorder(boolean square, int alignment) {
    if (isPtkInstalled()) {
      return PtkUtils.createTitlePanelBorder(square, alignment);
    } else {
      return new DefaultTitledBorder();
    }
  }


  /**
   * The fallback is a new zero Insets on each call, so changing it affects no other caller.
   */
  public static Insets getSoftInsets(Border b) {
    if (isPtkInstalled()) {
      return PtkUtils.getSoftInsets(b);
    } else {
      return new Insets(0,0,0,0);
    }
  }

  /**
   * The three combo button offsets are all 0 outside PTK.
   */
  public static int getComboButtonTop(Border b) {
    if (isPtkInstalled()) {
      return PtkUtils.getComboButtonTop(b);
    } else {
      return 0;
    }
  }

  public static int getComboButtonBottom(Border b) {
    if (isPtkInstalled()) {
      return PtkUtils.getComboButtonBottom(b);
    } else {
      return 0;
    }
  }

  public static int getComboButtonRight(Border b) {
    if (isPtkInstalled()) {
      return PtkUtils.getComboButtonRight(b);
    } else {
      return 0;
    }
  }

  /**
   * The fallback is a black line border of the given width.
   */
  public static Border createFrameBorder(int width) {
    if (isPtkInstalled()) {
      return PtkUtils.createFrameBorder(width);
    } else {
      return BorderFactory.createLineBorder(Color.BLACK, width);
    }
  }

  /**
   * Replaces the tree's renderer only under PTK.
   */
  public static void installTreeCellRenderer(JTree tree) {
    if (isPtkInstalled()) {
      tree.setCellRenderer(PtkUtils.getTreeCellRenderer());
    }
  }
}
