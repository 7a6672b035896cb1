package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.laf.LafUtils;
import com.ge.med.terra.xpv.laf.Title;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * <p>MOTO UI JPanel.</p>
 */
public class TitlePanel extends JPanel {

  private int headerAlignment = 0;

  boolean square;

  public TitlePanel() {

    this(0, false);
  }

  public TitlePanel(int headerAlignment) {
    this(headerAlignment, false);
  }

  public TitlePanel(int headerAlignment, boolean square) {


    this.headerAlignment = headerAlignment;
    this.square = square;
    // put the components in place
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Passing true swaps in a zero-inset EmptyBorder; false restores the Title border built in
   * jbInit. getTitle and setTitle keep working either way, because bborder is kept.
   */
  public void setNoTitleBorder(final boolean b) {
    setBorder(b ? new EmptyBorder(0, 0, 0, 0) : (Border) bborder);
  }

  /**
   * Lays out the panel with a BorderLayout and installs the title border.
   * <p/>
   *
   * @throws Exception
   */
  private void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    // bborder must be assigned here, before any title accessor is called; getTitle, setTitle and
    // the color methods dereference it unguarded.
    bborder = LafUtils.createTitlePanelBorder(square, headerAlignment);
    this.setBorder((Border) bborder);
  }

  /**
   * <p>getTitle.</p>
   *
   * @return Returns the title.
   */
  public String getTitle() {
    return bborder.getTitle();
  }

  /**
   * <p>setTitle.</p>
   *
   * @param title The title to set.
   */
  public void setTitle(String title) {
    // The title is painted by the border, so a repaint is needed for the change to show.
    bborder.setTitle(title);
    repaint();
  }

  /**
   * <p>setTitleColor.</p>
   *
   * @param titleColor The title color to set.
   */

  public void setTitleColor(Color titleColor) {
    bborder.setTitleColor(titleColor);
    repaint();
  }

  public Color getTitleColor() {
    return bborder.getTitleColor();
  }

  Title bborder;

  BorderLayout borderLayout1 = new BorderLayout();

  public static void main(String[] argv) {
    LafUtils.setupLAF();
    testFrame(argv);
  }

  /**
   * Builds a 200 by 200 frame showing a panel titled "Hello"; closing it exits the JVM.
   */
  public static JFrame testFrame(String[] args) {
    TitlePanel p = new TitlePanel();
    JFrame f = new JFrame("test");
    p.setTitle("Hello");
    f.setContentPane(p);
    f.setBounds(100, 100, 200, 200);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setVisible(true);
    return f;
  }

}
