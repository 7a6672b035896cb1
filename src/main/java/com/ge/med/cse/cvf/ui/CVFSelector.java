/*
 * Builds and drives a Swing control selector. setProperties turns a Properties description into
 * one CardLayout card per application. Each card is a tabbed pane or a single panel of button
 * grids holding action buttons, combos and toggles for control-area panels, all registered in
 * ToolManager by key. It relies on the panels the constructor gathered, including plugin panels
 * that are either loaded eagerly on a worker thread or held by placeholders until first clicked.
 * setScreen then connects screen property changes that enable or disable controls per mode. Clicks
 * pass through one shared listener that stores the last selection per tab in client properties and
 * forwards the event to registered listeners, and a My Tools tab mirrors ToolManager's favorite
 * keys and is edited from right-click menus.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.cpanels.XpCinePanel;
import com.ge.med.cse.cvf.cpanels.XpFilmPanel;
import com.ge.med.cse.cvf.cpanels.XpROIStatisticsPanel;
import com.ge.med.cse.cvf.cpanels.XpTextPagePanel;
import com.ge.med.cse.cvf.crossref.XpReferenceImageApp;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.plugins.CvPlugInManager;
import com.ge.med.cse.cvf.plugins.CvPlugin;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ToolManager;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.Replicable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.autoControls.XPwPalletteComboControl;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPcomboPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.base.XpSelector;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Selector whose cards are keyed by application name in a CardLayout; as a PropertyChangeListener
 * it also reacts to screen mode properties by enabling or disabling its controls.
 */
public class CVFSelector extends XpSelector implements PropertyChangeListener {
   /**
    * Client-property key for a card's remembered selection. A JTabbedPane card stores a String[]
    * indexed by tab, a JPanel card a single String; both a null entry and the text "null" mean
    * nothing is selected.
    */
   private static final String LAST_SELECTED_ITEM ="LAST_SELECTED_ITEM";
   /**
    * SEPARATOR, COUNT_PROPERTY and DEFAULT build the configuration keys read in setProperties, for
    * example application "A" gives "A.count", "A.0.default" and "A.0.1.2.count".
    */
   public static final String SEPARATOR = ".";
   public static final String COUNT_PROPERTY="count";
   public static final String DEFAULT="default";
    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(CVFSelector.class.getName());

    /**
     * Application names split from the "apps" property. Entry k names the card
     * applicationTabbedPane[k] in the CardLayout, and these names are the only ones
     * setSelectedApplication accepts.
     */
    private String[] applicationTabs;

    /**
     * this may be tabbed pane or panel
     */
    private JComponent[] applicationTabbedPane;
    /**
     * Properties given to setProperties, kept for the enablemytools, mytool_exclude and
     * per-application default lookups made after the build.
     */
    private Properties prop_;
    /**
     * Maps each application name to the array of button panels built for it in setProperties.
     */
    private HashMap<String, JComponent[]> buttonPanelsMap = new HashMap<String, JComponent[]>();
    private transient ResourceBundle resBundle = CvUtils.getResourceBundle();
    /**
     * Controls that need the screen; setScreen calls setCapable on every entry, and addMyTool
     * appends and wires new ones at once.
     */
    private List<PlasmaControl> plasmaControls_ = new  Vector<PlasmaControl>();
    /**
     * Empty placeholder card added under the name "" in the constructor, so the CardLayout has a
     * card before setProperties adds the real ones.
     */
    private JPanel dummy = new JPanel();
    /**
     * Control-area panels that setProperties can place in the grid by class name: the caller's
     * panels followed by plugin panels or their placeholders.
     */
    private XPcaPanel[] ctlPanels_;
    private AbstractButton selected ;
    /**
     * Button groups of the application most recently built in setProperties, one per tab slot.
     * Each card also keeps its own array under BUTTON_GROUP, and addMyTool uses this field's entry
     * at myToolIndex.
     */
    private ButtonGroup[] bg =null;
    /**
     * Receivers of every event passed through fireActionListener, called in registration order.
     */
    private Vector<ActionListener> listeners=new Vector<ActionListener>();;
    /**
     * Plugin names for the ControlArea extension. Position j matches dummyPanelsForPlugin[j] and
     * the "plug_in_index" client property of plugin triggers.
     */
    private String [] plugInslistString = null;
    /**
     * Name of the card last shown by setSelectedApplication.
     */
    protected String currentApp=null;
    protected Border panelBorder;
    protected Border buttonBorder=null;
    protected static final String BUTTON_GROUP="btngrp";
    private XPscreen screen = null;
    /**
     * Read once per instance. Boolean.parseBoolean yields false for a missing property or for any
     * text other than a case-insensitive "true", and false selects eager plugin loading in the
     * constructor.
     */
    final boolean isOnDemandLoading = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.plugin.OnDemandPluginLoad"));
    /**
     * Look-and-feel class key naming an optional TabbedPaneUI implementation for the application
     * tab panes.
     */
    public static final String TABBEDPANEUI_NAME = "tabui.class";

    /**
     * Builds a selector with no caller panels. The delegated constructor already clears
     * ToolManager and adds the dummy card; the second clear and the naming run after that call
     * returns.
     */
    public CVFSelector() {
        this(null);
        ToolManager.getInstance().clear();
        dummy.setName(CVFSelector.class.getName() + "dummy");

    }

    public class dummyPluginPanel extends XPcaAutoControlPanel
    {

        public dummyPluginPanel()
        {
            setLayout(new BorderLayout());
        }
        /**
         * Last XPcaPanel passed to add. It stays null until pluginInsListner adds the loaded
         * plugin UI, so before that the forwarding overrides only act on the placeholder itself.
         */
        XPcaPanel pan = null;

        @Override
        public Component add(Component comp){
            // Only XPcaPanel children are remembered; every component is still added through the
            // superclass.
            if(comp instanceof XPcaPanel){
                pan = (XPcaPanel)comp;
            }
            return super.add(comp);
        }

        @Override
        public void panelStart(){
            // The child receives this panel's screen before it starts, because the screen may have
            // been set while pan was still null.
            super.panelStart();
            if(pan != null){
                pan.setScreen(getScreen());
                pan.panelStart();
            }
        }

        @Override
        public void panelStop(){
            // Same order as panelStart: this panel first, then the child.
            super.panelStop();
            if(pan != null){
                pan.panelStop();
            }
        }

        @Override
        public void setScreen(XPscreen screen){
            // Keeps the child on the same screen as the placeholder whenever the screen changes
            // after the plugin UI was added.
            super.setScreen(screen);
            if(pan != null){
                pan.setScreen(screen);
            }
        }

    }

    /**
     * plugIn holds the instance most recently returned by the plugin manager in the constructor's
     * loading thread. allPlugins collects each loaded plugin whose UI is an XPcaPanel.
     * dummyPanelsForPlugin has one slot per plugin name and is filled only in on-demand mode.
     */
    transient  CvPlugin plugIn= null;
    XPcaPanel[] dummyPanelsForPlugin = null;
    transient  ArrayList<CvPlugin> allPlugins = new ArrayList<CvPlugin>();
    /**
     * Clears ToolManager, optionally fetches a look-and-feel button border, then fills ctlPanels_.
     * With plugin loading off or no plugin listed, it copies the caller's panels. Otherwise it
     * takes those panels plus either one placeholder per plugin (on-demand) or every plugin UI
     * that is an XPcaPanel (eager). It ends by installing the CardLayout with the dummy card; the
     * buttons themselves are built later by setProperties.
     */
    public CVFSelector(final XPcaPanel[] ctlPanels) {
        ToolManager.getInstance().clear();

        Class borderFactoryClass = LookAndFeelFactory.getClass("BorderFactory.class");
        // button border from the look and feel specific border factory, if one is registered
        if (null != borderFactoryClass) {
            // The static createButtonBorder(boolean, boolean, boolean, boolean) is looked up by
            // primitive parameter types and called with a null receiver, and reflection unboxes
            // the Boolean values. Any failure is printed and buttonBorder stays null unless a
            // ButtonBorder property sets it later.
            Boolean[] params = { false , false , false , false };
            Method borderMethod;
            try {
                borderMethod = borderFactoryClass.getMethod("createButtonBorder", Boolean.TYPE , Boolean.TYPE , Boolean.TYPE , Boolean.TYPE );
                buttonBorder = (Border) (borderMethod.invoke(null, params));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        boolean isLoadPlugin = CvUtils.isPluginLoad();
        if(isLoadPlugin)
        {
            CvPlugInManager plugManager = CvPlugInManager.getInstace();
            plugInslistString = plugManager.getPluginNameForExtension("ControlArea");
            // A null list means no ControlArea plugins; the placeholder array then stays null.
            if(plugInslistString !=null)
                dummyPanelsForPlugin = new XPcaPanel[plugInslistString.length];



            if(plugInslistString !=null) {

                // Caller panels go first, so plugin panels and placeholders always follow them in
                // ctlPanels_.
                final ArrayList<XPcaPanel> arrList = new ArrayList<XPcaPanel>();
                if(ctlPanels !=null){
                    for(int i = 0; i < ctlPanels.length; i++){
                        arrList.add(ctlPanels[i]);
                    }
                }

                if(isOnDemandLoading)
                {
                    // Each placeholder is tagged with its plugin name under "plug_in_panel"; the
                    // plugin itself is created only when its trigger is first clicked (see
                    // pluginInsListner).
                    for(int i = 0;i< plugInslistString.length;i++){
                        {
                            dummyPanelsForPlugin[i] = new dummyPluginPanel();
                            arrList.add(dummyPanelsForPlugin[i]);
                            dummyPanelsForPlugin[i].putClientProperty("plug_in_panel", plugInslistString[i]);
                        }
                    }
                    // Example: two caller panels and three plugin names give a five-element
                    // ctlPanels_ whose last three entries are placeholders.
                    XPcaPanel[] tempPanel = new XPcaPanel[arrList.size()];
                    for(int i = 0; i < arrList.size(); i++){
                        tempPanel[i] = arrList.get(i);

                    }
                    ctlPanels_ = tempPanel;
                }else {
                    // Plugins are loaded on a separate thread; the constructor waits for it, so
                    // ctlPanels_ holds every loaded panel before the constructor returns.
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            for(int i = 0;i< plugInslistString.length;i++)
                            {
                                // A null instance, or a UI that is not an XPcaPanel, is skipped.
                                // With three names of which one fails, ctlPanels_ gets only two
                                // plugin entries.
                                plugIn = plugManager.getPluginInstance(plugInslistString[i]);
                                if(plugIn != null)
                                {
                                    if(plugIn.getPluginUI() instanceof XPcaPanel){
                                        arrList.add((XPcaPanel)plugIn.getPluginUI());

                                        allPlugins.add(plugIn);
                                    }
                                }
                            }
                            XPcaPanel[] tempPanel = new XPcaPanel[arrList.size()];
                            for(int i = 0; i < arrList.size(); i++){
                                tempPanel[i] = arrList.get(i);

                            }
                            ctlPanels_ = tempPanel;
                        }
                    });
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt status that join cleared when it threw, and lets
                        // construction carry on.
                        Thread.currentThread().interrupt();
                    }

                }

            }
            else if(ctlPanels !=null) {
                // Plugins are enabled but none is listed: the caller's array is copied, so later
                // changes to it do not reach this selector.
                ctlPanels_ = Arrays.copyOf(ctlPanels, ctlPanels.length);
            }
        }
        else if(ctlPanels !=null) {
            ctlPanels_ = Arrays.copyOf(ctlPanels, ctlPanels.length);
        }
        else{
            ctlPanels_ = null;
        }
        // applicationTabCards is a field initializer, so it already exists here even though it is
        // declared further down.
        setLayout(applicationTabCards);
        add(dummy, "");
    }


    /**
     * Most recent JTabbedPane built by setProperties; TabChangeListener reads the remembered
     * selection from it.
     */
    JTabbedPane tabbedPane = null;
    /**
     * myToolPanel and myToolIndex are the My Tools grid and its tab index. They are set only when
     * a tab whose name contains My_Tools is built with enablemytools true. The two popups offer
     * adding on ordinary buttons and removing on My Tools buttons.
     */
    JPanel myToolPanel= null;
    JPopupMenu popup_add_mytool = null;
    JPopupMenu popup_remove_mytool = null;
    JPanel[] buttonPanels=null;
    int myToolIndex = -1;

    /**
     * Builds one card per application from prop. The per-application keys for A are A.count (tab
     * count), A.i.default, A.i.dimension ("cols x rows") and A.i.name (tab title, a resource key).
     * Each cell then reads A.i.x.y naming one control, or A.i.x.y.count with A.i.x.y.0 and
     * following for a combo. Global keys are apps, PanelBorder, ButtonBorder, PalleteCombo,
     * enablemytools and mytool_exclude. Every control is registered in ToolManager under its key,
     * which later lookups by name depend on.
     */
    @Override
    public void setProperties(Properties prop) {
        // Both menu items share myToolsAddRemoveListener, which tells them apart by the names
        // Add_Tool and Remove_Tool.
        popup_add_mytool = new JPopupMenu();
        popup_remove_mytool = new JPopupMenu();
       JMenuItem addToTools = new JMenuItem(CvUtils.getResourceBundle().getString(
            "ADD_TO_MY_TOOLS"));
       addToTools.setName("Add_Tool");
       JMenuItem removeFromTools = new JMenuItem(CvUtils.getResourceBundle().getString(
            "REMOVE_FROM_MY_TOOLS"));
       removeFromTools.setName("Remove_Tool");
        popup_add_mytool.add(addToTools);
        popup_remove_mytool.add(removeFromTools);
       addToTools.addActionListener(myToolsAddRemoveListener);
       removeFromTools.addActionListener(myToolsAddRemoveListener);

       // pluginCount is 0 or 1, not the number of plugins: plugins add one extra slot per
       // application. For example, A.count=3 with plugins gives four button groups and default
       // entries, but only three tabs are built.
       int pluginCount = 0;
       if(plugInslistString != null && plugInslistString.length != 0)
           pluginCount = 1;
       // PanelBorder and ButtonBorder name Border classes created through their no-argument
       // constructors. On failure the trace is printed and the previous border is kept, so
       // ButtonBorder can replace the reflective border chosen in the constructor.
       if(prop.getProperty("PanelBorder") !=null){

            try {
                panelBorder = (Border)CvUtils.getClass(prop.getProperty("PanelBorder").trim()).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

       }

       if(prop.getProperty("ButtonBorder") !=null){

           try {
               buttonBorder = (Border)CvUtils.getClass(prop.getProperty("ButtonBorder").trim()).newInstance();
           } catch (Exception e) {
               e.printStackTrace();
           }

     }
        // Index of available panels by class name, used when a cell key names a panel.
        // DummyXpcaPanel entries are left out, and of two panels with the same class the later one
        // wins.
        Map<String, XPcaPanel>  ctlPanelHash = new HashMap<String, XPcaPanel>();
        if(ctlPanels_ != null) {
           int len = ctlPanels_.length;
            for (int i = 0; i < len; i++) {
                if (ctlPanels_[i] != null) {
                    if (!ctlPanels_[i].getClass().getName().contains("DummyXpcaPanel")) {
                        ctlPanelHash.put(ctlPanels_[i].getClass().getName(), ctlPanels_[i]);
                    }
                }
            }
        }

   
       prop_ = prop;
        String appsString = prop.getProperty("apps");
        // Splits on commas together with any surrounding spaces, so "View , Cine" gives View and
        // Cine. A missing apps property throws NullPointerException here.
        applicationTabs = appsString.split("\\s*,\\s*");
        applicationTabbedPane = new JComponent[applicationTabs.length];
        for (int k = 0; k < applicationTabs.length; k++) {
            

            // A missing or non-numeric A.count throws NumberFormatException and aborts the build.
            int numTabs = Integer.parseInt(prop.getProperty(applicationTabs[k] + SEPARATOR	+ COUNT_PROPERTY));
            numTabs += pluginCount;
            // A fresh group per tab slot and per application, so toggles in different tabs do not
            // deselect each other.
            bg = new ButtonGroup[numTabs];
            for(int i = 0; i< bg.length; i++){
                bg[i] =  new ButtonGroup();
            }


            // Two or more slots give a scrollable JTabbedPane, one slot a plain JPanel. A.count=1
            // with plugins becomes a tabbed pane because numTabs is 2.
            if (numTabs > 1) {
                // Seeds each tab's remembered selection from A.i.default. Missing defaults stay
                // null, which getSelectedItem turns into the DummyXpcaPanel name.
                String [] selectedPanelforRespectiveTab = new String[numTabs];
                for(int i = 0; i < numTabs; i++){
                    selectedPanelforRespectiveTab[i] = prop.getProperty(applicationTabs[k] + SEPARATOR +i + SEPARATOR +DEFAULT);
                }
                applicationTabbedPane[k] = new JTabbedPane(JTabbedPane.TOP,
                        JTabbedPane.SCROLL_TAB_LAYOUT);
                applicationTabbedPane[k].setName(appsString);
                final Color tabbedPaneBgColor = LookAndFeelFactory.getColor(null, "P9");
                if (null != tabbedPaneBgColor) {
                    applicationTabbedPane[k].setBackground(tabbedPaneBgColor);
                }

                // The literal equals LAST_SELECTED_ITEM, the key the selection methods read.
                applicationTabbedPane[k].putClientProperty("LAST_SELECTED_ITEM", selectedPanelforRespectiveTab);
                applicationTabbedPane[k].putClientProperty(BUTTON_GROUP, bg);

                TabbedPaneUI tabbedUI = null;
                // An optional TabbedPaneUI class from the look and feel, created through its
                // public no-argument constructor. On any failure the trace is printed and the pane
                // keeps its default UI.
                Class tabUIClass = LookAndFeelFactory.getClass(TABBEDPANEUI_NAME);
                if (tabUIClass != null)
                {
                    try {
                        tabbedUI = (javax.swing.plaf.TabbedPaneUI) tabUIClass.getConstructor().newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                if(null != tabbedUI)
                {
                    ((JTabbedPane) (applicationTabbedPane[k])).setUI(tabbedUI);
                }

            } else {
                // Single-slot card: only the button groups are stored and no LAST_SELECTED_ITEM,
                // so getSelectedItem sees null until a selection is saved.
                applicationTabbedPane[k] = new JPanel(new BorderLayout());
                applicationTabbedPane[k].putClientProperty(BUTTON_GROUP, bg);
                
            }
            // The card name equals the application name, which setSelectedApplication passes to
            // CardLayout.show.
            add(applicationTabbedPane[k], applicationTabs[k]);

            final Color panelBgColor = LookAndFeelFactory.getColor(null, "P10");
            if (null != panelBgColor) {
                // Sets the selector's own background; this repeats for each application with the
                // same colour key.
                setBackground(panelBgColor);
            }
            final Color tabPaneFgColor = LookAndFeelFactory.getColor("cvfselect.TabPane.FgColor", null);
            if (null != tabPaneFgColor) {
                applicationTabbedPane[k].setForeground(tabPaneFgColor);
            }

            applicationTabbedPane[k].setOpaque(false);

            // Additional tabs are optional for multiple rows of buttons with
            // scroll bars.

            buttonPanels = new JPanel[numTabs];
            // The array has numTabs entries, but only the first numTabs - pluginCount receive
            // panels; the plugin slot stays null.
            buttonPanelsMap.put(applicationTabs[k], buttonPanels);
            for (int i = 0; i < numTabs-pluginCount; i++) {
                String buttonDimString = prop
                        .getProperty(applicationTabs[k] + SEPARATOR
                                + i + SEPARATOR + "dimension");
                // The dimension text is "cols x rows". For example, "4 x 2" gives dx 4 and dy 2, a
                // GridLayout of 2 rows by 4 columns, filled in the row-by-row order of the cell
                // loops below.
                String[] dims = buttonDimString.trim().split(
                        "\\s*x\\s*");
                int dx = Integer.parseInt(dims[0]);
                int dy = Integer.parseInt(dims[1]);

                buttonPanels[i] = new JPanel(new GridLayout(dy, dx));

                final String panelProp = LookAndFeelFactory.getPropertyValue("Panel.Background");
                buttonPanels[i].setBorder( BorderFactory.createEmptyBorder() );

                JPanel p = new JPanel( new BorderLayout() );
                // A Panel.Background value of the text "null" clears both backgrounds, so the
                // colour behind them shows through.
                if( (null != panelProp) && (panelProp.equalsIgnoreCase("null")) ){
                    p.setBackground(null); //make it transparent, let the button panel color show onto the p below.
                    buttonPanels[i].setBackground(null);
                }
                // Placed at NORTH so the grid keeps its preferred height instead of stretching to
                // fill the tab.
                p.add(buttonPanels[i], BorderLayout.NORTH );
                if (numTabs > 1) {
                    tabbedPane = (JTabbedPane) applicationTabbedPane[k];

                    // The tab title comes from the resource bundle, using the A.i.name value as
                    // key. When the key is missing, the trace is printed and the raw value is
                    // shown.
                    String strkey = applicationTabs[k]
                            + SEPARATOR + i
                            + SEPARATOR + "name";
                    String orig = prop.getProperty(strkey );
                    String translated = orig;

                    try {
                        translated = resBundle.getString(orig);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    buttonPanels[i].setName(orig);
                    // A tab whose name contains My_Tools is built only when enablemytools is true;
                    // otherwise continue skips both the tab and all its cells. When it is built,
                    // its grid becomes myToolPanel and the tab is selected.
                    if(orig.contains("My_Tools"))
                    {
                        if (prop_.getProperty("enablemytools", "false").equalsIgnoreCase("false")) 
                        {
                    // mytool key is specified but is disabled, do not add tab
                            continue;
                        }
                        tabbedPane.addTab(translated, p);
                        final Color tabbedPaneFgColor = LookAndFeelFactory.getColor(null, "P5");
                        System.out.println("tabbedPaneFgColor....."+tabbedPaneFgColor);
                        if (null != tabbedPaneFgColor) 
                        {
                            tabbedPane.setForegroundAt(i, tabbedPaneFgColor);
                        }
                        myToolPanel = buttonPanels[i];
                        myToolIndex = i;
                        tabbedPane.setSelectedIndex(i);
                    }
                    else
                    {
                        tabbedPane.addTab(translated, p);
                        final Color tabbedPaneFgColor = LookAndFeelFactory.getColor(null, "P5");
                        if (null != tabbedPaneFgColor) {
                            tabbedPane.setForegroundAt(tabbedPane.getTabCount() - 1, tabbedPaneFgColor);
                        }
                    }

                } else {
                	// Single-slot card: the wrapper goes into the centre of the JPanel's
                	// BorderLayout.
                	applicationTabbedPane[k].add(p);
                }
                
                for (int y = 0; y < dy; y++) {
                    for (int x = 0; x < dx; x++) {
                        // Cell key prefix: application View, tab 0, column 1 and row 2 give
                        // View.0.1.2.
                        String prefix = applicationTabs[k] + SEPARATOR + i + SEPARATOR
                                + x + SEPARATOR + y;
                        String cellCountString = prop.getProperty(prefix + SEPARATOR
                                + COUNT_PROPERTY);
                        // A count entry makes the cell a combo of that many actions, named by
                        // prefix.0, prefix.1 and so on.
                        if (cellCountString != null) {

                            // Add a combo kind of button
                            int cellCount = Integer.parseInt(cellCountString.trim());
                            Action[] actions = new Action[cellCount];
                            for (int j = 0; j < cellCount; j++) {
                                String cellComponentString = prop.getProperty(prefix
                                        + SEPARATOR + j);
                                try {
                                    // An AbstractAction is used directly, and an AbstractButton
                                    // supplies its own action when it has one. Both are registered
                                    // under the item key. Any other result, a null or an exception
                                    // leaves the slot empty.
                                    Object item = ToolManager.getInstance().getAction(cellComponentString);

                                    if(item instanceof AbstractAction) {
                                        actions[j] = (Action) item;

                                        if (item instanceof PlasmaControl) {
                                            plasmaControls_.add((PlasmaControl) item);
                                        }

                                        addControls(cellComponentString, item);
                                    }else if(item instanceof AbstractButton){
                                        AbstractButton b = (AbstractButton) item;
                                        if(b.getAction() !=null){
                                            actions[j] = b.getAction();
                                        }

                                        addControls(cellComponentString, b);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Empty slots get a do-nothing action, so the combo always
                                // receives exactly cellCount non-null actions.
                                if (actions[j] == null) {
                                    actions[j] = new AbstractAction() {
                                        @Override
                                        public void actionPerformed(ActionEvent e) {

                                        }
                                    };
                                }
                            }
                            // PalleteCombo may name a JComponent class with a public constructor
                            // taking Action[]. Without it, or when creation fails, the default
                            // XPwPalletteComboControl is used.
                            final String clsName = prop.getProperty("PalleteCombo");
                            if(clsName==null){
                            XPwPalletteComboControl PalleteCombo = new XPwPalletteComboControl(actions);
                                configMouseRightClick(PalleteCombo, "combo");
                                buttonPanels[i].add(PalleteCombo);
                            } else {
                                try {
                                    // Find a special constructor
                                    Constructor constr = CvUtils.getClass(clsName).getConstructor(
                                            new Class[] { Action[].class });
                                    if (constr != null) {
                                        final JComponent toAdd = (JComponent) constr
                                                .newInstance(new Object[] { actions });

                                        // buttonBorder is applied only when the look-and-feel
                                        // property cvfselect.button.border holds the text "null";
                                        // every button built below follows the same rule.
                                        final String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
                                        if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                                           toAdd.setBorder(buttonBorder);
                                        }

                                        // A ClearPanel property change from the combo clears the
                                        // current selection.
                                        toAdd.addPropertyChangeListener("ClearPanel", new PropertyChangeListener() {
                                            @Override
                                            public void propertyChange(PropertyChangeEvent evt) {
                                                CVFSelector.this.setSelectedItem(null);
                                            }
                                        });

                                        // Only button-type combos join the shared selection
                                        // listener al; the default palette combo does not.
                                        if(toAdd instanceof AbstractButton){
                                            ((AbstractButton)toAdd).addActionListener(al);
                                        }
                                        configMouseRightClick(toAdd, "combo");
                                        buttonPanels[i].add(toAdd);
                                    }
                                } catch (Exception e) {
                                    //
                                    // Use PalleteCombo
                                    // if exception
                                    // thrown.
                                    //
                                    buttonPanels[i].add(new XPwPalletteComboControl(actions));
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // Add a single control
                            String componentString = prop.getProperty(prefix);
                            // A name found in ctlPanelHash is a panel and is also registered as an
                            // action under that name. Any other name is resolved through
                            // ToolManager.
                            if(componentString!=null){
                                try {
                                    Object item = ctlPanelHash.get(componentString);
                                    Object panelObj = null;
                                    if (item != null) {
                                        panelObj = item;
                                        // set  the panel in the Toolmanager object.
                                        ToolManager.getInstance().setAction(componentString, panelObj);

                                    }
                                    else{
                                        item = ToolManager.getInstance().getAction(componentString);
                                    }

                                    // An action becomes a new button: of the class named by
                                    // prefix.component, which needs a constructor taking Action,
                                    // or else a JButton. The button is named after the action's
                                    // class; al saves that name as the selection and
                                    // setEnableControl matches it.
                                    if(item instanceof AbstractAction){
                                        AbstractButton b = null;
                                        if(prop.getProperty(prefix + ".component") !=null){
                                            String compName = prop.getProperty((prefix + ".component").trim());
                                            Class compClsass = CvUtils.getClass(compName.trim());
                                            Constructor ctor = compClsass.getConstructor(Action.class);
                                            b = (AbstractButton) ctor.newInstance(item);
                                            b.setName(item.getClass().getName().trim());
                                        }
                                        else{

                                            b = new JButton((Action) item);
                                            final Color buttonColor = LookAndFeelFactory.getColor(null, "P8");
                                            if (null != buttonColor) {
                                                b.setBackground(buttonColor);
                                                b.setForeground(buttonColor);
                                            }
                                            b.setName(item.getClass().getName().trim());
                                        }

                                        if(item instanceof PlasmaControl)
                                            plasmaControls_.add((PlasmaControl) item);

                                        // The label text is cleared so only the action's icon
                                        // shows.
                                        b.setText("");
                                        String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
                                        if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                                           b.setBorder(buttonBorder);
                                        }
                                        final Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
                                        if(null != buttonInset){
                                            b.setMargin(buttonInset);
                                        }
                                        // Clicks go through al, which clears the selection for a
                                        // JButton (see al).
                                        b.addActionListener(al);
                                        configMouseRightClick(b, componentString);
                                        addControls(componentString, item);
                                        buttonPanels[i].add(b);

                                    }else if(item instanceof AbstractButton){
                                        // A ready-made button is used as it is, renamed after its
                                        // class; a PlasmaControl button is queued for setCapable.
                                        AbstractButton b = (AbstractButton)item;
                                      
                                        if(item instanceof PlasmaControl)
                                            plasmaControls_.add((PlasmaControl) item);
                                        String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
                                        if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                                           b.setBorder(buttonBorder);
                                        }

                                        final Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
                                        if(null != buttonInset){
                                            b.setMargin(buttonInset);
                                        }
                                        b.setName(b.getClass().getName());
                                        buttonPanels[i].add(b);

                                        final Color ButtonBgColor = LookAndFeelFactory.getColor(null, "P8");
                                        if (null != ButtonBgColor) {
                                            b.setBackground(ButtonBgColor);
                                        }
                                        b.addActionListener(al);

                                        configMouseRightClick(b, componentString);
                                        addControls(componentString, item);

                                    }else{
                                        // Item is an XpcaPanel, createTrigger and add it to the radio button group.
                                        if (item instanceof XPcaPanel) {
                                            // A panel gets a toggle showing its icon, or its name
                                            // when it has no icon. The toggle is named with the
                                            // cell key and registered under it, so addElement and
                                            // setSelectedItem find it again through
                                            // ToolManager.getTool. Membership in bg[i] keeps one
                                            // panel toggle selected per tab.
                                            XPcaPanel cap = (XPcaPanel) item;
                                            Icon ico = cap.getIcon();
                                            String text = cap.getName();
                                            
                                            AbstractButton trigger  = null;
                                            
                                            if (ico != null)
                                                trigger= new JToggleButton(cap.getIcon());
                                            else
                                                trigger = new JToggleButton(text);
                                            trigger.setName(componentString);
											
										   final String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
										   	
                                            if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                                               trigger.setBorder(buttonBorder);
                                            }
                                            final Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
                                            if(null != buttonInset){
                                                trigger.setMargin(buttonInset);
                                            }
											buttonPanels[i].add(trigger);
											
											final Color triggerBgColor = LookAndFeelFactory.getColor(null, "P8");
                                            if (null != triggerBgColor) {
                                                trigger.setBackground(triggerBgColor);
                                            }
											
                                            bg[i].add(trigger);
                                            addControls(componentString, trigger);
                                            configMouseRightClick(trigger, componentString);
                                            
                                        }
                                    }
                                }catch (Exception e) {
                                    // On any failure an empty label fills the cell, so later cells
                                    // keep their grid positions.
                                    e.printStackTrace();
                                    JLabel l = new JLabel();
                                    final Color labelBorder = LookAndFeelFactory.getColor("cvfselect.Label.Color", null);
                                    if( null != labelBorder) {
                                        l.setBorder( BorderFactory.createLineBorder(labelBorder) );
                                    }
                                    buttonPanels[i].add(l);
                                }
                            }else{
                                // A cell without a key also gets an empty label as a filler.
                                JLabel l = new JLabel();
                                final Color labelBorder = LookAndFeelFactory.getColor("cvfselect.Label.Color", null);
                                if( null != labelBorder) {
                                    l.setBorder( BorderFactory.createLineBorder(labelBorder) );
                                }
                                buttonPanels[i].add(l);
                                // add label
                            }
                        }
                        try{

                            // Plugin triggers are added when x reaches the second-to-last column
                            // of tab pluginsTab, whose default of -1 matches no tab. GridLayout
                            // fills in add order, so the triggers take the next cells and push the
                            // rest of that row along. Example: dx 4 inserts them after the cell at
                            // x 2; dx 1 never matches. The check runs for every row y.
                            if(x == dx -2){
                                String pluginindexString = CvPropertiesManager.getProperty("pluginsTab", "-1");
                             	int pluginIndex = -1;
                             	if(pluginindexString != null && pluginindexString != null)
                             	{
                             		try{
                             			// A non-numeric pluginsTab falls back to -1, so no tab
                             			// receives plugin triggers.
                             			pluginIndex = Integer.parseInt(pluginindexString);
                             		}catch(Exception parseex){
                             			pluginIndex = -1;//reset default
                             		}
                             	
                             	}
                            if(i == pluginIndex && plugInslistString != null &&plugInslistString.length >0){
                               {
                                    for(int j = 0; j< plugInslistString.length;j++)
                                    {
                                        // On-demand triggers show the plugin's icon, or its
                                        // translated name when it has none, with its description
                                        // as tooltip. All of them share the placeholder class name
                                        // as their name. The plugin index is kept under
                                        // plug_in_index for pluginInsListner.
                                        if(isOnDemandLoading ){

                                        final String componentString = dummyPluginPanel.class.getName();

                                        AbstractButton trigger =   new JToggleButton();
                                            Icon ic = CvPlugInManager.getInstace().getIconFromPlugin(
                                            plugInslistString[j]);
                                        if (ic != null)
                                            trigger.setIcon(ic);
                                        else
                                            trigger.setText(CvPlugInManager.getInstace().getPluigin18NName(
                                            plugInslistString[j]));

                                            String tooltip = CvPlugInManager.getInstace().getPluginDescription(
                                            plugInslistString[j]);
                                            if( tooltip != null)
                                            trigger.setToolTipText(tooltip);

                                        trigger.setName(dummyPluginPanel.class.getName());
                                        trigger.putClientProperty("plug_in_index", j);
                                            ToolManager.getInstance().setAction(componentString, dummyPanelsForPlugin[j]);
                                            final String borderProp = LookAndFeelFactory
                                                .getPropertyValue("cvfselect.button.border");

                                        if ((null != borderProp) && (borderProp.equalsIgnoreCase("null")))
                                            {
                                            trigger.setBorder(buttonBorder);
                                        }
                                            final Insets buttonInset = LookAndFeelFactory.getInsets(
                                                "cvfselect.Button.Inset", null);
                                        if (null != buttonInset)
                                            trigger.setMargin(buttonInset);

                                        buttonPanels[i].add(trigger);

                                            final Color triggerBgColor = LookAndFeelFactory.getColor(null,
                                                "P8");
                                            System.out.println("triggerBgColor...P8..." + triggerBgColor);
                                            if (null != triggerBgColor)
                                            trigger.setBackground(triggerBgColor);

                                        // pluginInsListner is attached instead of al: the first
                                        // click loads the plugin, and the loader then attaches al
                                        // and removes itself.
                                        trigger.addActionListener(pluginInsListner);
                                        bg[i].add(trigger);
                                        addControls(componentString, trigger);
                                        configMouseRightClick(trigger, componentString);

                                    }
                                        else if(plugIn.getPluginUI() instanceof XPcaPanel)
										{
											String componentString = plugIn.getPluginUI().getClass().getName();

											XPcaPanel cap = (XPcaPanel) plugIn.getPluginUI();
											Icon ico = cap.getIcon();
											String text = plugIn.getShortDescription();

											AbstractButton trigger = null;

											if(ico != null)
												trigger = new JToggleButton(plugIn.getIcon());
											else
												trigger = new JToggleButton(text);
											trigger.setName(componentString);
											ToolManager.getInstance().setAction(componentString, plugIn.getPluginUI());

											String borderProp = LookAndFeelFactory
													.getPropertyValue("cvfselect.button.border");
											if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
												trigger.setBorder(buttonBorder);
											}

											// Not focusable, so clicking it leaves keyboard focus
											// where it was.
											trigger.setFocusable(false);

											Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
											if(null != buttonInset){
												trigger.setMargin(buttonInset);
											}

											buttonPanels[i].add(trigger);
											final Color triggerBgColor = LookAndFeelFactory.getColor(null, "P8");
											if (null != triggerBgColor) {
													trigger.setBackground(triggerBgColor);
											}

											final Color triggerFgColor = LookAndFeelFactory.getColor("cvfselct.Trigger.FgColor", null);
                                            if( null != triggerFgColor) {
												trigger.setForeground(triggerFgColor);
											}

											bg[i].add(trigger);
											addControls(componentString, trigger);
											configMouseRightClick(trigger, componentString);
										}
                                    }
                                }
                            }
                        }
                        }catch (Exception e) {
                        	e.printStackTrace();
                        }

                    }

                }
                
            }
            // Lets a tab switch replay that tab's remembered selection.
            if(tabbedPane!=null)
            	tabbedPane.addChangeListener(new TabChangeListener());

        }
    }
    /**
     * Loads an on-demand plugin on its first click. A worker thread creates the plugin and hands
     * it the screen. The event thread then adds the placeholder to the enclosing XPcomboPanel,
     * puts the plugin UI inside it, attaches al, and clicks the trigger again so the normal
     * selection path runs.
     */
    transient ActionListener pluginInsListner = new ActionListener(){
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            if(e.getSource() instanceof AbstractButton)
            {
                Object idxProp = ((AbstractButton)e.getSource()).getClientProperty("plug_in_index");
                // Index into plugInslistString and dummyPanelsForPlugin; a trigger without an
                // Integer plug_in_index is treated as plugin 0.
                final int idx = (idxProp instanceof Integer) ? (Integer)idxProp : 0;
                Thread thread = new Thread(new Runnable(){

                    @Override
                    public  void run(){
                        long start = System.currentTimeMillis();
                        CvPlugin plugin = CvPlugInManager.getInstace().getPluginInstance(plugInslistString[idx]);
                        logger.log(Level.INFO,"Time to load plugin "+plugInslistString[idx]+" is : " + (System.currentTimeMillis()-start) +" millisecond ");
                        // At this point the placeholder has no child yet, so only it receives the
                        // screen; panelStart later hands that screen to the plugin panel.
                        dummyPanelsForPlugin[idx].setScreen(screen);
                        plugin.setCapable(screen);
                        // The Swing changes are posted to the event thread, because this code runs
                        // on the worker thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                XPcomboPanel combo = (XPcomboPanel) SwingUtilities.getAncestorOfClass(XPcomboPanel.class, ((AbstractButton) e.getSource()));
                                if(combo!=null)
                                    combo.addPanel(null, dummyPanelsForPlugin[idx], null, "");
                                // dummyPluginPanel.add records the plugin UI as pan, so later
                                // start, stop and screen calls reach it.
                                dummyPanelsForPlugin[idx].add(plugin.getPluginUI());
                                dummyPanelsForPlugin[idx].revalidate();

                                if(plugin.getPluginUI() instanceof XPcaPanel)
                                {
                                    dummyPanelsForPlugin[idx].setBorder(BorderFactory.createTitledBorder(((XPcaPanel)plugin.getPluginUI()).getTitle()));
                                }
                                ((AbstractButton)e.getSource()).addActionListener(al);
                                // The final doClick goes through al, which now saves the selection
                                // and notifies listeners; by then this loader is no longer
                                // attached.
                                if(combo!=null)
                                    combo.revalidate();
                                ((AbstractButton)e.getSource()).doClick();
                            }
                        });
                    }
                });
                // The listener removes itself right after starting the thread, on the event thread
                // and before the queued doClick runs, so later clicks never load the plugin again.
                thread.start();
                ((AbstractButton)e.getSource()).removeActionListener(this);

            }

        }
    };

    /**
     * Rebuilds the My Tools panel from the favorite tool keys, but only when
     * those keys have changed.
     */
    private void loadMyTools(){
        try {
            if(ToolManager.getInstance().isFavoriteToolKeysChanged())
            {
                // The key list is reloaded before it is read, and the grid is emptied first, so
                // the rebuilt tab matches the stored favorites in their order.
                ToolManager.getInstance().loadMyToolKeys();
                removeAllMyTools(); // remove all tools before adding the new ones
                List<String> mytools =ToolManager.getInstance().getFavoriteToolKeys();

                if((mytools!=null) && (mytools.size() >0))
                {
                    for(String myToolactionName : mytools )
                    {
                        addMyTool(myToolactionName);
                    }
                }
            }
            else 
            {
                System.err.println("isFavoriteToolKeysChanged : False"); 
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds one card per application plus the dummy card. Only the card being shown is visible,
     * which is how the selection methods find the current application.
     */
    final CardLayout applicationTabCards = new CardLayout();

    /**
     * Reads the remembered selection of the first visible card: for a tabbed card, the entry of
     * the selected tab; for a panel card, its single String. Null or the text "null" becomes the
     * DummyXpcaPanel class name. For example, entries ["A", null] with tab 1 selected return that
     * dummy name.
     */
    @Override
    public String getSelectedItem(){
        String toReturn = null;

        for (int i = 0; i < applicationTabbedPane.length; i++) {
            if(applicationTabbedPane[i].isVisible())
            {   if(applicationTabbedPane[i] instanceof JTabbedPane){
                int selectedIndex =  ((JTabbedPane)applicationTabbedPane[i]).getSelectedIndex();
                toReturn =  ((String[] )applicationTabbedPane[i].getClientProperty(LAST_SELECTED_ITEM))[selectedIndex];
                break;
            }else toReturn = (String)(applicationTabbedPane[i].getClientProperty(LAST_SELECTED_ITEM));
            }
        }
        return (toReturn==null || toReturn.equalsIgnoreCase("null") )? DummyXpcaPanel.class.getName():toReturn;

    }
    int count=0;
    /**
     * Shared click handler. A JButton runs a one-shot action, so it clears the remembered
     * selection and calls setSelectedItem(null). Any other button, such as a panel toggle, saves
     * its name as the current tab's selection. The event then goes to every registered listener.
     */
    transient ActionListener al =new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            String selectedName = ((AbstractButton)e.getSource()).getName();
            if(e.getSource() instanceof JButton){
                saveSelectedItem(null);
                setSelectedItem(null);
            }else{
            saveSelectedItem(selectedName);
            }
            fireActionListener(e);
        }
    };
    /**
     * Writes into every visible card: the selected tab's array entry for a tabbed card, or the
     * whole String for a panel card. Passing null clears it.
     */
    private void saveSelectedItem(final String selected) {
       String[] stored;
        for (int i = 0; i < applicationTabbedPane.length; i++) {
            if(applicationTabbedPane[i].isVisible())
            {
                if(applicationTabbedPane[i] instanceof JTabbedPane){
                    int selectedIndex =  ((JTabbedPane)applicationTabbedPane[i]).getSelectedIndex();
                   stored = (String[] )applicationTabbedPane[i].getClientProperty(LAST_SELECTED_ITEM);
                    stored[selectedIndex] = selected;
                    applicationTabbedPane[i].putClientProperty(LAST_SELECTED_ITEM,stored);
                }else{
                applicationTabbedPane[i].putClientProperty(LAST_SELECTED_ITEM, selected);
                }
            }
        }
    }
    @Override
    public void addActionListener(final ActionListener l){
        listeners.add(l);
    }
    public void removeActionListener(final ActionListener l){
        listeners.remove(l);
    }

    /**
     * Each listener is called inside its own try, so one throwing listener does not stop the rest.
     */
    protected void fireActionListener(final ActionEvent ev){
        for(ActionListener listener:listeners){
            try{
                listener.actionPerformed(ev);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects a registered control by key, using the first control when ToolManager holds a list.
     * With no control, it clears the visible card's remembered selection and button-group
     * selection, then fires an event whose command is ShowNoPanel.
     */
    @Override
    public void setSelectedItem(final String componentName) {
        Object o=  ToolManager.getInstance().getTool(componentName);
        if(o!=null){
            performSelection((o instanceof List ? ((AbstractButton)((List)o).get(0)): ((AbstractButton)o)));
        }else {
                // no tool, set selection to null
            for (int i = 0; i < applicationTabbedPane.length; i++) {
            if(applicationTabbedPane[i].isVisible())
            {
                if(applicationTabbedPane[i] instanceof JTabbedPane){
                    int selectedIndex =  ((JTabbedPane)applicationTabbedPane[i]).getSelectedIndex();
                    String[] current =  ((String[] )applicationTabbedPane[i].getClientProperty(LAST_SELECTED_ITEM));
                    current[selectedIndex]=null;
                    applicationTabbedPane[i].putClientProperty(LAST_SELECTED_ITEM,current);
                    ButtonGroup[] btngrp = (ButtonGroup[]) applicationTabbedPane[i].getClientProperty(BUTTON_GROUP);
                    // Only the current tab's group is cleared; the other tabs keep their
                    // selection.
                    ButtonGroup currentGroup =btngrp[selectedIndex];

                   if(currentGroup!=null && currentGroup.getSelection()!=null){
                       // Adding a fresh toggle to the group and selecting it makes the ButtonGroup
                       // deselect the toggle that was on, because a group allows only one selected
                       // button. This runs later, on the event thread.
                       SwingUtilities.invokeLater(new Runnable(){
                           @Override
                           public void run(){
                               JToggleButton but = new JToggleButton();
                               currentGroup.add(but);
                               but.setSelected(true);
                               but.remove(but);
                           }
                       });
                   }
                }else{

                // Panel cards store the text "null", which getSelectedItem treats the same as no
                // selection. The group's selection is cleared directly by unselecting its model.
                applicationTabbedPane[i].putClientProperty(LAST_SELECTED_ITEM,"null");
                    ButtonGroup currentgrp =((ButtonGroup[])applicationTabbedPane[i].getClientProperty(BUTTON_GROUP))[0];
                    if(currentgrp!=null && currentgrp.getSelection()!=null){
                        currentgrp.getSelection().setSelected(false);
                }
                }
            }
        }

            fireActionListener(new ActionEvent(this, 121, "ShowNoPanel"));
        }
    }

    /**
     * Brings the button's tab to the front before clicking: it climbs from the button to the
     * ancestor whose parent is the JTabbedPane, which is the tab component. A disabled button
     * ignores doClick, so it is enabled for the click and disabled again afterwards.
     */
    private void performSelection(final AbstractButton button) {
        if(button==null) return;

        JTabbedPane pane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, button);
        if(pane!=null){
            Component toSelect = button;
            while(toSelect != null && !(toSelect.getParent() instanceof JTabbedPane)){
                toSelect = toSelect.getParent();
            }
            if(toSelect != null){
                pane.setSelectedComponent(toSelect);
            }
        }
        if(button.isEnabled()){
            button.doClick();
        }else {
            button.setEnabled(true);
            button.doClick();
            button.setEnabled(false);
        }
    }
    @Override
    public void addNotify(){
        super.addNotify();
        // Deferred to the event thread so the parent chain is in place; the parent and grandparent
        // lose their borders. A missing or non-JComponent parent is printed and ignored.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                try {
                    ((JComponent) getParent()).setBorder(null);
                    ((JComponent) getParent().getParent()).setBorder(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    boolean isColorSet = false;
    @Override
    public void addElement(final XPcaPanel pan, String name, Icon icon, String desc) {
        if(!isColorSet){
            // One-shot listener: when the panel is first added to a container, the container gets
            // the panel colour and the listener removes itself. It is added whenever isColorSet is
            // false.
            pan.addAncestorListener(new AncestorListener(){

                @Override
                public void ancestorAdded(AncestorEvent event) {
                    final Color panelBgColor = LookAndFeelFactory.getColor(null, "P9");
                    if (null != panelBgColor) {
                        pan.getParent().setBackground(panelBgColor);
                    }
                    pan.removeAncestorListener(this);
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {

                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {

                }

            });
        }
        final Color panelBgColor = LookAndFeelFactory.getColor(null, "P9");
        if (null != panelBgColor) {
            updateBackground(pan, panelBgColor);
        }

        // A titled border with the panel title is used only when no PanelBorder is configured and
        // the title is not NoName; otherwise panelBorder is set. For example, with no PanelBorder
        // and title NoName, the border becomes null.
        if(panelBorder==null && !pan.getTitle().equalsIgnoreCase("NoName"))
            pan.setBorder(BorderFactory.createTitledBorder(pan.getTitle()));
        else
            pan.setBorder(panelBorder);

        if(pan.getClass().getName().contains("DummyXpcaPanel"))
            return;
        final String componentName = pan.getClass().getName();
        Object o = null;
        if(ToolManager.getInstance().getTool(pan.getClass().getName())!=null) {
            o = ToolManager.getInstance().getTool(pan.getClass().getName()).get(0);
        }
        if(o!=null){
            if(o instanceof List){
                Iterator iter = ((List)o).iterator();
                while(iter.hasNext()){
                    AbstractButton element = (AbstractButton)iter.next();
                    // assume that only this createTrigger is associated with the pan.
                    // Note: this assumption may be not be valid when
                    // *.dimension.x.y.*.panel is defined more than one.
                    // adds the pan name as the name to the button.
                    element.setName(componentName);
                    element.addActionListener(al);
                }
            }else{
            ((AbstractButton)o).setName(componentName);
            ((AbstractButton)o).addActionListener(al);
            if(name!=null)
                ((AbstractButton)o).setToolTipText(name);
            }
        }else{
            System.err.println("fail to find button for "+componentName);
        }
    }
    /**
     * updates the color of the pan and its all elements.
     * @param pan
     * @param c
     */
    private void updateBackground(final JPanel pan, final Color c) {
        pan.setBackground(c);
        Component children[] = pan.getComponents();
        // Recurses through nested JPanels; sliders get the colour too, and other component types
        // keep theirs.
        for(int i = 0; children !=null && i < children.length; i++){
            if(children[i] instanceof JPanel)
                updateBackground((JPanel) children[i], c);
            else if(children[i] instanceof JSlider){

                children[i].setBackground(c);
            }
        }
    }
    /**
     * Shows the named application card, then selects A.default if it is configured, or else the
     * card's remembered selection. The card is shown first so that getSelectedItem, which reads
     * the visible card, sees the new application. An unknown name throws IllegalArgumentException
     * before anything changes.
     */
    @Override
    public void setSelectedApplication(final String appName) {
		/* Verify that the appName is in the list of applications */
        boolean found = false;
        for (int i = 0; i < applicationTabs.length; i++) {
            if(applicationTabs[i].equals(appName)) {
                found = true;
                break;
            }
        }
        if(!found) {
            throw new IllegalArgumentException("Applicaiton " + appName + " not defined.");
        }
        applicationTabCards.show(this,appName);
        currentApp=appName;
        final String componentName = prop_.getProperty(appName+SEPARATOR+DEFAULT);
        final String prevUserSelected = getSelectedItem();
        final String toSelect = (componentName!=null?componentName:prevUserSelected);
        setSelectedItem(toSelect);
	
    }

    @Override
    public void setScreen(final XPscreen screen) {
        // Detaches the paging listener from the previous screen; a null argument returns right
        // after that.
        if(this.screen!=null){
            this.screen.removePropertyChangeListener("paging_property",paginglistener);
        }
        if(screen==null)return;
        this.screen=screen;
        // Selector.Modes lists comma-separated screen property names, each handled by
        // propertyChange. Removing before adding keeps repeated setScreen calls from registering
        // this listener twice on the same screen.
        String[] propsToAdd = CvPropertiesManager.getProperty("Selector.Modes", "").split(",");
        for(String propertyName:propsToAdd){
            screen.removePropertyChangeListener(propertyName, this);
            screen.addPropertyChangeListener(propertyName, this);
        }

        // Each PlasmaControl collected while building gets the new screen.
        for(PlasmaControl control:plasmaControls_){
            control.setCapable(screen);
        }

        this.screen.addPropertyChangeListener("paging_property", paginglistener);
        // My Tools wiring exists only when that tab was built. The initial load and each
        // PrefsChange reload are queued on the event thread.
        if(myToolPanel!=null)
        {
            screen.addPropertyChangeListener("MyTools",myToolsChangeListener);
            SwingUtilities.invokeLater(new Runnable(){

                @Override
                public void run(){
                    loadMyTools();
                }
            });
            screen.addPropertyChangeListener("PrefsChange",new PropertyChangeListener(){

                @Override
                public void propertyChange(PropertyChangeEvent evt){                       SwingUtilities.invokeLater(new Runnable(){

                        @Override
                        public void run()
                        {
                            loadMyTools();
                        }
                    });

                  
                }
            });
        }



    }
    /**
     * A paging_property change enables or disables every button whose name contains XpCinePanel:
     * the value, for example "false", is parsed and passed unchanged to setEnabled.
     */
    private PropertyChangeListener paginglistener = new PropertyChangeListener() {
                                                      @Override
                                                      public void propertyChange(final PropertyChangeEvent pce) {
                                                          if ("paging_property".equals(pce
                                                                  .getPropertyName())) {
                                                              CVFSelector.this.setEnableControl(Boolean
                                                                      .parseBoolean(pce.getNewValue().toString()
                                                                              .trim()),
                                                                      XpCinePanel.class.getSimpleName());
                                                          }
                                                      }
                                                  };

    /**
     * Mode switch: the changed property and its new value form a key in CvPropertiesManager, so
     * property Mode with value Edit reads Mode.Edit. A value of all or none enables or disables
     * every control. A list of tool keys disables everything, then enables only those keys. A
     * missing key changes nothing.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // keep the current state while a viewport still shows reference ports
        if("reference_viewport".equals(evt.getPropertyName()) && "false".equals(evt.getNewValue().toString().trim()) && screen != null
                && screen.getNumComponents() > 1){
            for(int i =0; i < screen.getNumComponents(); i++){
                if(screen.getPort(i) instanceof XpViewport && XpReferenceImageApp.getRefPortCount((XpViewport)screen.getPort(i)) > 0)
                    return;
                 }
        }
        final String pnlsProp = CvPropertiesManager.getProperty(evt.getPropertyName().trim()+"."+evt.getNewValue().toString().trim());
        if(pnlsProp == null) return;
        final String[] pnls = pnlsProp.split(",");
        if(pnls.length==1&&(pnls[0].equalsIgnoreCase("all")||pnls[0].equalsIgnoreCase("none"))){
            setEnableAllControls(pnls[0].equalsIgnoreCase("all"));
        }else{
            // enable the components.
            setEnableAllControls(false);
            for (int i = 0; i < pnls.length; i++) {
                ArrayList<Object>  tmpObjs = ToolManager.getInstance().getTool(pnls[i]);
                // When no tool is registered under the key, the screen's action map is tried first
                // by key, then by class name. String.valueOf on an action with the default
                // toString gives "ClassName@hash", and the part before @ is compared without case.
                // A match is fetched again by its NAME value, or by its class name when NAME is
                // unset.
                if(screen!=null && (tmpObjs==null || tmpObjs.size() <=0) )
                {
                    tmpObjs = new ArrayList<Object>();
                    Object tmpObj = screen.getActionMap().get(pnls[i]);
                    if(tmpObj == null)
                    {// no tool registered under this key, look the action up by its class name
                        if(screen.getActionMap()!=null && screen.getActionMap().allKeys()!=null)
                        {
                            
                            for(int ii=0; ii<screen.getActionMap().allKeys().length;ii++)
                            {
                                Action action=screen.getActionMap().get(screen.getActionMap().allKeys()[ii]);
                                if(pnls[i].equalsIgnoreCase(String.valueOf(action).split("@")[0]))
                                  {  
                                    String strActionName = action.getValue(Action.NAME) != null ?
                                           action.getValue(Action.NAME).toString() : action.getClass().getName();
                                    tmpObj = screen.getActionMap().get(strActionName);
                                    tmpObjs.add(tmpObj);
                                  }
                            }

                        }
                    }
                    else{
                      tmpObjs.add(tmpObj);
                    }
                }
                if(tmpObjs!=null)
                for(Object tmpObj: tmpObjs){

                    // Enabling a button also enables the panel registered under the button's name.
                    // ROI statistics, cine, film, text page and plugin placeholder panels are
                    // skipped and keep their state.
                    if(tmpObj instanceof Action){
                        ((Action)tmpObj).setEnabled(true);
                    }
                    else if(tmpObj instanceof AbstractButton){
                        ((AbstractButton)tmpObj).setEnabled(true);
                        String panelClass= ((AbstractButton)tmpObj).getName();
                        ArrayList<Object> panels= ToolManager.getInstance().getTool(panelClass);
                        if(panels!=null &&panels.size()>0){
                            Object panel=panels.get(0);
                            if(panel instanceof XPcaPanel){
                                if(panel instanceof XpROIStatisticsPanel ||
                                   panel instanceof XpCinePanel ||
                                   panel instanceof XpFilmPanel ||
                                   panel instanceof XpTextPagePanel||
                                   panel instanceof dummyPluginPanel
                                   ) continue;
                                CvUtils.setEnabled((XPcaPanel)panel,true);
                            }
                           
                        }
                        
                    }
                }
            }
        }
    }
    /**
     * Matches every registered button whose name contains panelClassName as a substring and passes
     * the flag unchanged to setEnabled, so true enables.
     */
    protected void setEnableControl(final boolean disable,final String panelClassName){
        HashMap<String,ArrayList<Object>> allControls = ToolManager.getInstance().getAllToolsMaps();
        Set<String> keys = allControls.keySet();
        for (String key : keys) {
            ArrayList<Object> values = allControls.get(key);
            for (Object value : values) {
                if(value instanceof AbstractButton){
                    final String panelClsNm = ((AbstractButton)value).getName();
                    if(panelClsNm!=null && panelClsNm.contains(panelClassName))
                        ((AbstractButton)value).setEnabled(disable);
                }
            }
        }
    }
 
    /**
     * Applies the flag to every registered action and button, to the panels behind those buttons
     * (with the same exclusions as propertyChange), and to every action in the screen's action
     * map. screen must already be set, because it is used without a null check.
     */
    protected void setEnableAllControls(final boolean disable) {
        HashMap<String,ArrayList<Object>> allControls = ToolManager.getInstance().getAllToolsMaps();
        allControls.values().iterator();
        Set<String> keys = allControls.keySet();
        for(String key:keys){
            ArrayList<Object> values = allControls.get(key);
            for(Object value : values){
                if(value instanceof Action){
                    ((Action)value).setEnabled(disable);
                }
                else if(value instanceof AbstractButton){
                    ((AbstractButton)value).setEnabled(disable);
                    String panelClass= ((AbstractButton)value).getName();
                    ArrayList<Object> panels = ToolManager.getInstance().getTool(panelClass);
                    Object panel= (panels != null && panels.size() > 0) ? panels.get(0) : null;

                    if(panel!=null){
                        if( panel instanceof XpROIStatisticsPanel ||
                            panel instanceof XpCinePanel ||
                            panel instanceof XpFilmPanel||
                            panel instanceof XpTextPagePanel ||
                            panel instanceof dummyPluginPanel) continue;
                        if(panel instanceof XPcaPanel)
                            CvUtils.setEnabled((XPcaPanel)panel,disable);

                    }else{
                    	System.err.println("AbstractButton : null :"+value);
                    }
				}
            }
        }
		
        /* actions registered directly on the screen */
        if(screen.getActionMap()!=null && screen.getActionMap().allKeys()!=null)
        {
            for(int i=0; i<screen.getActionMap().allKeys().length;i++)
            {
                Action action=screen.getActionMap().get(screen.getActionMap().allKeys()[i]);
                if(action!=null){
                    action.setEnabled(disable);
                }
            }
        }
		
    }
    /**
     * Marker panel: its class name stands for "no selection" in getSelectedItem, and it is
     * excluded from ctlPanelHash and from addElement's trigger lookup.
     */
    public static class DummyXpcaPanel extends XPcaPanel {

    }
  
  

    /**
     * Registers control under compName in ToolManager's tool map. getTool with the same key later
     * returns it, and selection, enabling and My Tools all rely on that.
     */
    private void addControls(String compName,Object control){
        ToolManager.getInstance().setTool(compName, control);
    }

    String excludetools = null;
    /**
     * Attaches the add-to-My-Tools popup only when enablemytools is true and actionKey is not
     * excluded. mytool_exclude is read once and matched as a substring: with "Zoom,Pan", the keys
     * Zoom and Pan are excluded, and so is Zo.
     */
    private void configMouseRightClick(final JComponent toAdd, final String actionKey){
        {
            if(prop_.getProperty("enablemytools", "false").equalsIgnoreCase("true")){
                if(excludetools==null)
                {
                    Object excludeMyTool = prop_.get("mytool_exclude");
                    if(excludeMyTool!=null)
                    excludetools=excludeMyTool.toString();
                }
                if(excludetools==null || !excludetools.contains(actionKey))
                    toAdd.addMouseListener(mrclAdd);
            }
        }
    }
    String selectedTool = null;
    /**
     * The modifiers must equal BUTTON3_MASK exactly, so a right press with a modifier key held
     * shows nothing. Add is disabled when the button's name already appears in the text of the
     * favorite list, which is a substring test.
     */
    transient  MouseListener mrclAdd = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (e.getModifiers() == MouseEvent.BUTTON3_MASK)
            {
                try {
                    AbstractButton button=((AbstractButton)e.getSource());
                    selectedTool = ((AbstractButton)e.getSource()).getName();
                    if(ToolManager.getInstance().getFavoriteToolKeys().toString().contains(selectedTool)){
                        JMenuItem addMenuItem = (JMenuItem)popup_add_mytool.getComponent(0);
                        addMenuItem.setEnabled(false);
                    }else{
                        JMenuItem addMenuItem = (JMenuItem)popup_add_mytool.getComponent(0);
                        addMenuItem.setEnabled(true);
                    }
                    popup_add_mytool.show(e.getComponent(), e.getX(), e.getY());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Attached only to buttons placed in My Tools; it records the name for the Remove item.
     */
    transient  MouseListener mrclRemove = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (e.getModifiers() == MouseEvent.BUTTON3_MASK)
            {
                selectedTool = ((AbstractButton)e.getSource()).getName();
                popup_remove_mytool.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    };
    /**
     * Adds or removes selectedTool. On success it updates the favorite keys and fires MyTools with
     * new value 2, which myToolsChangeListener ignores because it acts only on 1. Removal also
     * clears the selection, since the removed button may have been the selected one.
     */
    transient  ActionListener myToolsAddRemoveListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e) {
            try{
            Object obj = e.getSource();
            if(((JMenuItem)obj).getName().equalsIgnoreCase("Add_Tool"))
            {  if(addMyTool(selectedTool)){   
               ToolManager.getInstance().setFavoriteToolKey(selectedTool);
               screen.firePropertyChange("MyTools", 0, 2);
            }
            }
                else{
                if(removeFromMyTools(selectedTool))
                {//for default tool selection or nullifying selection, if selection is removed from my tools
                   ToolManager.getInstance().removeFavoriteToolKey(selectedTool);
                   screen.firePropertyChange("MyTools", 0, 2);
                   saveSelectedItem(null);
                   setSelectedItem(null);   
                }   
                
            }
            }catch(Exception ex){
            	ex.printStackTrace();
            }
        }
    };
    /**
     * Action names in My Tools order; entry i sits in myToolPanel component i + 1, because slot 0
     * is never filled.
     */
    ArrayList<String> myToolsList = new ArrayList<String>();
    /**
     * Count of filled My Tools slots; it is static, so all selectors share it.
     */
    static int myTools = 0;

    /**
     * Removes component i + 1 and appends an empty label, so later tools shift left by one slot
     * and the grid keeps its size. With A, B and C in slots 1 to 3, removing B leaves A, C and a
     * label. An unknown name gives indexOf -1, remove throws, and false is returned.
     */
    private boolean removeFromMyTools(String actionName)
    {
       try{
        int i= myToolsList.indexOf(actionName);
        myToolsList.remove(i);
        myToolPanel.remove(i+1);
        myToolPanel.add(new JLabel());
        myToolPanel.validate();
        myToolPanel.repaint();
        myTools--;
        return true;
       }catch(Exception e){
    	   e.printStackTrace();
       }
       return false;
    }

    /**
     * Replaces every non-label from component 1 onward with a label at the same index, which keeps
     * the component count, then resets the count and the list.
     */
    private void removeAllMyTools()
    {
        int compCount = myToolPanel.getComponentCount();
        for(int i = 1;i<compCount;i++)
        {
            if(!(myToolPanel.getComponent(i) instanceof JLabel))
            {
                myToolPanel.remove(i);
                myToolPanel.add(new JLabel(), i);
            }
        }
        myTools = 0;
        myToolsList.clear();
    }

    /**
     * Puts actionName into the next My Tools slot. Capacity is one less than the grid's component
     * count because slot 0 is unused, so a 4 x 2 grid with 8 cells holds 7 tools. Beyond that, a
     * dialog shows ToolManager's limit and false is returned. A name already present also returns
     * false. The new button copies the enabled state of the first control already registered under
     * the name.
     */
    @SuppressWarnings("static-access")
    private boolean addMyTool(final String actionName)
    {
        boolean status = true;
        if(myTools+1<myToolPanel.getComponentCount()){
            if(myToolsList.contains(actionName)){
                return false;
            }
            myTools++;

            try{
                Object o = ToolManager.getInstance().getAction(actionName);
                ArrayList<Object> existingTools = ToolManager.getInstance().getTool(actionName);
                if(existingTools !=null && existingTools.size() >0){
                    Object ob = existingTools.get(0);
                    if(ob instanceof AbstractButton)
                        status = ((AbstractButton)ob).isEnabled();
                    else if(ob instanceof AbstractAction)
                        status = ((AbstractAction)ob).isEnabled();
                    else
                        System.out.println("failed to get the status of the : " + ob);
                }

                // An action gets a new JButton, styled like the grid buttons in setProperties; a
                // PlasmaControl is wired to the current screen at once.
                if(o instanceof AbstractAction){
                    AbstractButton b = null;

                    b = new JButton((Action)o);
                    final Color buttonColor = LookAndFeelFactory.getColor(null, "P8");
                    if (null != buttonColor) {
                        b.setBackground(buttonColor);
                        b.setForeground(buttonColor);
                    }
                    b.setName(o.getClass().getName().trim());
                    if(o instanceof PlasmaControl){
                        plasmaControls_.add((PlasmaControl) o);
                        ((PlasmaControl)o).setCapable(screen);
                    }
                    b.setText("");
                    String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");

                    if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                        b.setBorder(buttonBorder);
                    }

                    final Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
                    if(null != buttonInset){
                        b.setMargin(buttonInset);
                    }

                    b.addActionListener(al);
                    // Swaps the label in slot myTools for the new button.
                    myToolPanel.remove(myTools);
                    myToolPanel.add(b,myTools);
                    myToolsList.add(actionName);
                    b.addMouseListener(mrclRemove);
                    b.setEnabled(status); // keep the enabled state of the existing tool
                    addControls(actionName, o);

                }else
                    if(o instanceof AbstractButton){
                        // A Replicable button is cloned, so the original stays in its own tab. Any
                        // other button is the same instance, and adding it here removes it from
                        // its previous container, since a Swing component has only one parent.
                        if(o instanceof Replicable)
                        {
                            AbstractButton b = (AbstractButton)((Replicable)o).clone();
                            myToolPanel.remove(myTools);
                            myToolPanel.add(b,myTools);
                            b.addMouseListener(mrclRemove);
                            b.addActionListener(al);
                            b.setEnabled(status);
                            myToolsList.add(actionName);
                        }
                        else{
                            AbstractButton b = ((AbstractButton)o);
                            if(o instanceof PlasmaControl){
                                plasmaControls_.add((PlasmaControl) o);
                                ((PlasmaControl)o).setCapable(screen);
                            }
                            final String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
                            if( (null != borderProp) && (borderProp.equalsIgnoreCase("null")) ) {
                                b.setBorder(buttonBorder);
                            }

                            final Insets  buttonInset= LookAndFeelFactory.getInsets("cvfselect.Button.Inset", null);
                            if(null != buttonInset){
                                b.setMargin(buttonInset);
                            }
                            b.setFocusable(false);
                            b.setName(b.getClass().getName());
                            final Color buttonBgColor = LookAndFeelFactory.getColor(null, "P8");
                            if (null != buttonBgColor) {
                                b.setBackground(buttonBgColor);
                            }       
                            b.addActionListener(al);
                            addControls(actionName, o);
                            myToolPanel.remove(myTools);
                            myToolPanel.add(b,myTools);
                            b.setEnabled(status);
                            b.addMouseListener(mrclRemove);
                            myToolsList.add(actionName);
                        }
                    }
                    else if(o instanceof XPcaPanel){
                        
                        // A panel gets a new toggle in the My Tools button group. For a plugin
                        // placeholder, the icon, name and tooltip come from the trigger already
                        // registered under actionName, and the toggle also gets pluginInsListner.
                        XPcaPanel cap = (XPcaPanel) o;
                        Icon ico = null;
                        String text = null;
                        String tooltip = null;
                        // just for Plugin
                        if(o instanceof dummyPluginPanel)
                        {
                            JToggleButton obj = ((JToggleButton)((ArrayList)ToolManager.getInstance().getTool(actionName)).get(0));
                            ico = obj.getIcon();
                            text = obj.getName();
                            tooltip = obj.getToolTipText();
                        }else{
                            ico = cap.getIcon();
                            text = cap.getName();
                            tooltip = cap.getTitle();
                        }

                        AbstractButton trigger = null;

                        if (ico != null)
                            trigger = new JToggleButton(ico);
                        else
                            trigger = new JToggleButton(text);
                        trigger.setName(actionName);

                        final String borderProp = LookAndFeelFactory.getPropertyValue("cvfselect.button.border");
                        if ((null != borderProp) && (borderProp.equalsIgnoreCase("null"))) {
                            trigger.setBorder(buttonBorder);
                        }

                        final Insets buttonInset = LookAndFeelFactory.getInsets(
                            "cvfselect.Button.Inset", null);
                        if (null != buttonInset) {
                            trigger.setMargin(buttonInset);
                        }
                        final Color triggerBgColor = LookAndFeelFactory.getColor(null,"P8");
                        if (null != triggerBgColor) {
                            trigger.setBackground(triggerBgColor);
                        }

                        trigger.addActionListener(al);
                        addControls(actionName, trigger);
                        bg[myToolIndex].add(trigger);
                        trigger.setToolTipText(tooltip);
                        if(o instanceof dummyPluginPanel)
                        {
                            trigger.addActionListener(pluginInsListner);
                        }
                        myToolPanel.remove(myTools);
                        myToolPanel.add(trigger, myTools);
                        trigger.setEnabled(status);
                        trigger.addMouseListener(mrclRemove);
                        myToolsList.add(actionName);
                    }
                    else
                        System.err.println("Support is missing : " + actionName + "; " + o);
                myToolPanel.validate();
                myToolPanel.repaint();
                return true;
            }
            catch(Exception e){
                // Frees the slot reserved at the start when building fails.
                myTools--;
                e.printStackTrace();
                return false;
            }
        }
        else{

            JOptionPane.showOptionDialog(screen,
                CvUtils.getResourceBundle().getString("MY_TOOLS_EXCEEDED")
                        +ToolManager.getInstance().getMyToolLimit(),
                CvUtils.getResourceBundle().getString("My_Tools"),
                JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,
                null, new String[] {CvUtils.getResourceBundle().getString("XP_BUT_OK") },
                "default");
            return false;
        }
    }

    /**
     * Resyncs with the favorite keys when MyTools changes to 1. Tools that are no longer favorites
     * are removed, iterating over a copy because removal changes the list; then missing favorites
     * are added in favorite order. A non-Integer new value throws ClassCastException.
     */
    transient  PropertyChangeListener myToolsChangeListener = new PropertyChangeListener(){

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
           int intValue=(Integer)evt.getNewValue();
            if(intValue==1)
            { 
            
                   ArrayList<String> mytools = (ArrayList<String>) myToolsList.clone();
                   for (String existingTool:mytools)
                   {
                    if(!ToolManager.getInstance().getFavoriteToolKeys().contains(existingTool))
                    {
                         removeFromMyTools(existingTool);
                    }
                   }
                    List<String> favoriteTools = ToolManager.getInstance().getFavoriteToolKeys();
                    for(String newTool:favoriteTools)
                    {
                       if( !myToolsList.contains(newTool) )
                       {
                           addMyTool(newTool);
                       }
                    }       
            }
            
          
        }
    };
   
    /**
     * On a tab switch, reads the new tab's remembered selection from tabbedPane and clicks every
     * control registered under it. When nothing is registered, the selection is cleared.
     */
    class TabChangeListener implements ChangeListener {
    	@Override
    	public void stateChanged(ChangeEvent e) {
    		String actionName = ((String[] )tabbedPane.getClientProperty(LAST_SELECTED_ITEM))[tabbedPane.getSelectedIndex()]; 
    		
    		Object obj = ToolManager.getInstance().getTool(actionName);
    		if(obj != null)
    		{
    			if(obj instanceof List){
                    List list =(List)obj;
                    for(int k=0;k<list.size();k++)
                    {
                    	((AbstractButton)list.get(k)).doClick();
                    }
                }
    			else ((AbstractButton)obj).doClick();
    		}
    		else
    			setSelectedItem(null);
    		
    	}
    }
}
