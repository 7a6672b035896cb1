/*
 * Turns a set of properties into mouse modes and a popup menu for an image view. Each constructor
 * settles the properties and then calls init, which builds the property prefix from the app name.
 * It then installs the mouse listener classes named under that prefix as modes, applies the system
 * default mode, and builds the popup menu from numbered group and item keys. setTarget and an
 * ancestor listener find the Capable component around the target and hand it to every menu action
 * that is a PlasmaControl. Cine and paging property events then switch or enable modes, and mouse
 * releases open the menu.
 */
package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.commands.CommandControl;
import com.ge.med.cse.cvf.idc.PagingCapable;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvResourceBundle;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class CvMouseController extends MouseModeController {

	protected static final Logger logger = Logger.getLogger( CvMouseController.class.getName() );
	
	/**
	 * Suffix for the number of installed controllers; it has the same text as mouseMenuCount, but
	 * the two are used under different prefixes.
	 */
	private static final String mouseMenuControllerCount = ".count";
	private static final String mouseModeSuffix = ".mode";
	private static final String mouseModeOverwriteSuffix = ".overwrite";
	private static final String mouseControllerNameSuffix = ".name";
	private static final String mouseControllerTooltipSuffix = ".tooltip";
	private static final String mouseControllerShortDescSuffix = ".shortdesc";
	private static final String mouseControllerIconSuffix = ".icon";
	private static final String mouseControllerSelectedIconSuffix = ".selectedicon";
	private static final String MOUSEMODE_VISIBILE = ".visible";
	
	/**
	 * Menu keys have the form [app.]MouseMenu.i.j.k.l, where i is the group, j the item in the
	 * group, and k and l the entries of nested submenus.
	 */
	private static final String mouseMenuPrefix = "MouseMenu";
	private static final String mouseMenuGroup = ".group";
	private static final String mouseMenuCount = ".count";
	private static final String mouseMenuLabel = ".label";
	private static final String mouseMenuParam = ".param";
	private static final String mouseMenuCheckBox = ".checkbox";
	
	/**
	 * An empty app name leaves the prefixes without an app part, so keys start directly with
	 * MouseMenu.
	 */
	protected static final String DEFAULT_APP = "";
	protected static final int ICON_SIZE = 27;	
		
	protected String appName = DEFAULT_APP;
	protected JPopupMenu popUpMenu = null;
	
	/**
	 * Holds only the top-level menu actions, in menu order; actions in submenus go to
	 * subMenuActionList instead, and both lists are rebuilt on every menu build.
	 */
	public List<Action> actonList = new ArrayList<Action>();
	public Vector<Action> subMenuActionList = new Vector<Action>();
	/**
	 * Lower-cased modality of the target, used as the suffix that picks modality-specific
	 * overrides of menu keys; it stays empty until a Capable target is known.
	 */
	protected String modality = "";
	protected Properties prop = null;
	
	   /**
	    * Set by mouseDragged and cleared at the end of mouseReleased, so releasing the button
	    * after a drag never opens the popup.
	    */
	   private boolean mdrag = false;
	   /**
	    * Replaced in init by the app-qualified form, for example "Viewer.MouseMenu.Controller" for
	    * the app name "Viewer".
	    */
	   private String prefix = "MouseMenu.Controller";
	
	static {
		// Runs once when the class is initialized, before any constructor, so the default mode
		// properties read later through CvMouseControllerUtil are loaded first.
		CvMouseControllerUtil.loadDefaultMouseModeProperty();
	}
	
	public CvMouseController() {
		    prop = CvPropertiesManager.getProperties();
		   init();
	}
	
	/**
	 * Entries from the given properties are added to prop and replace any keys of the same name; a
	 * null argument keeps prop as returned by CvPropertiesManager.
	 */
	public CvMouseController(Properties properties) {
			   prop = CvPropertiesManager.getProperties();
		       if (properties != null)
		    	   prop.putAll(properties);
		   init();
	}
	
	public CvMouseController(String appName) {
		  prop = CvPropertiesManager.getProperties();
          this.appName = appName;
	   init();
     }
	
	public CvMouseController(String appName, Properties properties) {
		   prop = CvPropertiesManager.getProperties();
		   if (properties != null)
			   	prop.putAll(properties);
	   
	   this.appName = appName;
	   init();
	}	

	/**
	 * The order matters: the prefix must be set before the mode keys are read, and the modes must
	 * be installed before the default mode is applied and the menu is built.
	 */
	protected void init() {
        this.prefix = (this.appName!=null && this.appName.length()>0 ? this.appName+"." : "")+mouseMenuPrefix+".Controller";
        
                loadMouseModeProperty();
		
		CvMouseControllerUtil.setSystemDefaultMouseMode(this, appName, prop);
		
		createMouseMenu();
	}

	/**
	 * Reads each controller entry prefix.i, loads that listener class by name, and installs it for
	 * the mode number in prefix.i.mode; the entry's labels, icons and cursor either come from
	 * properties or fall back to the defaults.
	 */
	private void loadMouseModeProperty(){

		String filmDragAndDrop =CvUtils.getResourceBundle().getString("XP_FILM_DRAG_AND_DROP"); 
		
		// load properties for each installed Mouse Controllers.
		try
	      {			
			// With no count key, no controllers are installed and the method returns without
			// warning.
			String mouseModeCountString = prop.getProperty(this.prefix+mouseMenuControllerCount);
			if(mouseModeCountString != null){				
				int mouseModecount = Integer.parseInt(mouseModeCountString);
				String compName=null; Class compClsass=null; MouseInputListener mouseModeListener=null;   
				// The highest index with a non-empty entry lets the loop skip gaps in the
				// numbering without running past the last real controller.
				int lastIndex = lastControllerIndex();
				
			// Worked case: count 2 with entries 0 and 2 and no entry 1; i=0 is read, then at i=1
			// the gap moves i to 2 and raises the count to 3, entry 2 is read, and the loop stops
			// at i=3.
			for( int i = 0; i < mouseModecount; i++ ) {
				 compName = prop.getProperty(this.prefix+"."+String.valueOf(i));
				// skip missing entries, the count grows so the remaining controllers are still read
				while(compName==null||compName.isEmpty()){
				  if(i >= lastIndex) break;
				  i++; mouseModecount++;
			    compName = prop.getProperty(this.prefix+"."+String.valueOf(i));
				}
				// Reached only when the remaining entries are all missing, so no later controller
				// exists.
				if(compName==null||compName.isEmpty()) break;
				compClsass = CvUtils.getClass( compName);
				mouseModeListener = (MouseInputListener)compClsass.newInstance();
				
				// A missing or non-numeric mode value throws here; the outer catch then stops the
				// loading of this and every later controller, while earlier ones stay installed.
				String modeString = prop.getProperty(this.prefix+"."+String.valueOf(i)+mouseModeSuffix);
				int mode = Integer.parseInt(modeString.trim());
				
				String overwriteString = prop.getProperty(this.prefix+"."+String.valueOf(i)+mouseModeOverwriteSuffix);
				// Boolean.valueOf gives false for null or any text other than "true" (case
				// ignored), so a missing overwrite key selects the default branches below.
				boolean isOverwrite = Boolean.valueOf(overwriteString);
				if( isOverwrite ) {
					String name = prop.getProperty(this.prefix+"."+String.valueOf(i)+mouseControllerNameSuffix);
					
					// Each text and icon is first looked up under the app-qualified key and then
					// under the plain MouseMenu.Controller key, so an app only needs to define the
					// entries it changes.
					String tooltip = null;
						try {
							tooltip =CvUtils.getResourceBundle().getString(this.prefix+"."+name+mouseControllerTooltipSuffix);
						}
						catch (Exception ex) {
							tooltip =CvUtils.getResourceBundle().getString("MouseMenu.Controller."+name+mouseControllerTooltipSuffix);
						}
					String shortDesc = null;
						try {
							shortDesc =CvUtils.getResourceBundle().getString(this.prefix+"."+name+mouseControllerShortDescSuffix);
						}
						catch (Exception ex) {
							shortDesc =CvUtils.getResourceBundle().getString("MouseMenu.Controller."+name+mouseControllerShortDescSuffix);
						}
					ImageIcon icon = (ImageIcon)CvUtils.getIcon(this.prefix+"."+name+mouseControllerIconSuffix);
					if (icon == null) {
						icon = (ImageIcon)CvUtils.getIcon("MouseMenu.Controller."+name+mouseControllerIconSuffix);
					}
					
					Icon selectedIcon = CvUtils.getIcon(this.prefix+"."+name+mouseControllerSelectedIconSuffix);
					if (selectedIcon == null) {
						selectedIcon = CvUtils.getIcon( "MouseMenu.Controller."+name+mouseControllerSelectedIconSuffix);
					}
					
					putModeProperty( mode, "name_property", tooltip );
					putModeProperty( mode, "short_description_property", shortDesc );
					putModeProperty( mode, "icon_property", icon );
					putModeProperty( mode, "selected_icon_property", selectedIcon );
					
					if(icon!=null){
						// The cursor hot spot is the icon centre; a 27 by 27 icon gives the point
						// (13, 13).
						Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(icon.getIconWidth()/2,icon.getIconHeight()/2), name);
						putModeProperty( mode, "cursor_property", cursor);
					}
				}
				else if( getModeProperty( mode, "name_property" ) == null && 
						CvMouseControllerUtil.getDefaultModeProperty( mode, "name_property" ) != null) {
					// Defaults are copied only when the mode has no name yet and a default name
					// exists; this listener class gets the localized drag-and-drop text as its
					// name instead of the default.
					if(compClsass.getName().equals("com.ge.med.cse.cvf.controls.XpFilmDndMouseController")){
						putModeProperty( mode, "name_property", filmDragAndDrop );
					}else{
					putModeProperty( mode, "name_property", CvMouseControllerUtil.getDefaultModeProperty( mode, "name_property" ) );
					}
					putModeProperty( mode, "short_description_property", CvMouseControllerUtil.getDefaultModeProperty( mode, "short_description_property" ) );
					putModeProperty( mode, "icon_property", CvMouseControllerUtil.getDefaultModeProperty( mode, "icon_property" ) );
					putModeProperty( mode, "selected_icon_property", CvMouseControllerUtil.getDefaultModeProperty( mode, "selected_icon_property" ) );
					putModeProperty( mode, "cursor_property", CvMouseControllerUtil.getDefaultModeProperty( mode, "cursor_property" ) );
				}
				else if (getModeProperty(mode, "name_property") == null) {
					// Only the name is copied here; it may itself be null when no default exists
					// for this mode.
					putModeProperty(mode, "name_property", CvMouseControllerUtil.getDefaultModeProperty(mode, "name_property"));
				}
				// The listener is installed in every non-throwing case, whichever branch set the
				// mode's properties.
				installMouseListener(mode, mouseModeListener);
				                   
				//By Default it is visible
				String visible = prop.getProperty(this.prefix+"."+String.valueOf(i)+MOUSEMODE_VISIBILE);
				// Boolean.parseBoolean treats any text other than "true" as false, so "no" hides
				// the mode as well; an absent key leaves the mode visible.
				if(visible!=null && !Boolean.parseBoolean(visible))
					setVisible( mode, false );
			}
			}
		}
		catch(Exception ex){
			// Only the message is logged, so the failing controller index is not recorded.
			logger.log (Level.WARNING, "Unable to install Mouse Controllers. " + ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Keys such as prefix.0.mode or prefix.count do not parse as a number and are ignored; the
	 * result is -1 when no numbered entry has a value.
	 */
	private int lastControllerIndex() {
		int last = -1;
		String base = this.prefix + ".";
		for (String key : prop.stringPropertyNames()) {
			if (!key.startsWith(base)) continue;
			String value = prop.getProperty(key);
			if (value == null || value.isEmpty()) continue;
			try {
				last = Math.max(last, Integer.parseInt(key.substring(base.length())));
			} catch (NumberFormatException e) {
				// not a controller entry
			}
		}
		return last;
	}
	
	/**
	 * Builds a new popup each time it is called, so mouseReleased can rebuild the menu after the
	 * modality changes.
	 */
	protected void createMouseMenu() {
		String allignment = prop.getProperty(this.prefix+".allignment", "VERTICAL");
		// The button binding read here is the same one that cineListener uses when it reads and
		// sets the mode.
		int binding = CvMouseControllerUtil.getMouseModeToApplyButton(prop);
		popUpMenu = CvMouseControllerUtil.getMouseModeMenu(this,allignment,binding);
		// The name lets other code find this popup among components.
		popUpMenu.setName("CvMouseControllerPopupMenu");
		//explicitly do NOT use a LookAndFeel popup
		popUpMenu.setUI(new BasicPopupMenuUI() );
		
		createMouseMenuActions(popUpMenu);
		
		popUpMenu.setOpaque(true);
	}
	
	
	/**
	 * Each count, class and checkbox key is first read with the ".modality" suffix and then
	 * without it; for modality "ct", MouseMenu.group.count.ct wins over MouseMenu.group.count.
	 */
	private void createMouseMenuActions(JPopupMenu popmenu ) {
		 		
		if(target!=null){
			// With no target the modality keeps its last value, so a menu built during init uses
			// the empty modality and only the unsuffixed keys apply.
			modality = CvUtils.getCurrentModality((Capable)target);
		}
		if(modality!=null)
			modality = modality.toLowerCase();
		
		String menuprefix = (this.appName!=null && this.appName.length()>0 ? this.appName+"." : "")+mouseMenuPrefix;
		
		try {
			// A missing group count skips the menu actions entirely; the popup then holds only
			// what CvMouseControllerUtil put in it.
			String mouseActionCountStirng = prop.getProperty(menuprefix+mouseMenuGroup+mouseMenuCount+"."+modality,prop.getProperty(menuprefix+mouseMenuGroup+mouseMenuCount));
			if(mouseActionCountStirng != null){				
				int groupCount = Integer.parseInt(mouseActionCountStirng);
                                Action act = null;
				
                                //clear the last mode list
                                actonList.clear();
                                subMenuActionList.clear();
				for(int i = 0; i < groupCount; i++){
					List<Action> list = new ArrayList<Action>();
					// A missing item count makes parseInt throw, which ends the build in the outer
					// catch; items already added stay in the menu.
					int count = Integer.parseInt(prop.getProperty(menuprefix+"."+String.valueOf(i)+mouseMenuCount+"."+modality,prop.getProperty(menuprefix+"."+String.valueOf(i)+mouseMenuCount)));
					// Each non-empty group is preceded by a separator, including the first group.
					if(count!=0)
						popmenu.addSeparator();						
					for(int j=0; j< count; j++){				
						// An item with its own count key becomes a submenu; an item without one is
						// a single action read from key i.j.
						String subCountStr = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+mouseMenuCount+"."+modality,prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+mouseMenuCount));
						if(subCountStr != null) {
							int subCount = Integer.parseInt(subCountStr);
							
							String templabel = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+mouseMenuLabel);
							//add support for I18N for menu labels
							String label = templabel; 
							// Labels are looked up as text keys, and the raw text is used when the
							// bundle has no such key.
							CvResourceBundle bundle = new CvResourceBundle();
							
							try {
								label = bundle.getString(templabel);
							}
							catch (Exception e) {
								//if it is not localized, just use the original value
								e.printStackTrace();								
							}
							JMenu menu = new JMenu(label);
							
							// The icon value is tried first as a named icon and then as a file
							// path; it is used only if that file exists.
							String iconprop = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+".icon");
							if(iconprop != null){
								Icon micon = null;
								Icon icon = CvUtils.getIcon(iconprop);
								if(icon!=null)
									micon=icon;
								else{
									File f = new File(iconprop);
									if(f.exists()){
										micon = new ImageIcon(iconprop);
									}
								}
								if(micon!=null)
								menu.setIcon(micon);
							}
							// Entry k becomes a nested submenu when i.j.k.count exists; otherwise
							// it is a single action read from key i.j.k.
							for( int k = 0; k < subCount; k++ ) {
								String subSubStr = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+mouseMenuCount+"."+modality,prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+mouseMenuCount));
								if(subSubStr != null){
									int subsubCount = Integer.parseInt(subSubStr);
									
									String tempsubMenuTitile = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+mouseMenuLabel);
									//add support for I18N for menu labels
									label = tempsubMenuTitile; 
									try {
										label = bundle.getString(tempsubMenuTitile);
									}
									catch (Exception e) {

									}
									JMenu subMenu = new JMenu(label);
									
									menu.add(subMenu);
									
									for(int l =0; l<subsubCount; l++){
										String str = menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k)+"."+String.valueOf(l);
										String classname = prop.getProperty(str);
										// Every action class needs a public no-argument
										// constructor, because it is created by reflection.
										Action a1 = (Action) CvUtils.getClass(classname).newInstance();
										String param = prop.getProperty(str+mouseMenuParam);
										// Command actions receive the comma-separated parameter
										// list; "a,b" becomes the two parameters a and b.
										if( (a1 instanceof CommandControl) && (param!=null)){
											CommandControl ctrl = (CommandControl)a1;
											String[] params = param.split(",");
											ctrl.setParams(params);
										}										

											// Any value of the checkbox key, even "false", makes
											// the item a checkbox item.
											String checkBox = prop.getProperty(str+mouseMenuCheckBox);
											JMenuItem item1 = null;

											if ( checkBox !=null ) {
												item1 = new JCheckBoxMenuItem(a1);
											}
											else{
												item1 = new JMenuItem(a1);
											}
											paramItem(item1, a1, str);
                                                                                       
												subMenu.add(item1);	 
                                                                                                subMenuActionList.add(a1);
                                                                                                popmenu.add(menu);
									}	                                    
								}else{
									String str = menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+String.valueOf(k);
									String classname = prop.getProperty(str);
									String param = prop.getProperty(str+mouseMenuParam);
                                                                        Action a1 = (Action) CvUtils.getClass(classname).newInstance();									
									if( (a1 instanceof CommandControl) && (param!=null)){
										CommandControl ctrl = (CommandControl)a1;
										String[] params = param.split(",");
										ctrl.setParams(params);
									}
										String checkBox = prop.getProperty(str+mouseMenuCheckBox);
										JMenuItem item = null;
										if ( checkBox !=null ) {
											item = new JCheckBoxMenuItem(a1);
										}
										else{
											item = new JMenuItem(a1);
										}									
										paramItem(item, a1, str);
										menu.add(item);
                                                                                                 subMenuActionList.add(a1);
                                                                                                 popmenu.add(menu);
								}
							}	
						}else{
							// The modality-specific class name, for example MouseMenu.0.1.ct,
							// replaces the plain MouseMenu.0.1 entry.
							String compnameeWithModality = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+"."+modality);
							String compNameWithoutOverride = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j));
							String compName1 = (compnameeWithModality!=null?compnameeWithModality:compNameWithoutOverride);
							Class compClsass1 = CvUtils.getClass( compName1 );
							act = (Action)compClsass1.newInstance();
					        
					        String checkBox = prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+mouseMenuCheckBox+"."+modality,prop.getProperty(menuprefix+"."+String.valueOf(i)+"."+String.valueOf(j)+mouseMenuCheckBox));
					        JMenuItem item = null;
							
							if ( checkBox !=null ) {
								item = new JCheckBoxMenuItem(act);
							}
							else{
								item = new JMenuItem(act);
							}
							popmenu.add(item);
					        // Only these top-level actions reach actonList, which
					        // updateCheckBoxMenu_ActionState and setEnableAction search first.
					        list.add(act);
						}											
					}	
					actonList.addAll(list);
			}			
	     }
		} 
		catch(Exception ex){
			// The stack trace and a warning are both written, and the menu stays partially built.
			ex.printStackTrace();
			logger.log (Level.WARNING, "Unable to install Mouse Actions. " + ex.getLocalizedMessage());                  
		}
    }
	
	/**
	 * A submenu item with a parameter shows its own label (key.label, a text key or the text) and
	 * gives the action its parameter again before each run, as the action consumes it.
	 */
	private void paramItem(JMenuItem item, Action a, String key) {
		// The label key is read without the modality suffix, so a submenu entry's label cannot
		// change per modality.
		String label = prop.getProperty(key + mouseMenuLabel);
		if (label != null) {
			try {
				label = CvUtils.getResourceBundle().getString(label);
			} catch (Exception e) {
				// not a text key: the text itself
			}
			item.setText(label);
		}
		// The parameter is read once when the menu is built, and the same values are set again on
		// every click.
		final String param = prop.getProperty(key + mouseMenuParam);
		if ((a instanceof CommandControl) && (param != null)) {
			final CommandControl ctrl = (CommandControl) a;
			// listeners added after the action run before it
			item.addActionListener(e -> ctrl.setParams(param.split(",")));
		}
	}

	@Override
	  public void setTarget(JComponent vc) {
		// A null target is ignored, so the previous target and its listeners stay in place.
		if(vc == null)
		  return;
		super.setTarget(vc);
		target = vc;
		
	    if(target != null){
	    	// Removing the listener before adding it keeps repeated calls with the same target
	    	// from registering it twice.
	    	target.removeAncestorListener(alistner);
	    	target.addAncestorListener(alistner);	    	
	    }
		setCapableToMouseActions();
	}
	
	/**
	 * When the target is added to a visible hierarchy, its Capable ancestor may exist only now, so
	 * the actions are wired again.
	 */
	private AncestorListener alistner = new AncestorListener(){
		public void ancestorAdded(AncestorEvent event){
			JComponent ancestor = event.getComponent();
			target = ancestor;
			setCapableToMouseActions();
		}
		public void ancestorMoved(AncestorEvent event){/* do nothing */}
		public void ancestorRemoved(AncestorEvent event){/* do nothing */}
	};

	/**
	 * The Capable is searched in this order: an XPscreen ancestor, then an XpCompositePort
	 * ancestor, then the target itself if it is a port; with none found, the actions keep their
	 * previous Capable.
	 */
	private void setCapableToMouseActions(){
		    Capable capable = (Capable)SwingUtilities.getAncestorOfClass( XPscreen.class, target );
			if(capable==null)
				capable = (Capable) SwingUtilities.getAncestorOfClass(XpCompositePort.class, target);
			if( capable==null&& (target instanceof XpCompositePort || target instanceof XpSingularPort))
				capable = (Capable)target;				
			if(capable!=null){
				for (int i=0; i < actonList.size(); i++){
					Action act = actonList.get(i);
					if(act instanceof PlasmaControl)
						((PlasmaControl)act).setCapable(capable);
				}
                                
                                int submenuActionCount = subMenuActionList.size();
                                for (int i=0; i < submenuActionCount; i++){
                                 Action act = subMenuActionList.get(i);    
                                 if(act instanceof PlasmaControl)
                                     ((PlasmaControl)act).setCapable(capable);
                                }
			  // Remove-then-add keeps a single cine registration on the Capable even when this
			  // method runs many times.
			  capable.removePropertyChangeListener( cineListener );
			  capable.addPropertyChangeListener(cineListener);
			}		
			// Paging is looked up separately, so it is wired even when no Capable was found.
			PagingCapable pcap = (PagingCapable) SwingUtilities.getAncestorOfClass( PagingCapable.class, target );
			if(pcap!=null){
              	pcap.removePropertyChangeListener("paging_property",paginglistener);
              	pcap.addPropertyChangeListener("paging_property", paginglistener);			
			}		
	}

	/**
	 * Each paging_property change enables or disables mode 1 to match the current paging state.
	 */
	private transient PropertyChangeListener paginglistener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
			PagingCapable pcap = (PagingCapable) SwingUtilities.getAncestorOfClass( PagingCapable.class, target );
			if(pcap!=null){
				boolean pagingFlag = pcap.isPagingOn();					
				setModeEnabled(1, pagingFlag );
			}		
        }
    };
	
    /**
     * During cine only the modes listed in MouseModesEnabledDuringCineOn may stay on the apply
     * button, and the previous mode returns when cine ends; without that key, cine events change
     * nothing.
     */
    PropertyChangeListener cineListener = new PropertyChangeListener() {
        // The mode on the apply button when cine was last turned on; it is restored when cine
        // turns off.
        private int prevMode = -1;
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equalsIgnoreCase("Cine")) {
                boolean isCineOn = (Boolean) evt.getNewValue();
                // Worked case: with the list "3,5" and mode 2 active, turning cine on saves 2 and
                // switches to DefaultMouseModeDuringCineOn (3 when that key is absent), and
                // turning cine off sets 2 again.
                String modesOnCine = prop.getProperty("MouseModesEnabledDuringCineOn");
                if(modesOnCine==null)
                    return;
                String[] modesOnDuringCine = modesOnCine.split(",");
                ArrayList<Integer> modesOnDrngCine = new ArrayList<Integer>();
                for (int i=0; i<modesOnDuringCine.length; i++)
                    modesOnDrngCine.add(Integer.valueOf(modesOnDuringCine[i].trim()));
                if(modesOnDrngCine.size()>0) {
                    if (isCineOn) {
                        // The mode is saved even when it is allowed during cine, so turning cine
                        // off then sets the same mode again.
                        prevMode =  getMouseMode( CvMouseControllerUtil.getMouseModeToApplyButton(prop));
                        if (!modesOnDrngCine.contains(prevMode))
                            setMouseMode(Integer.parseInt(prop.getProperty("DefaultMouseModeDuringCineOn", "3")), CvMouseControllerUtil.getMouseModeToApplyButton(prop));
                    }
                    else
                        setMouseMode(prevMode,CvMouseControllerUtil.getMouseModeToApplyButton(prop));
                }
            }
        }
    };	
    
	/**
	 * The popup entry is found by the mode's name_property, so a mode without a name has no menu
	 * entry to update.
	 */
	@Override
	public void setModeEnabled(int mode, boolean enable) {
	    super.setModeEnabled(mode, enable);
	    
	    String alignment = prop.getProperty(this.prefix+".allignment", "VERTICAL");	  
		CvMouseControllerUtil.setMouseModeEnable( popUpMenu, alignment, (String)getModeProperty( mode, "name_property" ),enable );
	}
	
	@Override
	public void setMouseMode(int mode, int binding) {
	    super.setMouseMode( mode, binding );
	}
	
	@Override
	public int getMouseMode(int binding ) {
		return super.getMouseMode( binding );
	}

	/**
	 * The popup opens only on the release of the configured display button, only without a
	 * preceding drag and only when the event is not consumed; the base handler runs in every case.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
	  // The display button is compared with the InputEvent BUTTON masks: 1024 for left, 2048 for
	  // middle and 4096 for right.
	  int displayBtn = CvMouseControllerUtil.getMouseMenuDisplayButton(prop); //  1024, 2048 or 4096
	  // a release an active annotation took (consumed) opens no menu
	  if ( ! mdrag && ! e.isConsumed() ) {
		  //DISPLAY MOUSE POPUP MENU
		  if (target instanceof Capable) {
			  String currentModality = CvUtils.getCurrentModality((Capable) target);
			  // A change of modality rebuilds the menu with the new modality's keys and gives the
			  // new actions the current Capable.
			  if (currentModality != null && !currentModality.equalsIgnoreCase(modality)) {
				  createMouseMenu();
				  setCapableToMouseActions();
				  modality = currentModality;
			  }
		  }
		  // Checkbox states are refreshed only in the right-button case.
		  if ((displayBtn == MouseEvent.BUTTON1_DOWN_MASK) && (SwingUtilities.isLeftMouseButton(e))) {
			  popUpMenu.show(e.getComponent(), e.getX(), e.getY());
		  } else if ((displayBtn == MouseEvent.BUTTON2_DOWN_MASK) && (SwingUtilities.isMiddleMouseButton(e))) {
			  popUpMenu.show(e.getComponent(), e.getX(), e.getY());
		  } else if ((displayBtn == MouseEvent.BUTTON3_DOWN_MASK) && (SwingUtilities.isRightMouseButton(e))) {
			  popUpMenu.show(e.getComponent(), e.getX(), e.getY());
			  updateCheckBoxMenu_ActionState();
		  }
	  }
	  super.mouseReleased(e);
	  
	  mdrag = false;
	}
	
	/**
	 * Loops through my mouse context menu to find all JCheckBoxMenuItem objects.
	 *  This object provides reference BaseAction whose state needs to be in sync with the menu(checkbox) item.
	 */
	private void updateCheckBoxMenu_ActionState(){
		// Only direct children of the popup are checked, so checkbox items inside submenus keep
		// their own state.
		int count = popUpMenu .getComponentCount();
		
		for( int i = 0; i < count; i++ ){
			Component comp = popUpMenu.getComponent(i);
			if ( comp instanceof JCheckBoxMenuItem ) {
				Action action = ((JCheckBoxMenuItem)comp).getAction();
				if ( action instanceof BaseAction ) {
					boolean isSel = ( ( BaseAction ) action ).isApplied();
					((JCheckBoxMenuItem)comp).setSelected( isSel );
				}
			}
			
		}
				
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		// The flag makes the next mouseReleased skip the popup, which keeps a drag from opening
		// the menu.
		this.mdrag = true;
	    super.mouseDragged(e);
	}
	
	/**
	 * After dispose the popup field is null and both action lists are empty, so the menu can no
	 * longer be shown.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if(popUpMenu != null)
			popUpMenu.removeAll();
		popUpMenu = null;
		if(actonList != null)
          actonList.clear();
		if(subMenuActionList != null)
                 subMenuActionList.clear();
	}

	/**
	 * The top-level actions are searched first, and the submenu actions only when none matches; in
	 * each case only the first matching action changes.
	 */
	public void setEnableAction( boolean enable, String action ) {
		boolean found = false;
		
		for( Action a : this.actonList ) {
			if( !(a instanceof AbstractAction )  ) {
				continue;
			}
			AbstractAction aa = (AbstractAction )a;
			
			if( isMatchAction( aa, action ) ) {
				aa.setEnabled( enable );
				found = true;
				break;
			}
		}
		
		if( !found ) {
			for (Action a : this.subMenuActionList) {
				if (!(a instanceof AbstractAction)) continue;
				AbstractAction aa = (AbstractAction) a;

				if (isMatchAction(aa, action)) {
					aa.setEnabled(enable);
					break;
				}
			}
		}
	}
	
	private boolean isMatchAction( AbstractAction aa, String action ) {
		// A match is the action's NAME value (the "Name" key), its full class name or its simple
		// class name, so the simple name "ZoomAction" also matches a class in any package.
		if( aa.getValue("Name").equals( action ) ||
			aa.getClass().getName().equals( action ) ||
			aa.getClass().getSimpleName().equals( action ) ) {
			return true;
		}
		return false;
	}
	
}
