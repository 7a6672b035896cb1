/*
 * Lays out a grid of image ports for an XPscreen and forwards viewer commands to them. The port
 * array is the superclass's private "pport" field, which is read and written back through
 * reflection and mirrored in thispport. The components themselves sit in the screenPorts panel at
 * the same indexes. A Capable port with configured on-port controls is shown inside a
 * FadeAwayOverLay that carries those controls; the control lists come from "class@location"
 * properties and are kept per port name in appSpecificControlsMap. Selection is tracked per port
 * in portSelectionState and drawn as borders. Most capability methods act on the selected port, or
 * on every port, when it implements the matching interface, and return a fixed default otherwise.
 * setProperties must run before addPort for controls and link directors to be applied.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.idc.AppComponentCapable;
import com.ge.med.cse.cvf.idc.DisplayModeCapable;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.idc.MultiSelectionCapable;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.idc.XpCPICapable;
import com.ge.med.cse.cvf.idc.XpCineCapable;
import com.ge.med.cse.cvf.idc.XpLinkPortCapable;
import com.ge.med.cse.cvf.idc.XpPropagationCapable;
import com.ge.med.cse.cvf.idc.XpReportCursorCapable;
import com.ge.med.cse.cvf.idc.XpRowColCapable;
import com.ge.med.cse.cvf.idc.XpSelection;
import com.ge.med.cse.cvf.idc.XpTickMarkCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvSingleCineMotor;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.GSPSCapable;
import com.ge.med.idc.OnPortControl;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.PropagationCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WfPresetCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpUserAnnotationModel;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XPscreenLayout;
import com.ge.med.terra.xpv.onport.XPopPanel;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;
import com.ge.med.terra.xpv.util.XPutil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * <p>
 * Implements capabilities to Care Venue XPscreen.
 * </p>
 */
public class BaseScreen extends XPscreen implements XpTickMarkCapable,XpCPICapable,SelectionCapable, FrameCapable, UserAnnoCapable,
    FusionCapable, XpImageRenderAttributesOwner,CPICapable, GSPSCapable, XpReportCursorCapable, XpPropagationCapable,
    XpLinkPortCapable, XpCineCapable, XpRowColCapable, MultiSelectionCapable, AppComponentCapable,DisplayModeCapable, PagingCapable,
    AnnotCapable {

  /**
   * Fired with old value false and new value true after every port add, reset, clearScreen and
   * switchPort, so listeners re-read the port set rather than relying on the values.
   */
  public static final String PORT_CHANGE = "port_change_property";

  /**
   * Stays null until init() runs. addPort, getPort, setLayout and setSelectedPortNumber return
   * early while it is null. Field initializers run only after the superclass constructor has
   * finished, so any of these overrides reached from that constructor returns without effect.
   */
  Object isInitialized = null;

  /**
   * Holds the last non-null Properties given to setProperties. While it is null, addPort adds
   * components without on-port controls, and removePortControls does nothing.
   */
  private Properties prop = null;

  /**
   * Maps an application or port name to its on-port controls, each entry being control class name
   * to location ("west", "east", "north" or "south"). The controls read by setProperties are
   * stored under SCREEN_ONPORTCONTROLS.
   */
  Map<String,Map<String,String>> appSpecificControlsMap = new HashMap<>();

  /**
   * Created when a cine run starts and set back to null when it stops. getCine, pauseCine,
   * resumeCine, isPaused and setCineRate all test it for null before touching it.
   */
  private transient CvSingleCineMotor _motor = null;
  /**
   * Holds the directors created from the "LinkPortDirectors" property. While ports are linked,
   * every XpViewport port is connected to each of them, including ports added later through
   * addPort.
   */
  private transient List<XpViewportDirector> linkDirectors = new ArrayList<XpViewportDirector>();

  /**
   * Maps a control class to its instance in opPanel for addPortControl and removePortControl.
   * Local maps named onPortMap in addPort hide this field.
   */
  private Map onPortMap = new HashMap();

  /**
   * Client-property key under which a port keeps its FadeAwayOverLay wrapper. Later calls reuse
   * the stored overlay instead of wrapping the port a second time.
   */
  private static final String FADEAWAY_OVERLAY = "FadeAwayOverLay";
  /**
   * Client-property key for the name passed to addPort(JComponent,int,String). getPortName,
   * getPort(String) and the control lookups read it back from the port.
   */
  private static final String APP_NAME_PROPERTY = "AppComponentName";
  /**
   * Key in appSpecificControlsMap for the screen-wide control list. It is also the prefix of
   * hidden-control cache keys for ports addressed by index, for example "ScreenPortCtrls.2".
   */
  private static final String SCREEN_ONPORTCONTROLS = "ScreenPortCtrls";

  /**
   * Holds the component actually displayed for each port, which is the port itself or its overlay,
   * at the same index as thispport. Its layout manager is the XPscreenLayout given to setLayout.
   */
  private JPanel screenPorts = new JPanel();

  /**
   * 0 means single selection and 1 means multi-selection with one primary and any number of
   * secondary ports. setPortSelectionMode accepts no other value.
   */
  private int portSelectionMode = 0;
  /**
   * Configured colour names for the multi-selection borders. When a name is missing, the
   * superclass's selection border is used. Otherwise the border is a 2-pixel line in that colour,
   * resolved by CvUtils.getColor.
   */
  private String primaryBorderColor = CvPropertiesManager.getProperty("cvf.primary.selection.color");
  private Border multiSelPrimaryBorder = (primaryBorderColor == null) ? PRIMARY_SELECTION_BORDER : BorderFactory.createLineBorder(CvUtils.getColor(primaryBorderColor),2);
  private String secondaryBorderColor = CvPropertiesManager.getProperty("cvf.secondary.selection.color");
  private Border multiSelSecondaryBorder = (secondaryBorderColor == null) ? SECONDARY_SELECTION_BORDER : BorderFactory.createLineBorder(CvUtils.getColor(secondaryBorderColor),2);
  /**
   * Borders currently used by updateSelection. setPortSelectionMode switches them between the
   * single-selection and multi-selection sets.
   */
  private Border primaryBorder = XPscreen.selectedBorder;
  private Border secondaryBorder = SECONDARY_SELECTION_BORDER;
  /**
   * Selection state per port index: 0 for primary, 1 for secondary (set only in mode 1) and -1 for
   * unselected. addPort grows it in step with the port array, and new slots start at -1.
   */
  private int[] portSelectionState = new int[0];
  /**
   * True while changeSelectionOnChild deselects the other ports. Selection events those ports fire
   * in response are then ignored by selectionChangeListener instead of starting another selection
   * pass.
   */
  private boolean isAdjustingSelection = false;

  private static final String ONPORT_CONTROLS = "PortControls";
  /**
   * Suffix of the property that, when set to "true", makes removePortControls strip a port's
   * controls while cine runs.
   */
  private static final String ONPORT_CONTROLS_CINEPROP = "PortControls.cine";

  /**
   * Key of the application's control list, "<name>.PortControls". With the no-arg constructor it
   * equals the plain key. Each named addPort overwrites it with that port's name, so a later
   * setProperties reads the key of the last named port.
   */
  private String APP_ONPORT_CONTROLS = ONPORT_CONTROLS;

  /**
   * Optional class name of a port selection listener that has a constructor taking an XPscreen.
   * When it is absent or cannot be built, screenSelectionLsnr is installed instead.
   */
  private String screenSelectionListenerStr = CvPropertiesManager.getProperty("cvf.screenSelector");
  private transient XpSelection.SelectionListener screenSelectionListener = null;

  /**
   * Read with Boolean.valueOf, so any value other than "true" (in any letter case) turns
   * mouse-mode synchronisation off.
   */
  private String syncPortsMouseMode = CvPropertiesManager.getProperty("cvf.syncPortsMouseMode","true");

  /**
   * Controls hidden by showPortControl(..., false), so they can be shown again later. Keys are a
   * port name, or "ScreenPortCtrls.<index>" for ports addressed by index.
   */
  private HashMap<String, List<JComponent>> hiddencontrolcache = new HashMap<>();

  // Panel for on-port controls: counts as containing a point only over an active control,
  // and fires a control when the mouse moves over its activation area
  private XpVisualComponent opPanel = new XpVisualComponent() {
    // Rectangle reused for each control's activation bounds to avoid allocating one on every hit
    // test.
    Rectangle rv = null;
    // Last point tested. A repeated test at the same point counts as no mouse movement, so
    // controls are not fired again while the pointer rests.
    int ox;
    int oy;

    public boolean contains(int x, int y) {
      // Example: after contains(10,20), a second contains(10,20) gives noMove=true, and no control
      // whose area holds the point is fired; contains(11,20) then fires it again.
      boolean noMove = (ox==x && oy==y);
      ox = x;
      oy = y;
      int n = getComponentCount();
      for(int i=0;i<n;i++) {
        Component c = getComponent(i);
        if(c instanceof XPopPanel) {
          XPopPanel pp = (XPopPanel)c;
          rv = pp.getActivationBounds(rv);
          // The point is claimed only while a control is raised (level above 0). Otherwise the
          // control is merely fired on movement and the method returns false, so the panel does
          // not take the mouse event.
          if(rv.contains(x,y) && pp.getLevel()>0) return true;
          if(rv.contains(x,y) && !noMove) pp.fire();
        }
      }
      return false;
    }
  };

  /**
   * No application name, so only the plain "PortControls" key is consulted for the application
   * list.
   */
  public BaseScreen() {
      super();
    init();
  }

  private String applicationName = "";
  /**
   * The control list key is prefixed with the name; for example, appName "app" gives
   * "app.PortControls".
   */
  public BaseScreen(String appName) {
    super();
    applicationName=appName;
    APP_ONPORT_CONTROLS = applicationName + "." + ONPORT_CONTROLS;
    init();

  }
  /**
   * Called by both constructors after the field initializers have run. It first marks the object
   * initialized so the overridden layout and selection methods below take effect.
   */
  private void init(){
    // unselectedBorder belongs to the superclass. Null here means ports carry no border while
    // unselected.
    unselectedBorder = null;
    this.isInitialized = new Object();
    screenPorts.setName(BaseScreen.class.getName()+"screenPorts");
    // The screen itself uses a BorderLayout with screenPorts in the centre. The XPscreenLayout
    // grid is applied to screenPorts, not to the screen.
    setLayout(new BorderLayout());
    add(screenPorts,BorderLayout.CENTER);
    // Series_binding values set on this screen are copied onto every port by prefpcl.
    addPropertyChangeListener("Series_binding",prefpcl);
    try{
      // Resolves to the setLayout(XPscreenLayout) overload of this class, which fills the one-port
      // grid with an EmptyPort. Any exception in these steps is swallowed.
      setLayout(XPscreenLayout.layout1x1());
      setOpaque(false);
      setBackground(Color.black);
      setSelectedPortNumber(0);
    } catch(Exception ex){}
  }

  /**
   * A non-Swing component is wrapped in a BorderLayout JPanel, because the port array holds only
   * JComponents.
   */
  public void addPort(Component comp, int num) {
    if(comp instanceof JComponent) addPort((JComponent) comp, num);
    else {
       JPanel panel = new JPanel();
       panel.setLayout(new BorderLayout());
       panel.add(comp,BorderLayout.CENTER);
       addPort(panel, num);
    }
 }

  /**
   * Local copy of the superclass's private port array. Every method that changes ports reads it
   * fresh from the field, changes it and writes it back, so both classes see the same array.
   */
  JComponent[] thispport = new JComponent[0];

  /**
   * Puts comp at index, growing the arrays with EmptyPorts when needed. It wraps a Capable port in
   * an overlay with the configured controls, hooks listeners and then makes the new port the
   * selected one. Exceptions are printed and swallowed, so a failure partway through can leave the
   * array updated without the matching display change.
   */
  public void addPort(JComponent comp, int index) {

    if(isInitialized==null)
    return;
    try{
        // "pport" is a private field of XPscreen, so reflection is the only way this subclass
        // reads and replaces the array.
        Field fd = BaseScreen.class.getSuperclass().getDeclaredField(
          "pport");

      fd.setAccessible(true);
      thispport = (JComponent[])fd.get(this);

    // Example: with 2 ports and index 4 the arrays grow to length 5, and slots 2 to 4 get
    // EmptyPorts with state -1. The EmptyPorts are appended to screenPorts too, so the remove and
    // add at index below line up.
    if(thispport.length<=index) {
      JComponent[] port = new JComponent[index+1];
      System.arraycopy(thispport,0,port,0,thispport.length);
      int[] selState = new int[index+1];
      System.arraycopy(this.portSelectionState,0,selState,0,thispport.length);

      for(int i=thispport.length;i<=index;i++) {
        port[i] = new EmptyPort();
        screenPorts.add(port[i]);
        selState[i] = -1;
      }
      thispport = port;
      this.portSelectionState = selState;
    }
    // The previous occupant is hidden and its display slot removed, so the new component can be
    // inserted at the same position. The slot's selection state is reset.
    thispport[index].setVisible(false);
    screenPorts.remove(index);
    portSelectionState[index] = -1;

    thispport[index] = comp;
    // Written back so the superclass works on the same grown or changed array.
    fd.set(this,thispport);

    // Controls are attached only to Capable ports, and only once setProperties has supplied a
    // screen-wide or application control list.
    if(comp instanceof Capable && this.prop != null && (this.prop.getProperty(ONPORT_CONTROLS) != null || this.prop.getProperty(APP_ONPORT_CONTROLS) != null)) {
            FadeAwayOverLay f = null;
            // Reuses an existing overlay, so re-adding the same port keeps its current controls
            // and adds only missing ones.
            if(comp.getClientProperty(FADEAWAY_OVERLAY)!=null) {
              f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
            } else {
              f = new FadeAwayOverLay();
              f.addBase(comp);
              comp.putClientProperty(FADEAWAY_OVERLAY,f);
            }
            // A port with a name takes that name's list, and any other port takes the screen-wide
            // list. A name without a stored list gives null, and no controls are added.
            String appName = (String)comp.getClientProperty(APP_NAME_PROPERTY);
            Map<String,String> onPortMap = null;
            if(appName!=null)
              onPortMap = appSpecificControlsMap.get(appName);
            else
              onPortMap = appSpecificControlsMap.get(SCREEN_ONPORTCONTROLS);

            XPopPanel op = null;
            try{
            			if(onPortMap!=null&&onPortMap.size()>0) {
                      for(String onPort: onPortMap.keySet()) {
                            Class c = CvUtils.getClass(onPort);
                            if( appName!=null && appName.length() > 0){
                            	try {
                            		 // A control constructor taking (String, Properties) is tried
                            		 // first. Any failure falls back to the no-argument
                            		 // constructor.
                            		 Constructor con = c.getConstructor(new Class[]{String.class, Properties.class});
                                     op = (XPopPanel)con.newInstance(new Object[] {appName, this.prop});
                            	}
                            	catch(Exception e) {
                            		op = (XPopPanel)c.newInstance();
                            	}
                            }
                            else{
                              op = (XPopPanel)c.newInstance();
                            }

                            // A control whose class is already on the overlay is not added again.
                            Component[] onPortComp = f.getOnPortComponents();
                            boolean onPortCtrlAdded = false;
                            for(Component com1:onPortComp) {
                              if(com1.getClass().equals(op.getClass()))
                                onPortCtrlAdded = true;
                            }
                            if(!onPortCtrlAdded && op.isSupported((Capable) comp)) {

                              // Location matching ignores case. Any value other than the four
                              // directions places nothing, though setPort is still called on the
                              // control.
                              if(onPortMap.get(onPort).compareToIgnoreCase("west")==0)
                                f.addOnPortCtl(op,"West");
                              else if(onPortMap.get(onPort).compareToIgnoreCase("east")==0)
                                f.addOnPortCtl(op,"East");
                              else if(onPortMap.get(onPort).compareToIgnoreCase("north")==0)
                                f.addOnPortCtl(op,"North");
                              else if(onPortMap.get(onPort).compareToIgnoreCase("south")==0)
                                f.addOnPortCtl(op,"South");

                              op.setPort(comp);

                            }

                     }
            		  }
                } catch(Exception ex){
              ex.printStackTrace();
              XPutil.getLogger().log(Level.INFO,"XPscreen.addPort()",ex);
            }
            // The overlay takes the display slot, while the port array keeps the bare component.
            // Code that walks screenPorts therefore sees overlays where the ports hold controls.
            screenPorts.add(f,index);
        } else {
          screenPorts.add(comp,index);
        }

      // A viewport added while ports are linked joins every link director at once, matching what
      // setPortsLinked does for existing ports.
      if(comp instanceof XpViewport && getPortsLinked()){
        for(int i=0;i<this.linkDirectors.size();i++){
          XpViewportDirector vpdir = this.linkDirectors.get(i);
          vpdir.connectViewport((XpViewport)comp);
        }
      }

      addListenersToPort(comp);
      syncPortsMouseMode(comp);
      // changeSelectionOnChild finds comp at index and marks it primary, so the added port always
      // becomes the selected port. Passing true when it already held the selected index re-applies
      // that selection. setLayout relies on this when it restores its earlier selection.
      changeSelectionOnChild(comp, this.getSelectedPortNumber()==index);

      revalidate();

      firePropertyChange(PORT_CHANGE,false,true);

      }catch(Exception exp){
        exp.printStackTrace();
      }
  }

  /**
   * Adds a port under a name. It re-parses that name's control list each time and stores it under
   * the name. Unlike the unnamed overload, it builds controls only when the port has no overlay
   * yet; a port that already has one is shown with its existing controls. A null name falls back
   * to the unnamed overload.
   */
  public void addPort(JComponent portComp, int portIndex, String portCompName){
    if(isInitialized==null)
      return;
    if(portCompName==null){
      addPort(portComp, portIndex);
      return;
    }

    try{
      Field fd = BaseScreen.class.getSuperclass().getDeclaredField("pport");

      fd.setAccessible(true);
      thispport = (JComponent[])fd.get(this);

      if(thispport.length<=portIndex) {
        JComponent[] port = new JComponent[portIndex+1];
        System.arraycopy(thispport,0,port,0,thispport.length);
        int[] selState = new int[portIndex+1];
        System.arraycopy(this.portSelectionState,0,selState,0,thispport.length);

        for(int i=thispport.length;i<=portIndex;i++) {
          port[i] = new EmptyPort();
          screenPorts.add(port[i]);
          selState[i] = -1;
        }
        thispport = port;
        this.portSelectionState = selState;
      }
      thispport[portIndex].setVisible(false);
      screenPorts.remove(portIndex);
      portSelectionState[portIndex] = -1;

      thispport[portIndex] = portComp;
      fd.set(this, thispport);

      String portCtls = null;
      portComp.putClientProperty(APP_NAME_PROPERTY, portCompName);
      // Overwrites the shared application key, so a later setProperties or unnamed addPort looks
      // up this name's list.
      this.APP_ONPORT_CONTROLS = portCompName + "." + ONPORT_CONTROLS;
      // Without properties from setProperties, the component is added without controls.
      if(this.prop!=null)
        portCtls = this.prop.getProperty(APP_ONPORT_CONTROLS);
      // Falls back to the screen-wide list when the name has no list of its own.
      if(portCtls==null && this.prop!=null)
        portCtls = this.prop.getProperty(ONPORT_CONTROLS);
      if(portCompName==null ||portCtls==null) {
        screenPorts.add(portComp,portIndex);
      } else {

        Map<String,String> onPortControlsMap = new HashMap<>();
        // Each comma-separated token is split at its last '@'. For example, "p.A@west,p.B@North"
        // gives {p.A=west, p.B=North}. A repeated class keeps its last location.
        StringTokenizer st = new StringTokenizer(portCtls,",");
        while(st.hasMoreTokens()){
          String thisport = st.nextToken();
          int index_ = thisport.lastIndexOf('@');
          String className = thisport.substring(0,index_);
          String gloc = thisport.substring(index_+1,thisport.length());
          onPortControlsMap.put(className, gloc);
        }
        // Replaces any earlier map stored for this name, including entries added through
        // addPortControls.
        appSpecificControlsMap.put(portCompName, onPortControlsMap);

        if(portComp instanceof Capable ) {
              FadeAwayOverLay f = (FadeAwayOverLay)portComp.getClientProperty(FADEAWAY_OVERLAY);
              if(f==null) {
                f = new FadeAwayOverLay();
                f.addBase(portComp);
                portComp.putClientProperty(FADEAWAY_OVERLAY,f);
                XPopPanel op = null;
                try{

                        if(onPortControlsMap!=null&&onPortControlsMap.size()>0) {
                             for(String onPort: onPortControlsMap.keySet()) {
                                  Class c = null;
                                  try{
                                    c = CvUtils.getClass(onPort);
                                  } catch(Exception ex){
                                    ex.printStackTrace();
                                  }
                                  if(portCompName!=null && portCompName.length() > 0 && c!=null ){
                                	  try {
                                		  Constructor con = c.getConstructor(new Class[]{String.class, Properties.class});
                                          op = (XPopPanel)con.newInstance(new Object[] {portCompName, this.prop});
                                	  }
                                	  catch (Exception e){
                                		  op = (XPopPanel)c.newInstance();
                                	  }

                                  }
                                  else if(c!=null){
                                    op = (XPopPanel)c.newInstance();
                                  }

                                  // No duplicate check is made here, since this branch runs only
                                  // for a freshly created overlay.
                                  if(op.isSupported((Capable) portComp)) {

                                    if(onPortControlsMap.get(onPort).compareToIgnoreCase("west")==0)
                                      f.addOnPortCtl(op,"West");
                                    else if(onPortControlsMap.get(onPort).compareToIgnoreCase("east")==0)
                                      f.addOnPortCtl(op,"East");
                                    else if(onPortControlsMap.get(onPort).compareToIgnoreCase("north")==0)
                                      f.addOnPortCtl(op,"North");
                                    else if(onPortControlsMap.get(onPort).compareToIgnoreCase("south")==0)
                                      f.addOnPortCtl(op,"South");

                                    op.setPort(portComp);

                                  }

                           }
                        }
                      } catch(Exception ex){
                    ex.printStackTrace();
                    XPutil.getLogger().log(Level.INFO,"XPscreen.addPort()",ex);
                  }
              }
              // The overlay, new or reused, takes the display slot, while the port array keeps the
              // bare component.
              screenPorts.add(f,portIndex);
          }
      }
      // This overload makes the component visible itself. The unnamed overload relies on setLayout
      // to show ports.
      portComp.setVisible(true);

      if(portComp instanceof XpViewport && getPortsLinked()){
        for(int i=0;i<this.linkDirectors.size();i++){
          XpViewportDirector vpdir = this.linkDirectors.get(i);
          vpdir.connectViewport((XpViewport)portComp);
        }
      }

      addListenersToPort(portComp);
      syncPortsMouseMode(portComp);
      changeSelectionOnChild(portComp, this.getSelectedPortNumber()==portIndex);

      revalidate();

      firePropertyChange(PORT_CHANGE,false,true);

    }catch(Exception exp){
      exp.printStackTrace();
    }
  }

  /**
   * Hooks a port into the screen: it forwards port events, reacts to the port's own selection
   * events and, in multi-selection mode, installs a selection listener.
   */
  private void addListenersToPort(JComponent comp) {
    for(String name : PORT_EVENTS) {
      // Removed before being added, so adding the same component again does not forward its events
      // twice.
      comp.removePropertyChangeListener(name, portEventForwarder);
      comp.addPropertyChangeListener(name, portEventForwarder);
    }
    if(comp instanceof Capable) {
      // Prefers the port's SelectionCapable capability, then Selectable; only a port with neither
      // gets selected by a mouse click.
      SelectionCapable sc = (SelectionCapable)((Capable)comp).getCapable("com.ge.med.idc.SelectionCapable");
      Selectable selectable = (Selectable) ((Capable)comp).getCapable("com.ge.med.idc.Selectable");
      if(sc != null){
        sc.addPropertyChangeListener("ComponentSelection",selectionChangeListener);
      }
      else if (selectable != null)
      {
        selectable.addPropertyChangeListener("COMPONENT_SELECTED", selectionChangeListener);
        selectable.addPropertyChangeListener("COMPONENT_UNSELECTED", selectionChangeListener);
      } else {
        comp.addMouseListener(selector);
      }
      ((Capable)comp).setAutoRepaint(true);
    } else {
      comp.addMouseListener(selector);
    }

    if(this.portSelectionMode==1) {
      addSelectionListenerToPort(comp);
    }

  }

  /**
   * Only XpSelection ports take a listener. When a listener class is configured, a new instance
   * built with this screen is created on every call; if that fails, the last instance built, if
   * any, is used. Without either, a new screenSelectionLsnr is created.
   */
  private void addSelectionListenerToPort(JComponent comp) {
    if(comp instanceof XpSelection) {
      if(this.screenSelectionListenerStr!=null) {
        try {
          Constructor c = CvUtils.getClass(this.screenSelectionListenerStr).getConstructor(new Class[] {XPscreen.class});
          this.screenSelectionListener = (XpSelection.SelectionListener)c.newInstance(new Object[]{this});
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      if(this.screenSelectionListener!=null)
        ((XpSelection)comp).setSelectionListener(this.screenSelectionListener);
      else
        ((XpSelection)comp).setSelectionListener(new screenSelectionLsnr());
    }
  }

  /**
   * Reads this class's array. An index outside 0 to length-1 gives null instead of an exception.
   */
  public JComponent getPort(int index) {
  if(isInitialized==null)
      return null;
    if(index>=0&&index<thispport.length)
      return thispport[index];
	  else
			return null;
  }

  public void reset() {
  	super.reset();
    firePropertyChange(PORT_CHANGE,false,true);
  }

  /**
   * Empties the screen. It removes all display components, strips controls from every overlay and
   * unhooks the listeners added by addListenersToPort. It then sets an empty array both here and
   * in the superclass before announcing the change.
   */
  public void clearScreen() {
    screenPorts.removeAll();
    FadeAwayOverLay f = null;
    int num = thispport.length;
    for(int i = 0;i <num;i++) {
      JComponent c = thispport[i];
      // Overlays stay stored on the ports as client properties, now without controls. A port added
      // again reuses its overlay, and addPort fills it again.
      if(c.getClientProperty(FADEAWAY_OVERLAY)!=null) {
        f = (FadeAwayOverLay)c.getClientProperty(FADEAWAY_OVERLAY);
        if(f!=null) {
          //clear the cached controls as well
          Component[] comps = f.getOnPortComponents();
          for(int j=0;j<comps.length;j++) {
            if(comps[j] instanceof XPopPanel) {
              f.removeOnPortCtl((XPopPanel)comps[j]);
            }
          }
        }
      }
      if(c instanceof Capable) {
        SelectionCapable sc = (SelectionCapable)((Capable)c).getCapable("com.ge.med.idc.SelectionCapable");
        Selectable selectable = (Selectable) ((Capable)c).getCapable("com.ge.med.idc.Selectable");
        if(sc != null){
          sc.removePropertyChangeListener("ComponentSelection",selectionChangeListener);
        } else if(selectable != null) {
          selectable.removePropertyChangeListener("COMPONENT_SELECTED",selectionChangeListener);
          selectable.removePropertyChangeListener("COMPONENT_UNSELECTED", selectionChangeListener);
        } else {
          c.removeMouseListener(selector);
        }

      } else {
        c.removeMouseListener(selector);
      }
      if(c instanceof XpSelection)
        ((XpSelection)c).setSelectionListener(null);
    }

    thispport = new JComponent[0];
    try{
        Field fd = BaseScreen.class.getSuperclass().getDeclaredField("pport");
        fd.setAccessible(true);
        fd.set(this,thispport);
    } catch(SecurityException e) {
    e.printStackTrace();
    } catch(IllegalArgumentException e) {
    e.printStackTrace();
    } catch(NoSuchFieldException e) {
      e.printStackTrace();
    } catch(IllegalAccessException e) {
      e.printStackTrace();
    }

    firePropertyChange(PORT_CHANGE,false,true);
  }

  public void switchPort(int fromPort, int toPort) {
    super.switchPort(fromPort,toPort);
    firePropertyChange(PORT_CHANGE,false,true);
  }

  /**
   * Applies a grid layout to screenPorts. When the grid has more slots than ports, EmptyPorts fill
   * them. For example, going from 1x1 with one port to a four-port grid adds EmptyPorts at indexes
   * 1 to 3. Ports beyond the grid size are not removed here.
   */
  public void setLayout(XPscreenLayout layout){
    if(isInitialized==null)
      return;
    XPscreenLayout oldLayout = getScreenLayout();
    screenPorts.setLayout(layout);
    // Saved because each addPort below makes the added EmptyPort the selected port. The saved
    // number is restored afterwards.
    int selNo = getSelectedPortNumber();
    int len = layout.getNoOfPorts();
    if(len>thispport.length) {
      JComponent[] tmp = new JComponent[len];
      System.arraycopy(thispport,0,tmp,0,thispport.length);
      for(int i = thispport.length;i<len;i++) {
        tmp[i] = new EmptyPort();
        this.addPort(tmp[i], i);
      }
      setSelectedPortNumber(selNo);
    }
    // A selected index that no longer fits the grid falls back to port 0.
    if(getSelectedPortNumber()>=layout.getNoOfPorts()) setSelectedPortNumber(0);
    // Makes the ports in the grid visible, including any hidden when replaced.
    for(int i=0;i<len;i++)thispport[i].setVisible(true);

    // A single-port layout cannot stay linked
    if(layout.getNoOfPorts()==1 && getPortsLinked()){
      this.setPortsLinked(false);
    }

    try{
    		// Stores the layout in the superclass's private "layout" field as well.
    		Field fd = BaseScreen.class.getSuperclass().getDeclaredField("layout");
			fd.setAccessible(true);
			fd.set(this,layout);
    }catch(SecurityException e) {
	 		e.printStackTrace();
	} catch(IllegalArgumentException e) {
	 		e.printStackTrace();
	} catch(NoSuchFieldException e) {
	 		e.printStackTrace();
	} catch(IllegalAccessException e) {
	 		e.printStackTrace();
	}
    // The old layout was read before the field was replaced. The event fires only when the layout
    // strings differ, so applying an equivalent layout again is silent.
    if(!oldLayout.getLayoutString().equals(layout.getLayoutString())) {
        firePropertyChange("layout_changed",oldLayout,layout);
    }
  }

  /**
   * Null is ignored. The screen-wide control list, or the application's list when the screen-wide
   * one is absent, is parsed again on every call and replaces the earlier one.
   */
  public void setProperties(Properties properties) {
    if(properties==null) return;
  	super.setProperties(properties);
  	this.prop = properties;
    if(this.prop.getProperty(ONPORT_CONTROLS)!=null||this.prop.getProperty(APP_ONPORT_CONTROLS)!=null ){
      String portControl = this.prop.getProperty(ONPORT_CONTROLS, this.prop.getProperty(APP_ONPORT_CONTROLS));
      if(null!=portControl){
              	StringTokenizer st = new StringTokenizer(portControl,",");
                  Map<String,String> onPortControlsMap = new HashMap<>();
                  while(st.hasMoreTokens()){
                    String thisport = st.nextToken();
                    int index = thisport.lastIndexOf('@');
                    String className = thisport.substring(0,index);
                    String gloc = thisport.substring(index+1,thisport.length());
                    onPortControlsMap.put(className, gloc);
                  }
                  appSpecificControlsMap.put(SCREEN_ONPORTCONTROLS, onPortControlsMap);
      }
    }
    // Comma-separated class names, each instantiated with its no-argument constructor. Objects
    // that are not XpViewportDirector are dropped, and failures are printed. Directors are
    // appended, so every call adds more directors to the list.
    String val = properties.getProperty("LinkPortDirectors");
		if(val !=null){
			String[] lpdirs  = val.split(",");
			for(int i=0; i<lpdirs.length; i++){
				try{
					Class c = CvUtils.getClass(lpdirs[i]);
					Object o = c.newInstance();
					if(o instanceof XpViewportDirector){
						this.linkDirectors.add((XpViewportDirector)o);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
  }

  /**
   * Ignored until init has run, for the same reason as addPort.
   */
  public void setSelectedPortNumber(int selectedPort) {
      if(isInitialized == null)
          return;
      super.setSelectedPortNumber(selectedPort);
  }

  /** Port events that the screen's own listeners wait for (control panel, cine, format, MIROI). */
  private static final String[] PORT_EVENTS = {"Cine", "CONTENT_CHANGED", "CONTENT_UPDATED", "RowColumnProperty",
      "viewType", "ROI_ADDED", "ROI_REMOVED", "winMin", "winMax"};

  /** Passes those events of a port on this screen on as the screen's own. */
  private transient PropertyChangeListener portEventForwarder = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      // Only events whose source is one of this screen's current ports are re-fired. A component
      // that is no longer a port but still has the listener is filtered out.
      if(java.util.Arrays.asList(getAllPorts()).contains(e.getSource()))
        firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
    }
  };

  /**
   * Reacts to a port's own selection events. An unselect (ComponentSelection set to -1, or
   * COMPONENT_UNSELECTED from a JComponent) only clears that port's border. Any other event makes
   * the source the primary port.
   */
  private transient PropertyChangeListener selectionChangeListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      if(isAdjustingSelection) return;
      if(e.getPropertyName().equals("ComponentSelection")&&(Integer)e.getNewValue()==-1 || e.getPropertyName().equals("COMPONENT_UNSELECTED") && e.getSource() instanceof JComponent) {
        ((JComponent)e.getSource()).setBorder(unselectedBorder);
      }
      else
        changeSelectionOnChild(e.getSource(), false);

    }
  };

  /**
   * Used for ports without selection support: a click anywhere on the port makes it primary.
   */
  private transient MouseAdapter selector = new MouseAdapter(){
    public void mouseClicked(MouseEvent e) {
      changeSelectionOnChild(e.getSource(), false);
    }
  };

  /**
   * Default multi-selection listener. A press makes the port primary. A double click clears the
   * selection and selects only the clicked port. A triple click selects all ports (selectAll acts
   * only in mode 1) and forces the clicked port primary.
   */
  private class screenSelectionLsnr extends MultiPortSelector {
    public screenSelectionLsnr() {
      super();
    }

    public void mousePressed(MouseEvent e) {
      super.mousePressed(e);
      changeSelectionOnChild(e.getSource(), false);
    }

    public void mouseClicked(Object source,int clickCount) {
        if(clickCount==2) {
          BaseScreen.this.clearSelection();
          JComponent[] ports = BaseScreen.this.getPorts();
          for(int i=0;i<ports.length;i++){
            if(ports[i]==source) {
              BaseScreen.this.setComponentSelection(i);
              break;
            }
          }
        } else if(clickCount==3) {
          BaseScreen.this.selectAll();
          JComponent[] ports = BaseScreen.this.getPorts();
          for(int i=0;i<ports.length;i++){
            if(ports[i]==source) {
              BaseScreen.this.setComponentSelection(i);
              changeSelectionOnChild(ports[i],true);
              break;
            }
          }
        }
    }
  }

  public int getNumComponents() {
    return super.getNumPorts();
  }
  public int getComponentSelection() {
    return super.getSelectedPortNumber();
  }
  /**
   * A negative index clears every selection. An index in range selects the port through its own
   * interface, passing 0 to SelectionCapable ports, and then sets the selected number. An
   * out-of-range index is ignored.
   */
  public void setComponentSelection(int index){
    if(index<0) clearSelection();
    else {
      JComponent[] ports = getAllPorts();
        if(index>=0&&index<ports.length){
          if(ports[index] instanceof SelectionCapable) {
            ((SelectionCapable)ports[index]).setComponentSelection(0);
          } else if(ports[index] instanceof Selectable) {
            ((Selectable)ports[index]).setSelected(true);
          }
          super.setSelectedPortNumber(index);
        }

    }
  }

  /**
   * Calls the superclass's getPort directly, so this class's bounds-checked override is not used.
   */
  public JComponent getViewportComponent(int index) { return super.getPort(index); }

  /**
   * Makes the port that is or contains source the primary port and sets the others' states from
   * the selection mode. isAncestorOf lets a click on a child component select its port. In mode 0
   * every other selected port is deselected; in mode 1 it stays selected as secondary. Example in
   * mode 1: ports 0 and 2 selected with 0 primary, then source in port 2, gives states [1,-1,0]
   * and selected number 2.
   */
  private void changeSelectionOnChild(Object source, boolean forceSelection) {
    isAdjustingSelection = true;
    try{

        Field fd = BaseScreen.class.getSuperclass().getDeclaredField(
              "pport");
        fd.setAccessible(true);
      JComponent[] pport = (JComponent[])fd.get(this);
      int selPort = -1;

      for(int i=0;i<pport.length;i++) {
        if(pport[i]==source || (source instanceof Component && pport[i].isAncestorOf((Component)source))) {
          selPort = i;
          portSelectionState[selPort] = 0;
        } else {
          if(pport[i] instanceof SelectionCapable) {
            if(((SelectionCapable)pport[i]).getComponentSelection()!=-1) {
              if(this.portSelectionMode==1) {
                portSelectionState[i] = 1;
              } else {
                ((SelectionCapable)pport[i]).setComponentSelection(-1);
                portSelectionState[i] = -1;
              }
            } else {
              portSelectionState[i] = -1;
            }
            if( (pport[i] instanceof XpViewport) && XpReferenceImageApp.isRefPortOn((XpViewport)pport[i]) ) {
              // A reference image port inside a viewport that is not the source is always
              // deselected, whatever the selection mode.
              XpReferenceImageApp.setRefPortSelection((XpViewport)pport[i], -1);
            }
          } else if(pport[i] instanceof Selectable) {
            if(((Selectable)pport[i]).isSelected()) {
              if(this.portSelectionMode==1) {
                portSelectionState[i] = 1;
              } else {
                ((Selectable)pport[i]).setSelected(false);
                portSelectionState[i] = -1;
              }
            } else {
              ((Selectable)pport[i]).setSelected(false);
              portSelectionState[i] = -1;
            }
          }
        }
      }
      // When no port matches source, the selected number is left alone and only borders are
      // refreshed. An unchanged number is not set again unless forceSelection is true.
      if(selPort!=-1 && (forceSelection || getSelectedPortNumber()!=selPort))
        setSelectedPortNumber(selPort);
      updateSelection();
    }catch(Exception e){
      e.printStackTrace();
    }
    // Reached after a caught exception as well, since the catch swallows it.
    isAdjustingSelection = false;
  }

  /**
   * When the selected viewport's reference image port is selected, its Capable is returned
   * instead, provided it is a JComponent. Every method that delegates to the selected port then
   * acts on the reference image.
   */
  public JComponent getSelectedPort() {
    JComponent port = super.getSelectedPort();
    if(port instanceof XpViewport && XpReferenceImageApp.isRefPortSelected((XpViewport)port)) {
      Capable cpb = XpReferenceImageApp.getCapable((XpViewport)port, Capable.class.getName());
      if(cpb!=null) {
        if(cpb instanceof JComponent)
          return (JComponent)cpb;
      }
    }

    return port;
  }


  /**
   * Switches between single and multi selection. Values other than 0 and 1 keep the current mode,
   * but the borders are still recomputed, which also replaces any border set through
   * setPrimaryBorder or setSecondaryBorder. Entering mode 1 installs a selection listener on each
   * port; returning to 0 leaves those listeners in place. Re-selecting the selected port at the
   * end deselects the others in mode 0.
   */
  public void setPortSelectionMode(int selectionMode) {
    if(selectionMode==0||selectionMode==1) {
      this.portSelectionMode=selectionMode;
    }

    this.primaryBorder = (this.portSelectionMode==1)
                          ? this.multiSelPrimaryBorder : XPscreen.selectedBorder;
    this.secondaryBorder = (this.portSelectionMode==1)
                          ? this.multiSelSecondaryBorder : SECONDARY_SELECTION_BORDER;

    if(this.portSelectionMode==1) {
      try{
        Field fd = BaseScreen.class.getSuperclass().getDeclaredField(
              "pport");
        fd.setAccessible(true);

        JComponent[] pport = (JComponent[])fd.get(this);
        for(int i=0;i<pport.length;i++) this.addSelectionListenerToPort(pport[i]);

      }catch(Exception e){
        e.printStackTrace();
      }

    }
    changeSelectionOnChild(getSelectedPort(), false);
  }
  public int getPortSelectionMode() { return this.portSelectionMode; }
  public final Border getPrimaryBorder() { return this.primaryBorder; }
  /**
   * Border changes are drawn at once through updateSelection.
   */
  public final void setPrimaryBorder(Border bd) { this.primaryBorder = bd; updateSelection(); }
  public final Border getSecondaryBorder() { return this.secondaryBorder; }
  public final void setSecondaryBorder(Border bd) { this.secondaryBorder = bd; updateSelection(); }
  /**
   * An index outside the state array reports -1, the unselected state.
   */
  public int getComponentSelectionState(int portindex) {
    if(portindex>=0&&portindex<portSelectionState.length) return portSelectionState[portindex];
    else return -1;
  }
  /**
   * Deselects every port, including active reference image ports. It clears all borders and states
   * and sets the selected number to -1.
   */
  public void clearSelection() {
    JComponent[] ports = getPorts();
    for(int i=0;i<ports.length;i++) {
      if(ports[i] instanceof SelectionCapable) ((SelectionCapable)ports[i]).setComponentSelection(-1);
      else if(ports[i] instanceof Selectable) ((Selectable)ports[i]).setSelected(false);
      if( (ports[i] instanceof XpViewport) && XpReferenceImageApp.isRefPortOn((XpViewport)ports[i]) ) {
        XpReferenceImageApp.setRefPortSelection((XpViewport)ports[i], -1);
      }
      ports[i].setBorder(unselectedBorder);
      portSelectionState[i] = -1;
    }
    super.setSelectedPortNumber(-1);
    revalidate();
    repaint();
  }

  /**
   * Acts only in multi-selection mode. Each port is selected in turn, and the earlier primary, or
   * port 0 when there was none, is selected again last so it ends as primary.
   */
  public void selectAll() {
    if(this.portSelectionMode==1) {
      JComponent[] ports = getPorts();
      int primIndex = getComponentSelection();
      for(int i=0;i<ports.length;i++) setComponentSelection(i);
      if(primIndex<0) primIndex = 0;
      setComponentSelection(primIndex);
      updateSelection();
    }
  }

  /**
   * Draws the states as borders on ports that support selection: 1 gives the secondary border, 0
   * the primary and -1 the unselected border. Other ports keep whatever border they have.
   */
  public void updateSelection() {
    JComponent[] ports = getPorts();
    for(int i=0;i<ports.length;i++) {
      if(ports[i] instanceof SelectionCapable || ports[i] instanceof Selectable) {
        Border b = unselectedBorder;
        if(this.portSelectionState[i]==1) b = secondaryBorder;
        else if(this.portSelectionState[i]==0) b = primaryBorder;
        ports[i].setBorder(b);
      }
    }
    revalidate();
  }

  public XpImage getFrame(int idx) {
    JComponent port = getSelectedPort();
    if(port instanceof FrameCapable) return ((FrameCapable)port).getFrame(idx);
    else return null;
  }

  public XpImage getFrame() {
    JComponent port = getSelectedPort();
    if(port instanceof FrameCapable) return ((FrameCapable)port).getFrame();
    else if(port instanceof FrameOwner) return ((FrameOwner)port).getFrame();
    else return null;
  }

  /**
   * Counts frames only through FramePositioningCapable, so a port that is only FrameCapable
   * reports 0.
   */
  public int getNumFrames() {
    JComponent port = getSelectedPort();
    if(port instanceof FramePositioningCapable) return ((FramePositioningCapable)port).getNumFrames();
    else return 0;
  }
  /**
   * Ignored while paging is off.
   */
  public void setFrameIndex(int index) {
    if(isPagingOn()) {
      JComponent port = getSelectedPort();
      if(port instanceof FramePositioningCapable)
        ((FramePositioningCapable)port).setFrameIndex(index);
    }
  }
  public int getFrameIndex() {
    JComponent port = getSelectedPort();
    if(port instanceof FramePositioningCapable) return ((FramePositioningCapable)port).getFrameIndex();
     else return 0;
  }

  /**
   * Annotation and ROI calls go to the selected port, which may be a reference image. Getters
   * return null or false when the port lacks the interface.
   */
  public void add(XpUserAnnotationModel m) {
  JComponent port = getSelectedPort();
    if(port instanceof UserAnnoCapable) ((UserAnnoCapable)port).add(m);
  }

  public boolean remove(XpUserAnnotationModel m) {
    JComponent port = getSelectedPort();
    if(port instanceof UserAnnoCapable) return ((UserAnnoCapable)port).remove(m);
    else return false;
  }

  // Get a list of all available user annotations
  public List getUserAnnos() {
    JComponent port = getSelectedPort();
    if(port instanceof UserAnnoCapable)
      return ((UserAnnoCapable)port).getUserAnnos();
    else return null;
  }

  public void add(RoiActor ra){
    JComponent port = getSelectedPort();
    if(port instanceof ROICapable) ((ROICapable)port).add(ra);
  }
  public List getRois(){
    JComponent port = getSelectedPort();
    if(port instanceof ROICapable) return ((ROICapable)port).getRois();
    else return null;
  }
  public boolean remove(RoiActor ra) {
	  JComponent port = getSelectedPort();
    if(port instanceof ROICapable) return ((ROICapable)port).remove(ra);
    else return false;
  }
  public RoiActor getRoi(){
    JComponent port = getSelectedPort();
    if(port instanceof ROICapable) return ((ROICapable)port).getRoi();
    else return null;
  }

  /**
   * Pan, zoom, rotate and flip act on the selected port only. Without PanZoomCapable the getters
   * report zoom 1.0 and rotation and pan 0.0.
   */
  public void setZoom(double zoom){
    JComponent port = getSelectedPort();
    getZoom();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).setZoom(zoom);
  }
  public void resetPanZoom() {
    JComponent port = getSelectedPort();
    getImageRenderAttributes().getZoom();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).resetPanZoom();
  }

  public double getZoom(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    	return ((PanZoomCapable)port).getZoom();
    else return 1.0;
  }

  public void setRotate(double rotate){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).setRotate(rotate);
  }
  public double getRotate(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    	return ((PanZoomCapable)port).getRotate();
    else return 0.0;
  }
  public void setPanY(double pan_y){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).setPanY(pan_y);
  }
  public double getPanY(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    	return ((PanZoomCapable)port).getPanY();
    else return 0.0;
  }
  public void setPanX(double pan_x){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).setPanX(pan_x);
  }
  public double getPanX(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    	return ((PanZoomCapable)port).getPanX();
    else return 0.0;
  }
  public void setPan(double x, double y){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).setPan(x,y);
  }
  public void flipHorizontal(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).flipHorizontal();
  }

  public void flipVertical(){
    JComponent port = getSelectedPort();
    if(port instanceof PanZoomCapable)
    ((PanZoomCapable)port).flipVertical();
  }

   //RowCol capable interface for application
  public void setRowCol(int row, int col){
    	JComponent port = getSelectedPort();

      if(port instanceof RowColCapable)
      ((RowColCapable)port).setRowCol(row,col);

  }
  public void setRows(int newRows) {
  JComponent port = getSelectedPort();
   if(port instanceof RowColCapable)
      ((RowColCapable)port).setRows(newRows);
    }
  public int getRows() {
  	JComponent c = getSelectedPort();
    if(c instanceof RowColCapable)
    	return((RowColCapable)c).getRows();
    else return 1;
  }
  public void setCols(int newCols) {
    	JComponent port = getSelectedPort();
      if(port instanceof RowColCapable)
      ((RowColCapable)port).setCols(newCols);
    }
  public int getCols() {
  	JComponent c = getSelectedPort();
    if(c instanceof RowColCapable)
    	return((RowColCapable)c).getCols();
    else return 1;
  }
  public void maximize() {
    JComponent port = getSelectedPort();
    if(port instanceof XpRowColCapable) ((XpRowColCapable)port).maximize();
	}
  public void minimize() {
    JComponent port = getSelectedPort();
    if(port instanceof XpRowColCapable) ((XpRowColCapable)port).minimize();
  }
  public boolean isMaximized() {
    JComponent port = getSelectedPort();
    if(port instanceof XpRowColCapable) return ((XpRowColCapable)port).isMaximized();
    else return false;
  }

	//WindowLevelCapable interface for application
	 public double[] getRange(){
	    	JComponent port = getSelectedPort();
	    	if(port instanceof WindowLevelCapable)
	    	return ((WindowLevelCapable)port).getRange();
	    	else return new double[]{0,100};
	    }
	 public void resetWindowing() {
	    	JComponent port = getSelectedPort();
	        if(port instanceof WindowLevelCapable)
	        ((WindowLevelCapable)port).resetWindowing();
	 }
	 public void setWinUpperLimit(double limit){
	    	JComponent port = getSelectedPort();
	        if(port instanceof WindowLevelCapable)
	        ((WindowLevelCapable)port).setWinUpperLimit(limit);
	    }

	 public double getWinUpperLimit(){
	    	JComponent port = getSelectedPort();
	    	if(port instanceof WindowLevelCapable)
	    	return ((WindowLevelCapable)port).getWinUpperLimit();
	    	else return 0.0;
	    }

	 public void setWinLowerLimit(double limit){
	    	JComponent port = getSelectedPort();
	        if(port instanceof WindowLevelCapable)
	        ((WindowLevelCapable)port).setWinLowerLimit(limit);
	    }

	   public double getWinLowerLimit(){
	    	JComponent port = getSelectedPort();
	    	if(port instanceof WindowLevelCapable)
	    	return ((WindowLevelCapable)port).getWinLowerLimit();
	    	else return 0.0;
	    }
	   public void setWinMinMax(double min, double max){
		   JComponent port = getSelectedPort();
		    if(port instanceof WindowLevelCapable)
		    ((WindowLevelCapable)port).setWinMinMax(min, max);
	   }
	   public double getWinMin(){
		   JComponent port = getSelectedPort();
		    if(port instanceof WindowLevelCapable)
		    	return ((WindowLevelCapable)port).getWinMin();
		    else return 0.0;
	   }
	   public void setWinMin(double min){
		   JComponent port = getSelectedPort();
		    if(port instanceof WindowLevelCapable)
		    ((WindowLevelCapable)port).setWinMin(min);
	   }
	   public double getWinMax(){
		   JComponent port = getSelectedPort();
		    if(port instanceof WindowLevelCapable)
		    	return ((WindowLevelCapable)port).getWinMax();
		    else return 100.0;
	   }
	   public void setWinMax(double max){
		   JComponent port = getSelectedPort();
		    if(port instanceof WindowLevelCapable)
		    ((WindowLevelCapable)port).setWinMax(max);
	   }
 
      public void setVideoInverted(boolean inverted){
    JComponent port = getSelectedPort();
    if(port instanceof WindowLevelCapable)
    ((WindowLevelCapable)port).setVideoInverted(inverted);
  }
  public boolean isVideoInverted(){
    JComponent port = getSelectedPort();
    if(port instanceof WindowLevelCapable)
    	return ((WindowLevelCapable)port).isVideoInverted();
    else return false;
  }
  /**
   * Static, so one cine flag is shared by every BaseScreen instance.
   */
  private static boolean _isCine = false;
  /**
   * Starts or stops cine; nothing happens while paging is off. Linked: the selected port's skip,
   * mode and rate are copied to every cine-capable viewport with frames, and one motor attached to
   * the selected viewport drives the run. Unlinked: only the selected port runs. Starting requires
   * a selected port that is a cine-capable viewport with at least one frame, and stopping only
   * acts while a run is recorded.
   */
  public void setCine(boolean cineon) {
    if(!isPagingOn()) return;

    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      if (cineon) {
        JComponent selPort = getSelectedPort();
        int skip = 1, mode = 0, rate = 10, numFrames = 0;

        if(selPort instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)selPort).getNumFrames();
        else if(selPort instanceof FrameCapable)
          numFrames = ((FrameCapable)selPort).getNumFrames();
        if(selPort instanceof CineCapable && selPort instanceof XpViewport && numFrames>0) {
          skip = ((CineCapable)selPort).getCineSkip();
          mode = ((CineCapable)selPort).getCineMode();
          rate = ((CineCapable)selPort).getCineRate();
          _isCine = cineon;

          for(int i = 0; i < num; i++) {
            JComponent port = getPort(i);
            // Controls are taken off every port in the layout before the run, though
            // removePortControls does so only for ports whose properties ask for it.
            removePortControls(i);
            int numFrames1 = 0;
            if(port instanceof FramePositioningCapable)
              numFrames1 = ((FramePositioningCapable)port).getNumFrames();
            else if(port instanceof FrameCapable)
              numFrames1 = ((FrameCapable)port).getNumFrames();
            if(port instanceof CineCapable && port instanceof XpViewport && numFrames1>0) {
              ((CineCapable)port).setCineSkip(skip);
              ((CineCapable)port).setCineMode(mode);
              ((CineCapable)port).setCineRate(rate);
              ((CineCapable)port).setCine(_isCine);
            }
          }
          if(_isCine) {
            if(_motor==null) _motor = new CvSingleCineMotor();
            _motor.attachViewer((XpViewport)selPort);
            // The motor gets 1000 divided by the rate, using integer division. For example, rate
            // 10 gives 100 and rate 30 gives 33.
            _motor.setCineRate(1000/rate);
            _motor.start();
          }
        }
      } else if(_isCine) {
        // Stopping restores cached controls on every port and turns cine off on each cine-capable
        // port with frames, then discards the motor.
        _motor.stop();
        _isCine = false;
        for(int i = 0; i < num; i++) {
          JComponent port = getPort(i);
          addPortControls(i);
          int numFrames = 0;
          if(port instanceof FramePositioningCapable)
                numFrames = ((FramePositioningCapable)port).getNumFrames();
              else if(port instanceof FrameCapable)
                numFrames = ((FrameCapable)port).getNumFrames();
          if(port instanceof CineCapable && numFrames>0) {
            ((CineCapable)port).setCine(_isCine);
          }
        }
        _motor.detachViewer();
        _motor = null;
      }
    } else {
      if(cineon) {
        JComponent port = getSelectedPort();
        int numFrames = 0;
        if(port instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)port).getNumFrames();
        else if(port instanceof FrameCapable)
          numFrames = ((FrameCapable)port).getNumFrames();
        if(port instanceof CineCapable && port instanceof XpViewport && numFrames>0) {
          _isCine = cineon;
          ((CineCapable)port).setCine(_isCine);
          int rate = ((CineCapable)port).getCineRate();
          if(_motor==null) _motor = new CvSingleCineMotor();
          _motor.attachViewer((XpViewport)port);
          _motor.setCineRate(1000/rate);
          // In unlinked mode, controls are removed from the selected port only, but stopping
          // restores them on every port.
          removePortControls(this.getSelectedPortNumber());
          _motor.start();
        }
      } else if(_isCine) {
        _motor.stop();
        _isCine = false;
        int num = getScreenLayout().getNoOfPorts();
        for(int i = 0; i < num; i++) {
          JComponent port = getPort(i);
          addPortControls(i);
          int numFrames = 0;
          if(port instanceof FramePositioningCapable)
                numFrames = ((FramePositioningCapable)port).getNumFrames();
              else if(port instanceof FrameCapable)
                numFrames = ((FrameCapable)port).getNumFrames();
          if(port instanceof CineCapable && numFrames>0) {
            ((CineCapable)port).setCine(_isCine);
          }
        }
        _motor.detachViewer();
        _motor = null;
      }
    }
  }
  /**
   * A running or paused motor reports its own state; otherwise the selected port's cine flag is
   * used. A port without frames reports false.
   */
  public boolean getCine() {
    if(_motor!=null) return _motor.isCineOn();
    else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) return ((CineCapable)c).getCine();
      else return false;
    }
  }
  /**
   * The cine getters below answer only for a cine-capable selected port with at least one frame.
   * Otherwise they report 0, except getCineRate, which reports 1.
   */
  public int getCineMode() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return((CineCapable)c).getCineMode();
    else return 0;
  }
  /**
   * The cine setters apply to every port in the layout when linked and to the selected port
   * otherwise, skipping ports without frames.
   */
  public void setCineMode(int cineMode) {
    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        int numFrames = 0;
        if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
        if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineMode(cineMode);
      }
    } else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineMode(cineMode);
    }
  }
  public void setCineRate(int rate) {
    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        int numFrames = 0;
        if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
        if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineRate(rate);
      }
    } else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineRate(rate);
    }
    // A running motor is re-timed with the same 1000/rate conversion used when cine starts.
    if(_motor!=null) {
      _motor.setCineRate(1000/rate);
    }
  }
  public int getCineRate() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return((CineCapable)c).getCineRate();
    else return 1;
  }
  public void setOffset(int offset) {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setOffset(offset);
  }
  public int getOffset() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return ((CineCapable)c).getOffset();
    else return 0;
  }

  public void setStartOffset(int offset) {
    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        int numFrames = 0;
        if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
        if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setStartOffset(offset);
      }
    } else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setStartOffset(offset);
    }
  }
  public int getStartOffset() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return ((CineCapable)c).getStartOffset();
    else return 0;
  }

  public void setEndOffset(int offset) {
    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        int numFrames = 0;
        if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
        if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setEndOffset(offset);
      }
    } else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setEndOffset(offset);
    }
  }

  public int getEndOffset() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return ((CineCapable)c).getEndOffset();
    else return 0;
  }

  public int getMaxFrame() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0) return ((CineCapable)c).getMaxFrame();
    return 0;
  }
  /**
   * Unlike the other cine getters, this one does not require frames.
   */
  public int getNumberShown() {
    JComponent c = getSelectedPort();
    if(c instanceof CineCapable) return ((CineCapable)c).getNumberShown();
    else return 0;
  }
  public int getCineSkip() {
    JComponent c = getSelectedPort();
    int numFrames = 0;
    if(c instanceof FramePositioningCapable)
          numFrames = ((FramePositioningCapable)c).getNumFrames();
        else if(c instanceof FrameCapable)
          numFrames = ((FrameCapable)c).getNumFrames();
    if(c instanceof CineCapable && numFrames>0)return ((CineCapable)c).getCineSkip();
    else return 0;
  }
  public void setCineSkip(int skip) {
    if(getPortsLinked()) {
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        int numFrames = 0;
        if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
        if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineSkip(skip);
      }
    } else {
      JComponent c = getSelectedPort();
      int numFrames = 0;
      if(c instanceof FramePositioningCapable)
            numFrames = ((FramePositioningCapable)c).getNumFrames();
          else if(c instanceof FrameCapable)
            numFrames = ((FrameCapable)c).getNumFrames();
      if(c instanceof CineCapable && numFrames>0) ((CineCapable)c).setCineSkip(skip);
    }
  }
  /**
   * Only acts while a motor exists. It pauses the motor and each XpCineCapable port in the layout,
   * then fires "CinePause" from false to true; resumeCine mirrors this with true to false.
   */
  public void pauseCine() {
    if(_motor!=null) {
      _motor.pause();
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        if(c instanceof XpCineCapable)
          ((XpCineCapable)c).pauseCine();
      }
      firePropertyChange("CinePause",false,true);
    }
  }
  public void resumeCine() {
    if(_motor!=null) {
      _motor.resume();
      int num = getScreenLayout().getNoOfPorts();
      for(int i=0;i<num;i++) {
        JComponent c = getPort(i);
        if(c instanceof XpCineCapable)
          ((XpCineCapable)c).resumeCine();
      }
      firePropertyChange("CinePause",true,false);
    }
  }
  public boolean isPaused() {
    if(_motor!=null)
    return _motor.isPaused();
    return false;
  }

  /**
   * Colour map and image operations act on the selected port, and getters give null when it lacks
   * the interface.
   */
  public int[] getColorMap(){
    JComponent c = getSelectedPort();
    if(c instanceof ColorMapCapable)
      return ((ColorMapCapable)c).getColorMap();
    else return null;
  }

  public void setColorMap(int[] cmap){
    JComponent port = getSelectedPort();
    if(port instanceof ColorMapCapable)
    ((ColorMapCapable)port).setColorMap(cmap);
  }

  public void addImageOp(XpImageOp imageOp){
    JComponent port = getSelectedPort();
    if(port instanceof ImageOpCapable)
    ((ImageOpCapable)port).addImageOp(imageOp);
  }

  public List getImageOps(){
    JComponent c = getSelectedPort();
    if(c instanceof ImageOpCapable)
      return ((ImageOpCapable)c).getImageOps();
    else return null;
  }

  public void clearImageOps() {
    JComponent port = getSelectedPort();
    if(port instanceof ImageOpCapable)
    ((ImageOpCapable)port).clearImageOps();
  }
  public String getModality() {  
  	  JComponent port = getSelectedPort();
  	    if (port instanceof WfPresetCapable)
  	      return ((WfPresetCapable) port).getModality();
  	    return null;
  }
  // Implement XpPropagationCapable

  public void propagateROI(int fromImgNum, int toImgNum) {
    JComponent port = getSelectedPort();
      if(port instanceof PropagationCapable)
        ((PropagationCapable)port).propagateROI(fromImgNum, toImgNum);
  }

  public void propagateROI(){
    JComponent port = getSelectedPort();
      if(port instanceof PropagationCapable)
        ((PropagationCapable)port).propagateROI();
  }

  public String getPropagationMode(){
    JComponent port = getSelectedPort();
      if(port instanceof PropagationCapable)
        return ((PropagationCapable)port).getPropagationMode();
      return null;
  }

  /**
   * Unlike propagateROI, which acts on the selected port, the mode is set on every port that
   * supports propagation.
   */
  public void setPropagationMode(String mode){
    int numports = getNumPorts();
    for(int i=0;i<numports;i++){
      JComponent port = getPort(i);
      if(port instanceof PropagationCapable){
        ((PropagationCapable)port).setPropagationMode(mode);
      }
    }
  }

  /**
   * Tick marks are added to and removed from every capable port, not just the selected one.
   */
  public void addTickMark(int orientation){
    JComponent port ;
    int numports = getNumPorts();
    for(int i=0;i<numports;i++) {
      port = getPort(i);
      if(port instanceof XpTickMarkCapable)
        ((XpTickMarkCapable)port).addTickMark(orientation);
    }
  }

  public void removeTickMark(int orientation) {
    JComponent port;
    int numports = getNumPorts();
    for(int i=0; i<numports;i++) {
        port = getPort(i);
        if(port instanceof XpTickMarkCapable)
            ((XpTickMarkCapable)port).removeTickMark(orientation);
    }
  }


  //Implement CPICapable

  public void setCPI(XpCPI gsps){
  JComponent port = getSelectedPort();
   	if(port instanceof CPICapable)
   		((CPICapable)port).setCPI(gsps);
   }

   public XpCPI getCPI(){
   	JComponent port = getSelectedPort();
   	if(port instanceof CPICapable) return ((CPICapable)port).getCPI();
    else return null;
   }

   public void clearGraphics() {
   	JComponent port = getSelectedPort();
   	 if(port instanceof CPICapable) ((CPICapable)port).clearGraphics();
   }

   //Implements XpCPICapable
     public void showGraphics(boolean show) {
     	JComponent port = getSelectedPort();
     	if(port instanceof XpCPICapable) ((XpCPICapable)port).showGraphics(show);
     }

     public boolean isGraphicsShowing() {
     	JComponent port = getSelectedPort();
     	if(port instanceof XpCPICapable) return ((XpCPICapable)port).isGraphicsShowing();
      else return false;
     }


   //Implement GSPSCapable.

   public void setGSPS(InputStream stream){
  		JComponent port = getSelectedPort();
   		if(port instanceof GSPSCapable)
   			((GSPSCapable)port).setGSPS(stream);
   }

   public InputStream getGSPS() {
   	JComponent port = getSelectedPort();
   	if(port instanceof GSPSCapable) return ((GSPSCapable)port).getGSPS();
   	else return null;
   }

   //Clip Capable

    public void setImageClip(Shape clip){
      // Both clip setters pass the shape to setClipShape. getImageClip and getClipShape read two
      // different port properties.
      JComponent port = getSelectedPort();
      if(port instanceof ClipCapable)
        ((ClipCapable)port).setClipShape(clip);
    }

    public Shape getImageClip(){
      JComponent port = getSelectedPort();
      if(port instanceof ClipCapable)
      return ((ClipCapable)port).getImageClip();
      else return null;
    }

    public Shape getClipShape() {
      JComponent port = getSelectedPort();
      if(port instanceof ClipCapable)
      return ((ClipCapable)port).getClipShape();
      else return null;

    }
    public void setClipShape(Shape clip) {
       JComponent port = getSelectedPort();
      if(port instanceof ClipCapable)
      ((ClipCapable)port).setClipShape(clip);
    }

    //FusionCapable

     public int addImageLayer(XjImage[] images){
      // Without FusionCapable, layer calls report -1, and getNumImageLayers reports 0.
      JComponent port = getSelectedPort();
      if(port instanceof FusionCapable)
        return ((FusionCapable)port).addImageLayer(images);
      else return -1;
    }

    public int removeImageLayer(int layer){
      JComponent port = getSelectedPort();
      if(port instanceof FusionCapable)
        return ((FusionCapable)port).removeImageLayer(layer);
      else return -1;
    }

    public void selectImageLayer(int layer){
      JComponent port = getSelectedPort();
      if(port instanceof FusionCapable)
        ((FusionCapable)port).selectImageLayer(layer);
    }

    public int getImageLayer(){
        JComponent port = getSelectedPort();
        if(port instanceof FusionCapable)
          return ((FusionCapable)port).getImageLayer();
        else return -1;
    }

    public int getNumImageLayers(){
        JComponent port = getSelectedPort();
        if(port instanceof FusionCapable)
        return ((FusionCapable)port).getNumImageLayers();
        else return 0;
    }

    public void setPixelCombiner(XjFusionPixelCombiner combiner){
        JComponent port = getSelectedPort();
        if(port instanceof FusionCapable)
          ((FusionCapable)port).setPixelCombiner(combiner);
    }

    public XjFusionPixelCombiner getPixelCombiner(){
      JComponent port = getSelectedPort();
      if(port instanceof FusionCapable)
        return ((FusionCapable)port).getPixelCombiner();
      else return null;
    }



    //XpImageRenderAttributesOwner
    public void setImageRenderAttributes(XpImageRenderAttributes attr){
      JComponent ports = getSelectedPort();
          if(ports instanceof XpImageRenderAttributesOwner)
            ((XpImageRenderAttributesOwner)ports).setImageRenderAttributes(attr);
    }

    public XpImageRenderAttributes getImageRenderAttributes(){
      JComponent ports = getSelectedPort();
      if(ports instanceof XpImageRenderAttributesOwner)
        return ((XpImageRenderAttributesOwner)ports).getImageRenderAttributes();
      return null;
    }

  	/**
  	 * Link state of the ports. setPortsLinked does nothing when the state is unchanged. Linking
  	 * connects every viewport port to each director; unlinking disconnects all of them. Either
  	 * change fires "link_ports" with the old and new state.
  	 */
  	private boolean linked_ = false;
  	public boolean getPortsLinked() { return linked_; }
        public void setPortsLinked(boolean linkPorts){
          if(linkPorts==linked_) return;

    			linked_ = linkPorts;
    			for(int i=0;i<this.linkDirectors.size();i++){
      			XpViewportDirector vpdir = this.linkDirectors.get(i);
      			if(linked_){
        			for(int j=0;j<this.getNumPorts();j++){
         				if(this.getPort(j) instanceof XpViewport){
  	  				vpdir.connectViewport((XpViewport)this.getPort(j));
  				}
         			}
      			}
      			else{
	    			vpdir.disconnectAllViewports();
      			}
    		}
    		firePropertyChange("link_ports",!linked_,linked_);
        }

    public JComponent[] getPorts() {
      return getAllPorts();
    }

    /**
     * Annotation getters look up the port by selected number through getPort(int), so unlike
     * getSelectedPort they never return the reference image. A negative selected number gives null
     * from getPort, which ends in the default result.
     */
    public String[] getAnnotationGroups() {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
        return ((AnnotCapable)c).getAnnotationGroups();
      } else {
        return null;
      }
    }

    public String[] getAnnotationItems() {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
        return ((AnnotCapable)c).getAnnotationItems();
      } else {
        return null;
      }
    }

    public String[] getAnnotationItems(String groupName) {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
        return ((AnnotCapable)c).getAnnotationItems(groupName);
      } else {
        return null;
      }
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
          return ((AnnotCapable)c).getAnnotationGenerator();
      } else {
        return null;
      }
    }


    public Color getAnnotationColor() {
       int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
          return ((AnnotCapable)c).getAnnotationColor();
      } else {
        return null;
      }
    }

    public void queryAnnotationItems(String[] items, boolean[] status) {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
          ((AnnotCapable)c).queryAnnotationItems(items,status);
      }
    }

    public boolean queryAnnotationItem(String item) {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
          return ((AnnotCapable)c).queryAnnotationItem(item);
      }
      return false;
    }


   /**
    * Group, item and visibility settings go to every port and also to the reference image of each
    * viewport whose reference port is on. Colour and generator settings below reach the ports
    * only.
    */
   public void setAnnotationGroup(String groupName, boolean show) {
     JComponent[] ports = getAllPorts();
     if(ports!=null) {
      for(int i=0;i<ports.length;i++) {
        if(ports[i] instanceof AnnotCapable) {
          ((AnnotCapable)ports[i]).setAnnotationGroup(groupName, show);
        }
        if( (ports[i] instanceof XpViewport)) {
          if(XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])) {
            Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
            if(cpb!=null) ((AnnotCapable)cpb).setAnnotationGroup(groupName, show);
          }
        }
      }
     }
   }

    public void setAnnotationItems(String[] items, boolean show) {
        JComponent[] ports = getAllPorts();
        if(ports!=null) {
          for(int i=0;i<ports.length;i++) {
            if(ports[i] instanceof AnnotCapable)
              ((AnnotCapable)ports[i]).setAnnotationItems(items, show);
            if((ports[i] instanceof XpViewport)) {
              if(XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])) {
                Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
                if(cpb!=null) ((AnnotCapable)cpb).setAnnotationItems(items, show);
              }
            }
          }
        }
      }

    public void setAnnotationVisible(boolean visible) {
          JComponent[] ports = getAllPorts();
          if(ports!=null) {
            for(int i=0;i<ports.length;i++) {
              if(ports[i] instanceof AnnotCapable)
                ((AnnotCapable)ports[i]).setAnnotationVisible(visible);
              if(ports[i] instanceof XpViewport) {
                if(XpReferenceImageApp.isRefPortOn((XpViewport)ports[i])) {
                  Capable cpb = XpReferenceImageApp.getCapable((XpViewport)ports[i], AnnotCapable.class.getName());
                  if(cpb!=null) ((AnnotCapable)cpb).setAnnotationVisible(visible);
                }
              }
            }
          }
    }

    public boolean isAnnotationVisible() {
      JComponent c = getPort(getSelectedPortNumber());
      return (c instanceof AnnotCapable) && ((AnnotCapable)c).isAnnotationVisible();
    }

    public void setAnnotationColor(Color color) {
      JComponent[] ports = getAllPorts();
      for(int i=0;ports!=null && i<ports.length;i++) {
        if(ports[i] instanceof AnnotCapable)
          ((AnnotCapable)ports[i]).setAnnotationColor(color);
      }
    }

    public void setAnnotationGenerator(Class gen, Properties args) {
      JComponent[] ports = getAllPorts();
      for(int i=0;ports!=null && i<ports.length;i++) {
        if(ports[i] instanceof AnnotCapable)
          ((AnnotCapable)ports[i]).setAnnotationGenerator(gen, args);
      }
    }

    public String getAnnotationGroup() {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
        return ((AnnotCapable)c).getAnnotationGroup();
      } else {
        return null;
      }
    }

    public Map<String,Boolean> getAnnotationItemStates() {
      int idx = getSelectedPortNumber();
      JComponent c = getPort(idx);
      if(c instanceof AnnotCapable) {
        return ((AnnotCapable)c).getAnnotationItemStates();
      } else {
        return null;
      }
    }

    // Implement XpReportCursorCapable
    public boolean isReportCursorVisible() {
      if(getSelectedPort() instanceof XpReportCursorCapable) {
        XpReportCursorCapable repCap = (XpReportCursorCapable)getSelectedPort();
        return repCap.isReportCursorVisible();
      }
      return false;
    }

    /**
     * Visibility is set on every port, while isReportCursorVisible reads only the selected port.
     */
    public void setReportCursorVisible(boolean onOff) {
      JComponent[] ports = getAllPorts();
      if(ports!=null) {
          for(int i=0;i<ports.length;i++) {
            if(ports[i] instanceof XpReportCursorCapable) {
              XpReportCursorCapable repCap = (XpReportCursorCapable) ports[i];
              repCap.setReportCursorVisible(onOff);
            }
          }
      }
    }

    public void setCvCPI(XpCPI cpi) {
      if(getSelectedPort() instanceof XpCPICapable) {
        ((XpCPICapable)getSelectedPort()).setCvCPI(cpi);
      }
    }

    /**
     * Builds a control with its no-argument constructor and places it in opPanel at location. An
     * OnPortControl listens to opPanel and targets this screen, so its commands go through the
     * delegation methods above. Construction failures are ignored without a message.
     */
    public void addPortControl(Class onPortComp,Object location) {
      try{
        Component c = (Component) onPortComp.getConstructor(new Class[]{}).newInstance(new Object[]{});
        if(c!=null) {
          if(c instanceof OnPortControl){
            OnPortControl pp = (OnPortControl) c;
            pp.listenTo(opPanel);
            pp.setCapable(this);
          }
          opPanel.add(c,location);
          onPortMap.put(onPortComp, c);
        }
      } catch(InstantiationException ex) {

      } catch(IllegalAccessException ex) {

      } catch(IllegalArgumentException ex) {

      } catch(InvocationTargetException ex) {

      } catch(SecurityException ex) {

      } catch(NoSuchMethodException ex) {

      }
    }

    public void removePortControl(Class onPortComp) {
      Component c = (Component)onPortMap.get(onPortComp);
      if(c!=null) {
        opPanel.remove(c);
        onPortMap.remove(onPortComp);
      }
    }

    @SuppressWarnings("unchecked")
    public void setOnPortLayoutManager(Class layoutMgrClass) {
      try {
        LayoutManager lm = (LayoutManager) layoutMgrClass.getConstructor(new Class[]{}).newInstance(new Object[]{});
        if(lm!=null) opPanel.setLayout(lm);
      } catch(NoSuchMethodException ex) {

      } catch(SecurityException ex) {

      } catch(InvocationTargetException ex) {

      } catch(IllegalArgumentException ex) {

      } catch(IllegalAccessException ex) {

      } catch(InstantiationException ex) {

      }
    }

    /**
     * Capables registered by interface name; getCapable consults them before anything else.
     */
    private Map<String,Capable> capables = new HashMap<String,Capable>();
    public void setCapable(String capableIFName, Capable capable) {
      // A capable is registered when it reports the interface itself or is an instance of the
      // named class. Otherwise the call has no effect.
      if(capable.getCapable(capableIFName)!=null) capables.put(capableIFName,capable);
      else {
        try{
          Class cl = CvUtils.getClass(capableIFName);
          if(cl.isAssignableFrom(capable.getClass()) && cl.isInstance(capable)) {
            capables.put(capableIFName, capable);
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }

      }
    }

    /**
     * Lookup order: a registered capable, then this screen when it implements the interface, then
     * the selected port's own getCapable. As a result, every interface this class implements is
     * answered by the screen itself.
     */
    public Capable getCapable(String capableIFName) {
      if(capables.get(capableIFName)!=null) return capables.get(capableIFName);
      else {
        try{
            Class cl = CvUtils.getClass(capableIFName);
            if(cl.isAssignableFrom(this.getClass()) && cl.isInstance(this)) return this;
        } catch(Exception ex){
          ex.printStackTrace();
        }
      }

      JComponent port = getSelectedPort();

      if(port instanceof Capable) return ((Capable)port).getCapable(capableIFName);
      else return null;
    }

    public String getPortName(int portIndex){
        JComponent comp = getPort(portIndex);
        // Gives null for a port added without a name. An index with no port makes getPort return
        // null, so this call then fails.
        String appName = (String)comp.getClientProperty(APP_NAME_PROPERTY);

        return appName;
    }

    /**
     * Returns the first port whose stored name matches, or null.
     */
    public JComponent getPort(String portCompName) {
      JComponent[] ports = getPorts();
      for(JComponent comp:ports) {
        String appName = (String) comp.getClientProperty(APP_NAME_PROPERTY);
        if(null!=appName && appName.equals(portCompName)) {
          return comp;
        }
      }
      return null;
    }

    /**
     * Records the control in that name's map, creating the map when needed, even when no port has
     * the name yet. For a named Capable port, it then builds the control and places it on the
     * port's overlay, creating the overlay when missing.
     */
    public void addPortControls(String portName, String portControlClass, String portControlLoc){
        if(portName == null || portControlClass == null || portControlLoc==null)
            return;
        JComponent comp= getPort(portName);
        Map<String,String> portCtrlsMap = null;
        if(this.appSpecificControlsMap.containsKey(portName)) {
          portCtrlsMap = this.appSpecificControlsMap.get(portName);
          portCtrlsMap.put(portControlClass, portControlLoc);
        } else {
          portCtrlsMap = new HashMap<>();
          portCtrlsMap.put(portControlClass, portControlLoc);
          appSpecificControlsMap.put(portName,portCtrlsMap);
        }
        boolean fadeAwayCompExist = true;
        if(null!=comp && comp instanceof Capable) {
          FadeAwayOverLay f = null;
          f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
          if(null==f){
          		f = new FadeAwayOverLay();
          		f.addBase(comp);
          		comp.putClientProperty(FADEAWAY_OVERLAY,f);
          		fadeAwayCompExist = false;
          }
          XPopPanel op = null;
          try{
            Class c = CvUtils.getClass(portControlClass);
            if(portName!=null && portName.length() > 0){
            	try {
            	  Constructor con = c.getConstructor(new Class[]{String.class, Properties.class});
                  op = (XPopPanel)con.newInstance(new Object[] {portName, this.prop});
            	}
            	catch(Exception e){
            		op = (XPopPanel)c.newInstance();
            	}
            }
            else{
              op = (XPopPanel)c.newInstance();
            }
            // No check for an existing control of the same class is made here, unlike addPort.
            if(op.isSupported((Capable)comp)) {
                if(portControlLoc.compareToIgnoreCase("west")==0)
                  f.addOnPortCtl(op,"West");
                else if(portControlLoc.compareToIgnoreCase("east")==0)
                  f.addOnPortCtl(op,"East");
                else if(portControlLoc.compareToIgnoreCase("north")==0)
                  f.addOnPortCtl(op,"North");
                else if(portControlLoc.compareToIgnoreCase("south")==0)
                  f.addOnPortCtl(op,"South");

                op.setPort(comp);
            }
          } catch(Exception ex){
            ex.printStackTrace();
            XPutil.getLogger().log(Level.INFO,"XPscreen.addPort()",ex);
          }

          // A newly created overlay must replace the bare port in screenPorts. Its index is found
          // by scanning the port array for the component.
          if(!fadeAwayCompExist){
            JComponent[] ports = getPorts();
            int index = -1;
            for(JComponent screenComp:ports){
              index++;
              if(screenComp.equals(comp)){
                break;
              }
            }
            this.screenPorts.remove(index);
            this.screenPorts.add(f,index);
          }

        }
    }

    /**
     * Removes the class from that name's map and then takes the first control of exactly that
     * class off the port's overlay. Unknown names or classes do nothing.
     */
    public void removePortControl(String portName, String portControlClass){
        JComponent comp= getPort(portName);
        Map<String,String> portCtrlsMap = null;
        if(!this.appSpecificControlsMap.containsKey(portName)) {
          return;
        }
        portCtrlsMap = this.appSpecificControlsMap.get(portName);
        if(portCtrlsMap.containsKey(portControlClass)) {
          portCtrlsMap.remove(portControlClass);
          if(null!=comp && comp instanceof Capable) {
              FadeAwayOverLay f = null;
              f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
              if(null==f){
                      return;
              }
              Component[] comps = f.getOnPortComponents();
                for(int j=0;j<comps.length;j++) {
                   if(comps[j] instanceof XPopPanel && comps[j].getClass().getName().equals(portControlClass)) {
                  f.removeOnPortCtl((XPopPanel)comps[j]);
                  return;
                  }
                }
          }
        }

    }

    /**
     * Restores the controls cached by removePortControls under "PortControlsCache". It only acts
     * on ports with an overlay, skips classes already shown and places each control at the
     * location its class has in the port's map.
     */
    protected void addPortControls(int portIndex) {
      FadeAwayOverLay f = null;
      int num = thispport.length;
      JComponent comp =getPort(portIndex);

      if(comp.getClientProperty(FADEAWAY_OVERLAY)!=null) {
          f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
          String appName = (String)comp.getClientProperty(APP_NAME_PROPERTY);
          Map<String,String> onPortControlsMap = null;
          if(null!=appName){
            onPortControlsMap = appSpecificControlsMap.get(appName);
          }
          else{
            onPortControlsMap = appSpecificControlsMap.get(SCREEN_ONPORTCONTROLS);
          }
          Component[] portCtrls = (Component[])comp.getClientProperty("PortControlsCache");

        XPopPanel op = null;
        try{

            if(null!=portCtrls){
              for (Component onPort:portCtrls){
                op = (XPopPanel)onPort;

                Component[] onPortComp = f.getOnPortComponents();
                boolean onPortCtrlAdded = false;
                for(Component com1:onPortComp) {
                    if(com1.getClass().equals(op.getClass()))
                    onPortCtrlAdded = true;
                }
                if(!onPortCtrlAdded && op.isSupported((Capable) comp)) {
                    // The location comes from the current map, so a control whose class has since
                    // been dropped from that map has no location.
                    String location = onPortControlsMap.get(op.getClass().getName());
                    if(location.compareToIgnoreCase("west")==0)
                      f.addOnPortCtl(op,"West");
                    else if(location.compareToIgnoreCase("east")==0)
                      f.addOnPortCtl(op,"East");
                    else if(location.compareToIgnoreCase("north")==0)
                      f.addOnPortCtl(op,"North");
                    else if(location.compareToIgnoreCase("south")==0)
                      f.addOnPortCtl(op,"South");
                    op.setPort(comp);

                }
              }
            }
          }catch(Exception ex){
            ex.printStackTrace();
            XPutil.getLogger().log(Level.INFO,"XPscreen.addPort()",ex);
          }

      }
    }

    /**
     * Caches and removes controls only when both "<app>.PortControls" and
     * "<app>.PortControls.cine"="true" are set (plain keys when the port has no name). Does
     * nothing while prop is not set.
     */
    protected void removePortControls(int portIndex) {
       JComponent c = getPort(portIndex);
       String appName = (String)c.getClientProperty(APP_NAME_PROPERTY);
       String portCtrls = ONPORT_CONTROLS;
       String portCtrlsCineProp = ONPORT_CONTROLS_CINEPROP;
       if(null!=appName){
       	     portCtrls = appName+"."+portCtrls;
       	     portCtrlsCineProp = appName+"."+portCtrlsCineProp;
        }

       if(this.prop!=null && this.prop.getProperty(portCtrls)!=null &&this.prop.getProperty(portCtrls)!=null && this.prop.getProperty(portCtrlsCineProp)!=null && this.prop.getProperty(portCtrlsCineProp).trim().equalsIgnoreCase("true")){
           FadeAwayOverLay f = null;
          if(c.getClientProperty(FADEAWAY_OVERLAY)!=null) {
            f = (FadeAwayOverLay)c.getClientProperty(FADEAWAY_OVERLAY);
            if(f!=null) {
              // cache the controls so they can be restored later
              Component[] comps = f.getOnPortComponents();
              // The array is a snapshot taken before removal, so addPortControls can put the same
              // instances back.
              c.putClientProperty("PortControlsCache", comps);
              for(int j=0;j<comps.length;j++) {
                if(comps[j] instanceof XPopPanel) {
                   f.removeOnPortCtl((XPopPanel)comps[j]);
                }
              }
            }
          }
      }
    }

    /**
      * A method that will be used by Ports of the screen to synchronize mouse modes
    **/

    protected void syncPortsMouseMode(final JComponent port){
      // Synchronisation is skipped entirely unless the property is "true".
      if(!Boolean.valueOf(this.syncPortsMouseMode)){
        return;
      }

      // The handler is keyed by this screen's hash code, so all ports of one screen register with
      // the same handler.
      final CvMouseControllerUtil.MouseModeSyncHandler msHandler = CvMouseControllerUtil
							.getMouseModeSyncHandler(String
									.valueOf(this
											.hashCode()));
        // Registration runs later on the Swing event thread. For a composite port, only the mouse
        // controller of its first sub-port is registered, and a T3DViewport registers its own.
        SwingUtilities.invokeLater(new Runnable(){
		      public void run(){
        			if (port instanceof XpCompositePort){
			          JComponent sPort = ((XpCompositePort)port).getPort(0);
				        if (sPort instanceof XpSingularPort) {
        					XpMouseController mouseCtrl = ((XpSingularPort)sPort)
									.getMouseController();
            if (mouseCtrl instanceof MouseModeCapable) {
		              msHandler.addMouseModeChangeListener((MouseModeCapable)mouseCtrl);
				        }
			        }
		      }
		      else if (port instanceof T3DViewport){
			      XpMouseController mouseCtrl = ((T3DViewport)port)
                  .getMouseController();
			      if (mouseCtrl instanceof MouseModeCapable){
				        msHandler.addMouseModeChangeListener((MouseModeCapable)mouseCtrl);

			      }
		      }
	      }});
    }

    /**
     * Tears the screen down. Like clearScreen, it unhooks listeners and empties the port array,
     * and it also drops the Series_binding listener, the hidden-control cache and every control
     * map. It detaches each control from its port with setPort(null), and it fires no PORT_CHANGE.
     */
    public void dispose() {
      removePropertyChangeListener("Series_binding",prefpcl);
      screenPorts.removeAll();
      hiddencontrolcache.clear();
      this.appSpecificControlsMap.clear();
      FadeAwayOverLay f = null;
      int num = thispport.length;
      for(int i = 0;i <num;i++) {
        JComponent c = thispport[i];
        if(c.getClientProperty(FADEAWAY_OVERLAY)!=null) {
          f = (FadeAwayOverLay)c.getClientProperty(FADEAWAY_OVERLAY);
          if(f!=null) {
            Component[] comps = f.getOnPortComponents();
            for(int j=0;j<comps.length;j++) {
              if(comps[j] instanceof XPopPanel) {
                 ((XPopPanel)comps[j]).setPort(null);
                f.removeOnPortCtl((XPopPanel)comps[j]);
              }
            }
          }
        }
        if(c instanceof Capable) {
          SelectionCapable sc = (SelectionCapable)((Capable)c).getCapable("com.ge.med.idc.SelectionCapable");
          Selectable selectable = (Selectable) ((Capable)c).getCapable("com.ge.med.idc.Selectable");
          if(sc != null){
            sc.removePropertyChangeListener("ComponentSelection",selectionChangeListener);
          } else if(selectable != null) {
            selectable.removePropertyChangeListener("COMPONENT_SELECTED",selectionChangeListener);
            selectable.removePropertyChangeListener("COMPONENT_UNSELECTED", selectionChangeListener);
          } else {
            c.removeMouseListener(selector);
          }
        } else {
          c.removeMouseListener(selector);
        }
        if(c instanceof XpSelection)
          ((XpSelection)c).setSelectionListener(null);
      }

      thispport = new JComponent[0];
      try{
          Field fd = BaseScreen.class.getSuperclass().getDeclaredField("pport");
          fd.setAccessible(true);
      fd.set(this,thispport);
      } catch(SecurityException e) {
        e.printStackTrace();
      } catch(IllegalArgumentException e) {
        e.printStackTrace();
      } catch(NoSuchFieldException e) {
        e.printStackTrace();
      } catch(IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    /**
     * The display mode is set on every capable port.
     */
    public void setDisplayMode(DisplayMode mode) {
      int numports = getNumPorts();
      for(int i=0;i<numports;i++){
        JComponent port = getPort(i);
        if(port instanceof DisplayModeCapable){
          ((DisplayModeCapable)port).setDisplayMode(mode);
        }
      }
    }

    public DisplayMode getDisplayMode() {
      // The last capable port's mode is the one reported. For example, with capable ports 0 and 2,
      // port 2's mode is returned; FIT_TO_VIEWPORT is reported when no port is capable.
      DisplayMode dispMode = DisplayMode.FIT_TO_VIEWPORT;
      for(int i=0;i<getNumPorts();i++){
        JComponent port = getPort(i);
        if(port instanceof DisplayModeCapable){
          dispMode = ((DisplayModeCapable)port).getDisplayMode();
        }
      }
      return dispMode;
    }


    /**
     * Returns the controls now on the port's overlay, or null when the name is null or unknown or
     * the port has no overlay.
     */
    public Component[] getOnPortControls(String portName){
        if(portName!=null) {
          JComponent comp= getPort(portName);
          if(comp!=null) {
            FadeAwayOverLay f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
            if(f!=null) {
              return f.getOnPortComponents();
            }
          }
        }
        return null;
    }

    public Component[] getOnPortControls(int index){
      if(index>=0) {
         JComponent comp= getPort(index);
         if(comp!=null) {
           FadeAwayOverLay f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
           if(f!=null) {
             return f.getOnPortComponents();
           }
         }
       }
       return null;
    }

    /**
     * A named port caches hidden controls under its name. A null name applies the change to every
     * port, each cached under "ScreenPortCtrls.<index>".
     */
    public void showPortControl(String portName, String portControlClass, boolean show){
      if(portControlClass==null) return;
      if(portName!=null) {
        JComponent comp = getPort(portName);
        showControlOnVp(comp, portName, 0, portControlClass, show);
      } else {
        JComponent[] comps = getPorts();
        for(int i=0;i<comps.length;i++) {
        showControlOnVp(comps[i], SCREEN_ONPORTCONTROLS, i, portControlClass, show);
        }
      }
    }

    /**
     * Index -1 is ignored, and other indexes go through getPort, which gives null when out of
     * range.
     */
    public void showPortControl(int portIndex, String portControlClass, boolean show){
      if(portControlClass==null) return;
      if(portIndex!=-1) {
        JComponent comp = getPort(portIndex);
        showControlOnVp(comp, SCREEN_ONPORTCONTROLS, portIndex, portControlClass, show);
      }
    }

    /**
     * Hiding removes every overlay control of the given class and caches it. Showing does nothing
     * when such a control is already shown or none is cached. Otherwise it puts back the first
     * cached control of that class and drops the cache entry once it is empty. The class is loaded
     * with Class.forName, and a class that cannot be found only prints the error.
     */
    private void showControlOnVp(JComponent comp, String portName, int index, String portControlClass, boolean show){
      String hportName = null;
      if(portName.equals(SCREEN_ONPORTCONTROLS)) {
        hportName = portName + "." + index;
      } else {
        hportName = portName;
      }
      if(comp!=null) {
        FadeAwayOverLay f = (FadeAwayOverLay)comp.getClientProperty(FADEAWAY_OVERLAY);
        if(f!=null) {
          Component[] opc = f.getOnPortComponents();
          try {
            Class c = Class.forName(portControlClass);
            if(show) {
              for(int i=0;i<opc.length;i++) {
                if(opc[i].getClass().equals(c)) return;
              }
              List<JComponent> hcomp = hiddencontrolcache.get(hportName);
              if(hcomp==null) return;
              JComponent jComponent = null;
              boolean found = false;
              Iterator hc = hcomp.iterator();
              while(hc.hasNext()) {
                jComponent = (JComponent) hc.next();
                if(jComponent.getClass().equals(c)) {
                  // For the screen-wide key, a named port still takes its location from its own
                  // name's map.
                  String mapKey = portName;
                  if(portName.equals(SCREEN_ONPORTCONTROLS) && comp.getClientProperty(APP_NAME_PROPERTY)!=null)
                    mapKey = (String)comp.getClientProperty(APP_NAME_PROPERTY);
                  String input = appSpecificControlsMap.get(mapKey).get(portControlClass);
                  // Capitalises the stored location for the overlay, so "west" and "WEST" both
                  // become "West".
                  String position = input.substring(0,1).toUpperCase() + input.toLowerCase().substring(1);
                  f.addOnPortCtl(((XPopPanel)jComponent),position);
                  found = true;
                  break;
                }
              }
              if(found) {
                hcomp.remove(jComponent);
                if(hcomp.size()>0) {
                  hiddencontrolcache.put(hportName, hcomp);
                } else {
                  hiddencontrolcache.remove(hportName);
                }
              }
            } else {
                for(int i=0;i<opc.length;i++) {
                  if(opc[i].getClass().equals(c)) {
                    List<JComponent> hcomp = hiddencontrolcache.get(hportName);
                    if(hcomp==null) hcomp = new ArrayList<>();
                    hcomp.add(((JComponent)opc[i]));
                    hiddencontrolcache.put(hportName, hcomp);
                    f.removeOnPortCtl(((XPopPanel)opc[i]));
                  }
                }
            }
          } catch(ClassNotFoundException e) {
            e.printStackTrace();
          }
        }
      }
    }
    /**
     * On by default. setPaging pushes the value to every PagingCapable port and fires
     * "paging_property". While paging is off, setCine and setFrameIndex are ignored.
     */
    boolean paging = true;
    public void setPaging(boolean paging){
      this.paging = paging;
      int numport = getNumPorts();
      for(int i=0;i<numport;i++) {
        JComponent comp = getPort(i);
        if(comp instanceof PagingCapable) {
          ((PagingCapable)comp).setPaging(this.paging);
        }
      }
      firePropertyChange("paging_property",!paging, paging);
    }

    public boolean isPagingOn() {
      return this.paging;
    }

    /**
     * Copies each Series_binding value set on the screen onto every current port as a client
     * property. Ports added later do not receive it.
     */
    private PropertyChangeListener prefpcl = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("Series_binding")) {
          JComponent[] comps = getPorts();
          for(int i=0;i<comps.length;i++) {
            comps[i].putClientProperty("Series_binding",evt.getNewValue());
          }
        }
      }
    };
}
