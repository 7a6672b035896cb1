/*
 * Builds a hover pop-up bar whose east, west and center regions are filled from application
 * properties, either with a whole panel class or with buttons made from action classes. The
 * constructor merges the global properties with optional overrides, then `jbInit` and
 * `addCtrlsToHoverMenu` resolve an optional target prefix and build each region inside
 * `mainPanel`. The `Capable` given to `setCapable` is pushed into every `BaseAction` button. A
 * null port or null component clears it again. `displayLevel` forces level 0 while the watched
 * component is narrower than a configured width, and every button routes its state changes through
 * it.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * In order to use this panel you need to add the following entries in your application
 * property file..
 *  
 * #Hover Menu East Panel
cvf.hovermenu.panel.east=com.ge.med.cse.cvf.ui.XpMenuPanel

#Hover Menu East Controls
cvf.hovermenu.ctrl.east.count=2

cvf.hovermenu.ctrl.east.0=com.ge.med.pwd.pwd1ulib.action.TranscriptDictationAction
cvf.hovermenu.ctrl.east.0.btnStyle=DEFAULT
cvf.hovermenu.ctrl.east.1=com.ge.med.pwd.pwd1ulib.action.SystemDictationAction
cvf.hovermenu.ctrl.east.1.btnStyle=TOGGLE

#Hover Menu West Panel
cvf.hovermenu.panel.west=com.ge.med.cse.cvf.ui.XpMenuPanel

#Hover Menu West Controls
cvf.hovermenu.ctrl.west.count=2

cvf.hovermenu.ctrl.west.0=com.ge.med.pwd.pwd1ulib.action.DeleteAction
cvf.hovermenu.ctrl.west.1=com.ge.med.pwd.pwd1ulib.action.SearchAction

#Hover Menu Center Panel
cvf.hovermenu.panel.center=com.ge.med.cse.cvf.ui.XpMenuPanel

#Hover Menu Center Controls
cvf.hovermenu.ctrl.center.count=3

cvf.hovermenu.ctrl.center.0=com.ge.med.pwd.pwd1ulib.action.PrintAction
cvf.hovermenu.ctrl.center.1=com.ge.med.pwd.pwd1ulib.action.ReviewAction
cvf.hovermenu.ctrl.center.2=com.ge.med.pwd.pwd1ulib.action.LockAction
 * 
 * In order to apply the property to a particular target in a multiple TC & VP application you need to prefix the target-name in the property i.e.
 * 
 * target-name.cvf.hovermenu....=......
 * 
 * To use the feature in operating-room target in a single application use the following configuration...
 * 
 * operating-room.cvf.hovermenu.panel.east=com.ge.med.cse.cvf.ui.XpMenuPanel
 * 
 * 
 *
 */
public class XpHoverMenuPanel extends XPopPanel {

	// The below variables are used for multiple TC & VP environmment
	private Capable cap = null;
	/**
	 * Holds the target prefix; `addCtrlsToHoverMenu` appends a dot once, so every later key
	 * lookup, `displayLevel` included, uses the form "name." or no prefix at all.
	 */
	private String targetVpName = "";
	
	/**
	 * Global properties with the constructor's overrides merged in; all menu keys are read from
	 * here, except the minimum width.
	 */
	private java.util.Properties properties = null;
	private JPanel westCtrlPanel = null;
	private JPanel eastCtrlPanel = null;
	private JPanel centerCtrlPanel = null;
		
	public FramePositioningCapable port;
	
	private JPanel mainPanel = new JPanel(new BorderLayout());	
	/**
	 * Every button is fixed at 22x22 pixels by setting its preferred, minimum and maximum size
	 * alike.
	 */
	private final Dimension buttonDim = new Dimension(22,22);
	/**
	 * Upper bound per side for action icons; `getScaledIcon` clamps width and height to it
	 * independently.
	 */
	private final Dimension iconSize  = new Dimension(18,18);

	private static final String DOT = ".";
    private static final String HOVERMENU_EAST_PANEL = "cvf.hovermenu.panel.east";
	private static final String HOVERMENU_WEST_PANEL = "cvf.hovermenu.panel.west";
	private static final String HOVERMENU_CENTER_PANEL = "cvf.hovermenu.panel.center";
	
	private static final String HOVERMENU_EAST_CTRL = "cvf.hovermenu.ctrl.east.";
	private static final String HOVERMENU_WEST_CTRL = "cvf.hovermenu.ctrl.west.";
	private static final String HOVERMENU_CENTER_CTRL = "cvf.hovermenu.ctrl.center.";
	public final String HOVERMENU_BUTTON_BORDER="HoverMenu.button.border";
	
	private static final String HOVERMENU_MINIMUMWIDTH="cvf.hovermenu.minimumwidth";
	private static final String DEFAULT_MINWIDTH="320";
	
	/**
	 * The names match the accepted `btnStyle` values, but `createAndAddCtrlsToPanel` compares
	 * plain strings rather than this type.
	 */
	public static enum ButtonType {
		DEFAULT, TOGGLE, RADIO
	}

	public XpHoverMenuPanel() {
		this(null, null);
	}

	XpHoverMenuPanel(java.util.Properties props) {
		this(null, props);
	}

	/**
	 * A null application name yields an empty prefix, so the unprefixed keys shown in the class
	 * comment apply.
	 */
	public XpHoverMenuPanel(String applicationName, java.util.Properties props) {
		if (null == applicationName) {
			targetVpName = "";
		} else {
			targetVpName = applicationName;
		}

		// setting background color
		Color hoverMenuBgColor=LookAndFeelFactory.getColor("HoverMenu.Background.Color",null);		
		// The look-and-feel color is passed to the superclass as three decimal strings, e.g. pure
		// red gives "255", "0" and "0".
		if(null!=hoverMenuBgColor)
		{			
			String redVal=String.valueOf(hoverMenuBgColor.getRed());
			String greenVal=String.valueOf(hoverMenuBgColor.getGreen());
			String blueVal=String.valueOf(hoverMenuBgColor.getBlue());
			Properties prop=new Properties();
			prop.setProperty("backGroundR", redVal);
			prop.setProperty("backGroundG", greenVal);
			prop.setProperty("backGroundB", blueVal);
			setProperties(prop);
		}	
		
		properties = CvPropertiesManager.getProperties();
		// Entries in `props` replace same-named global entries before any key is read.
		if(props != null){
			properties.putAll(props);
		}
		
		// Any failure while building, such as a non-numeric count, is only printed. Because the
		// exception leaves `jbInit` before `mainPanel` is added, the bar then shows nothing and
		// the 400x38 sizes are not applied.
		try {
			jbInit();
			setPreferredSize(new Dimension(400, 38));
			setMinimumSize(new Dimension(400, 38));
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		setStayOnMouseEnter(true);
	}

	private void jbInit() throws Exception {
		mainPanel.setName("Xp_Hover_Menu");
		this.setLayout(new BorderLayout());
		mainPanel.setPreferredSize(new Dimension(400, 38));
		// Controls must be added before `mainPanel` goes into this component, and `jbInit` keeps
		// that order.
		addCtrlsToHoverMenu();
		this.add(mainPanel);
	}

	/**
	 * Adds the controls that are configured in the property file to the Hovermenu panel.
	 */
	private void addCtrlsToHoverMenu() {
		// The dot is appended here, after construction stored the raw name. Example:
		// "operating-room" becomes "operating-room.", so the east count key reads
		// "operating-room.cvf.hovermenu.ctrl.east.count".
		if(targetVpName != null && targetVpName.length() > 0){
			targetVpName = targetVpName + DOT;
		}
		// Panel classes are placed first; a region filled here is skipped by the control loops
		// below, because its panel field is no longer null.
		addPanelsToHoverMenu();
		
		int eastCtrlCnt = 0;
		int westCtrlCnt = 0;
		int centerCtrlCnt = 0;
		
		// A missing count key yields -1, which the blocks below treat as "count the keys"; an
		// explicit count is trusted as given.
		eastCtrlCnt = Integer.parseInt(properties.getProperty(targetVpName + HOVERMENU_EAST_CTRL + "count", "-1"));
		westCtrlCnt = Integer.parseInt(properties.getProperty(targetVpName + HOVERMENU_WEST_CTRL + "count", "-1"));
		centerCtrlCnt = Integer.parseInt(properties.getProperty(targetVpName + HOVERMENU_CENTER_CTRL + "count","-1"));

		// Counts every key under the region prefix except style keys. Example: keys east.0,
		// east.0.btnStyle and east.1 give 2. Keys must then be numbered 0 to n-1, since controls
		// are read by index.
		if (eastCtrlCnt == -1) {
			eastCtrlCnt = 0;
			Set<Object> allKeys = properties.keySet();
			for (Object key : allKeys) {
				if (key.toString().startsWith(targetVpName
						+ HOVERMENU_EAST_CTRL)
						&& !key.toString().endsWith("btnStyle")) {
					eastCtrlCnt++;
				}
			}
		}

		if (westCtrlCnt == -1) {
			westCtrlCnt = 0;
			Set<Object> allKeys = properties.keySet();
			for (Object key : allKeys) {
				if (key.toString().startsWith(targetVpName
						+ HOVERMENU_WEST_CTRL)
						&& !key.toString().endsWith("btnStyle")) {
					westCtrlCnt++;
				}
			}
		}

		if (centerCtrlCnt == -1) {
			centerCtrlCnt = 0;
			Set<Object> allKeys = properties.keySet();
			for (Object key : allKeys) {
				if (key.toString().startsWith(targetVpName
						+ HOVERMENU_CENTER_CTRL)
						&& !key.toString().endsWith("btnStyle")) {
					centerCtrlCnt++;
				}
			}
		}
		
		// With no controls in any region the method stops here, leaving only the panels placed by
		// `addPanelsToHoverMenu`.
		if ( 0 == eastCtrlCnt && 0 == westCtrlCnt && 0 == centerCtrlCnt ) return;
		
		if (eastCtrlCnt > 0 && null == eastCtrlPanel) {
			eastCtrlPanel = new JPanel(new FlowLayout());
			createAndAddCtrlsToPanel(eastCtrlPanel, eastCtrlCnt, targetVpName + HOVERMENU_EAST_CTRL );
			mainPanel.add(eastCtrlPanel, BorderLayout.EAST);
		}

		if (westCtrlCnt > 0 && null == westCtrlPanel) {
			westCtrlPanel = new JPanel(new FlowLayout());
			createAndAddCtrlsToPanel(westCtrlPanel, westCtrlCnt, targetVpName + HOVERMENU_WEST_CTRL );
			mainPanel.add(westCtrlPanel, BorderLayout.WEST);
		}

		if (centerCtrlCnt > 0 && null == centerCtrlPanel) {
			centerCtrlPanel = new JPanel(new FlowLayout());
			createAndAddCtrlsToPanel(centerCtrlPanel, centerCtrlCnt, targetVpName
					+ HOVERMENU_CENTER_CTRL);
			mainPanel.add(centerCtrlPanel, BorderLayout.CENTER);
		}
	}

	/**
	 * Adds the configured panels to the hover menu.
	 */
	private void addPanelsToHoverMenu() {
		
		// Presence of the key decides placement; the value names the class that `createPanel`
		// instantiates.
		Set<Object> allKeys = properties.keySet();
		
		if(allKeys.contains(targetVpName + HOVERMENU_EAST_PANEL)) {
			eastCtrlPanel = createPanel(targetVpName + HOVERMENU_EAST_PANEL);
			mainPanel.add(eastCtrlPanel, BorderLayout.EAST);
		}
		
		if(allKeys.contains(targetVpName + HOVERMENU_WEST_PANEL)) {
			westCtrlPanel = createPanel(targetVpName + HOVERMENU_WEST_PANEL);
			mainPanel.add(westCtrlPanel, BorderLayout.WEST);
		}
				
		if(allKeys.contains(targetVpName + HOVERMENU_CENTER_PANEL)) {
			centerCtrlPanel = createPanel(targetVpName + HOVERMENU_CENTER_PANEL);
			mainPanel.add(centerCtrlPanel, BorderLayout.CENTER);
		}
	}
	/**
	 * 
	 * @param panel
	 * @param location
	 * This method enables developer to add panel to hover menu. 
	 * In case a panel already exists that panel will be replaced
	 * with the newly added panel.
	 */
	public void addPanelsToHoverMenu(JPanel panel, String location) {
		
		// `location` must be non-null and one of `BorderLayout.EAST`, `WEST` or `CENTER`. Any
		// other string changes nothing but still revalidates and repaints. The old panel is
		// removed first so the region holds only the new one.
		if ( location.equals(BorderLayout.EAST) ) {
			if (eastCtrlPanel != null) {
				mainPanel.remove(eastCtrlPanel);
			}
			eastCtrlPanel = panel;
			mainPanel.add( eastCtrlPanel, location );
		} else if(location.equals(BorderLayout.WEST)) {
			if (westCtrlPanel != null) {
				mainPanel.remove(westCtrlPanel);
			}
			westCtrlPanel = panel;
			mainPanel.add(westCtrlPanel, location);
		} else if(location.equals(BorderLayout.CENTER)){
			if (centerCtrlPanel != null) {
				mainPanel.remove(centerCtrlPanel);
			}
			centerCtrlPanel = panel;
			mainPanel.add(centerCtrlPanel, location);
		}
		
		// Validation and repaint are needed because components are swapped after the bar may
		// already be showing.
		mainPanel.validate();
		mainPanel.repaint();		
	}
	
	
	/**
	 * Replacing the displayLevel method so that the autohide of the hovermenu panel can be controlled
	 * based on the width of the parent component on which the hover menu is displayed.
	 * The expected width is obtained from a property; the default value is 320.
	 */
	@Override
	protected void displayLevel(int level)
	{
		// Without a watched component, the requested level passes through unchanged.
		if(listenTo != null)
		{
		// Reads the width through `CvPropertiesManager`, not the merged `properties`, so
		// constructor overrides do not change it. The prefix already carries its trailing dot
		// here.
		String minimumexpectedwidth = CvPropertiesManager.getProperty(targetVpName + HOVERMENU_MINIMUMWIDTH,DEFAULT_MINWIDTH);
		int minexpectedwidth = Integer.parseInt(minimumexpectedwidth);
		
		// Example: with the default of 320, a component 300 pixels wide gets level 0 whatever
		// level was asked for, while one 320 wide gets the requested level.
		if(listenTo.getWidth() <  minexpectedwidth)
		{			
			super.displayLevel(0);
		}
		else
		super.displayLevel(level);
	
		}
		else
		{
			super.displayLevel(level);
		}
	}
	
	
	
	/**
	 * Overridden listenTo to remove the capable object from all the controls added to the hovermenu. 
	 */
	@Override
	public void listenTo(Component c) {
		// A null component skips the superclass, clears the field directly and detaches the
		// `Capable` from each button's action; the panels stay in place.
		if (c == null) {
			listenTo = c;
			removeMenuPanels(eastCtrlPanel);
			removeMenuPanels(westCtrlPanel);
			removeMenuPanels(centerCtrlPanel);
		} else {
			super.listenTo(c);
		}
	}
	
	/**
	 * Overridden the setPort to remove the capable object reference for multiple TC & VP .
	 */
	@Override
	public void setPort(JComponent c) {
		// Like `listenTo(null)`, but also drops the stored `Capable`, so a later `setCapable` is
		// needed before the actions get one again.
		if(c == null){
			listenTo = c;
			cap = null;
			removeMenuPanels(eastCtrlPanel);
			removeMenuPanels(westCtrlPanel);
			removeMenuPanels(centerCtrlPanel);
		} else {
			super.setPort(c);
		}
	}
	
	/**
	 * Instantiates the named class through its no-argument constructor. Any failure, including a
	 * class that is not a `JPanel`, is printed and yields null.
	 */
	private JPanel createPanel(String panelType) {
		String panelClassName = (String)properties.get(panelType);
		Class hoverMenuPanelClass = null;
		try {
			hoverMenuPanelClass = CvUtils.getClass(panelClassName);
			return (JPanel)hoverMenuPanelClass.newInstance();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Created the hover menu control from the list of action classes configured in
	 * the property file and add them to the panel
	 * @param pnl
	 * @param ctrlCnt
	 * @param locProp
	 */
	private void createAndAddCtrlsToPanel(JPanel pnl, int ctrlCnt, String locProp ) {
		
		// Each index is read as `locProp + i`, e.g. "cvf.hovermenu.ctrl.east.1". A failing entry
		// is printed and skipped, so the rest of the region is still built.
		for(int i = 0; i < ctrlCnt; i++){
			try {
				String obj = properties.getProperty(locProp + i);
				Class c = CvUtils.getClass(obj);
				Object o = c.newInstance();
				BaseAction ba = (BaseAction) o;
				AbstractButton b = null;
				String btntype = properties.getProperty(locProp + i + ".btnStyle");
				// A missing style means DEFAULT. Matching ignores case and surrounding spaces, so
				// " toggle " picks the toggle button; any unknown style falls to the plain button.
				btntype = btntype == null ? "DEFAULT": btntype.trim().toUpperCase();
				
				switch (btntype) {
				case "TOGGLE":
					b = new HMToggleButton(ba);
					break;
				case "RADIO":
					b = new HMRadioButton(ba);
					break;
				default:
					b = new HMButton(ba);
					break;
			} 
				b.setFocusable(false);
				
				// Looks up the hover-specific border, with "Button.border" passed as the second
				// argument.
				Border buttonBorder=LookAndFeelFactory.getBorder(HOVERMENU_BUTTON_BORDER, "Button.border");
				if(null!=buttonBorder)b.setBorder(buttonBorder);
				else if(null!=LookAndFeelFactory.getPropertyValue(HOVERMENU_BUTTON_BORDER))b.setBorder(buttonBorder);
				b.setPreferredSize(buttonDim);
				b.setMinimumSize(buttonDim);
				b.setMaximumSize(buttonDim);
				Icon icon;
				// The action's own small icon is replaced by a scaled copy. Because the button is
				// bound to the action, it picks up the new icon, and the action instance keeps the
				// scaled icon afterwards.
				Object dsIcon = ba.getValue(Action.SMALL_ICON);
				if (dsIcon instanceof ImageIcon){
					icon = getScaledIcon(((ImageIcon) dsIcon));
					ba.putValue(Action.SMALL_ICON, icon);
				}							
				// When any icon exists the action's name is hidden, leaving an icon-only button.
				if(dsIcon != null) { b.setText(""); }
				pnl.add(b);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * This method is used as a utility to create and add controls to the Panel
	 * @param pnl
	 * @param action - BaseAction
	 */
	public void createAndAddCtrlsToPanel(JPanel pnl,BaseAction action ) {
				
			// Builds the same kind of button as the configured path, but always in the plain
			// DEFAULT style and from a caller-supplied action; failures are only printed.
			try {
				
				BaseAction ba = action;
				AbstractButton b = null;
				
				b = new HMButton(ba);
				
				b.setFocusable(false);
				
				Border buttonBorder=LookAndFeelFactory.getBorder(HOVERMENU_BUTTON_BORDER, "Button.border");
				if(null!=buttonBorder)b.setBorder(buttonBorder);
				else if(null!=LookAndFeelFactory.getPropertyValue(HOVERMENU_BUTTON_BORDER))b.setBorder(buttonBorder);
				b.setPreferredSize(buttonDim);
				b.setMinimumSize(buttonDim);
				b.setMaximumSize(buttonDim);
				Icon icon;
				Object dsIcon = ba.getValue(Action.SMALL_ICON);
				if (dsIcon instanceof ImageIcon){
					icon = getScaledIcon(((ImageIcon) dsIcon));
					ba.putValue(Action.SMALL_ICON, icon);
				}							
				if(dsIcon != null) { b.setText(""); }
				pnl.add(b);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		
	}
	
	/**
	 * Each side is capped at 18 separately, so aspect ratio is not kept. Example: 32x24 becomes
	 * 18x18, 16x32 becomes 16x18, and a 12x12 icon keeps its size.
	 */
	private Icon getScaledIcon( ImageIcon icon )
	{	
		Image img = icon.getImage();
		int ich = (icon.getIconHeight() > iconSize.height)?iconSize.height:icon.getIconHeight();
		int icw = (icon.getIconWidth() > iconSize.width)?iconSize.width:icon.getIconWidth();						
		return new ImageIcon(img.getScaledInstance(icw, ich, Image.SCALE_SMOOTH));
	}
	
	/**
	 * Every `Capable` is accepted, so the superclass never filters one out through this check.
	 */
	@Override
	public boolean isSupported( Capable capable ) {
		return true;
	}
	
	/**
	 * Only direct children that are buttons bound to a `BaseAction` receive the `Capable`.
	 * Failures per component are ignored so the remaining buttons still get it.
	 */
	private void setCapableForMenuPanels(JPanel panel) {
		
		if(panel != null) {
		Component[] comps = panel.getComponents();
		for(Component comp : comps) {
			try {
				if(comp instanceof AbstractButton) {
					AbstractButton b = (AbstractButton) comp;					
					if(b.getAction() instanceof BaseAction){
						BaseAction ba = (BaseAction) b.getAction();
						ba.setCapable(cap);
					}
				}
			} catch (Exception e) { }
		}
	}
	}
	
	/**
	 * Despite the name, the panels stay in place; only each button's `BaseAction` has its
	 * `Capable` set to null.
	 */
	private void removeMenuPanels(JPanel panel) {
		
		if(panel != null) {
		Component[] comps = panel.getComponents();
		for(Component comp : comps) {
			try {
				if(comp instanceof AbstractButton) {
					AbstractButton b = (AbstractButton) comp;
					Action a = b.getAction();
					if(a != null && a instanceof BaseAction){										
						((BaseAction) a).setCapable(null);
					}					
				}
			} catch (Exception e) { }
		}
	}
	}

	/**
	 * A null `Capable` is ignored here; clearing happens only through `setPort(null)` or
	 * `listenTo(null)`.
	 */
	@Override
	public void setCapable( Capable c ) {
		if (c == null){
			return;
		}
		
		// Stored so `setPort(null)` can drop it; it is pushed to every region that currently holds
		// a panel.
		cap = c;

		setCapableForMenuPanels(eastCtrlPanel);
		setCapableForMenuPanels(westCtrlPanel);
		setCapableForMenuPanels(centerCtrlPanel);
		
	}
	
	/**
	 * Looks only at buttons directly inside `mainPanel`'s child panels. An action matches by full
	 * or simple class name, e.g. "PrintAction". Only the first match is changed, and no match does
	 * nothing.
	 */
	public void setEnableAction(String actionclass, boolean enable) {
		
		boolean found = false;
		Action act = null;
		Component[] comps = mainPanel.getComponents();
		if (comps != null) {
			for (int i = 0; i < comps.length; i++) {
				Component[] innercomps = null;
				if (comps[i] instanceof JPanel) {
					innercomps = ((JPanel) comps[i]).getComponents();

					for (int j = 0; j < innercomps.length; j++) {
						if (innercomps[j] instanceof AbstractButton) {
							Action aa = ((AbstractButton)innercomps[j]).getAction();
							if(aa != null && (aa.getClass().getName().equals(actionclass)||
									aa.getClass().getSimpleName().equals(actionclass))) {								
								act = aa;
								found = true;
								break;
							}
						}
					}
				}
				if (found) break;
			}
		}
		
		if (found) {
			act.setEnabled(enable);
		}
	}
	
	/**
	 * Each button subclass reruns `displayLevel(0)` after a selection or enabled change while the
	 * level is 0 or below, so the overridden width check applies again.
	 */
	private class HMToggleButton extends JToggleButton {
		public HMToggleButton(Action a) {
			super(a);
		}

		@Override
		public void setSelected(boolean b) {
			super.setSelected(b);
			// Runs on the outer panel. Because enabling is also driven from the bound action,
			// `setEnableAction` reaches this path too.
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
	}
	
	private class HMRadioButton extends JRadioButton {
		public HMRadioButton(Action a) {
			super(a);
		}

		@Override
		public void setSelected(boolean b) {
			super.setSelected(b);
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
	}
	
	private class HMButton extends JButton {
		public HMButton(Action a) {
			super(a);
		}

		@Override
		public void setSelected(boolean b) {
			super.setSelected(b);
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
		
		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			if(XpHoverMenuPanel.this.getLevel() <= 0 )
				XpHoverMenuPanel.this.displayLevel(0);
		}
	}
}
