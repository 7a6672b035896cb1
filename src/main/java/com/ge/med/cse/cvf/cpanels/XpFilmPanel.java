/*
 * A Swing control panel that films the selected viewport's image series through the default print
 * service. The UI is built either in the constructor or, with lazy loading, on the first
 * panelStart. panelStart also finds the print service and creates a DocPrintJob with the two
 * listeners attached. The Film Series button runs validateInput and then starts a background
 * thread that prints a DicomPageablePort over a cloned viewport, using the chosen frame range and
 * interval. The shared imageLeft counter is set when printing starts and decremented by progress
 * events; seriesPrintComplete resets it, disposes the pageable and re-enables the button. Screen
 * property changes call updatePanel to refit the spinners to the selected port's frame count.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.action.XpF1FilmAction;
import com.ge.med.cse.cvf.action.XpF2FilmAction;
import com.ge.med.cse.cvf.action.XpF3FilmAction;
import com.ge.med.cse.cvf.annotation.XpApdAnnotationGenerator;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.log.CvGESyslogMessageCode;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.model.XpRangeModel;
import com.ge.med.cse.cvf.print.ForcePrint;
import com.ge.med.cse.cvf.print.PrintProgress;
import com.ge.med.cse.cvf.print.PrintRowColFormat;
import com.ge.med.cse.cvf.print.PrinterStatus;
import com.ge.med.cse.cvf.print.SeriesPrint;
import com.ge.med.cse.cvf.print.XpFilmErrorLookup;
import com.ge.med.cse.cvf.ui.RowColFormatToggleButton;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomPageablePort;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAttributeEvent;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Description: <br>
 * <code>XpFilmPanel</code> XpFilmPanel for Multi-Modality
 * This contains "Series Print settings Panel" and "Film Format settings Panel".
 */
@SuppressWarnings("serial")
public class XpFilmPanel extends XPcaAutoControlPanel {

   /**
    * The three top buttons take their behaviour from the F1, F2 and F3 film actions;
    * setActionCapable later hands each action the screen, once the UI exists and screen_ is set.
    */
   private JButton flmImg;
   private JButton flmPage;
   private JButton flmMid;
   /**
    * Starts a series print. It is disabled while a print is tracked, and flm_cancel is enabled
    * only for that period.
    */
   private JButton flmsers;
   private JButton flm_cancel;
   private JLabel format;
   private JLabel interval;
   private JLabel tolbl;
   /**
    * When checked, the series request also carries a ForcePrint attribute; it starts checked.
    */
   private JCheckBox lastPageCheckBox;
   JLabel text;
   /**
    * Shares a ButtonGroup with rowcolBtn, so exactly one format choice is selected. While this one
    * is selected, no PrintRowColFormat attribute is added to the request.
    */
   private JToggleButton combox;
   private JRadioButton all; // all radio button
   private JRadioButton range; // range radio button
   /**
    * Step between printed frames. It starts fixed at 1, and updatePanel bounds it to 1..totalimgs.
    */
   private JSpinner imgInterval;  // image interval
   private JSpinner from; // from range
   private JSpinner to; // to range
   private JTextArea statusArea; // Status Area
   /**
    * Holds all series settings. updatePanel and the reference-selection branch enable it only when
    * the frame count is within CvUtils.getLargeSeriesSize().
    */
   private JPanel sersPanel;
   /**
    * Custom rows-by-columns format toggle. Its row and column values become a PrintRowColFormat
    * attribute when it is selected and both values are nonzero.
    */
   private RowColFormatToggleButton rowcolBtn;
   /**
    * Read from the resource bundle once, when the class loads, and used as the text of the combox
    * toggle.
    */
   private static String use_fc_format = CvUtils.getResourceBundle().getString("XP_AS_IS");

   // Component names

   private static String FILM_IMAGE= "FilmImage"; // Film Image button
   private static String FILM_PAGE = "FilmPage"; // Film Page button
   private static String FILM_MID = "FilmMid"; // Film Mid button
   private static String FILM_SERIES = "FilmSeries"; // Film Series
   private static String CANCEL_FILM = "CancelFilm"; // Cancel Film
   private static String FILM_ALL = "AllFilm"; // All director
   private static String FILM_RANGE = "FilmRange"; // Range director
   /**
    * The FILM_FROM and FILM_TO names are also matched by SpinnerKeyListener.keyReleased to find
    * which spinner received a key, so the names set on the spinners must stay equal to these
    * values.
    */
   private static String FILM_FROM = "FilmFrom"; // Film from
   private static String FILM_TO = "FilmTo"; // Film To
   private static String FILM_INTERVAL = "FilmInterval"; // film interval

   /**
    * Frame count of the selected port, set by updatePanel. It is the upper bound of the interval
    * spinner's model.
    */
   private int totalimgs; // total number of images. 
   /**
    * Looked up lazily by panelStart or by the combox listener and then reused. A null value means
    * no service was found, and printing is refused.
    */
   private transient PrintService service; // Print service used for filming
   /**
    * Replaced on every panelStart that has a service. Both listeners are attached to it, and the
    * cancel handler casts it to PrinterJob.
    */
   private transient DocPrintJob job; // Document print job
   /**
    * Filled with values read from the first printed image. Both elements appear after "Ex:" and
    * "Se:" in the status text and in failure logs.
    */
   private transient XpDicomElement exNo = new XpDicomElement(0x0020, 0x0010);
   private transient XpDicomElement seNo = new XpDicomElement(0x0020, 0x0011);
   private transient Logger logger = Logger
      .getLogger("com.ge.med.cse.cvf.cpanels");
   /**
    * True once initUI has run. setScreen and the property listener touch the widgets only when
    * this is true, and panelStart uses it to build the UI just once.
    */
   private boolean uiIntiated = false;
   /**
    * A single listener shared by the text fields of all three spinners. It filters typed keys and
    * records which range spinner was edited last.
    */
   private transient SpinnerKeyListener kl = new SpinnerKeyListener();
   /**
    * Tells validateInput which of the from and to spinners the user typed into last, so that only
    * that one is reset when from exceeds to.
    */
   private static enum SPINNER {NONE, FROM, TO}; // last modified spinner

   /**
    * Constructor
    */
   public XpFilmPanel() { 
      super();
      setIcon(CvUtils.getIcon("XP_FILM_ICON"));
      setBackground(null);
      setName("XpFilmControlPanel");
      // Tags the begin and end log entries of panel construction.
      TransactionLogName tln = new TransactionLogName("TID=CreateFilmPanel");
      logger.log(Level.FINE,
         "{0} begin Creating Film Panel", tln);
      // Without lazy loading the widgets are built here. Otherwise panelStart builds them, and
      // until then every widget field is null.
      if (!CvPropertiesManager.getBoolean("isLazyLoading", false)) {
         initUI();
         uiIntiated = true;
      }
      logger.log(Level.FINE,
              "{0} end Creating Film Panel", tln);
   }

  @Override
  public void panelStart() {
    
    super.panelStart();
    
    // The lazy path does the wiring that setScreen skipped while uiIntiated was false. updatePanel
    // needs screen_ to be set already.
    if (CvPropertiesManager.getBoolean("isLazyLoading", false) && !uiIntiated) {
        initUI();
        CvUtils.updateBackground(this, UIManager.getColor("P9"));
        updatePanel(screen_.getSelectedPort());
        setActionCapable(flmImg);
        setActionCapable(flmPage);
        setActionCapable(flmMid);
        uiIntiated = true;
     }
   
   // The service is looked up only while it is null. If none exists, the status area shows the
   // not-running message and the method returns before any job is created.
   if (service == null) {

        service = CvUtils.getDefaultPrintService();
        if (service == null) {
           logger.log(Level.INFO, "{0} No service found");
           logger.log(UserMessageLevel.USER_MSG, CvUtils
              .getResourceBundle().getString("FC_NOT_RUN"));
           statusArea.setText(CvUtils.getResourceBundle().getString(
              "FC_NOT_RUN"));
           logger.log(Level.SEVERE, CvGESyslogMessageCode.
                   CV_NO_PRINT_SERVICE_ERROR.getLocalizedMessage(),
                   new Object[]{CvGESyslogMessageCode.CV_NO_PRINT_SERVICE_ERROR});
           return;
        }
   }
   // A new print job is made on every start of the panel. If creation returns null, the method
   // returns and the listeners are not attached.
   job = service.createPrintJob();
   if (job == null) {
      logger.log(Level.INFO, "Printjob can not be created");
      return;
   }
      
   
   // pjl handles completion, cancel and failure, and pjal counts progress. Without them imageLeft
   // would never count down, and the Film Series button would stay disabled after a print.
   job.addPrintJobListener(pjl);
   job.addPrintJobAttributeListener(pjal, null);
  }
  
  /**
   * Forwards the capable to the row/column toggle. It needs initUI to have run, because rowcolBtn
   * is created there.
   */
  public void setCapable(Capable c)
  {
   rowcolBtn.setCapable(c);
  } 

   /**
    * Builds every child widget and nests GroupLayouts as follows: a row of three top buttons, then
    * a titled series panel holding the format row, the last-page row, the range and interval
    * controls, the status box and the bottom buttons. It must run before any method that reads the
    * widget fields.
    */
   private void initUI() {  
      flmImg = new JButton();
      flmImg.setName(FILM_IMAGE);
      flmImg.setAction(new XpF1FilmAction());
      flmImg.setFocusable(false);
      
      flmPage = new JButton();
      flmPage.setName(FILM_PAGE);
      flmPage.setAction(new XpF2FilmAction());
      flmPage.setFocusable(false);
      
      flmMid = new JButton();
      flmMid.setName(FILM_MID);
      flmMid.setAction(new XpF3FilmAction());
      flmMid.setFocusable(false);
      
      JPanel topbpanel = new JPanel(); // Top button pane
      // It joins the same ButtonGroup as combox below, so choosing it deselects the as-is format.
      rowcolBtn = new RowColFormatToggleButton(8, 8);      
      rowcolBtn.setSize(new Dimension(14, 35));
      
      topbpanel.setName(XpFilmPanel.class.getName() + "topbpanel");
      GroupLayout topbpanelLayout = new GroupLayout(topbpanel);
      topbpanel.setLayout(topbpanelLayout);
      
      topbpanelLayout.setHorizontalGroup(
          topbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(topbpanelLayout.createSequentialGroup()
              .addGap(14, 14, 14) 
              .addComponent(flmImg)
              .addGap(20, 20, 20) .addComponent(flmPage)  
              .addGap(20, 20, 20).addComponent(flmMid))
      );
      
      topbpanelLayout.setVerticalGroup(
          topbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            javax.swing.GroupLayout.Alignment.TRAILING, topbpanelLayout.createSequentialGroup()
              .addGroup(
                topbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)  
                  .addComponent(flmMid, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(flmImg, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                  .addComponent(flmPage, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 )
             )
      );

      format = new JLabel(CvUtils.getResourceBundle()
         .getString("XP_FILM_FRMAT"));  // Image Format text
      format.setName(XpFilmPanel.class.getName() + "format");
      combox = new JToggleButton(use_fc_format);
      combox.setSize(new Dimension(14, 35));
      // Every ancestor listener the new toggle carries is removed before it is configured.
      AncestorListener[] ancListener = combox.getAncestorListeners();
      for (int i = 0; i < ancListener.length; i++) {
         combox.removeAncestorListener(ancListener[i]);
      }
      combox.setName(XpFilmPanel.class.getName() + "combox");
      // Selecting combox first makes the as-is format the default. The ButtonGroup then keeps
      // exactly one of the two toggles selected.
      combox.setSelected(true);
      ButtonGroup bg = new ButtonGroup();
      bg.add(combox);
      bg.add(rowcolBtn);
      
      // Clicking the as-is toggle only retries the print service lookup. It does not create a
      // print job; only panelStart does that.
      combox.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            if (service == null) {
               service = CvUtils.getDefaultPrintService();
               if (service == null) {
                  logger.log(Level.INFO, "{0} No service found");
                  logger.log(UserMessageLevel.USER_MSG,
                     CvUtils.getResourceBundle().getString("FC_NOT_RUN"));
                  statusArea.setText(CvUtils.getResourceBundle().getString(
                     "FC_NOT_RUN"));
                  logger.log(Level.SEVERE,
                     CvGESyslogMessageCode.CV_NO_PRINT_SERVICE_ERROR.
                     getLocalizedMessage(), 
                     new Object[]{CvGESyslogMessageCode.CV_NO_PRINT_SERVICE_ERROR});
                  return;
               }
            }
         }
      });

      combox.setFocusable(false);

      PrintRequestAttributeSet aset = null;
      aset = new HashPrintRequestAttributeSet();
      
      rowcolBtn.setName(XpFilmPanel.class.getName() + "rowcolBtn");
      
      // Checked by default, so ForcePrint is sent unless the user clears it.
      lastPageCheckBox = new JCheckBox();
      lastPageCheckBox.setFocusable(false);
      lastPageCheckBox.setSelected(true);
      lastPageCheckBox.setName(XpFilmPanel.class.getName() + "lastPageCheckBox");
      
      text = new JLabel(CvUtils.getResourceBundle().getString("XP_FILM_LPAGE"));
      text.setName(XpFilmPanel.class.getName() + "text");
      
      JPanel lastfilmpanel = new JPanel();
      
      GroupLayout lastfilmpanelLayout = new GroupLayout(lastfilmpanel);
      lastfilmpanel.setName(XpFilmPanel.class.getName() + "lastfilmpanel");
      lastfilmpanel.setLayout(lastfilmpanelLayout);
 
      lastfilmpanelLayout.setHorizontalGroup(
          lastfilmpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(lastfilmpanelLayout.createSequentialGroup()
              .addContainerGap()
              .addGap(12, 12, 12) 
              .addComponent(lastPageCheckBox)
              .addGap(3, 3, 3).addComponent(text)
          )
       );

        lastfilmpanelLayout.setVerticalGroup(
          lastfilmpanelLayout.createSequentialGroup()
              .addContainerGap()
              .addGroup(
                lastfilmpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)  
                      .addComponent(lastPageCheckBox)
                      .addComponent(text)
                 )
      );
      
     
      JPanel formtpanel = new JPanel();
      
      GroupLayout formtpanelLayout = new GroupLayout(formtpanel);
      formtpanel.setName(XpFilmPanel.class.getName() + "formtpanel");
      formtpanel.setLayout(formtpanelLayout);
    
      formtpanelLayout.setHorizontalGroup(
          formtpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(formtpanelLayout.createSequentialGroup()
               .addGap(10, 10, 10).addComponent(format)
              .addGap(3, 3, 3).addComponent(combox, 75, 110, 140)
              .addGap(12, 12, 12).addComponent(rowcolBtn, 75, 80, 80))
      );
      
      formtpanelLayout.setVerticalGroup(
          formtpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(formtpanelLayout.createSequentialGroup()
              .addGroup(
                formtpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                 .addComponent(format)
                 .addComponent(combox)
                 .addComponent(rowcolBtn)
               )
           )
        );
      
      flmsers = new JButton();
      flmsers.setName(FILM_SERIES);
      flmsers.setFocusable(false);
      flmsers.setSize(300, 200);
      flmsers.setText(CvUtils.getResourceBundle()
         .getString("XP_FILM_SERS"));
     flmsers.setToolTipText(CvUtils.getResourceBundle()
           .getString("XP_FILM_SERS_TOOLTIP"));
     // Delegates to btPrintSeries_actionPerformed, which validates the inputs and starts the
     // background print.
     flmsers.addActionListener(new ActionListener()
     {
         public void actionPerformed(ActionEvent e)
         {
            btPrintSeries_actionPerformed(e);
         }
     });

     flm_cancel = new JButton();
     flm_cancel.setName(CANCEL_FILM);
     flm_cancel.setFocusable(false);
     flmsers.setSize(300, 200);
     flm_cancel.setText(CvUtils.getResourceBundle().getString("XP_FILM_CANCEL"));
     flm_cancel.setToolTipText(CvUtils.getResourceBundle()
           .getString("XP_FILM_CANCEL_TOOLTIP"));
     // Stays disabled until the print thread enables it on start. seriesPrintComplete and the
     // error handlers disable it again.
     flm_cancel.setEnabled(false);
     flm_cancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
         btflmcancel_actionPerformed(e);
      }
     });

      JPanel btmbpanel = new JPanel(); // Bottom button pane
      
      GroupLayout btmbpanelLayout = new GroupLayout(btmbpanel);
      btmbpanel.setLayout(btmbpanelLayout);
      
      btmbpanelLayout.setHorizontalGroup(
          btmbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(btmbpanelLayout.createSequentialGroup()
              .addGap(10, 10, 10)
              .addComponent(flmsers, 100, 150, 150)
              .addGap(50, 50, 50).addComponent(flm_cancel, 100, 150, 150)
              .addContainerGap(50, Short.MAX_VALUE))
      );
          
      btmbpanelLayout.setVerticalGroup(
          btmbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(btmbpanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
              .addComponent(flmsers).addComponent(flm_cancel))
       );

   
      Color borderColor = LookAndFeelFactory.getColor(
              "foreground.color", null);      
      // A two-row, wrapping, read-only area. The listeners and error paths write progress, cancel
      // and failure text into it.
      statusArea = new JTextArea(2, 0);
      statusArea.setText("");
      statusArea.setForeground(borderColor);
      statusArea.setLineWrap(true);

      statusArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      statusArea.setEditable(false);
      statusArea.setFocusable(false);
      statusArea.setName(XpFilmPanel.class.getName() + "statusArea");
      
      JPanel statusPanel = new JPanel();
      statusPanel.setName(XpFilmPanel.class.getName() + "statusPanel");
      statusPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(borderColor),
            CvUtils.getResourceBundle().getString("XP_FILM_STATUS_TITLE")));
      
      GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
      statusPanel.setLayout(statusPanelLayout);
      
      statusPanelLayout.setHorizontalGroup(
          statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(statusPanelLayout.createSequentialGroup()
              .addContainerGap().addComponent(statusArea, GroupLayout.PREFERRED_SIZE, 280, GroupLayout.PREFERRED_SIZE))
       );
            
       statusPanelLayout.setVerticalGroup(
          statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(statusPanelLayout.createSequentialGroup()
                  .addComponent(statusArea, GroupLayout.DEFAULT_SIZE,
              32, Short.MAX_VALUE)
              .addContainerGap())
      );
      
      // Range panel 
      all = new JRadioButton();
      all.setName(FILM_ALL);
  
      all.setText(CvUtils.getResourceBundle().getString("XP_FILM_ALL"));
      all.setFocusable(false);
      // All is the default choice, so the from and to spinners start disabled.
      all.setSelected(true);
      // Interval set panel
     
      interval = new JLabel();
      interval.setText(CvUtils.getResourceBundle().
                          getString("XP_FILM_INTERVAL"));
      interval.setName(XpFilmPanel.class.getName() + "interval");
            
      imgInterval = new JSpinner();
      imgInterval.setName(FILM_INTERVAL);
      imgInterval.setPreferredSize(new Dimension(15, 15));
      imgInterval.setFocusable(false);
      // Value, minimum, maximum and step are all 1, so the interval is fixed at 1 until
      // updatePanel installs a model bounded by the frame count.
      imgInterval.setModel(new SpinnerNumberModel(1, 1,1 , 1));
      ((JSpinner.NumberEditor)imgInterval.getEditor()).
                                   getTextField().addKeyListener(kl);
    
      //Range panel
      from = new JSpinner();
      from.setName(FILM_FROM);
      from.setFocusable(false);
      from.setEnabled(false);
      from.setPreferredSize(new Dimension(15, 15));
      ((JSpinner.NumberEditor)from.getEditor()).
                             getTextField().addKeyListener(kl);
      
      
      tolbl = new JLabel();
      tolbl.setText(CvUtils.getResourceBundle().getString("ROI_PROP_TO_LABEL"));
      tolbl.setName(XpFilmPanel.class.getName() + "tolbl");
      
      to = new JSpinner();
      to.setName(FILM_TO);
      to.setFocusable(false);
      to.setEnabled(false);
      to.setPreferredSize(new Dimension(15, 15));
      ((JSpinner.NumberEditor)to.getEditor()).
                             getTextField().addKeyListener(kl);
      
      to.addChangeListener(new ChangeListener() {

         public void stateChanged(ChangeEvent e) {
         }
      });
      
      range = new JRadioButton();
      range.setName(FILM_RANGE);
      range.setText(CvUtils.getResourceBundle().getString("XP_FILM_RANGE"));
      range.setFocusable(false);
      
      // Choosing Range enables the from and to spinners, and choosing All below disables them. The
      // print thread reads their text only while Range is selected.
      range.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
           range.setSelected(true);
           from.setEnabled(true);
           to.setEnabled(true);
        }
     });
     all.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
         all.setSelected(true);
         from.setEnabled(false);
         to.setEnabled(false);
      }
     });
     
      // Keeps All and Range mutually exclusive.
      ButtonGroup gp = new ButtonGroup();
      gp.add(all);
      
      gp.add(range);
      
 
      JPanel allPanel = new JPanel();
      
      GroupLayout allPanelLayout = new GroupLayout(allPanel);
      allPanel.setLayout(allPanelLayout);
      allPanelLayout.setHorizontalGroup(
          allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(allPanelLayout.createSequentialGroup()
              .addContainerGap()
              .addGroup(allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                  .addGroup(allPanelLayout.createSequentialGroup()
                      .addGap(8, 8, 8).addComponent(interval) 
                      .addGap(20, 20, 20).addComponent(imgInterval, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE))
                  .addGroup(allPanelLayout.createSequentialGroup()
                      .addGroup(allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                          .addGroup(allPanelLayout.createSequentialGroup()
                              .addComponent(range) .addGap(6, 6, 6) 
                              .addComponent(from).addGap(6, 6, 6)
                              .addComponent(tolbl, 15, 35, 50).addGap(6, 6, 6) 
                              .addComponent(to))
                          .addComponent(all, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                       )
                      .addGap(0, 0, Short.MAX_VALUE)
                    ))
                )
              .addGroup(allPanelLayout.createSequentialGroup()
                      .addGroup(allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                          .addComponent(btmbpanel, 320, 320, 320)
                          .addGap(3, 3, 3) .addComponent(statusPanel, 310, 310, 310)
                       )
              )
       );

       allPanelLayout.setVerticalGroup(
          allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(allPanelLayout.createSequentialGroup()
              .addComponent(all) 
              .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 3, Short.MAX_VALUE)
              .addGroup(allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                  .addComponent(range) 
                  .addComponent(from) 
                  .addComponent(tolbl) 
                  .addComponent(to)) 
              .addGap(10, 10, 10)
              .addGroup(allPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                  .addComponent(interval) 
                  .addComponent(imgInterval))
              .addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addGap(3, 3, 3)
              .addComponent(btmbpanel)
            )
      );
      // Gives the from, to and interval spinners the same width.
      allPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{from, to, imgInterval});
      
      
      // Series settings panel
      sersPanel = new JPanel();
      sersPanel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createLineBorder(borderColor),
         CvUtils.getResourceBundle().getString("XP_FILM_SERS")));
      sersPanel.setName(XpFilmPanel.class.getName() + "sersPanel");
      GroupLayout sersPanelLayout = new GroupLayout(sersPanel);
      sersPanel.setLayout(sersPanelLayout);
      
      sersPanelLayout.setHorizontalGroup(
          sersPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
         javax.swing.GroupLayout.Alignment.TRAILING, sersPanelLayout.createSequentialGroup()
              .addGroup(sersPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false).addComponent(
                   allPanel, GroupLayout.PREFERRED_SIZE, 320, GroupLayout.PREFERRED_SIZE)
                 .addComponent(formtpanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                 .addComponent(lastfilmpanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              )
       )
     );
     sersPanelLayout.setVerticalGroup(
         sersPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(sersPanelLayout.createSequentialGroup()
             .addComponent(formtpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
             .addComponent(lastfilmpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
             .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
             .addComponent(allPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
           )
      );
     
      // The panel itself stacks the top button row above the series panel.
      GroupLayout gl = new GroupLayout(this);
      this.setLayout (gl);
      gl.setHorizontalGroup (gl.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup (gl.createSequentialGroup ()
             .addGroup(gl.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                 .addComponent(sersPanel, GroupLayout.PREFERRED_SIZE, 330, GroupLayout.PREFERRED_SIZE)
                 .addComponent(topbpanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
           )
       );
      gl.setVerticalGroup(gl.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).
           addGroup(javax.swing.GroupLayout.Alignment.TRAILING, gl.createSequentialGroup()
         .addComponent(topbpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
         .addComponent(sersPanel, GroupLayout.PREFERRED_SIZE, 310, GroupLayout.PREFERRED_SIZE)
       )
    );
      
   }

   /**
    * Updates the interval and range spinners for the frames of the given port.
    */
   private void updatePanel(final JComponent comp) {
      // The spinner models are replaced later on the event dispatch thread, through invokeLater.
      SwingUtilities.invokeLater(new Runnable() {

         public void run() {
          
            // Only selectable components are handled. A frame count below 1 returns early and
            // leaves the spinners unchanged.
            if(comp instanceof SelectionCapable) {               
               FramePositioningCapable fpcap = (FramePositioningCapable) comp;
               totalimgs = fpcap.getNumFrames();
               if(totalimgs < 1) {
                  return;
               }
               SpinnerNumberModel spmodel = null;
               // The current interval text is kept when it fits and clamped otherwise. For
               // example, interval 5 with 3 frames gives model value 3 and range 1..3, while
               // interval 2 with 10 frames keeps 2 with range 1..10.
               int value = Integer.parseInt(((JSpinner.NumberEditor)
                                      imgInterval.getEditor()).
                                      getTextField().getText());
               if(value > totalimgs) {
                  spmodel = new SpinnerNumberModel(
                     totalimgs, 1,totalimgs, 1);
               } else {
                  spmodel = new SpinnerNumberModel(
                     value, 1,totalimgs, 1);
               }
               imgInterval.setModel(spmodel);
               XpRangeModel model = new XpRangeModel();
               from.setModel(model.getMinRangeSpinnerModel(fpcap));
               // setModel on a JSpinner replaces its default editor, so the key listener is
               // removed and added again on each new text field. Without this, typing would no
               // longer be filtered or tracked.
               to.setModel(model.getMaxRangeSpinnerModel(fpcap));
               ((JSpinner.NumberEditor)from.getEditor()).
                                             getTextField().removeKeyListener(kl);
               ((JSpinner.NumberEditor)from.getEditor()).
                                             getTextField().addKeyListener(kl);
               ((JSpinner.NumberEditor)to.getEditor()).
                                             getTextField().removeKeyListener(kl);
               ((JSpinner.NumberEditor)to.getEditor()).
                                             getTextField().addKeyListener(kl);
               ((JSpinner.NumberEditor)imgInterval.getEditor()).
                                                      getTextField().removeKeyListener(kl);
               ((JSpinner.NumberEditor)imgInterval.getEditor()).
                                                      getTextField().addKeyListener(kl);
               // Fresh models mean no pending edit, so a from-greater-than-to check will reset
               // neither spinner.
               lastModifiedSpinner = SPINNER.NONE;
               // For example, if getLargeSeriesSize returned 500, a 600-frame series would disable
               // the whole settings panel, and a 400-frame one would enable it.
               CvUtils.setEnabled(sersPanel, 
                                     (totalimgs <= 
                                     CvUtils.getLargeSeriesSize()));   
               // After the panel-wide enable, from and to are set again to match the Range radio
               // button.
               if(!range.isSelected())
               {
                       from.setEnabled(false);
                       to.setEnabled(false);
               }
               else
               {
                       from.setEnabled(true);
                       to.setEnabled(true);
               }
                                             
               // For a series within the size limit, cancel is set disabled here; the print thread
               // enables it while a print runs.
               if(totalimgs <= CvUtils.getLargeSeriesSize())
               {
                       flm_cancel.setEnabled(false);
               }

            }
   }
      });
      
   }

   @Override
   public void setScreen(XPscreen screen) {
      // Removing before adding leaves only one registration of vpListn when setScreen is called
      // again with the same screen.
      super.setScreen(screen);
      screen_.removePropertyChangeListener(vpListn);
      screen_.addPropertyChangeListener(vpListn);
      // Before the UI exists, this wiring and the spinner refresh are left to panelStart.
      if (uiIntiated) {
          setActionCapable(flmImg);
          setActionCapable(flmPage);
          setActionCapable(flmMid);
          updatePanel(screen_.getSelectedPort());
       }
   }

   /**
    * Refreshes the spinners on selection or content changes. On a reference viewport selection it
    * only re-evaluates whether the settings panel is enabled.
    */
   private transient PropertyChangeListener vpListn =
               new PropertyChangeListener() {

          public void propertyChange(PropertyChangeEvent evt) {
             if (evt.getPropertyName().equals("ComponentSelection") 
                     || evt.getPropertyName().equals("CONTENT_CHANGED")) {
                if(uiIntiated) {
                   // Content changes always count as different. For a selection change with
                   // Integer values, old -1 and new 2 gives false, so there is no update, while
                   // old 1 and new 2 gives true.
                   boolean xsportdifferent = true;
                   if (evt.getPropertyName().equalsIgnoreCase("ComponentSelection")
                           && evt.getOldValue() instanceof Integer
                           && evt.getNewValue() instanceof Integer) {
                      xsportdifferent = ((Integer)evt.getOldValue()).intValue() > -1 &&
                              evt.getOldValue() != evt.getNewValue();
                   }
                   
                   // No refresh happens while a print is tracked (imageLeft above 0), so the range
                   // in use is not changed mid-job.
                   if (imageLeft <= 0 && xsportdifferent) {
                      updatePanel(screen_.getSelectedPort());
                   }
                }
             }
             else if (evt.getPropertyName().equals("reference_vp_selection")
                      ) {
               // The selected composite port supplies its selected reference sub-port index. A
               // negative result falls back to the composite's own selection, and that sub-port's
               // frame count decides whether the settings panel is enabled.
               SelectionCapable slcCap = (SelectionCapable)screen_.getCapable(SelectionCapable.class.getName());
               JComponent port = slcCap.getViewportComponent(slcCap.getComponentSelection());
               int portIndex = XpReferenceImageApp.getSelectedRefPortIndex((XpCompositePort) port);
               if (portIndex < 0)
               {
                 portIndex = ((XpCompositePort) port).getComponentSelection();
               }
               XpFrameVisualizer fv = ((XpCompositePort) port).getPort(portIndex);
               if (fv != null)
               {
                 FrameCapable fcp = (FrameCapable) fv.getCapable(FrameCapable.class.getName());
                 if (fcp != null)
                 {
                   CvUtils.setEnabled(sersPanel, (fcp.getNumFrames() <= CvUtils.getLargeSeriesSize()));
                 }
               }
             }
          }
       };

   /**
    * Passes the screen to the button's action only when the action is a PlasmaControl; any other
    * action is left alone.
    */
   private void setActionCapable(JButton flmPage2) {
      if (flmPage2.getAction() instanceof PlasmaControl) {
         ((PlasmaControl) flmPage2.getAction()).setCapable(screen_);
      }
   }

   /**
    * -1 when no series is tracked. It is set to the planned page count when printing starts and
    * decremented once per progress event; reaching 0 triggers seriesPrintComplete. The print
    * thread and the event dispatch thread both change it.
    */
   int imageLeft = -1;
   /**
    * Pageable of the current print. Progress events dispose its pages one by one, and
    * seriesPrintComplete disposes it and clears it.
    */
   transient DicomPageablePort pageable = null;

   /**
    * Runs on the button click. The checks stay on the calling thread, and the printing itself
    * happens on a new thread.
    */
   public void btPrintSeries_actionPerformed(ActionEvent e) {

      TransactionLogName tln = new TransactionLogName("TID=CV_printSeries");
      // Normalizes the spinner texts first, because the print thread parses those texts rather
      // than the spinner models.
      validateInput();
      // A new print starts only when no series is tracked and CvUtils does not report the job as
      // printing. Otherwise only a warning is logged.
      if (imageLeft <= 0 && !CvUtils.isFilmPrintingInProgress(job)) {
               
         if (service == null) {
            logger.log(UserMessageLevel.USER_MSG, CvUtils
                    .getResourceBundle().getString("FC_NOT_RUN"));
             logger.log(Level.SEVERE, CvGESyslogMessageCode.
                     CV_NO_PRINT_SERVICE_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_NO_PRINT_SERVICE_ERROR});
             return;
         } 
         // A missing PrinterStatus attribute counts as false, so the print is refused with the
         // not-running message.
         PrinterStatus ps = service.getAttribute(PrinterStatus.class);
         boolean status = false;
         if(ps != null){
            status  = ps.getValue();
         }
         if(!status){
            logger.log(Level.INFO, "{0} Sev5 Error in printing : Film Composer may not be running", tln);
            statusArea.setText(CvUtils.getResourceBundle().getString("FC_NOT_RUN"));
            logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(),
              new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FC_NOT_RUN")});
            
            return;
         } 
         // The selected port must be both Capable and an XpViewport; otherwise the user is told
         // filming is not supported.
         int index = screen_
            .getSelectedPortNumber();
         JComponent comp = screen_.getPort(index);
         if ((comp == null) || !(comp instanceof Capable) || !(comp instanceof XpViewport)) {
            logger.log(Level.WARNING, "{0} Filming not supported", tln);
            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));
            return;
         }
         // Series above the large-series limit are refused here, which matches the panel being
         // disabled for them.
         if((comp instanceof FrameCapable) && ((FrameCapable)comp).getNumFrames() > CvUtils.getLargeSeriesSize()) {
                 logger.log(Level.WARNING, "{0} Print series not supported for series size > "+ CvUtils.getLargeSeriesSize());
                 logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
                 return;
          }

         Capable cpb = (Capable) comp;
         // Printing uses a clone of the viewport. The clone gets the annotation generator's class
         // and, only for an APD generator, its properties; other generators get null properties.
         XpViewport port = (XpViewport)((XpViewport)cpb).clone();
         XpAnnotationGenerator annotGen = ((XpViewport)cpb).getAnnotationGenerator();
         Properties props = annotGen instanceof XpApdAnnotationGenerator ? ((XpApdAnnotationGenerator)annotGen).getProperties() : null;
         port.setAnnotationGenerator(annotGen.getClass(), props);
         // For a composite port the page size is that of its first sub-port; otherwise it is the
         // viewport's own size. The pageable renders at this size.
         Dimension portSize_ =  (port instanceof XpCompositePort)?new Dimension(((XpCompositePort) cpb).getPort(0).getWidth(),
                                                                                               ((XpCompositePort)cpb).getPort(0).getHeight()):
                                                            new Dimension(((XpViewport)cpb).getWidth(), ((XpViewport)cpb).getHeight());
         
         int[] annotkey = null;
         String imageType = null;
         // The image type key is found only for FrameOwner ports; otherwise null is passed to the
         // large-font lookup.
         if(cpb instanceof FrameOwner)
         {
           imageType = CvUtils.getImageTypeKey(cpb);
         }
         boolean isRefAllOn = false;
         // Composite and image viewports each supply large-font annotation keys and the
         // reference-all state. When reference is on, the reference app is copied onto the clone,
         // and a failed copy aborts the print before any thread starts.
         if(cpb instanceof XpCompositePort )
         {
           annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(((XpCompositePort)cpb).getPort(0), imageType, XPDisplayPrefsUtils.getFilmLargeFontAnnotationLevel());
           isRefAllOn = XpReferenceImageApp.isRefPortAllOn((XpCompositePort) cpb);
           if(isRefAllOn)
           {
             XpReferenceImageApp refApp = XpReferenceImageApp.copyInstance((XpCompositePort) cpb, port, true);
             if(refApp == null)
             {
               logger.log(Level.SEVERE, "{0} Sev5 Error in printing: Failed to copy Ref image app instance");
               logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(),
                 new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FILM_ERROR")});
               return;
             }
           }
         }
         else if(cpb instanceof XpImageViewport)
         {
           annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys((XpImageViewport)cpb, imageType, XPDisplayPrefsUtils.getFilmLargeFontAnnotationLevel());
           isRefAllOn = XpReferenceImageApp.isRefPortAllOn((XpImageViewport) cpb);
           if(isRefAllOn)
           {
             XpReferenceImageApp refApp = XpReferenceImageApp.copyInstance((XpImageViewport) cpb, port, true);
             if(refApp == null)
             {
               logger.log(Level.SEVERE, "{0} Sev5 Error in printing: Failed to copy Ref image app instance");
               logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(),
                 new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, CvUtils.getResourceBundle().getString("FILM_ERROR")});
               return;
             }
           }
         }
         else
         {
           logger.log(Level.WARNING, "{0} Filming not supported", tln);
           logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("FILM_NOT_SUPP"));
           return;
         }
         // Final copies of these values are captured by the print thread.
         final boolean refon = isRefAllOn;
         final String filmAnnotLevel = XPDisplayPrefsUtils.getFilmAnnotationLevel();
         final int filmCustAnnoMask = XPDisplayPrefsUtils.getFilmCustomAnnotationLevel();
         final int aKey[] = annotkey;
         Thread spt = new Thread() {

            @Override
            public void run() {
               Doc doc = null;
               PrintRequestAttributeSet aset = null;
               aset = new HashPrintRequestAttributeSet();
               // SeriesPrint is always sent; ForcePrint is added only when the last-page box is
               // checked.
               aset.add(new SeriesPrint("SeriesPrint", new Locale("en")));
               if(lastPageCheckBox.isSelected()) {
                  aset.add(new ForcePrint("ForcePrint", new Locale("en")));
               }
               // For example, 3 rows by 4 columns adds PrintRowColFormat(3, 4), while a 0 in
               // either value adds nothing, leaving the service's default format.
               if(rowcolBtn.isSelected()) {
                  if(rowcolBtn.getRow() == 0 ||
                     rowcolBtn.getCol() == 0) {
                  } else {
                     try {
                        int rows = rowcolBtn.getRow();
                        int columns = rowcolBtn.getCol();
                        aset.add(new PrintRowColFormat(rows, columns));
                     } catch(Exception e) {
                     }
                  }
               }
               int numFrames = 0;
               if (port != null) {
                  if (port instanceof FramePositioningCapable) {
                      numFrames = ((FramePositioningCapable)port).getNumFrames();
                  }
               }
               // The defaults print every frame from 1 with step 1. The interval text is always
               // read, and the from and to texts are read only for Range. A parse failure keeps
               // the defaults for values not yet parsed.
               int i = 1;int inc = 1;
               int maxImage = numFrames;
               try {
                     int value = Integer.parseInt(((JSpinner.NumberEditor)
                                   imgInterval.getEditor()).getTextField().getText());
                     inc = value;
                        if(range.isSelected()) {
                                
                        i = Integer.parseInt(((JSpinner.NumberEditor)
                                   from.getEditor()).getTextField().getText());
                               maxImage = Integer.parseInt(((JSpinner.NumberEditor)
                                   to.getEditor()).getTextField().getText());
                        }
                  } catch(NumberFormatException e) {
                        logger.log(Level.WARNING, "Values are non integers : "
                                                + e.getMessage());
                  }
                  
               // Integer division gives the page count. From 3 to 20 with step 5 gives (20-3)/5+1
               // = 4 pages (frames 3, 8, 13, 18); All over 10 frames with step 3 gives (10-1)/3+1
               // = 4 pages (frames 1, 4, 7, 10).
               numFrames = (maxImage - (i)) / inc + 1 ;
               // Set before job.print, so progress events count down from the planned total.
               imageLeft = numFrames;
                  if (flmsers.isEnabled()) {
                     flmsers.setEnabled(false);
                     flm_cancel.setEnabled(true);
                  }
                  try {
                     if (port != null) {
                        double width = port.
                              getImageAt(0).getSlice().width;
                        double height = port.
                              getImageAt(0).getSlice().height;
                        logger.log(
                                Level.INFO,
                                "{0} begin NUMIMAGES="
                                + imageLeft + " IMAGESIZE=" + width
                                + " x " + height, tln);
                        // The start time and counter give the images-per-second rate logged by
                        // seriesPrintComplete.
                        prsStartTime = System.currentTimeMillis();
                        numCount = 0;
                        // Frame numbers are 1-based in the UI and 0-based in the port. The first
                        // printed frame supplies the values shown in the status text.
                        XpDicomObject img = (XpDicomObject) 
                                       port.getImageAt((i-1));
                        img.getValues(new XpDicomElement[]
                        							{exNo, seNo});
                        // The pageable covers zero-based indices i-1 through maxImage-1 in steps
                        // of inc; for example, from 3 to 20 covers indices 2 through 19.
                        pageable = new DicomPageablePort(
                                port, (i - 1), maxImage-1, inc);

                       
                        pageable.setSize(portSize_);
                        pageable.setReferenceOn(refon);
                        pageable.setLargeFontKeys(aKey);
                        pageable.setFilmAnnotationSetting(filmAnnotLevel,filmCustAnnoMask);
                        // The pageable is handed to the service as service-formatted PAGEABLE
                        // data, with the attributes built above.
                        doc = new SimpleDoc(pageable,
                                DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
                        job.print(doc, aset);
                        
                    } else {
                        logger.log(Level.WARNING,
                                "Viewport is null", tln);
                    }
                
         } catch (PrintException pe) {
                    // A print failure clears the tracked count and restores the buttons, so
                    // another print can start.
                    logger.log(
                            Level.SEVERE,
                            "{0} Error in printing due to "
                            + pe.getMessage(), tln);
                    logger.log(Level.SEVERE, 
                            CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(),
                            new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, pe.getMessage()});
                    imageLeft = -1;
          
                    if (!flmsers.isEnabled()) {
                       flmsers.setEnabled(true);
                       flm_cancel.setEnabled(false);
                    }
               }  catch (Exception ex) {
                    // Any other exception gets the same reset as a PrintException.
                    logger.log(
                            Level.SEVERE,
                            "{0} Error in printing due to "
                            + ex.getMessage(), tln);
                    logger.log(Level.SEVERE, 
                            CvGESyslogMessageCode.CV_PRINT_ERROR.getLocalizedMessage(),
                            new Object[]{CvGESyslogMessageCode.CV_PRINT_ERROR, ex.getMessage()});
                    imageLeft = -1;
                    if (!flmsers.isEnabled()) {
                       flmsers.setEnabled(true);
                       flm_cancel.setEnabled(false);
                    }
                }
               logger.log(Level.INFO, "{0} end",
                        tln);
            }
            
         };
         spt.start();
      } else {
         logger.log(Level.WARNING, "{0} Series Printing already in Progress", tln);
      }
      
      
   }

   private void btflmcancel_actionPerformed(ActionEvent e) {
      // The job is cast to PrinterJob before cancel, so the service's job object must also be a
      // PrinterJob. The outcome arrives through printJobCanceled.
      PrinterJob pjob = (PrinterJob)job;
      pjob.cancel();
   }

   /**
    * A value above 0 means a rate still has to be logged; seriesPrintComplete resets it to 0.
    */
   private long prsStartTime = 0; // Series print start time in milliseconds.
   /**
    * Counts progress events since the print started. -1 means idle.
    */
   private int numCount = -1; // Count of numImages.

   /** Print Job Listeners */
   transient PrintJobListener pjl =
      new PrintJobListener() {

         // Events from the print job. Apart from the two log-only handlers, each handler finishes
         // the tracked series only if images remain.
         public void printDataTransferCompleted(PrintJobEvent pje) {
            logger.log(Level.INFO, "{0} Print Data Transfer Completed");
         }

         // seriesPrintComplete clears the status text, so the cancel message must be set after it
         // to stay visible.
         public void printJobCanceled(PrintJobEvent pje) {
            logger.log(Level.INFO, "Printjob canceled");
            if(imageLeft > 0) {
               seriesPrintComplete();
            }
            statusArea.setText(CvUtils.getResourceBundle().
                               getString("FILM_USER_CANCEL"));
         }

         // If progress already reached 0, the series was finished then and imageLeft is -1.
         // Otherwise the series is finished here.
         public void printJobCompleted(PrintJobEvent pje) {
            logger.log(Level.INFO, "job is completed");
            if(imageLeft > 0) {
               seriesPrintComplete();
            }
         }

         public void printJobFailed(PrintJobEvent pje) {
            logger.log(Level.INFO, "Printjob failed");
            statusArea.setText(CvUtils.getResourceBundle().
                               getString("FILM_JOB_FAILED"));
            // The remaining count is saved before seriesPrintComplete resets imageLeft to -1, so
            // the failure log reports how many images were still left.
            final int imgLeft = imageLeft;
            if(imageLeft > 0) {
               seriesPrintComplete();
            }
            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  // Event types 201 through 207 get their message from XpFilmErrorLookup, and type
                  // 103 shows the job-failed text. Any other type shows the generic film error,
                  // with the type number appended in the log entry.
                  if (pje.getPrintEventType() == 201) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 202) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 203) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 204) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 205) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 206) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 207) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = XpFilmErrorLookup.getErrorString(pje.getPrintEventType());
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else if (pje.getPrintEventType() == 103) {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = CvUtils.getResourceBundle().
                                                    getString("FILM_JOB_FAILED");
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error});
                  } else {
                     String esi = "Ex:" + exNo.getStringValue() + "  Se:" + seNo.getStringValue() +  "  " + imgLeft + " " + CvUtils.getResourceBundle().
                     getString("FC_IMG_LEFT");
                     String error = CvUtils.getResourceBundle().
                                                    getString("FILM_ERROR");
                     statusArea.setText(error);
                     logger.log(Level.SEVERE, CvGESyslogMessageCode.CV_PRINT_JOB_ERROR.getLocalizedMessage(),
                     new Object[]{CvGESyslogMessageCode.CV_PRINT_JOB_ERROR, esi, error 
                        + pje.getPrintEventType()});
                  }
               }
            });
         }

         // Only logged; no state changes.
         public void printJobNoMoreEvents(PrintJobEvent pje) {
            logger.log(Level.INFO,
                    "{0} Print Job No More Events");
         }

         // Only logged; no state changes.
         public void printJobRequiresAttention(PrintJobEvent pje) {
            logger.log(Level.INFO,
                   "{0} Print Job Requires Attention");
         }
      };

   /** Print Job Attribute Listener, tracks the print progress */
   transient PrintJobAttributeListener pjal =
      new PrintJobAttributeListener() {

         // Each progress update arrives on the job's thread; the counting and the UI changes are
         // moved to the event dispatch thread.
         public void attributeUpdate(PrintJobAttributeEvent pjae) {
            final PrintProgress pp =
               (PrintProgress) pjae.getAttributes().
                  get(PrintProgress.class);
            logger.log(Level.FINEST,
                    "{0} printProgress=" + pp.toString());
            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  // Each progress event removes one image from the count. It also disposes the
                  // printable one below the reported progress value, releasing pages already sent.
                  imageLeft--;
                  numCount++;
                  if (pageable != null) {
                     pageable.disposePrintable(pp.getValue() - 1);
                  }
                  // A negative count means no series is tracked, for example after a failure
                  // reset: -1 becomes -2 and nothing else happens.
                  if (imageLeft < 0) {
                     return;
                  }
                  // The last image finishes the series. Otherwise the status shows the values from
                  // the first image and the number of images left, in black.
                  if (imageLeft == 0) {
                     seriesPrintComplete();
                  } else {
                     statusArea.setForeground(Color.BLACK);
                     statusArea.setText("Ex:" + exNo.getStringValue() + "  Se:" 
                                        + seNo.getStringValue()
                                        + "      " + imageLeft + " "
                                        + CvUtils.getResourceBundle().
                                           getString("FC_IMG_LEFT"));
                  }
               }
            });
         }
      };
      
      
      /**
       * Set by SpinnerKeyListener, read and cleared by validateInput, and cleared by updatePanel
       * and seriesPrintComplete.
       */
      private SPINNER lastModifiedSpinner = SPINNER.NONE;

      /**
       * Attached to the text field inside each spinner's editor. It filters typed characters and
       * records which range spinner was edited.
       */
      private class SpinnerKeyListener implements KeyListener {

         public void keyPressed(KeyEvent e) {
         }

         public void keyReleased(KeyEvent e) {
           // The text field sits in the editor, and the editor sits in the JSpinner, so two
           // getParent calls reach the named spinner. Keys typed in the interval spinner change
           // nothing here.
           String componentName = ((JFormattedTextField)e.getSource()).getParent().
                                                       getParent().getName();
            
           if(componentName.equalsIgnoreCase(FILM_FROM)) {
              lastModifiedSpinner = SPINNER.FROM;
           } else if(componentName.equalsIgnoreCase(FILM_TO)) {
              lastModifiedSpinner = SPINNER.TO;
           }
         }
      
         /**
          * Only digits, backspace and delete get through; anything else, including a minus sign,
          * beeps and is consumed, so it never reaches the field.
          */
         public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            if(!((c >= '0' && c <= '9') ||
                     (c == KeyEvent.VK_BACK_SPACE) ||
                     (c == KeyEvent.VK_DELETE))) {
                  getToolkit().beep();
                  e.consume();
            } 
         }	
      }

   /**
    * Gets the title of the panel
    */
   @Override
   public String getTitle() {
      // Both the title and the name come from the resource bundle on each call.
      return CvUtils.getResourceBundle().
         getString("XP_FILM_PA_TOOLTIP");
   }
   /**
    * Gets the name of the panel
    */
   @Override
   public String getName() {
      // Because getName is overridden here, the name passed to setName in the constructor is never
      // returned by this method.
      return CvUtils.getResourceBundle().getString("XP_FILM_PA_NAME");
   }

   /**
    * seriesPrintComplete
    */
   private void seriesPrintComplete() {
      // Resets every piece of print tracking and re-enables the series button. The listeners call
      // it when the count reaches 0, or when the job ends with images still left.
      logger.log(Level.INFO, "seriesPrintComplete called.");
      if (pageable != null) {
         pageable.dispose();
         pageable = null;
      }
      if(prsStartTime > 0) {
         long endTime = System.currentTimeMillis();
         // The rate uses whole elapsed seconds and is logged only after at least one. For example,
         // 25 images in 12.7 s gives 25/12 = 2 images/sec.
         if (((endTime - prsStartTime) / 1000) > 0) {
            long prsRate = numCount /
               ((endTime - prsStartTime) / 1000);
            logger.log(Level.INFO, 
               "FILMRATE = {0} images/sec", prsRate);
         }
         // Clearing the start time and counter stops a later call from logging a second rate for
         // the same print.
         prsStartTime = 0;
         numCount = -1;
      }
      // Enable the Series print Button
      imageLeft = -1;
      lastModifiedSpinner =  SPINNER.NONE;
      statusArea.setText("");
      // Buttons are toggled only when the series button is disabled, so repeated calls leave them
      // as they are.
      if (!flmsers.isEnabled()) {
         flmsers.setEnabled(true);
         flm_cancel.setEnabled(false);
      }
   
   }
   
   /**
    * Rewrites the three spinner texts before a print reads them. Empty fields get defaults,
    * out-of-range or non-numeric values are reset, and a from value above to is resolved by
    * resetting the spinner typed into last.
    */
   private void validateInput() {
        
            
       String fromStrVal = ((JSpinner.NumberEditor)from.getEditor()).getTextField().getText();
       String toStrVal = ((JSpinner.NumberEditor)to.getEditor()).getTextField().getText();
       String imgIntervalStrVal = ((JSpinner.NumberEditor) imgInterval.getEditor()).getTextField().getText();
       // An empty from field gets the from model's minimum, an empty to field gets the to model's
       // maximum, and an empty interval field gets the interval minimum. All three models are cast
       // to SpinnerNumberModel.
       if(fromStrVal == null || fromStrVal.equals(""))
       {
           ((JSpinner.NumberEditor)from.getEditor()).getTextField()
              .setText(String.valueOf(((SpinnerNumberModel)from.getModel()).getMinimum()));
       }
       if(toStrVal == null || toStrVal.equals(""))
       {
           ((JSpinner.NumberEditor)to.getEditor()).getTextField()
              .setText(String.valueOf(((SpinnerNumberModel)to.getModel()).getMaximum()));
       }
       if(imgIntervalStrVal == null || imgIntervalStrVal.equals(""))
       {
           ((JSpinner.NumberEditor)imgInterval.getEditor()).getTextField()
              .setText(String.valueOf(((SpinnerNumberModel)imgInterval.getModel()).getMinimum()));
       }
       // The bounds come from the from and to spinner models.
       int min = Integer.parseInt(String.valueOf(((SpinnerNumberModel)from.getModel()).getMinimum()));
       int max = Integer.parseInt(String.valueOf(((SpinnerNumberModel)to.getModel()).getMaximum()));
       int fromInt;
       
       try
       {
           fromStrVal = ((JSpinner.DefaultEditor)from.getEditor()).getTextField().getText();
           fromInt = Integer.parseInt(fromStrVal);
           // A from value below the model minimum or above the large-series limit, or one that is
           // not a number, is replaced by the from minimum.
           if((fromInt < min) || 
                 (fromInt > CvUtils.getLargeSeriesSize())) {
              ((JSpinner.NumberEditor)from.getEditor()).
                 getTextField().setText(
                       String.valueOf(((SpinnerNumberModel)from.getModel()).
                             getMinimum()));
           }
              
       } catch(NumberFormatException nfe) {
           ((JSpinner.NumberEditor)from.getEditor()).
              getTextField().setText(
              String.valueOf(((SpinnerNumberModel)from.getModel()).
              getMinimum()));
       }
       
       int toInt;
       
       try {
           toStrVal = ((JSpinner.DefaultEditor)to.getEditor()).getTextField().getText();
           toInt = Integer.parseInt(toStrVal);
           // A to value above the model maximum or the large-series limit, or one that is not a
           // number, is replaced by the to maximum.
           if((toInt > max) || 
              (toInt > CvUtils.getLargeSeriesSize())) {
             ((JSpinner.NumberEditor)to.getEditor()).
                getTextField().setText(
                      String.valueOf(((SpinnerNumberModel)to.getModel()).
                      getMaximum()));
           }  
       } catch(NumberFormatException nfe) {
           ((JSpinner.NumberEditor)to.getEditor()).
              getTextField().setText(
              String.valueOf(((SpinnerNumberModel)to.getModel()).
              getMaximum()));
       }
       
        try {
         imgIntervalStrVal = ((JSpinner.DefaultEditor)imgInterval.getEditor()).getTextField().getText();
         int imgIntervalInt = Integer.parseInt(imgIntervalStrVal);
         // Both checks test the parsed value. For example, 0 becomes the interval minimum, and a
         // value above to's maximum or the large-series limit becomes the interval model's
         // maximum.
         if(imgIntervalInt <= 0)
         {
             ((JSpinner.NumberEditor)imgInterval.getEditor()).getTextField()
                      .setText(String.valueOf(((SpinnerNumberModel)imgInterval.getModel()).getMinimum()));
         }
         if((imgIntervalInt > max) || 
                 (imgIntervalInt > CvUtils.getLargeSeriesSize())) {
             ((JSpinner.NumberEditor)imgInterval.getEditor()).
                      getTextField().setText(
                            String.valueOf(((SpinnerNumberModel)imgInterval.getModel()).
                            getMaximum()));
         }
       } catch(NumberFormatException nfe) {
           ((JSpinner.NumberEditor)imgInterval.getEditor()).
                getTextField().setText(
                String.valueOf(((SpinnerNumberModel)imgInterval.getModel()).
                getMinimum()));
       }
          
       // The texts are read again so the from-to comparison sees the corrected values.
       fromStrVal = ((JSpinner.NumberEditor)from.getEditor()).getTextField().getText();
       toStrVal = ((JSpinner.NumberEditor)to.getEditor()).getTextField().getText();
       imgIntervalStrVal = ((JSpinner.NumberEditor)imgInterval.getEditor()).getTextField().getText();
       try {
           fromInt = Integer.parseInt(fromStrVal);
           toInt = Integer.parseInt(toStrVal);
           // For example, from 15 and to 10 resets from to its minimum if from was typed last,
           // resets to to its maximum if to was typed last, and leaves both unchanged when neither
           // was recorded.
           if (fromInt > toInt) {
              if (lastModifiedSpinner == SPINNER.FROM) {
                 ((JSpinner.NumberEditor)from.getEditor()).
                    getTextField().setText(
                       String.valueOf(((SpinnerNumberModel)from.getModel()).
                                 getMinimum()));
              } else if(lastModifiedSpinner == SPINNER.TO) {
                 ((JSpinner.NumberEditor)to.getEditor()).
                    getTextField().setText(
                    String.valueOf(((SpinnerNumberModel)to.getModel()).
                    getMaximum()));
              }  
           }
          // Each call ends with no recorded edit, whether or not the comparison succeeded.
          lastModifiedSpinner = SPINNER.NONE;
       } catch(Exception e){
          lastModifiedSpinner = SPINNER.NONE;
       }
       
   }

}
