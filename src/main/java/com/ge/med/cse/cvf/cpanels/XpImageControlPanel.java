/*
 * Builds a Swing control strip for an image screen: an optional title row with a close button, a
 * row of mouse-mode toggle buttons with link and min/max toggles beside them, and a filler panel.
 * setScreen drives the wiring: it takes the mouse controller of the first singular port inside the
 * selected composite viewport, builds the mode buttons from it, sets link and min/max visibility,
 * and registers the screen listeners. A button click maps its action command to a mode and pushes
 * that mode to the controller, and controller mode changes select the matching button in turn.
 * Screen events for cine, reference viewport selection, port changes and paging enable or disable
 * the mode buttons. currentSelectedMode and prevSelectedMode are static, so every panel instance
 * shares them.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.action.XpLinkPortAction;
import com.ge.med.cse.cvf.action.XpMinMaxPortAction;
import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class XpImageControlPanel extends XPcaAutoControlPanel implements
		ActionListener {

	/**
	 * Name of the property fired on the screen when the close button is pressed, with old value
	 * false and new value true.
	 */
	public static final String CLOSE_APP = "close_app";
	protected transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	
	/**
	 * Static, so all instances share it; stays -1 until addControllers, actionPerformed or
	 * mouseModeChangeListener sets it.
	 */
	protected static int currentSelectedMode = -1;
	/**
	 * Holds the mode that was active when cine turned on, so cineListener can restore it when cine
	 * turns off.
	 */
	protected static int prevSelectedMode = -1;
	protected JPanel controlBtnPanel = null;
	protected JToggleButton linkBtn = null;
	protected JToggleButton minMaxBtn = null;
	protected JButton closeBtn = null;
	/**
	 * Filled by addControllers with each mode number and its button; the listeners use it to
	 * select, enable or disable buttons.
	 */
	protected HashMap<Integer, AbstractButton> mouseModeToButtonMap = new HashMap<Integer, AbstractButton>();
	/**
	 * Maps each mode button's action command to its mode number; actionPerformed unboxes the
	 * lookup, so it needs every listened button to have an entry here.
	 */
	protected HashMap<String, Integer> buttonActionToModeMap = new HashMap<String, Integer>();

	protected transient MouseModeCapable modeCapable = null;
	protected String appName = null;
	/**
	 * Stays empty unless the constructor gets a non-empty app name; it is prepended to the
	 * property keys read by cineListener and refImgListener.
	 */
	protected String prefix = "";
	private static ResourceBundle res = CvUtils.getResourceBundle();
	/**
	 * Read once from the properties when the class loads; it is passed to every getMouseMode and
	 * setMouseMode call.
	 */
	protected final static int MOUSE_MODE_ACTION_BTN = CvMouseControllerUtil
			.getMouseModeToApplyButton(CvPropertiesManager.getProperties());
	protected static final String BORDER_FACTORY = "BorderFactory.class";

	/**
     * Constructor for Image Control Panel
     */
	public XpImageControlPanel() {
		super();
		try {
			// A failure while building the layout is only logged, so the panel can be left partly
			// built instead of construction failing.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Image control panel creation failed." + ex);
		}

	}

	/**
	 * 
	 * @param appName
	 *            application name used as property prefix
	 */
    public XpImageControlPanel(String appName) {
		super();
		try {
			this.appName = appName;
			if (this.appName != null && !this.appName.isEmpty()) {
				// For example, appName "viewer" gives prefix "viewer.", so the cine key is read as
				// "viewer.MouseModesEnabledDuringCineOn".
				prefix = this.appName + ".";
			}
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Image control panel creation failed." + ex);
		}
	}

    /**
     * @throws Exception
     */
	private void jbInit() throws Exception {

        setBackground(null);
        setLayout(new GridBagLayout());
        setName("imageControlPanel");

        // Create Control Button Panel
        controlBtnPanel = new JPanel();
        controlBtnPanel.setLayout(new GridBagLayout());
        // Each color is looked up by key in UIManager and applied only when the look and feel
        // defines it; otherwise the component default stays.
        if(null != UIManager.getColor("P8")){
        	controlBtnPanel.setBackground(UIManager.getColor("P8"));
		}
        controlBtnPanel.setName("imageControlBtnPanel");

        // Add Link Button Panel
        XpLinkPortAction linkAction = new XpLinkPortAction();
		linkBtn = new JToggleButton(linkAction);
        // Keeps the toggle's selected state in step with the action's SwingSelectedKey property,
        // so state changed through the action shows on the button.
        linkAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equalsIgnoreCase("SwingSelectedKey")) {
                    linkBtn.setSelected(((Boolean)evt.getNewValue()).booleanValue());
                }
            }
        });
        linkBtn.setName("link_button");
        linkBtn.setFocusable(false);
        linkBtn.setMargin(new Insets(0, 0, 0, 0));
        linkBtn.setPreferredSize(new Dimension(50, 25));
        
        // The min/max button is created only when MinMaxButtonOn parses as true; otherwise
        // minMaxBtn stays null, and later code checks for that.
        if(Boolean.parseBoolean(CvPropertiesManager.getProperty("MinMaxButtonOn")))
        {
	        minMaxBtn = new JToggleButton(new XpMinMaxPortAction());
	        minMaxBtn.setName("minmax_button");
	        minMaxBtn.setFocusable(false);
	        minMaxBtn.setMargin(new Insets(0, 0, 0, 0));
	        minMaxBtn.setPreferredSize(new Dimension(50, 25));
        }        
        JPanel emptyPnl = new JPanel();
        if(null != UIManager.getColor("P10")){
        		emptyPnl.setBackground(UIManager.getColor("P10"));
		}
        
        emptyPnl.setName(XpImageControlPanel.class.getName() + "emptyPnl");
        
        JPanel buttonPnl = new JPanel();
        buttonPnl.setLayout(new BorderLayout());
        if(null != UIManager.getColor("P8")){
        	buttonPnl.setBackground(UIManager.getColor("P8"));
		}
        buttonPnl.setName(XpImageControlPanel.class.getName() + "buttonPnl");
        // With min/max present, link sits west, min/max east and emptyPnl between them; otherwise
        // link alone is placed east.
        if(minMaxBtn != null)
        {
	        buttonPnl.add(minMaxBtn,BorderLayout.EAST);
	        buttonPnl.add(emptyPnl,BorderLayout.CENTER);
	        buttonPnl.add(linkBtn,BorderLayout.WEST);
        }
        else
        {
        	buttonPnl.add(linkBtn,BorderLayout.EAST);        	
        }
        
		// Create Button Panel
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BorderLayout());
		if(null != UIManager.getColor("P10")){
			btnPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("P10")));
		}
		if(null != UIManager.getColor("P8")){
        	btnPanel.setBackground(UIManager.getColor("P8"));
		}
		// Mode buttons go on the left through controlBtnPanel, which addControllers fills later;
		// link and min/max go on the right.
		btnPanel.add(controlBtnPanel, BorderLayout.WEST);
		btnPanel.add(buttonPnl,BorderLayout.EAST);
        
		//Create close button
		closeBtn = new JButton();
		closeBtn.setIcon(CvUtils.getIcon("XP_CLOSE_APP_ICON"));
		closeBtn.setToolTipText(CvUtils.getResourceBundle().getString("XP_CLOSE_APP_TOOLTIP"));
		closeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The close itself is not done here; the screen fires CLOSE_APP to its own
				// listeners.
				getScreen().firePropertyChange(CLOSE_APP,false,true);				
			}
		});
		closeBtn.setFocusPainted(false);
		closeBtn.setFocusable(false);
		closeBtn.setBackground(null);
		closeBtn.setBorder(null);
		if(null != UIManager.getColor("P3")){
			closeBtn.setForeground(UIManager.getColor("P3"));
		}  
		closeBtn.setPreferredSize(new Dimension(20, 20));
		
		closeBtn.setName(XpImageControlPanel.class.getName() + "closeBtn");
		
		JPanel closePnl = new JPanel();
		if(null != UIManager.getColor("P10")){
			closePnl.setBackground(UIManager.getColor("P10"));
		}
		closePnl.setLayout(new BorderLayout());
		closePnl.add(closeBtn, BorderLayout.EAST);
		closePnl.setName(XpImageControlPanel.class.getName() + "closePnl");
		
		JPanel imgCtrlLblPnl = new JPanel();
		imgCtrlLblPnl.setLayout(new GridBagLayout());
		
		//Create img ctrl lable
		JLabel imgctrlLbl = new JLabel(CvUtils.getResourceBundle().getString("XP_IMGCONTROL_TXT"));
		
		if(null != UIManager.getColor("P7")){
			imgctrlLbl.setForeground(UIManager.getColor("P7"));
		}

	    imgCtrlLblPnl.add(imgctrlLbl, new GridBagConstraints(0, 0, 1, 1, 1.0,1.0, 
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		imgCtrlLblPnl.add(closePnl, new GridBagConstraints(1, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		if(null !=UIManager.getColor("P10"))
			imgCtrlLblPnl.setBackground(UIManager.getColor("P10"));
		imgCtrlLblPnl.setName(XpImageControlPanel.class.getName() + "imgCtrlLblPnl");

		Insets insets = new Insets(4, 4, 4, 4);
		double[] corners = { 4, 0, 0, 4 };
		// Rounded border is created reflectively from the look-and-feel's border factory, if present
		Class borderFactoryClass = LookAndFeelFactory.getClass(BORDER_FACTORY);
		if(null != borderFactoryClass)
		{
			Method createBorderMethod = borderFactoryClass.getMethod("createRoundedCornerBorder",Insets.class, double[].class);

			Border roundedBorder = (Border) createBorderMethod.invoke(
					null, insets, corners);

			imgCtrlLblPnl.setBorder(roundedBorder);
		}
		
		JPanel titlePnl = new JPanel();
		titlePnl.setLayout(new BorderLayout());
		if(null != UIManager.getColor("P8")){
			titlePnl.setBackground(UIManager.getColor("P8"));
		}
		titlePnl.add(imgCtrlLblPnl, BorderLayout.CENTER);
		titlePnl.setName(XpImageControlPanel.class.getName() + "titlePnl");
		
		// The title row is shown only when ENABLE_CLOSE_APP_CONTROL equals "true" ignoring case,
		// which is also the default. When it is hidden, i stays -1, so btnPanel lands in row 0 and
		// emptyPnl in row 1; when it is shown, the rows are 0, 1 and 2.
		String enable_close = CvPropertiesManager.getProperty("ENABLE_CLOSE_APP_CONTROL", "true");
		int i = -1;		
		if(enable_close.equalsIgnoreCase("true"))
		{
			i=0;
			add(titlePnl, new GridBagConstraints(0, i, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
		}
		add(btnPanel, new GridBagConstraints(0, i+1, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		

        // In the min/max case emptyPnl was already added to buttonPnl; adding it here moves it,
        // because a Swing component has only one parent.
        add(emptyPnl, new GridBagConstraints(0, i+2, 1, 1, 1.0, 1.0, 
        		GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
        		new Insets(0, 0, 0, 0), 0, 0));

    }

	/**
	 * Add controllers based on properties configuration
	 */
    protected void addControllers() {
		
    	// Nothing is added when setMouseModeCapable found no mode-capable controller.
    	if(null != modeCapable){
			try {
				int[] modes = modeCapable.getSupportedModes();
				AbstractButton[] btns = CvMouseControllerUtil
						.getMouseModeButtons(modeCapable, "HORIZONTAL");
				for (int i = 0; i < modes.length; i++) {
					if(btns[i] != null){
						controlBtnPanel.add(
								btns[i],
								new GridBagConstraints(i, 0, 1, 1, 0, 0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(3, 5,
												3, 5), 0, 0));
						// set the default selected button when panel first
						// created
						currentSelectedMode = modeCapable.getMouseMode(MOUSE_MODE_ACTION_BTN);
						if (currentSelectedMode == modes[i]) {
							btns[i].setSelected(true);
						}
						mouseModeToButtonMap.put(modes[i], btns[i]);
						buttonActionToModeMap
								.put(btns[i].getActionCommand(), modes[i]);
						btns[i].addActionListener(this);
					}
					
					// A separator is made for each mode, but every one is placed at column
					// modes.length, after the last button.
					JSeparator separator1 = new JSeparator(SwingConstants.VERTICAL);
	            	if(null != UIManager.getColor("P10")){
	            		separator1.setForeground(UIManager.getColor("P10"));
					}
	            	controlBtnPanel.add(separator1, new GridBagConstraints(modes.length, 0, 1, 1, 0, 0, 
	            			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0)); 
				}
				// Removing and then adding keeps a single registration when addControllers runs
				// again for the same controller.
				modeCapable.removePropertyChangeListener(mouseModeChangeListener);
				modeCapable.addPropertyChangeListener(mouseModeChangeListener);
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.WARNING,"Unable to install Mouse Controllers. " + e.getLocalizedMessage());
			}
		}
	}

	transient PropertyChangeListener mouseModeChangeListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			// Expects an Integer array whose first element is the new mode; arrays of any length
			// other than 2 are ignored.
			Integer[] newValue = (Integer[]) evt.getNewValue();
			if(newValue.length == 2)
			{
				int newMode = newValue[0];
				// When actionPerformed has already recorded the mode, the controller's matching
				// event changes nothing here.
				if (currentSelectedMode != newMode) {
					currentSelectedMode = newMode;
					if(mouseModeToButtonMap.get(newMode) != null){
						mouseModeToButtonMap.get(newMode).setSelected(true);
					}
				}
			}
		}
	};

    /**
     * @param screen
     */
	public void setScreen(XPscreen screen) {
		// super.setScreen must run first, because setMouseModeCapable reads getScreen, and
		// modeCapable must be set before addControllers uses it.
		super.setScreen(screen);
		setMouseModeCapable();
		addControllers();
		if (null != linkBtn) {
			// The link button is visible only when more than one port in the layout is Capable:
			// for example, 2 capable ports out of 4 show it, and 1 hides it.
			int capablePortCount = 0;
			int nports = getScreen().getScreenLayout().getNoOfPorts();
			for (int i = 0; i < nports; i++) {
				if (getScreen().getPort(i) instanceof Capable) {
					capablePortCount++;
				}
			}
			// Hands the screen to the action, when the action is a PlasmaControl, so it can work
			// on it.
			if (linkBtn.getAction() instanceof PlasmaControl) {
				((PlasmaControl) linkBtn.getAction()).setCapable(screen);
			}
			linkBtn.setVisible(capablePortCount > 1);	       
		}
		
		if (null != minMaxBtn) {
			if (minMaxBtn.getAction() instanceof PlasmaControl) {
				((PlasmaControl) minMaxBtn.getAction()).setCapable(screen);
			}	       
			minMaxBtn.setVisible(true);
		}
		// Runs on every setScreen; removing before adding avoids registering the same listener
		// twice on one screen.
		addPropertyChangeListeners();
	}

	/**
	 * adding all property change listeners
	 */
	protected void addPropertyChangeListeners() {

		getScreen().removePropertyChangeListener(
				"Cine", cineListener);
		getScreen().addPropertyChangeListener(
				"Cine", cineListener);

		getScreen().removePropertyChangeListener(
				"reference_vp_selection", refImgListener);
		getScreen().addPropertyChangeListener(
				"reference_vp_selection", refImgListener);

		getScreen().removePropertyChangeListener(
				"port_change_property", portChangeListener);
		getScreen().addPropertyChangeListener(
				"port_change_property", portChangeListener);
		
		getScreen().removePropertyChangeListener(
				"paging_property", pagingListener);
		getScreen().addPropertyChangeListener(
				"paging_property", pagingListener);
		
	}
	
	transient PropertyChangeListener cineListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			boolean isCineOn = (Boolean) evt.getNewValue();
			String modesOnCine = CvPropertiesManager
					.getProperty(prefix + "MouseModesEnabledDuringCineOn");
			if (modesOnCine == null) {
				return;
			}
			// The property holds comma-separated mode numbers, e.g. "1, 3" becomes [1, 3]; a
			// non-numeric entry throws NumberFormatException out of the listener.
			String[] modesOnDuringCine = modesOnCine.split(",");
			ArrayList<Integer> modesOnDrngCine = new ArrayList<Integer>();
			for (int i = 0; i < modesOnDuringCine.length; i++) {
				modesOnDrngCine.add(Integer.valueOf(modesOnDuringCine[i]
						.trim()));
			}
			if (modesOnDrngCine.size() > 0 && modeCapable != null) {
				// When cine turns on, the current mode is saved and replaced by
				// DefaultMouseModeDuringCineOn (default "3") only if the current mode is not
				// allowed. When cine turns off, prevSelectedMode is always restored, even if it
				// was never replaced.
				if (isCineOn) {
					prevSelectedMode = modeCapable
							.getMouseMode(MOUSE_MODE_ACTION_BTN);
					if (!modesOnDrngCine.contains(prevSelectedMode)) {
						modeCapable.setMouseMode(
								Integer.parseInt(CvPropertiesManager
										.getProperty(prefix
												+ "DefaultMouseModeDuringCineOn",
												"3")), MOUSE_MODE_ACTION_BTN);
					}
				} else {
					modeCapable.setMouseMode(prevSelectedMode,
							MOUSE_MODE_ACTION_BTN);
				}
			}

			// Buttons of modes not allowed during cine follow the cine state
			Iterator iterator = mouseModeToButtonMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, JToggleButton> pair = (Map.Entry) iterator
						.next();
				// For example, with allowed modes [1, 3] and buttons for modes 1, 2 and 3, button
				// 2 is disabled while cine is on and enabled again when it turns off.
				if (!modesOnDrngCine.contains(pair.getKey())) {
					mouseModeToButtonMap.get(pair.getKey()).setEnabled(
							!isCineOn);
				}
			}

		}
	};
	
	transient PropertyChangeListener portChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Recounts the Capable ports the same way setScreen does, because a layout change can
			// alter the count.
			int capablePortCount = 0;
			int nports = getScreen().getScreenLayout().getNoOfPorts();
			for (int i = 0; i < nports; i++) {
				if (getScreen().getPort(i) instanceof Capable) {
					capablePortCount++;
				}
			}
			if (linkBtn != null) {
				linkBtn.setVisible(capablePortCount > 1);
			}
		}
	};

	transient PropertyChangeListener refImgListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			
			// On selection, buttons for modes not in the property list are disabled, and a missing
			// property leaves them all unchanged. On deselection, every mode button is enabled,
			// including any that cine had disabled.
			boolean isRefOn = (Boolean) evt.getNewValue();
            if(isRefOn)
            {
                String modesOnRefVp = CvPropertiesManager.getProperty(prefix + "MouseModesEnabledWhenRefVp_Selected");
                if (modesOnRefVp == null) {
                    return;
                }
                String[] modesOnRefVp_sel = modesOnRefVp.split(",");
                ArrayList<Integer> modesOnRef = new ArrayList<Integer>();
                for (int i = 0; i < modesOnRefVp_sel.length; i++) {
                        modesOnRef.add(Integer.valueOf(modesOnRefVp_sel[i].trim()));
                }
                Iterator iterator = mouseModeToButtonMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, JToggleButton> pair = (Map.Entry<Integer, JToggleButton>) iterator
                                    .next();
                    if (!modesOnRef.contains(pair.getKey())) {
                        mouseModeToButtonMap.get(pair.getKey()).setEnabled(false);
                }
            }

            }
            else
            {
                for (AbstractButton button : mouseModeToButtonMap.values())
                        button.setEnabled(true);
            }
        }
    };
    
    transient PropertyChangeListener pagingListener = new PropertyChangeListener(){

		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			// The property name is checked because the same listener object could also be
			// registered for other names.
			if ("paging_property".equals(pce.getPropertyName())) {
				Component[] comps = controlBtnPanel.getComponents();
				for (Component comp : comps) {
					if(comp instanceof AbstractButton)
					{
						AbstractButton modebutton = (AbstractButton)comp;
						// The page button is identified by a component name equal to the resource
						// string; the new value's text is parsed, so "true" enables it and any
						// other text disables it.
						if (modebutton.getName().equalsIgnoreCase(res.getString("MouseButtonController.PAGE"))) { //$NON-NLS-1$
							modebutton.setEnabled(Boolean.parseBoolean(pce.getNewValue().toString().trim()));					
						}					
					}
				}
			}			
		}		
    };
    
	/**
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// Recording currentSelectedMode here means the controller's resulting mode event does
		// nothing in mouseModeChangeListener.
		int mode = buttonActionToModeMap.get(e.getActionCommand());
		modeCapable.setMouseMode(mode, MOUSE_MODE_ACTION_BTN);
		currentSelectedMode = mode;
	}

	protected void setMouseModeCapable() {
		// Connect only with the first or selected port in the screen
		XpViewport port = findSelectedViewportByClass(XpCompositePort.class);
		if (port instanceof XpCompositePort) {
			XpSingularPort sPort = ((XpCompositePort) port).getPort(0);
			XpMouseController mouseCtrl = sPort.getMouseController();
			if (mouseCtrl instanceof MouseModeCapable) {
				modeCapable = (MouseModeCapable) mouseCtrl;
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected XpViewport findSelectedViewportByClass(Class portClass) {
		// The search starts from the screen itself.
		Capable capable = getScreen();
		if (capable == null) {
			return null;
		}
		SelectionCapable selCap = (SelectionCapable) capable
				.getCapable(SelectionCapable.class.getName());
		if (selCap == null) {
			// When the screen has no selection support, the screen itself is returned if it
			// matches portClass and is a viewport.
			return (portClass.isInstance(capable) && (capable instanceof XpViewport)) ? (XpViewport) capable
					: null;
		}
		JComponent comp = null;
		// Walks down nested selections: it takes the selected viewport component and returns it if
		// it matches, or otherwise descends into it when it is SelectionCapable; the walk ends
		// with null when neither holds.
		do {
			comp = selCap.getViewportComponent(selCap.getComponentSelection());
			if (portClass.isInstance(comp) && (comp instanceof XpViewport)) {
				return (XpViewport) comp;
			}
			selCap = (comp instanceof SelectionCapable ? (SelectionCapable) comp
					: null);
		} while (comp != null && selCap != null);
		return null;
	}
}
