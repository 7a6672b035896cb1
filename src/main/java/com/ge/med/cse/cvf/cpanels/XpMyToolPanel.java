/*
 * Lets the user pick favorite tools from a configured list and hands the picks to ToolManager.
 * initUI turns each key of the mytoolsettings property into a check box, taking its label and icon
 * from the tool object that ToolManager returns for the key. It then lays the boxes out in a
 * scrolling list above Apply and Cancel buttons. With lazy loading on, building waits for
 * panelStart, which also retries while ToolManager has no actions yet. Apply enforces a tool
 * limit, stores the ticked keys and fires a MyTools change on the screen; Cancel, and MyTools
 * events carrying 2, reset the ticks from the stored favorites.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.laf.LookAndFeelFactory;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.ToolManager;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPcaPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * The Class XpMyToolPanel responsible for showing list of favorite tools those can be chosen by the User.
 */

public class XpMyToolPanel extends XPcaAutoControlPanel implements PlasmaControl
{
	/**
	 * Set only once initUI has finished building the list; panelStart builds the UI while it is
	 * false.
	 */
	boolean uiIntiated = false; 

	/** The Constant iconSize. */
	private static final Dimension iconSize = new Dimension(24,24);

	/** The Capability */
	private Capable cap = null;
	
	/**
	 * Slots counted on top of the ticked tools when checking the limit. Apply overwrites it from
	 * mytool.extraToolCount, using the current value as the default.
	 */
	private int extraToolCount = 1;

	/**
	 * Instantiates a new my tool panel.
	 */
	public XpMyToolPanel() 
	{
		super();
		setToolTipText(CvUtils.getResourceBundle().getString("XP_MY_TOOL_NAME"));

		//Do not initialize UI for lazy load
		if(!CvPropertiesManager.getBoolean("isLazyLoading", false))
		{
			// With lazy loading on, the UI is built by panelStart instead.
			initUI();
			CvUtils.updateBackground(this,LookAndFeelFactory.getColor(null,"P9"));
		}
	}

	/**
	 * Initialize the UI on panel start if it has not been initialized yet.
	 */
	@Override
	public void panelStart() {
		super.panelStart();
		// Guards against building twice. If initUI returned early because no actions were
		// registered, the next start tries again.
		if (!uiIntiated) 
		{
			initUI();
			CvUtils.updateBackground(this,LookAndFeelFactory.getColor(null,"P9"));
		}		
	}

	/** The check box list. */
	ArrayList<JCheckBox> checkBoxList = new ArrayList<JCheckBox>();

	/**
	 * Initialize UI.
	 */
	private void initUI() {

		setOpaque(true);
		setLayout(new BorderLayout());

		// Without registered actions no boxes can be built, so the method returns before adding
		// any contents and leaves uiIntiated false.
		if(ToolManager.getInstance().getActions() == null 
				||	ToolManager.getInstance().getActions().size() == 0)
		{
			uiIntiated = false;
			return;
		}

		// Exclusion is a substring test on this raw property, so a key is skipped whenever it
		// occurs anywhere within the string.
		String exclude_Tools = CvPropertiesManager.getProperty("mytool_exclude"); 

		// Keys are split on commas without trimming, so any spaces around a key stay part of it.
		String[] keys = CvPropertiesManager.getProperty("mytoolsettings", "").split(",");
		//Convert and store the Icons as JCheckBox on to ArrayList
		for ( String key : keys ) 
		{
			try 
			{
				if (exclude_Tools != null && exclude_Tools.contains( key) )
				{	
					continue;
				}

				Object obj = ToolManager.getInstance().getAction(key);
				Icon icon;
				JCheckBox box = null;


				// Panels supply their own icon, and a panel without one is skipped.
				if (obj instanceof XPcaPanel) {

					XPcaPanel cap = (XPcaPanel) obj;
					icon = cap.getIcon();


					if (icon == null) {

						System.err.println("No Icon : skipping ----------------->" + key);
						continue;
					} 
					else
					{	
						String compName = cap.getName();
						// A panel with no name takes the tooltip of the first component registered
						// for its key. If that entry is not a JComponent, the label stays null.
						if (compName == null) 
						{
							Object toolObj = ToolManager.getInstance().getAllToolsMaps().get(key).get(0);

							if ( toolObj instanceof JComponent)
							{
								compName = ((JComponent)toolObj).getToolTipText();
							}
							else if ( toolObj instanceof JToggleButton)
							{
								compName =((JToggleButton)toolObj).getToolTipText();
							}
							else 
							{
								System.err.println("Tool Tip is not exist !!!!!!!!!!!!!!! :" + toolObj );
							}
						}

						box = new JCheckBox(compName);
						box.setIcon(getScaledIcon(icon));
					}
				} 
				else if(obj instanceof Action)
				{	
					try 
					{
						Object name = ((Action) obj).getValue(Action.SHORT_DESCRIPTION);
						// The short description becomes the label unless it is blank or the key
						// contains XpDisplayNormalAction or XpResetAllAction. Those cases fall
						// back to the action's NAME, and with no usable NAME the box stays null
						// and the tool is skipped below.
						if ( name == null || name.toString().trim().equals("") || key.contains("XpDisplayNormalAction") || key.contains("XpResetAllAction") )
						{	
							
							if( ((Action)obj).getValue(Action.NAME) != null && !((Action)obj).getValue(Action.NAME).toString().trim().equals("") )
							{
								Object shot_description = ((Action)obj).getValue(Action.NAME);
								box = new JCheckBox( shot_description.toString() );
							}
							else 
							{
								System.err.println("!!!!!!!!!!!!!!!!!!! Action : No name for my tools: " +key );	
							}
						}
						else 
							box = new JCheckBox( name.toString() );
							
					}
					catch(Exception e)
					{
						System.err.println("!!!!!!!!!!!!!!Failed to get tool tip text : " +key);
					}
					
					if ( box == null) 
						continue;
					
					// ImageIcons are scaled to 24x24 except for keys containing
					// XpHorizontalTickAction. A null icon skips the tool, while an icon of another
					// type leaves the box without one.
					Object dsIcon = ((Action) obj).getValue(Action.SMALL_ICON);

					if (dsIcon instanceof ImageIcon) 
					{
						//scale the Icon
						//the 'Horizontal Tick Action' icon is used unscaled
						
						Icon scale_icon = null;						
						if( key.contains("XpHorizontalTickAction") )
							scale_icon = (ImageIcon) dsIcon;
						else
							scale_icon = getScaledIcon(dsIcon);
						
						if ( scale_icon != null)
							box.setIcon(scale_icon);
						else
							box.setIcon((ImageIcon) dsIcon);

					} 
					else if ( dsIcon == null )
					{
						System.err.println("!!!!!!!!!!!!!!Failed to get image, skipping from available tools: " +key);
						continue;
					}

				}
				else if(obj instanceof AbstractButton) {

					Action action = ((AbstractButton)obj).getAction();
					box = new JCheckBox(((AbstractButton)obj).getToolTipText());


					// For an action-backed button, the scaled icon is written back into the action
					// itself, so components bound to that action get the 24x24 icon too. An icon
					// that is not an ImageIcon is left off the box.
					if (action != null) {  //means this component is initiated through Actions

						Object dsIcon = action.getValue(Action.SMALL_ICON);
						if (dsIcon instanceof ImageIcon) {

							ImageIcon icon1 = (ImageIcon) dsIcon;
							icon=getScaledIcon(icon1);
							action.putValue(Action.SMALL_ICON, icon);
							box.setIcon(icon);
						}

					}
					else
					{
						// A plain button's icon is used unscaled.
						icon=((AbstractButton)obj).getIcon();
						box.setIcon(icon);
					}
				}
				else 
				{
					System.err.println("!!!!!!!!!!!!!!!!!Please handle this action type also::::::" + obj);
					continue;
				}

				if ( box != null) 
				{
					
					// The key is stored as the box name; Apply, Cancel and updateSelection all
					// match favorites by this name.
					box.setName(key);
					
					box.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Ticking a box only repaints; nothing is stored until Apply.
							refreshUI();					
						}
					});
					box.setFocusPainted(false);
					checkBoxList.add(box);
				}



			} 
			catch (Exception e) 
			{				
				// A failure on one key is printed and skips just that tool, so the rest of the
				// list still builds.
				e.printStackTrace();				
			}
		}

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setLayout(new GridBagLayout());
		JButton applyButton = new JButton(new ApplyButton());
		buttonPanel.add(applyButton, new GridBagConstraints(0, 0, 1, 1, 0.0D,
				0.0D, 11, 2, new Insets(0, 0, 100, 20), 0, 0));
		
		applyButton.setName("My_Tools_Add");

		JButton cancelButton = new JButton(new CancelButton());
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, 11, 2, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setName("My_Tools_Cancel");

		buttonPanel.setName(XpMyToolPanel.class.getName() + "buttonPanel");

		int avaTools = checkBoxList.size();
		// One row per tool, with two-pixel gaps.
		JPanel toolsPanel  = new JPanel(new GridLayout( avaTools,1,2,2 ) );
		
		toolsPanel.setName("myToolsSettingPanel");
		CvUtils.updateBackground(toolsPanel,LookAndFeelFactory.getColor(null,"P9"));
	
		for (int i=0; i<avaTools; i++) 
		{
				JPanel p = new JPanel ( new FlowLayout( FlowLayout.LEFT) );
				JCheckBox box = checkBoxList.get(i);
				String displayStr = box.getText();
				Icon icon = box.getIcon();
				// The box keeps only its tick mark while its text and icon move to the label
				// beside it, so clicking the label does not toggle the box.
				box.setIcon( null );
				box.setText("");
				CvUtils.updateBackground(p,LookAndFeelFactory.getColor(null,"P9"));
				JLabel lab = new JLabel( displayStr,icon,SwingConstants.LEFT);
				lab.setToolTipText(displayStr);
				lab.setPreferredSize(new Dimension(250,40));
				box.setBorderPainted(false);
				p.add(box);
				p.add(lab);
				
				toolsPanel.add( p );
		}
		
		JPanel panel = new JPanel(new BorderLayout());
		
		panel.setBackground(null);
		JScrollPane sp = new JScrollPane( toolsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER); 
		
		sp.setPreferredSize(new Dimension(300,250));
		sp.setBackground(LookAndFeelFactory.getColor(null,"P9"));
		
		panel.add(sp, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		add(panel,java.awt.BorderLayout.CENTER);

		CvUtils.updateBackground(this,LookAndFeelFactory.getColor(null,"P9"));
		uiIntiated = true;
		ToolManager.getInstance().loadMyToolKeys(); //load the keys of the favorite tools
		// Favorites are loaded after the boxes exist, so that updateSelection can tick the
		// matching ones.
		updateSelection();
	}



	/**
	 * Refresh ui.
	 */
	private void refreshUI() {
		revalidate();
		repaint();
	}

	/**
	 * Update background.
	 *
	 * @param pan the panel
	 * @param c the background color
	 */
	private static void updateBackground(JComponent pan, Color c) {
		// Recolors the panel and, recursively, any nested JPanels. JSlider children are recolored
		// but not descended into, and other child types keep their color.
		if (pan != null) {
			pan.setBackground(c);
			Component[] children = pan.getComponents();
			for (int i = 0; children != null && i < children.length; i++) {
				if (children[i] instanceof JPanel) {
					updateBackground((JComponent) children[i], c);
				}
				else if (children[i] instanceof JSlider) {
					children[i].setBackground(c);
				}
			}
		}
	}

	/**
	 * Gets the scaledIcon.
	 *
	 * @param icon to be scaling
	 * @return Icon object
	 */

	private static Icon getScaledIcon(Object icon) {
		Icon ic = null;
		// An ImageIcon with an image becomes a new, smoothly scaled 24x24 copy. An ImageIcon
		// without an image, or any other Icon, is returned unchanged, and an argument that is not
		// an Icon gives null.
		if(icon instanceof ImageIcon){

			Image img = ((ImageIcon)icon).getImage();
			if( img != null )
			{
				ic=new ImageIcon(img.getScaledInstance(iconSize.width, iconSize.height,Image.SCALE_SMOOTH));	
			}else{
				return (ImageIcon) icon;
			}
		}
		else if(icon instanceof Icon)
		{
			return (Icon)icon;
		}

		return ic;
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.xpv.base.XPcaPanel#getName()
	 */
	@Override
	public String getName() {
		return CvUtils.getResourceBundle().getString("XP_MY_TOOL_NAME");
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.xpv.base.XPcaPanel#getIcon()
	 */
	@Override
	public Icon getIcon() {
		return(CvUtils.getIcon("XP_MY_TOOL_ICON"));
	}

	XPscreen screen = null;
	
	/**
	 * Sets the screen.
	 *
	 * @param s the new screen
	 */
	public void setScreen(XPscreen s) {

		super.setScreen(s);
		// The screen also serves as the capability until setCapable replaces it.
		cap = s; 

		this.screen = s;
		
		// Subscribes only to MyTools events, which Apply also fires on this same screen.
		screen.addPropertyChangeListener("MyTools", myToolsChangeListener);
		
	}

	/**
	 * The Class ApplyButton.
	 */
	class ApplyButton extends AbstractAction {
		ApplyButton() {
			super(CvUtils.getResourceBundle().getString("XP_APPLY_BUTTON"));
		}

		public void actionPerformed(ActionEvent e) {
			List<String> selectedTools = new ArrayList<String>();
			for(JCheckBox checkBox : checkBoxList)
			{
				if(checkBox.isSelected())
					selectedTools.add(checkBox.getName());
			}
			
			// The property is reread on each Apply and falls back to the current count when
			// absent.
			String strExtraToolCount =  CvPropertiesManager.getProperty("mytool.extraToolCount", Integer.valueOf(extraToolCount).toString());
			if(null != strExtraToolCount)
				extraToolCount = Integer.parseInt(strExtraToolCount);
				
			// Example: with a limit of 10 and one extra slot, nine ticked tools pass (9 + 1 = 10),
			// while ten are refused with an information dialog showing the limit.
			if(selectedTools.size() + extraToolCount <= ToolManager.getInstance().getMyToolLimit()  )
			{
			ToolManager.getInstance().setFavoriteToolKeys( selectedTools );
			// Fires 0 to 1. The panel's own listener reacts only to 2, so this does not re-sync
			// the ticks.
			screen.firePropertyChange("MyTools",0,1);
			}
			else
			{
				JOptionPane.showOptionDialog( screen, 
						CvUtils.getResourceBundle().getString("MY_TOOLS_EXCEEDED")+ToolManager.getInstance().getMyToolLimit()	, 
						CvUtils.getResourceBundle().getString("My_Tools"), 
						JOptionPane.YES_NO_OPTION, 
						JOptionPane.INFORMATION_MESSAGE, 
						null,
						new String[]{ CvUtils.getResourceBundle().getString(("XP_BUT_OK"))}, 
						"default");
			}

		}
	}

	/**
	 * The Class CancelButton.
	 */
	class CancelButton extends AbstractAction {
		CancelButton() {
			super(CvUtils.getResourceBundle().getString("XP_BUT_CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// Cancel discards unapplied ticks by restoring them from the stored favorites.
			revertSelection();
		}
	}

	/**
	 * Revert selection.
	 */
	private void revertSelection() {

		List<String> selectedTools = ToolManager.getInstance().getFavoriteToolKeys();
		for(JCheckBox checkBox : checkBoxList)
		{
			if(selectedTools.contains( checkBox.getName()))
				checkBox.setSelected(true);
			else
				checkBox.setSelected(false);
		}
		refreshUI();
	}

	transient PropertyChangeListener myToolsChangeListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The new value must be an Integer, and only 2 re-syncs the ticks from the stored
			// favorites.
			int intValue = (Integer) evt.getNewValue();
			if ( intValue ==  2)
			{
				updateSelection();	
			}					
		}
	};

	private void updateSelection() 
	{
		// Each box is ticked exactly when its key is in the favorites list, and every other box is
		// cleared.
		List<String> myTools = ToolManager.getInstance().getFavoriteToolKeys();
		for(JCheckBox checkBox : checkBoxList)
		{
			if(myTools.contains( checkBox.getName()) )
				checkBox.setSelected(true);
			else
				checkBox.setSelected(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.ge.med.terra.xpv.base.XPcaPanel#getTitle()
	 */
	@Override
	public String getTitle() 
	{	
		return CvUtils.getResourceBundle().getString("XP_MY_TOOL_NAME");
	}

	/**
	 * Sets the capable.
	 *
	 * @param currentComponentSelection the new capable
	 */
	@Override
	public void setCapable(Capable currentComponentSelection) {
		// Only replaces the stored capability; the check boxes are not rebuilt.
		cap=currentComponentSelection;
	}

}
