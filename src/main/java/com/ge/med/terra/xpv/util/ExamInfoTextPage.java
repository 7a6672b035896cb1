package com.ge.med.terra.xpv.util;

import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.xpv.laf.LafUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Read-only HTML view of the DICOM information for one DMObject, offered through getCapable as
 * printable, pageable, selectable and mouse-listening.
 */
public class ExamInfoTextPage extends JPanel implements Pageable, Printable, SelectionCapable,
    MouseListener {

  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  DMObject dmo;
  String level;
  JScrollPane jScrollPane1 = new JScrollPane();

  JEditorPane jEditorPane1 = new JEditorPane();
  // for IE
  String ieLevel;

  int numPages;

  /**
   * <p>ExamInfoTextPage.</p>
   */
  public ExamInfoTextPage() {
    myInit();
  }

  /**
   * <p>getCapable.</p>
   *
   * @param capableIFName a {@link java.lang.String} object.
   * @return a {@link com.ge.med.idc.Capable} object.
   */
  public Capable getCapable(String capableIFName) {

    if (capableIFName.equals("java.awt.print.Printable")
        || capableIFName.equals("java.awt.print.Pageable")
        || capableIFName.equals("com.ge.med.idc.SelectionCapable")
        || capableIFName.equals("java.awt.event.MouseListener")) {

      return this;
    } else {
      return null;
    }
  }


  /**
   * <p>ExamInfoTextPage.</p>
   *
   * @param obj     a {@link com.ge.med.terra.tap.dm.DMObject} object.
   * @param ieLevel a {@link java.lang.String} object.
   */
  public ExamInfoTextPage(DMObject obj, String ieLevel) {
    // myInit must run before setDMObject, because setDMObject writes into jEditorPane1, which
    // myInit switches to HTML.
    dmo = obj;
    this.ieLevel = ieLevel;
    myInit();
    setDMObject(dmo, ieLevel);
  }

  /**
   * <p>myInit.</p>
   */
  private void myInit() {

    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    jScrollPane1.setBackground(null);
    jPanel1.setBackground(null);
    // The content type must be set before setText so the generated page is read as HTML rather
    // than shown as raw text.
    jEditorPane1.setContentType("text/html");
    // Clicks land on the editor pane rather than on this panel, so the pane needs its own listener
    // to mark the page selected.
    jEditorPane1.addMouseListener(new MouseAdapter() {

      public void mouseClicked(MouseEvent e) {
        setComponentSelection(0);

      }
    });

    addMouseListener(this);

  }

  /**
   * <p>setDMObject.</p>
   *
   * @param dmo     a {@link com.ge.med.terra.tap.dm.DMObject} object.
   * @param ieLevel a {@link java.lang.String} object.
   */
  public void setDMObject(DMObject dmo, String ieLevel) {
    // Each call replaces the whole pane text with a freshly generated page for the given object
    // and level.
    MRDicomInfo p = new MRDicomInfo();
    p.setDMObject(dmo, ieLevel);
    jEditorPane1.setText(p.generateHTMLTextPage());
    this.repaint();
  }

  public static void main(String[] argv) {
    new DMSession(new String[]{"file", "D:\\dev\\pet\\cmp0000038790.tdb"});

    ExamInfoTextPage n = new ExamInfoTextPage();

    LafUtils.setupLAF();

    JFrame f = new JFrame();
    f.setTitle("JFree Panel");
    f.setSize(600, 1000);
    f.setContentPane(n);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setVisible(true);


  }

  Border border1;
  GridLayout gridLayout1 = new GridLayout();

  /**
   * <p>jbInit.</p>
   *
   * @throws Exception a {@link java.lang.Exception} object.
   */
  private void jbInit() throws Exception {
    border1 = BorderFactory.createEmptyBorder(10, 0, 0, 0);
    this.setLayout(borderLayout1);
    jPanel1.setLayout(borderLayout2);
    jEditorPane1.setBorder(null);
    jEditorPane1.setMinimumSize(new Dimension(500, 100));
    jEditorPane1.setPreferredSize(new Dimension(500, 100));
    jEditorPane1.setEditable(false);
    jEditorPane1.setText("jEditorPane1");
    jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jPanel3.setLayout(gridLayout1);
    jPanel3.setBorder(border1);
    this.add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jPanel3, BorderLayout.SOUTH);
    jPanel1.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jEditorPane1, null);
  }

  /**
   * numPages is never assigned here, so the count is reported as unknown; print works out its own
   * page count.
   */
  public int getNumberOfPages() {
    return Pageable.UNKNOWN_NUMBER_OF_PAGES;
  }

  public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
    return new PageFormat();
  }

  public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
    return this;
  }

  /**
   * Scales the editor pane down only when it is wider than the imageable width, never up, then
   * cuts it into page-height slices. For example, a 1000 by 3000 pane on a 500 by 700 page gives
   * scale 0.5, a printed height of 1500, and ceil(1500 / 700) = 3 pages. The translate is applied
   * before the scale, so the offset is in page units.
   */
  public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws
      PrinterException {

    Graphics2D g2 = (Graphics2D) g;
    g2.getFontMetrics().getHeight();
    g2.getFontMetrics().getDescent();
    double pageHeight = pageFormat.getImageableHeight();
    double pageWidth = pageFormat.getImageableWidth();
    double tableWidth = (double) jEditorPane1.getWidth();
    double tableHeight = (double) jEditorPane1.getHeight();
    double scale = 1.0;
    if (tableWidth >= pageWidth) {
      scale = pageWidth / tableWidth;
    }

    int totalNumPages = (int) Math.ceil(tableHeight * scale / pageHeight);

    if (pageIndex >= totalNumPages) {
      return Printable.NO_SUCH_PAGE;
    } else {
      g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
      g2.translate(0, -pageIndex * pageHeight);
      g2.scale(scale, scale);
      jEditorPane1.paint(g2);
      return Printable.PAGE_EXISTS;
    }

  }

  /**
   * -99 means nothing is selected yet, so the first setComponentSelection(0) fires an event.
   */
  int selection = -99;

  /**
   * <p>getNumComponents.</p>
   *
   * @return a int.
   */
  public int getNumComponents() {
    return 0;
  }

  /**
   * <p>getComponentSelection.</p>
   *
   * @return a int.
   */
  public int getComponentSelection() {
    return 0;
  }

  /**
   * <p>Setter for the field <code>selection</code>.</p>
   *
   * @param parm1 a int.
   */
  public void setComponentSelection(int parm1) {

    // Repeated selections of the same index fire no event, which keeps single clicks from flooding
    // listeners.
    if (selection == parm1) return;
    selection = parm1;

    // The old value is always reported as -99, not the previous selection.
    firePropertyChange("ComponentSelection", -99, parm1);
  }

  /**
   * <p>getViewportComponent.</p>
   *
   * @param parm1 a int.
   * @return a {@link javax.swing.JComponent} object.
   */
  public JComponent getViewportComponent(int parm1) {

    return (JComponent) this;
  }

  /**
   * <p>isAutoRepaint.</p>
   *
   * @return a boolean.
   */
  public boolean isAutoRepaint() {
    return false;
  }

  /**
   * <p>setAutoRepaint.</p>
   *
   * @param parm1 a boolean.
   */
  public void setAutoRepaint(boolean parm1) {

  }

  /**
   * <p>mouseClicked.</p>
   *
   * @param parm1 a {@link java.awt.event.MouseEvent} object.
   */
  public void mouseClicked(MouseEvent parm1) {

    int clickCount = parm1.getClickCount();
    // Only single clicks select; double clicks leave the selection unchanged.
    if (clickCount == 1) {
      setComponentSelection(0);
    }
  }

  /**
   * <p>mouseEntered.</p>
   *
   * @param parm1 a {@link java.awt.event.MouseEvent} object.
   */
  public void mouseEntered(MouseEvent parm1) {

  }

  /**
   * <p>mouseExited.</p>
   *
   * @param parm1 a {@link java.awt.event.MouseEvent} object.
   */
  public void mouseExited(MouseEvent parm1) {

  }

  /**
   * <p>mousePressed.</p>
   *
   * @param parm1 a {@link java.awt.event.MouseEvent} object.
   */
  public void mousePressed(MouseEvent parm1) {

  }

  /**
   * <p>mouseReleased.</p>
   *
   * @param parm1 a {@link java.awt.event.MouseEvent} object.
   */
  public void mouseReleased(MouseEvent parm1) {

  }
}
