package com.ge.med.cse.cvf.controls;

import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.mouseController.CustomCursor;
import com.ge.med.terra.xpv.mouseController.LeftMouseButtonController;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * Utility class for building mouse mode menus and keeping mouse modes
 * synchronized between several mouse mode capable components.
 */
public class CvMouseControllerUtil {

	//definitions for mouse menu mouse mode configuration
	public static final String mouseMenuControllerPrefix = "MouseMenu.Controller";
	public static final String LEFTBUTTON = "LEFTBUTTON";
	public static final String MIDDLEBUTTON = "MIDDLEBUTTON";
	public static final String RIGHTBUTTON = "RIGHTBUTTON";
	public static final String mouseControllerDisplayMenuButton = ".displaymenubtn";	//application property
	public static final String mouseControllerApplyButton = ".applybtn";	//application property

	public static final String mouseControllerLeftButtonDefault = ".leftbtn.default";
	public static final String mouseControllerMiddleButtonDefault = ".middlebtn.default";
	public static final String mouseControllerRightButtonDefault = ".rightbtn.default";
	public static final String mouseControllerRightCtrlButtonDefault = ".rightctrlbtn.default";
	public static final String MOUSECONTROLLER_LEFT_SHIFT_BUTTON_DEFAULT = ".leftshiftbtn.default";
	public static final String mouseControllerSystemSuffix = ".system";	//system default mode
	public static final String mouseControllerAWSuffix = ".aw";

	public static final String mouseMenuControllerAllignment = ".allignment";

	public static final String VERTICAL_ALLIGNMENT = "VERTICAL";	//ToolsBarMenu
	public static final String HORIZONTAL_ALLIGNMENT = "HORIZONTAL";	//MainMenu

	public static final int ICON_SIZE = 25;	
	
	/**
	 * Load default mouse mode property for some of the predefined mouse mode.
	 */
	public static void loadDefaultMouseModeProperty() {
		putDefaultModeProperty(0, "name_property", res.getString("MouseButtonController.SELECT"));
		putDefaultModeProperty(0, "icon_property", CvUtils.getIcon("XP_SELECT_MODE_ICON"));
		putDefaultModeProperty(0, "selected_icon_property", CvUtils.getIcon("XP_SELECT_MODE_ICON"));
		putDefaultModeProperty(0, "short_description_property", "Object Select Mode");
		putDefaultModeProperty(0, "cursor_property", java.awt.Cursor.getDefaultCursor());

		putDefaultModeProperty(1, "name_property", res.getString("MouseButtonController.PAGE"));
		putDefaultModeProperty(1, "icon_property", CvUtils.getIcon("XP_PAGE_MODE_ICON"));
		putDefaultModeProperty(1, "short_description_property", "Page Through Images");
		putDefaultModeProperty(1, "cursor_property", CustomCursor.PAGE_CURSOR);

		putDefaultModeProperty(2, "name_property", res.getString("MouseButtonController.PAN"));
		putDefaultModeProperty(2, "icon_property", CvUtils.getIcon("XP_PAN_MODE_ICON"));
		putDefaultModeProperty(2, "selected_icon_property", CvUtils.getIcon("XP_PAN_MODE_ICON"));
		putDefaultModeProperty(2, "short_description_property", "Pan/Roam Image");
		putDefaultModeProperty(2, "cursor_property", CustomCursor.PAN_CURSOR);
		
		putDefaultModeProperty(3, "name_property", res.getString("MouseButtonController.ZOOM"));
		putDefaultModeProperty(3, "icon_property", CvUtils.getIcon("XP_ZOOM_MODE_ICON"));
		putDefaultModeProperty(3, "selected_icon_property", CvUtils.getIcon("XP_ZOOM_MODE_ICON"));
		putDefaultModeProperty(3, "short_description_property", "Zoom");
		putDefaultModeProperty(3, "cursor_property", CustomCursor.ZOOM_CURSOR);

		putDefaultModeProperty(4, "name_property", res.getString("MouseButtonController.WINDOWING"));
		putDefaultModeProperty(4, "icon_property", CvUtils.getIcon("XP_WINDOWING_MODE_ICON"));
		putDefaultModeProperty(4, "selected_icon_property", CvUtils.getIcon("XP_WINDOWING_MODE_ICON"));
		putDefaultModeProperty(4, "short_description_property", "Window/Level Image");
		putDefaultModeProperty(4, "cursor_property", CustomCursor.WL_CURSOR);

        putDefaultModeProperty(5, "name_property", res.getString("MouseButtonController.ROTATE"));
        putDefaultModeProperty(5, "icon_property", new ImageIcon(LeftMouseButtonController.class.getResource("drag3dcubecorner1.gif")));
        putDefaultModeProperty(5, "selected_icon_property", new ImageIcon(LeftMouseButtonController.class.getResource("drag3dcubecorner1.gif")));
        putDefaultModeProperty(5, "short_description_property", "Rotate");
        putDefaultModeProperty(5, "cursor_property", CustomCursor.ROTATION_3D_CURSOR);

		putDefaultModeProperty(8, "name_property", res.getString("MouseButtonController.SELECT"));
		putDefaultModeProperty(8, "icon_property", new ImageIcon(LeftMouseButtonController.class.getResource("icocursorarrow_16_1.gif")));
		putDefaultModeProperty(8, "selected_icon_property", new ImageIcon(LeftMouseButtonController.class.getResource("icocursorarrow_16_3.gif")));
		putDefaultModeProperty(8, "short_description_property", "Shift 3D Cursor");
		putDefaultModeProperty(8, "cursor_property", java.awt.Cursor.getDefaultCursor());		
	}
	
    /**
     * One slot per mode index, so a mode passed to the getter or setter must be below
     * MouseModeController.MAX_CONTROLLER or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static Map[] modeProps = new Map[MouseModeController.MAX_CONTROLLER];
    
    private static ResourceBundle res =  CvUtils.getResourceBundle();
    
    /**
	 * Get default mouse mode property value.
	 *
     * @param mode mouse mode
     * @param property the property that will be associated to the <code>mode</code> 
     * @return mode default property value
	 */
    public static Object getDefaultModeProperty(int mode, String property) {
        if (modeProps[mode]!=null)
        	return modeProps[mode].get(property);
        return null;
    }
    
    /**
	 * Set default mouse mode property.
	 *
     * @param mode mouse mode
     * @param property the property that will be associated to the <code>mode</code> 
     * @param value mode default property value
	 */
    public static void putDefaultModeProperty(int mode, String property, Object value) {
        if (modeProps[mode]==null)
            modeProps[mode] = new HashMap();
        modeProps[mode].put(property, value);
    }

    /**
     * Get the mouse button intended for the Apply button.
     *
	 * @param prop Properties
     * @return button constant value
     */
    public static int getMouseModeToApplyButton(Properties prop) {
        // An unrecognised property value keeps this initial left-button mask.
        int mousePressAppplyButton = MouseEvent.BUTTON1_DOWN_MASK;
    	String mouseBtnApplyMode = prop.getProperty(mouseMenuControllerPrefix+mouseControllerApplyButton, "LEFTBUTTON");
        if (mouseBtnApplyMode.equals(LEFTBUTTON))
            mousePressAppplyButton = InputEvent.BUTTON1_DOWN_MASK;
        else if (mouseBtnApplyMode.equals(MIDDLEBUTTON))
            mousePressAppplyButton = InputEvent.BUTTON2_DOWN_MASK;
        else if (mouseBtnApplyMode.equals(RIGHTBUTTON))
            mousePressAppplyButton = InputEvent.BUTTON3_DOWN_MASK;
        return mousePressAppplyButton;
    }

     /**
     * Get the mouse button intended for the Display Mouse Mode Menu.
     *
	 * @param prop Properties
     * @return button constant value
      */
    public static int getMouseMenuDisplayButton(Properties prop) {
        // The right button is the default both when the key is absent and when its value matches
        // none of the three names.
        int mousePressDisplayButton = MouseEvent.BUTTON3_DOWN_MASK;
    	String mouseMenuDisplayBtn = prop.getProperty(mouseMenuControllerPrefix+mouseControllerDisplayMenuButton, "RIGHTBUTTON");
        if (mouseMenuDisplayBtn.equals(LEFTBUTTON))
            mousePressDisplayButton = InputEvent.BUTTON1_DOWN_MASK;
        else if (mouseMenuDisplayBtn.equals(MIDDLEBUTTON))
            mousePressDisplayButton = InputEvent.BUTTON2_DOWN_MASK;
        else if (mouseMenuDisplayBtn.equals(RIGHTBUTTON))
            mousePressDisplayButton = InputEvent.BUTTON3_DOWN_MASK;
        return mousePressDisplayButton;
    }    
   
    /**
     * Get the constants for associated default mouse button property.
     *
     * @param binding binding value
     * @return constants for the associated default mouse button property
     * @see #mouseControllerLeftButtonDefault
     * @see #mouseControllerMiddleButtonDefault
     * @see #mouseControllerRightButtonDefault
     */
    public static String getMouseButtonDefaultConstant(int binding) {
        // Any binding other than the five listed combinations returns null, and callers that
        // concatenate the result then build a key ending in "null".
        String defmodeConstant = null;
        switch (binding) {
				case MouseEvent.BUTTON1_DOWN_MASK:
					defmodeConstant = mouseControllerLeftButtonDefault;
					break;
				case MouseEvent.BUTTON2_DOWN_MASK:
					defmodeConstant = mouseControllerMiddleButtonDefault;
					break;
				case MouseEvent.BUTTON3_DOWN_MASK:
					defmodeConstant = mouseControllerRightButtonDefault;
					break;
				// Button and modifier masks are ORed, so only the exact combination matches; for
				// example, right button with both Ctrl and Shift falls through to null.
				case ( MouseEvent.BUTTON3_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK):
	                defmodeConstant = mouseControllerRightCtrlButtonDefault;
	                break;
                case ( MouseEvent.BUTTON1_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ):
                	defmodeConstant = MOUSECONTROLLER_LEFT_SHIFT_BUTTON_DEFAULT;
					break;
        }
        return defmodeConstant;
    }

    /**
     * Construct the mouse mode menu.
     * 
     * Note that mouse mode menu will reflect the current mode associated with
     * the mouse button for the current viewport.
     *
     * @param modeCapable MouseModeCapable
	 * @param allignment
     * @param binding binding value
     * @return JPopupMenu
     * @see #getMouseModeButtons(MouseModeCapable, String)
     */
	public static JPopupMenu getMouseModeMenu(final MouseModeCapable modeCapable, final String allignment, final int binding) {

		final JPopupMenu popUpMenu = new JPopupMenu();
		JPanel controlBtnPanel = new JPanel();
		controlBtnPanel.setLayout(new GridBagLayout());

		int[] modes = modeCapable.getSupportedModes();
		// Buttons are built from the same getSupportedModes order, so btns[i] pairs with modes[i];
		// this relies on that method returning the same order on both calls.
		AbstractButton[] btns = CvMouseControllerUtil.getMouseModeButtons(
				modeCapable, allignment);	//construct the mouse mode menu items
		int selected = modeCapable.getMouseMode(binding);
		for (int i = 0; i < modes.length; i++) {
			boolean enabled = modeCapable.isModeEnabled(modes[i]);
			// Horizontal places toggle buttons in one row of a panel; vertical adds radio menu
			// items directly to the popup. Any other alignment leaves every button unplaced and
			// the panel unused.
			if( allignment.equals(CvMouseControllerUtil.HORIZONTAL_ALLIGNMENT)){	//MainMenu
				controlBtnPanel.add(btns[i],
					new GridBagConstraints(i, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(3,5,3, 5), 0, 0));
			}
			else if( allignment.equals(CvMouseControllerUtil.VERTICAL_ALLIGNMENT)){ //Tool menu
        		popUpMenu.add(btns[i]);
			}

			if (selected == modes[i])
				btns[i].setSelected(true);
			btns[i].setEnabled(enabled);
			// Copied to a final local so the listener captures this iteration's mode rather than
			// the loop index.
			final int modesi = modes[i];
			btns[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					modeCapable.setMouseMode(modesi, binding);
					// Choosing a mode closes the popup right away.
					popUpMenu.setVisible(false);
				}
			});

		}

		if( allignment.equals( CvMouseControllerUtil.HORIZONTAL_ALLIGNMENT ) )
			popUpMenu.add(controlBtnPanel);
		
		// keep the menu selection in step with mode changes made elsewhere
		java.beans.PropertyChangeListener mouseModeChangeListener = new java.beans.PropertyChangeListener() {
	        public void propertyChange( java.beans.PropertyChangeEvent evt ) {
	            // The new value is expected to be a two-element Integer array of {mode, binding};
	            // any other length is ignored, and a different value type fails the cast.
	            Integer[] newValue = (Integer[])evt.getNewValue();
	            if ( newValue.length == 2 ) {
	                int newMode = newValue[0];
	                int bind = newValue[1];
	            	for ( int i = 0; i < modes.length; i++ ) {
	            		// Only the menu built for this binding reacts, so a change on another
	            		// button never moves this menu's selection; disabled entries are never
	            		// selected by an outside change.
	            		if ( modes[i] == newMode && binding== bind && btns[i].isEnabled() ) {
	            			btns[i].setSelected( true );            			
	            		}
	            	}
	            }
	        }
	    };
	    // The listener object is new on every call, so this removal never matches it; each menu
	    // built adds one more listener to modeCapable.
	    modeCapable.removePropertyChangeListener( mouseModeChangeListener );
	    modeCapable.addPropertyChangeListener( mouseModeChangeListener );

		return popUpMenu;
	}

    /**
     * Construct the mouse mode buttons.
     *
	 * @param modeCapable
	 * @param allignment
     * @return AbstractButton
     * @see #getMouseModeMenu(MouseModeCapable, String, int)
     */
    public static AbstractButton[] getMouseModeButtons(
    	final MouseModeCapable modeCapable, String allignment) {

		AbstractButton[] mouseModeButtons = new AbstractButton[modeCapable.getSupportedModes().length];
		int[] modes = modeCapable.getSupportedModes();
		ButtonGroup bg = new ButtonGroup();
		
		for (int i=0; i < modes.length; i++){
			String name = (String)(modeCapable.getModeProperty(modes[i], "name_property"));
			Icon ico = (Icon)(modeCapable.getModeProperty(modes[i], "icon_property"));
			// A mode without a name property still gets a button, labelled with a fixed
			// placeholder.
			if (name == null) 
				name = "Unknown mode";
			// For any alignment other than the two known values the array slot stays null.
			if( allignment.equals( CvMouseControllerUtil.HORIZONTAL_ALLIGNMENT ) ){ 
				mouseModeButtons[i] = new JToggleButton();
				mouseModeButtons[i].setIcon(ico);
				mouseModeButtons[i].setToolTipText(name);
				mouseModeButtons[i].setActionCommand(name);
				mouseModeButtons[i].setName(name);
				mouseModeButtons[i].setFocusPainted(false);
				mouseModeButtons[i].setFocusable(false);
				mouseModeButtons[i].setBackground(null);
				mouseModeButtons[i].setBorder(null);
				mouseModeButtons[i].setPreferredSize(new Dimension(25, 25));
			}
			else if( allignment.equals( CvMouseControllerUtil.VERTICAL_ALLIGNMENT ) ){
				mouseModeButtons[i] = new JRadioButtonMenuItem(name, ico);
			}
			// A shared ButtonGroup makes the buttons mutually exclusive, so selecting one mode
			// clears the previous selection.
			bg.add(mouseModeButtons[i]);
		}
		return mouseModeButtons;
	}
    
	/**
	 * Enable or disable the specified mouse mode in the given Popup menu.
	 * 
	 * @param pmenu the popup menu
	 * @param alignment menu allignment
	 * @param modename default mouse mode name
	 * @param enable true to enable, false to disable
	 */
	public static void setMouseModeEnable(JPopupMenu pmenu, String alignment,
			String modename, boolean enable) {
		if (pmenu == null)
			return;
		if (alignment.equals(CvMouseControllerUtil.HORIZONTAL_ALLIGNMENT)) { // MainMenu
			// The horizontal layout is expected to hold its button panel as the popup's first
			// component, matching the order set up in getMouseModeMenu.
			Component panel = pmenu.getComponent(0);
			if (panel != null && panel instanceof JPanel) {
				Component[] comp = ((JPanel) panel).getComponents();
				if (comp != null) {
					for (Component btn : comp) {
						if (btn instanceof AbstractButton) {
							// Matching uses the name set on each button, which is the mode's
							// display name or the placeholder used when no name exists.
							if (((AbstractButton) btn).getName().equals(modename)) {
								((AbstractButton) btn).setEnabled(enable);
							}
						}
					}
				}
			}

		} else if (alignment.equals(CvMouseControllerUtil.VERTICAL_ALLIGNMENT)) { // Tool menu
			Component[] comp = pmenu.getComponents();
			if (comp != null) {
				for (Component btn : comp) {
					if (btn instanceof JMenuItem) {
						// Vertical entries match on their menu text, which is the same display
						// name.
						if (((JMenuItem) btn).getText().equals(modename)) {
							((JRadioButtonMenuItem) btn).setEnabled(enable);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Set mouse button to its system default mouse mode.
	 * 
	 * @param modeCapable
	 * @param appName application name used as property prefix, may be null
	 * @param prop Properties
	 * @see MouseModeCapable
	 */
	public static void setSystemDefaultMouseMode(MouseModeCapable modeCapable,String appName,Properties prop) {
		String prefix = "";
		// A null or empty appName gives keys without any application prefix, e.g.
		// "MouseMenu.Controller.leftbtn.default.system"; with "app" the key starts
		// "app.MouseMenu...".
		if (appName != null && appName.length() > 0)
			prefix = appName + ".";
		prefix += mouseMenuControllerPrefix;
		String modeProp = prefix + getMouseButtonDefaultConstant(MouseEvent.BUTTON1_DOWN_MASK) + CvMouseControllerUtil.mouseControllerSystemSuffix;
		String defaultMouseModeStr = prop.getProperty(modeProp);		
		if (defaultMouseModeStr != null) 
			modeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON1_DOWN_MASK);

		modeProp = prefix + getMouseButtonDefaultConstant(MouseEvent.BUTTON2_DOWN_MASK) + CvMouseControllerUtil.mouseControllerSystemSuffix;
		defaultMouseModeStr = prop.getProperty(modeProp);		
		if (defaultMouseModeStr != null) 
			modeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON2_DOWN_MASK);
		
		modeProp = prefix + getMouseButtonDefaultConstant(MouseEvent.BUTTON3_DOWN_MASK) + CvMouseControllerUtil.mouseControllerSystemSuffix;
		defaultMouseModeStr = prop.getProperty(modeProp);		
		if (defaultMouseModeStr != null) 
			modeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON3_DOWN_MASK);

		modeProp = prefix + getMouseButtonDefaultConstant( (MouseEvent.BUTTON3_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK) ) + CvMouseControllerUtil.mouseControllerSystemSuffix;
		defaultMouseModeStr = prop.getProperty(modeProp);		
		if (defaultMouseModeStr != null) 
			modeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), ( MouseEvent.BUTTON3_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK) );

		modeProp = prefix + getMouseButtonDefaultConstant( (  MouseEvent.BUTTON1_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK ) ) + CvMouseControllerUtil.mouseControllerSystemSuffix;
		defaultMouseModeStr = prop.getProperty(modeProp);		
		if (defaultMouseModeStr != null) 
			modeCapable.setMouseMode(Integer.parseInt(defaultMouseModeStr), MouseEvent.BUTTON1_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK );
	}
	
	private static HashMap<String, MouseModeSyncHandler> modeSyncHandler = new HashMap<String, MouseModeSyncHandler>();
    public static String id = "all";

	/**
	 * Get the MouseModeSyncHandler for the group, creating it if needed.
	 * @param name group key
	 * @return msHandler
	 */
	public static MouseModeSyncHandler getMouseModeSyncHandler(String name) {
		// Creates a handler the first time a name is used, so every caller using the same name
		// shares one sync group.
		if (!modeSyncHandler.containsKey(name)) {
			MouseModeSyncHandler msHandler = new CvMouseControllerUtil.MouseModeSyncHandler();
			modeSyncHandler.put(name, msHandler);
		}
		return modeSyncHandler.get(name);
	}
    
	public static void disposeMouseControllers() {
		// Each handler disposes its components and empties its list, but the handlers stay in the
		// map and can be reused afterwards.
		for (MouseModeSyncHandler modeSyncHandler : modeSyncHandler.values()) {
			modeSyncHandler.dispose();
		}
	}
	
	/**
	 * A helper class for synchronize mouse mode for a group of images. When the
	 * mouse mode in one of the Images is changed, other images' mouse mode will
	 * also change simultaneously. The synchronized event group is from one
	 * instance of MouseModeSyncHandler. If we have different type groups for
	 * grouping the images, each group type should have it's own instance of
	 * MouseModeSyncHandler.
	 */
	public static class MouseModeSyncHandler {

		private ArrayList<MouseModeCapable> modeCapablesToSync = new ArrayList<MouseModeCapable>();

		/**
		 * Adds the given MouseModeCapable instance to the list for the <br>
		 * MouseModes to be synchronized
		 * 
		 * @param mouseModeCapable
		 */
		public void addMouseModeChangeListener(MouseModeCapable mouseModeCapable) {
			// Duplicates are skipped, and the remove-then-add keeps at most one registration of
			// the shared listener on each component.
			if (!modeCapablesToSync.contains(mouseModeCapable)) {
				modeCapablesToSync.add(mouseModeCapable);
				mouseModeCapable.removePropertyChangeListener(mouseModeChangeListener);
				mouseModeCapable.addPropertyChangeListener(mouseModeChangeListener);
			}
		}

		/**
		 * Removes the given MouseModeCapable instance from the list for the MouseModes
		 * to be synchronized
		 * 
		 * @param mouseModeCapable
		 */
		public void removeMouseModeChangeListener(
				MouseModeCapable mouseModeCapable) {
			if (modeCapablesToSync.contains(mouseModeCapable)) {
				modeCapablesToSync.remove(mouseModeCapable);
				mouseModeCapable
						.removePropertyChangeListener(mouseModeChangeListener);
			}
		}
	    
	    /**
	     * Call this method to terminate instance of MouseModeSyncHandler instance
	     */
	    public void dispose() {
	    	// Every registered component is cast to CvMouseController, so a group holding any
	    	// other MouseModeCapable throws ClassCastException here before the list is cleared.
	    	for ( MouseModeCapable modeCap : modeCapablesToSync ) {
	    		((CvMouseController) modeCap).dispose();
	    	}
	    	modeCapablesToSync.clear();
	    }	    

		/**
		 * Listen to changes in the mouse mode of each of the MouseModeCapables and
		 * propagate the changes to all the MouseModeCapables in the list (modeCapablesToSync).
		 */
		private PropertyChangeListener mouseModeChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Integer[] newValue = (Integer[]) evt.getNewValue();
				if (newValue.length == 2) {
					int newMode = newValue[0];
					int binding = newValue[1];
					for (MouseModeCapable modeCapable : modeCapablesToSync) {
				        // The guard stops the echo: setting the mode on a peer fires its own
				        // change event back into this listener, and without the check the peers
				        // would keep re-setting each other.
				        if ( modeCapable.getMouseMode(binding) != newMode ) {
						    modeCapable.setMouseMode(newMode, binding);
				        }					        
					}
				}
			}
		};
	}

}
