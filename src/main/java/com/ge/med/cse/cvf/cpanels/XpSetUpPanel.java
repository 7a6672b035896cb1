/*
 * Builds a setup panel of tick boxes, one per action class named in the cvf.setup.default.actions
 * property, and uses it to edit a per-application favourites list for a hover menu. Setting the
 * capable target resolves an application name, loads that application's east, west and center
 * controls from properties into per-name maps, loads the saved favourites, ticks the matching
 * boxes and rebuilds the hover menu on the port's overlay. Apply saves the ticked class names and
 * rebuilds the menu. Cancel re-ticks the boxes from the loaded data. The maps and favourites list
 * must be loaded before setSelection or a rebuild reads them.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.ui.XpHoverMenuPanel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.ui.FadeAwayOverLay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * @exe.Add comment: This panel is used for setup tools panel driven by
 *          cvf.setup.default.actions property.
 * @exe.Apply button: Allows you to apply checked selected setup tools in My
 *          Favorite Hovermenu Panel menu.
 * @exe.Cancel: Allows you to cancel at any time.
 * 
 * 
 */
public class XpSetUpPanel extends XPcaPanel implements PlasmaControl {
    /**
     * Target size for getScaledIcon, so every scaled tool icon is drawn at 24 by 24 pixels.
     */
    private static final Dimension iconSize = new Dimension(24, 24);

    /**
     * Action instances made by getAction, keyed by trimmed class name, so each listed class is
     * instantiated once per panel.
     */
    private HashMap<String, Object> actionCache = new LinkedHashMap<String, Object>();
    /**
     * One box per setup tool that got both a label and an icon. Each box's name is its class-name
     * key, which is matched against action class names when ticking and joined into the saved
     * favourites string.
     */
    private ArrayList<JCheckBox> checkBoxList = new ArrayList<JCheckBox>();
    private JButton applybtn = new JButton(CvUtils.getResourceBundle().getString("XP_APPLY_BUTTON"));
    private JButton cancelbtn = new JButton(CvUtils.getResourceBundle().getString("XP_BUT_CANCEL"));
    
    /**
     * The property key is an optional "<app>." prefix, then one of these region prefixes, then an
     * index counted from 0, for example "cvf.hovermenu.ctrl.west.0".
     */
    private static final String HOVERMENU_EAST_CTRL   = "cvf.hovermenu.ctrl.east.";
    private static final String HOVERMENU_WEST_CTRL   = "cvf.hovermenu.ctrl.west.";
    private static final String HOVERMENU_CENTER_CTRL = "cvf.hovermenu.ctrl.center.";
   
    /**
     * Working lists for the current application, replaced with new lists on each
     * readAppSpecificcontrols call and reassigned from the maps in setSelection and the rebuild.
     */
    private ArrayList<BaseAction> appspecificeastctrl = null;
    private ArrayList<BaseAction> appspecificwestctrl = null;
    private ArrayList<BaseAction> appspecificcenterctrl = null;
    /**
     * Actions built from the saved favourites. The list is null until readUserPreferenceControls
     * first runs, and setSelection and the rebuild call size() on it.
     */
    private ArrayList<BaseAction> userPreferencectrls = null;
    /**
     * Maps from application name, or "default" for a blank name, to that region's action list.
     * Entries exist only for applications already read.
     */
    private HashMap appspecificeastctrlMap = new HashMap();
    private HashMap appspecificwsetctrlMap = new HashMap();
    private HashMap appspecificcenterctrlMap = new HashMap();
    /**
     * Target set by setCapable or setScreen. Its type decides where the application name and the
     * overlay come from: a BaseScreen's selected port, or the component itself.
     */
    private Capable cap = null;
    
    /**
     * Used when the MaxNoOfControls property is missing or is not an integer.
     */
    private static final int HOVER_MENU_MAX_LIMIT = 5;
    /**
     * A region takes part only when its property is non-null and is not "fixed" in any letter
     * case.
     */
    private String hovemenueastcontrols = CvPropertiesManager.getProperty("hovermenu.eastcontrols");
    private String hovermenuwestcontrols = CvPropertiesManager.getProperty("hovermenu.westcontrols");
    private String hovermenucentercontrols = CvPropertiesManager.getProperty("hovermenu.centercontrols");
    private String maxnoofcontrols = CvPropertiesManager.getProperty("hovermenu.MaxNoOfControls"); 
    /**
     * Last ComponentSelection value handled by vpListener. Starting at -1 means the first event
     * with any other index triggers a refresh.
     */
    private int selectionindex = -1;
    
    public XpSetUpPanel() {
        this.setIcon(CvUtils.getIcon("XP_SETTINGS_ICON"));
        initUI();
    }

    
    private void initUI() {
        setTitle(CvUtils.getResourceBundle().getString("SetUP_Tools"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel panel = new JPanel();
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // An empty property yields one empty key, which getAction turns into null, so no box is
        // made. Keys are not trimmed here, and each key becomes the box name as written.
        String[] setuptools = CvPropertiesManager.getProperty("cvf.setup.default.actions", "").split(",");
        
        JPanel buttonpanel = new JPanel();
        buttonpanel.add(applybtn);
        applybtn.setName("Setup_tool_Add");
        buttonpanel.add(cancelbtn);
        
        for (String key : setuptools) {
            JCheckBox box = null;
            // Instantiated by reflection. A class that is not an Action leaves the box null, and
            // the key is skipped below.
            Object obj = getAction(key);
            if (obj instanceof Action) {
                try {
                    Object name = ((Action) obj).getValue(Action.SHORT_DESCRIPTION);
                    // Prefers the tooltip text as the label. For keys containing
                    // XpDisplayNormalAction or XpResetAllAction, or a blank tooltip, the action
                    // NAME is used instead. If both are blank, no box is made.
                    if ((name != null) && (!name.toString().trim().equals("")) && !(key.contains("XpDisplayNormalAction")) && (!key.contains("XpResetAllAction")))
                        box = new JCheckBox(name.toString());
                    else if ((((Action) obj).getValue(Action.NAME) != null) && (!((Action) obj).getValue(Action.NAME).toString().trim().equals(""))) {
                        Object shot_description = ((Action) obj).getValue(Action.NAME);
                        box = new JCheckBox(shot_description.toString());
                    }
                    else
                        System.err.println("!!!!!!!!!!!!!!!!!!! Action : No name for setup tools: " + key);
                } catch (Exception e) {
                    // A failure while reading the label leaves box null, so the tool is skipped.
                    System.err.println("!!!!!!!!!!!!!!Failed to get tool tip text : " + key);
                }
                
                if (box == null) {
                	continue;
                }
                
                // ImageIcons are scaled to 24 by 24, except for XpHorizontalTickAction, which
                // keeps its own size. A null icon drops the tool. Any other icon type keeps the
                // box with no icon.
                Object dsIcon = ((Action) obj).getValue(Action.SMALL_ICON);
                if (dsIcon instanceof ImageIcon) {
                    Icon icon = null;
                    if (key.contains("XpHorizontalTickAction")) {
                        icon = (ImageIcon) dsIcon;
                    }
                    else {
                        icon = getScaledIcon(dsIcon);
                    }
                    if (icon != null) {
                        box.setIcon(icon);
                    }
                    else {
                        box.setIcon((ImageIcon) dsIcon);
                    }
                } else if (dsIcon == null) {
                    System.err.println("!!!!!!!!!!!!!!Failed to get icon, skipping from available setupstools: " + key);
                    continue;
                }
            }//End of if
            // Only boxes that passed the label and icon checks reach the list, in the order of the
            // property.
            if (box != null) {
            	box.setName(key);
            	checkBoxList.add(box);
            }
            
            
        }
        
        // Moves each box's text and icon onto a JLabel beside it, so the box shows only the tick
        // mark. The label is a separate component in a left-aligned row.
        for (int i=0; i< checkBoxList.size();i++) {
        	JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        	p.setName("CheckBoxPanel");
        	JCheckBox box = checkBoxList.get(i);
        	String displayStr = box.getText();
        	Icon icon = box.getIcon();
        	box.setIcon(null);
        	box.setText("");
        	JLabel lab = new JLabel("  "+displayStr,icon, SwingConstants.LEFT);
        	box.setBorderPainted(false);
        	
        	p.add(box);
        	p.add(lab);
        	
        	panel.add(p);
        }

        // Scrolls when there are more tools than fit the 300 by 150 preferred area. The Apply and
        // Cancel buttons sit below it and do not scroll.
        JScrollPane sp = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setPreferredSize(new Dimension(300, 150));
        
        add(sp);
        add(buttonpanel);
        
        // Listeners are added once, here, at construction.
        addActionListeners();
        
       
    }
    
    /**
     * Refreshes both the boxes and the hover menu for the current target. With cap null, nothing
     * happens. With a BaseScreen that has no selected port, the call only logs. A target that is
     * neither a BaseScreen nor a JComponent loads nothing and rebuilds nothing.
     */
    private void setUserPreference(){
    	   	
    	XpHoverMenuPanel hoverMenuPanel =null;
    	String appName=null;
    	if (cap != null) {
    		if (cap instanceof BaseScreen) {
    			BaseScreen basescreen = (BaseScreen) cap;
    			JComponent comp = basescreen.getSelectedPort();
    			if (comp != null) {
    				// This client property names the application whose property keys and saved
    				// favourites are used. A missing value becomes "", which later maps to
    				// "default".
    				appName = (String) comp.getClientProperty("AppComponentName");
    				System.out.println("XpSetUpPanel.setUserPreference()"+appName);
    				if (appName == null) {
    					appName ="";
					}
    				// The order matters: setSelection reads the maps filled by the first call and
    				// the list filled by the second.
    				readAppSpecificcontrols(appName);
    				readUserPreferenceControls(appName);
    				setSelection(appName);
    				FadeAwayOverLay overLay = null;
    				// Takes the first XpHoverMenuPanel among the overlay's on-port components. If
    				// there is none, the menu is left untouched.
    				if (comp.getClientProperty("FadeAwayOverLay")!= null) {
    					overLay = (FadeAwayOverLay)comp.getClientProperty("FadeAwayOverLay");
    					Component [] overLayComponents = overLay.getOnPortComponents();
    					for (int i=0; i<overLayComponents.length; i++) {
    						if (overLayComponents[i] instanceof XpHoverMenuPanel) {
    							hoverMenuPanel = (XpHoverMenuPanel) overLayComponents[i];
    							break;
    						}
    					}
        			}
				} else {
					logger.log(Level.INFO,"The component is NULL");
				}
    		} else if (cap instanceof JComponent) {
    			JComponent comp = (JComponent) cap;
    			appName = (String) comp.getClientProperty("AppComponentName");
    			System.out.println("XpSetUpPanel.setUserPreference()"+appName);
				if (appName == null) {
					appName ="";
				}
    			readAppSpecificcontrols(appName);
    			readUserPreferenceControls(appName);
    			setSelection(appName);
    			FadeAwayOverLay overLay = null;
    			if (comp.getClientProperty("FadeAwayOverLay")!= null) {
    				overLay = (FadeAwayOverLay)comp.getClientProperty("FadeAwayOverLay");
    				Component [] overLayComponents = overLay.getOnPortComponents();
    				for (int i=0; i<overLayComponents.length; i++) {
    					if (overLayComponents[i] instanceof XpHoverMenuPanel) {
    						hoverMenuPanel = (XpHoverMenuPanel) overLayComponents[i];
    						break;
    					}
    				}
    			}   			
    		}    
 			// The menu is rebuilt only when an overlay supplied a hover menu panel.
 			if (hoverMenuPanel != null)
 				CreateHoverMenuPanelwithuserPreference(hoverMenuPanel,appName);
   	}  	
  }
    
    /**
     * Recomputes the ticks from loaded data, discarding unsaved clicks. It needs
     * readUserPreferenceControls and readAppSpecificcontrols to have run for this name first.
     */
    private void setSelection(String appName){
    	JCheckBox box;
    	int maxnumberofhovermenucontrols = HOVER_MENU_MAX_LIMIT;
		// The favourites count is fixed here and is not increased in this method.
		int noofhovermenucontrols =  userPreferencectrls.size();
		try{
			// A non-numeric or missing property keeps the limit at 5.
			maxnumberofhovermenucontrols = Integer.parseInt(maxnoofcontrols);
		}catch(Exception e){}

		// A blank name maps to "default", the same key readAppSpecificcontrols uses for the
		// unprefixed properties.
		if(appName==null || appName.equals("")){
			appName="default";
		}
		
    	//Reset all the selections.
    	for(int j=0; j< checkBoxList.size(); j++){ 
    		// Clears every box first, so a box stays ticked only if a rule below ticks it again.
    		box = checkBoxList.get(j);
    		box.setSelected(false);
        }   	
    	
    	
    	// A box is ticked when any favourite action's class name equals the box name. The break
    	// stops at the first match.
    	for(int j=0; j< checkBoxList.size(); j++){ 
    		for(int i=0; i< userPreferencectrls.size();i++){
    			box = checkBoxList.get(j);
    			if(box.getName().equals(userPreferencectrls.get(i).getClass().getName()))
    			{
    				box.setSelected(true);
    				break;
    			}
    		}
    	}    	
    	if(hovermenuwestcontrols!=null && !hovermenuwestcontrols.equalsIgnoreCase("fixed")){

			// The map holds only application names already loaded by readAppSpecificcontrols. A
			// missing entry gives null here, and the loop below then selects nothing.
			appspecificwestctrl = (ArrayList<BaseAction>)appspecificwsetctrlMap.get(appName);
			//Select the controls
			for(int j=0; j< checkBoxList.size(); j++){ 
				// West ticks are gated by the unchanging favourites count. With a limit of 5 and 5
				// favourites, no west control is ticked. With 4 favourites, every west control is
				// ticked.
				for(int i=0; appspecificwestctrl != null && i< appspecificwestctrl.size() && noofhovermenucontrols < maxnumberofhovermenucontrols ; i++){
					box = checkBoxList.get(j);
					if(box.getName().equals(appspecificwestctrl.get(i).getClass().getName()))
        			{
        				box.setSelected(true);
        				break;
        			}
				}
			}
     	}
    	// East and center ticks have no count limit, unlike west.
    	if(hovemenueastcontrols!=null && !hovemenueastcontrols.equalsIgnoreCase("fixed")){
			appspecificeastctrl = (ArrayList<BaseAction>)appspecificeastctrlMap.get(appName);
			for(int j=0; j< checkBoxList.size(); j++){ 
				for(int i=0; appspecificeastctrl != null && i< appspecificeastctrl.size(); i++){
					box = checkBoxList.get(j);
					if(box.getName().equals(appspecificeastctrl.get(i).getClass().getName()))
        			{
        				box.setSelected(true);
        				break;
        			}
				}
			}
	   }
    	if(hovermenucentercontrols!=null && !hovermenucentercontrols.equalsIgnoreCase("fixed")){
			 appspecificcenterctrl = (ArrayList<BaseAction>)appspecificcenterctrlMap.get(appName);
			 for(int j=0; j< checkBoxList.size(); j++){
					 // The center list is checked for null, so a missing center entry leaves
					 // the boxes unchanged instead of throwing.
					 for(int i=0; appspecificcenterctrl != null && i< appspecificcenterctrl.size(); i++){
						 box = checkBoxList.get(j);
						 if(box.getName().equals(appspecificcenterctrl.get(i).getClass().getName()))
						 {
							 box.setSelected(true);
							 break;
						 }
					 }
			 }
	   }   	
    }
    
    
    /**
     * Rebuilds only the first non-fixed region, checked in the order west, east, center. The
     * favourites are reloaded first, so a rebuild after Apply shows what was just saved. All
     * favourites go in first with no limit. Then region controls not already among the favourites
     * are added until the count reaches the limit.
     */
    private void CreateHoverMenuPanelwithuserPreference(XpHoverMenuPanel hoverMenuPanel, String AppName){
    	//MyFavorite
    	readUserPreferenceControls(AppName);
    	BaseAction action;
    	JPanel hovermenuwestControlpanel;
    	JPanel hovermenucenterControlpanel;
    	JPanel hovermenueastControlpanel;

    	//Hovermenu controls which can come
    	int maxnumberofhovermenucontrols = HOVER_MENU_MAX_LIMIT;
		// The count starts at the number of favourites, so favourites alone can meet or pass the
		// limit and block every region control.
		int noofhovermenucontrols =  userPreferencectrls.size();
		try{
			maxnumberofhovermenucontrols = Integer.parseInt(maxnoofcontrols);
		}catch(Exception e){}

		if(AppName==null || AppName.equals("")){
			AppName="default";
		}
	
    	//If user set his first check is whether west panel is fixed or not.	
    	if(hovermenuwestcontrols!=null && !hovermenuwestcontrols.equalsIgnoreCase("fixed")){
    		hovermenuwestControlpanel = new JPanel();
    		//UserPreference.
			for(int i=0; i < userPreferencectrls.size(); i++){
				// Each action gets the current target before its control is made.
				action = userPreferencectrls.get(i);
				action.setCapable(cap);
				hoverMenuPanel.createAndAddCtrlsToPanel(hovermenuwestControlpanel,action);
		 	} 
			//User preference.

			appspecificwestctrl = (ArrayList<BaseAction>)appspecificwsetctrlMap.get(AppName);
			// Example with a limit of 5, three favourites, and west list A, B, C, D where B is a
			// favourite: A is added (count 4), B is skipped as already present, C is added (count
			// 5), and D is never reached.
			for(int i=0; appspecificwestctrl != null && i < appspecificwestctrl.size() && noofhovermenucontrols < maxnumberofhovermenucontrols ; i++){
				action = appspecificwestctrl.get(i);
				action.setCapable(cap);
				boolean isalreadyavailable = false;
				for(int j=0; j < userPreferencectrls.size(); j++){
					BaseAction userspecificaction = userPreferencectrls.get(j);
					// Duplicates are detected by exact class equality, not by instance.
					if(userspecificaction.getClass().equals(action.getClass())){
						isalreadyavailable = true;
						break;
					}
				}
				if(!isalreadyavailable){
					noofhovermenucontrols++;
					hoverMenuPanel.createAndAddCtrlsToPanel(hovermenuwestControlpanel,action);
				}
			}
			// The new panel is handed to the hover menu under the region name "West".
			hoverMenuPanel.addPanelsToHoverMenu(hovermenuwestControlpanel, "West");    	
    	}
		//If user set his first check is whether east panel is fixed or not.
		else if(hovemenueastcontrols!=null && !hovemenueastcontrols.equalsIgnoreCase("fixed")){
			hovermenueastControlpanel = new JPanel();
			//UserPreference.
			for(int i=0; i < userPreferencectrls.size(); i++){
				action = userPreferencectrls.get(i);
				action.setCapable(cap);
				hoverMenuPanel.createAndAddCtrlsToPanel(hovermenueastControlpanel,action);
			} 
		//User preference.

			appspecificeastctrl = (ArrayList<BaseAction>)appspecificeastctrlMap.get(AppName);

			for(int i=0; appspecificeastctrl != null && i < appspecificeastctrl.size() && noofhovermenucontrols < maxnumberofhovermenucontrols ; i++){
				action = appspecificeastctrl.get(i);
				action.setCapable(cap);
				boolean isalreadyavailable = false;
				for(int j=0; j < userPreferencectrls.size(); j++){
					BaseAction userspecificaction = userPreferencectrls.get(j);
					if(userspecificaction.getClass().equals(action.getClass())){
						isalreadyavailable = true;
						break;
					}
				}
				if(!isalreadyavailable){
					noofhovermenucontrols++;
					hoverMenuPanel.createAndAddCtrlsToPanel(hovermenueastControlpanel,action);
				}
			}
			// Same steps as the west branch, placed under "East".
			hoverMenuPanel.addPanelsToHoverMenu(hovermenueastControlpanel, "East");
		}
		else if(hovermenucentercontrols!=null && !hovermenucentercontrols.equalsIgnoreCase("fixed")){
			hovermenucenterControlpanel = new JPanel();
			
			//UserPreference.
			for(int i=0; i < userPreferencectrls.size(); i++){
				action = userPreferencectrls.get(i);
				action.setCapable(cap);
				hoverMenuPanel.createAndAddCtrlsToPanel(hovermenucenterControlpanel,action);
			} 
		//User preference.

			appspecificcenterctrl = (ArrayList<BaseAction>)appspecificcenterctrlMap.get(AppName);

			for(int i=0; appspecificcenterctrl != null && i < appspecificcenterctrl.size() && noofhovermenucontrols < maxnumberofhovermenucontrols ; i++){
				action = appspecificcenterctrl.get(i);
				action.setCapable(cap);
				boolean isalreadyavailable = false;
				for(int j=0; j < userPreferencectrls.size(); j++){
					BaseAction userspecificaction = userPreferencectrls.get(j);
					if(userspecificaction.getClass().equals(action.getClass())){
						isalreadyavailable = true;
						break;
					}
				}
				if(!isalreadyavailable){
					noofhovermenucontrols++;
					hoverMenuPanel.createAndAddCtrlsToPanel(hovermenucenterControlpanel,action);
				}
			}
			// Same steps as the west branch, placed under "Center".
			hoverMenuPanel.addPanelsToHoverMenu(hovermenucenterControlpanel, "Center");
		}
    }
    
    /**
     * Loads the region controls for one application from the global properties. A non-blank name
     * becomes the key prefix "name.". A blank or null name uses the unprefixed keys and the
     * "default" map entry.
     */
    private void readAppSpecificcontrols(String AppName){
    	int eastCtrlCnt=0;
		int westCtrlCnt=0;
		int centerCtrlCnt=0;
    	if(AppName!=null && !AppName.trim().equals("")){
			AppName = AppName+".";
		}else{
			AppName = "";
		}	
    	Properties prop  = CvPropertiesManager.getProperties();
		Set<Object> allKeys = prop.keySet();
		for(Object key : allKeys){
			// Counts the keys for each region. The count is later used as the index range, so
			// indices must run without gaps from 0. With keys .0 and .2, the count is 2, so .0 and
			// .1 are read and .2 never is.
			if(key.toString().startsWith(AppName+HOVERMENU_EAST_CTRL)){
				eastCtrlCnt++;
			}else if(key.toString().startsWith(AppName+HOVERMENU_WEST_CTRL)){
				westCtrlCnt++;
			}else if(key.toString().startsWith(AppName+HOVERMENU_CENTER_CTRL)){
				centerCtrlCnt++;
			}
		}
		 // New lists on each call, so earlier map entries keep their own lists.
		 appspecificeastctrl = new ArrayList<BaseAction>();
		 appspecificwestctrl = new ArrayList<BaseAction>();
		 appspecificcenterctrl = new ArrayList<BaseAction>();
		 
		 if(hovemenueastcontrols!=null && !hovemenueastcontrols.equalsIgnoreCase("fixed")){
			 // With no east keys the east list stays empty and is still stored, and west and
			 // center are loaded as usual.
			 if(eastCtrlCnt>0)
				addcontrolsToarrayList(prop,eastCtrlCnt,AppName+HOVERMENU_EAST_CTRL,appspecificeastctrl);
			 if(AppName!=null && !AppName.trim().equals("")){
				 // Strips the trailing dot added above, so the map key is the plain application
				 // name.
				 appspecificeastctrlMap.put(AppName.substring(0, AppName.lastIndexOf(".")),appspecificeastctrl);
			 }else{
				 appspecificeastctrlMap.put("default",appspecificeastctrl);
			 }
		 } 
		if(hovermenuwestcontrols!=null && !hovermenuwestcontrols.equalsIgnoreCase("fixed")){
			if(westCtrlCnt>0)
				addcontrolsToarrayList(prop,westCtrlCnt,AppName+HOVERMENU_WEST_CTRL,appspecificwestctrl);
			if(AppName!=null && !AppName.trim().equals("")){
				appspecificwsetctrlMap.put(AppName.substring(0, AppName.lastIndexOf(".")),appspecificwestctrl);
			}else{
				appspecificwsetctrlMap.put("default",appspecificwestctrl);
			}
		}	
		
		if(hovermenucentercontrols!=null && !hovermenucentercontrols.equalsIgnoreCase("fixed")){
			// Called even with a count of 0, in which case the loop adds nothing and an empty list
			// is stored.
			addcontrolsToarrayList(prop,centerCtrlCnt,AppName+HOVERMENU_CENTER_CTRL,appspecificcenterctrl);
			if(AppName!=null && !AppName.trim().equals("")){
				appspecificcenterctrlMap.put(AppName.substring(0, AppName.lastIndexOf(".")),appspecificcenterctrl);
			}else{
				appspecificcenterctrlMap.put("default",appspecificcenterctrl);
			}
		}
    }
    
    /**
     * Rebuilds the favourites list from the saved comma-separated class names for this
     * application. Entries are trimmed and blank ones skipped. Each entry gets a new no-argument
     * instance.
     */
    private void readUserPreferenceControls(String Appname){
    	userPreferencectrls = new ArrayList<BaseAction>();
    	String myfavoritehovermenu = XPDisplayPrefsUtils.getMyFavoriteHoverMenu(Appname);
    	String [] favoriteMenus = myfavoritehovermenu.split(",");
    	for(int i= 0; i< favoriteMenus.length;i++){
    		String actionclass = favoriteMenus[i].trim();
    		if(!actionclass.equals("")){
	    		try{			
	    			Class clazz = CvUtils.getClass(actionclass);
	    			Object instance = clazz.newInstance();
	    			BaseAction action = (BaseAction)instance;
	    			userPreferencectrls.add(action);
	    		}catch (Exception e) {
	    			e.printStackTrace();
				}
    		}
    	}//End of For
    }
    
    
    /**
     * Reads keys locProp+0 up to locProp+(count-1), instantiates each class and appends it. A
     * failing entry is printed and skipped.
     */
    private void addcontrolsToarrayList(Properties prop,int count,String locProp,ArrayList list){
    	
    	
   	 for(int i=0;i<count;i++){
   		 String actionclass = prop.getProperty(locProp+ i);
   		 
   		 try{			
   			Class clazz = CvUtils.getClass(actionclass);
   			Object instance = clazz.newInstance();
   			BaseAction action = (BaseAction)instance;
   				
   			list.add(action);
   		 }catch (Exception e) {
   			e.printStackTrace();
   		 }
   	 }
      
    }
    
 private void addActionListeners(){
    // Apply: counts the ticked boxes against the limit, saves their names as the favourites
    // string, then rebuilds the hover menu.
    applybtn.addActionListener(new ActionListener(){
    public void actionPerformed(ActionEvent e ){
    			
    			// The same default and property parsing as setSelection, so all three places apply
    			// the same limit.
    			int maxnumberofhovermenucontrols = HOVER_MENU_MAX_LIMIT;
    			int noofhovermenucontrolsselected = 0;
    			String appName ="";
    			if (cap instanceof BaseScreen) {
        			BaseScreen basescreen = (BaseScreen) cap;
        			JComponent comp = basescreen.getSelectedPort();
        			 // With no selected port there is nothing to apply, as in
        			 // setUserPreference, which tests the port for null first.
        			 if (comp == null)
        				 return;
        			 appName = (String) comp.getClientProperty("AppComponentName");
        		} else if (cap instanceof JComponent) {
            			JComponent comp = (JComponent) cap;
            			appName = (String) comp.getClientProperty("AppComponentName");
    			}
          		try{
        			 maxnumberofhovermenucontrols = Integer.parseInt(maxnoofcontrols);}catch(Exception ex){}
   		
    				JCheckBox box;
    				String myfavoritehovermenu="";
    				for(int i=0; i< checkBoxList.size(); i++){
    					box = checkBoxList.get(i);
    					if(box.isSelected()){
    							noofhovermenucontrolsselected++;
    							// Names are joined in box order with a trailing comma. For
    							// example, ticking A and C gives "A,C,".
    							myfavoritehovermenu = myfavoritehovermenu+box.getName()+",";
    					}
     					// The check runs on every box once the count passes the limit, so the
     					// dialog appears as soon as the count goes over it.
     					if(noofhovermenucontrolsselected>maxnumberofhovermenucontrols){
	    							Component comp = null;
	    							if (cap instanceof BaseScreen) {
	    								comp = (BaseScreen)comp;
	    							}
	    			
	    							int output =JOptionPane.showOptionDialog(comp,
	    															 CvUtils.getResourceBundle().getString("MY_TOOLS_EXCEEDED")+ maxnumberofhovermenucontrols,
	    															 CvUtils.getResourceBundle().getString("SetUP_Tools"),
	    													 JOptionPane.OK_OPTION,
	    													 JOptionPane.INFORMATION_MESSAGE,
	    													 null, // do not use a custom Icon
	    													 new String[]{CvUtils.getResourceBundle().getString("XP_BUT_OK")}, // the titles of buttons
	    													 "default");//Ok Option
  					 		
	    							// The dialog has one button, at index 0. Choosing it restores
	    							// the ticks from loaded data and returns without saving
	    							// anything.
	    							if(output==0){
	    								setSelection(appName);
	    								return;
	    							}
     						}
    				}//For all check box list
    				// Drops the final comma, so "A,C," becomes "A,C". With nothing ticked, an
    				// empty string is saved.
    				if(myfavoritehovermenu.contains(",")){
    					myfavoritehovermenu = myfavoritehovermenu.substring(0, myfavoritehovermenu.lastIndexOf(","));
    				}
    				XpHoverMenuPanel hoverMenuPanel =null;
    				if (cap instanceof BaseScreen) {
    		   			BaseScreen basescreen = (BaseScreen) cap;
    		   			JComponent comp = basescreen.getSelectedPort();

    		   			// Saved before the menu lookup, so the favourites are stored even when no
    		   			// hover menu panel is found.
    		   			XPDisplayPrefsUtils.saveMyfavoriteHovermenuPanels(appName,myfavoritehovermenu);
    		   			FadeAwayOverLay overLay = null;
    		   			if (comp.getClientProperty("FadeAwayOverLay")!= null) {
    		   				overLay = (FadeAwayOverLay)comp.getClientProperty("FadeAwayOverLay");
    		   				Component [] overLayComponents = overLay.getOnPortComponents();
    		   				// Only the first overlay component is considered here.
    		   				if (overLayComponents.length > 0 && overLayComponents[0] instanceof XpHoverMenuPanel) {
    		   					// Unlike setUserPreference, only index 0 of the overlay components
    		   					// is taken here.
    		   					hoverMenuPanel = (XpHoverMenuPanel) overLayComponents[0];
    		   				}
    		   			}
    				} else if (cap instanceof JComponent) {
    					JComponent comp = (JComponent) cap;
    					XPDisplayPrefsUtils.saveMyfavoriteHovermenuPanels(appName,myfavoritehovermenu);
    					FadeAwayOverLay overLay = null;
    					if (comp.getClientProperty("FadeAwayOverLay")!= null) {
    						overLay = (FadeAwayOverLay)comp.getClientProperty("FadeAwayOverLay");
    						Component [] overLayComponents = overLay.getOnPortComponents();
    						// Only the first overlay component is considered here.
    						if (overLayComponents.length > 0 && overLayComponents[0] instanceof XpHoverMenuPanel) {
    							hoverMenuPanel = (XpHoverMenuPanel) overLayComponents[0];
    						}
    					}
    		   			
    		   		}
    				// The rebuild reloads the favourites from the data saved just above.
    				if(hoverMenuPanel!=null){
    					CreateHoverMenuPanelwithuserPreference(hoverMenuPanel,appName);
    				}
    			}//End of ActionPerformed
    		});//End of Apply button.
   
       	// Cancel discards unsaved ticks by recomputing them from the loaded favourites and maps.
       	// It returns early when a BaseScreen has no selected port.
       	cancelbtn.addActionListener(new ActionListener(){
    			public void actionPerformed(ActionEvent e ){
    				String appName="";
     				if (cap instanceof BaseScreen) {
		   			BaseScreen basescreen = (BaseScreen) cap;
		   			JComponent comp = basescreen.getSelectedPort();
		   			if (comp == null)
		   				return;
		   			 appName = (String) comp.getClientProperty("AppComponentName");
		   		} else if (cap instanceof JComponent) {
		   			JComponent comp = (JComponent) cap;
		   			appName = (String) comp.getClientProperty("AppComponentName");
				}
     			   				   				
    				setSelection(appName);
    			}
       	});
    		
 }
 /**
  * Returns null for a null or empty key, or when instantiation fails. Failures are printed and not
  * cached, so a later call tries again.
  */
 private Object getAction(String actionKey) {
        
        if ((actionKey == null) || (actionKey.equals(""))) {
            return null;
        }

        if (actionCache.containsKey(actionKey.trim())) {
            return actionCache.get(actionKey);
        }

        try {
            Object action = (CvUtils.getClass(actionKey.trim())).newInstance();
            actionCache.put(actionKey.trim(), action);
            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * An ImageIcon with an image becomes a new icon smoothly scaled to iconSize. An ImageIcon
     * without an image, or any other Icon, is returned unchanged. Anything else gives null.
     */
    private Icon getScaledIcon(Object icon) {
        Icon ic = null;
        if (icon instanceof ImageIcon) {
            Image img = ((ImageIcon) icon).getImage();
            if (img != null) {
                ic = new ImageIcon(img.getScaledInstance(iconSize.width, iconSize.height, Image.SCALE_SMOOTH));
                return ic;
            } else
                return (ImageIcon) icon;
        } else if (icon instanceof Icon)
            return (Icon) icon;
        return ic;
    }

    public static void main(String[] args) {
        
    }

	/**
	 * Stores the target and refreshes the boxes and the hover menu for it at once.
	 */
	public void setCapable(Capable s) {
		cap = s;
		setUserPreference();
	}
	private static Logger logger = Logger.getLogger(XpSetUpPanel.class.getName());
	 /**
	  * The screen also serves as the capable target. A non-null screen gets the selection listener
	  * and an immediate refresh. A null screen only clears the target.
	  */
	 public void setScreen(XPscreen screen){
	    	super.setScreen(screen);
	    	this.cap = screen;
	    	
	    	if(screen!=null){
	    		screen.addPropertyChangeListener(vpListener);
	    		setUserPreference();
	    	}
	}
    
	   /**
	    * Reacts only to "ComponentSelection" events, and only when the new index differs from the
	    * last one handled. Repeated events for the same port therefore do not reload or rebuild.
	    */
	   private transient PropertyChangeListener vpListener = new PropertyChangeListener() {
		    	public void propertyChange(PropertyChangeEvent evt) {
		    		if (evt.getPropertyName().equals("ComponentSelection")) {// Interested in only this event.
		    			if (selectionindex != (Integer)evt.getNewValue()) {
		    				selectionindex = (Integer)evt.getNewValue();
		    				setUserPreference();
		    			}
		    		}
		    	}
		 };
		 
		
}
