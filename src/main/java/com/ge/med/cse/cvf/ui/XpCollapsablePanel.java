/*
 * A panel that shows a header above a content panel and hides or shows the content on each mouse
 * press. The header is an inner panel that, while being built, writes the title and the two arrow
 * icons into the outer panel's fields and uses the outer icon and title labels. setCollapsed
 * drives all changes: it fires COLLAPSABLE_STATE_CHANGE, sets the content's visibility, swaps the
 * header icon and lays the panel out again. setCapable forwards the capable to the content panel
 * when that panel is a PlasmaControl.
 */
package com.ge.med.cse.cvf.ui;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class XpCollapsablePanel extends JPanel implements PlasmaControl {

	// When true only the icon toggles the panel, otherwise the whole header does
	private static boolean ICON_CLICK_ONLY = true;

	private JLabel ghiconLabel = new JLabel();

	private JLabel gheaderLabel = new JLabel();

	/**
	 * Default icons are used unless a constructor or setOpenCloseIcon supplies others; a null icon
	 * argument keeps the default.
	 */
	private Icon expandedicon = CvUtils.getIcon("XP_DOWN_ARROW_SMALL_ICON");

	private Icon collapsedicon = CvUtils.getIcon("XP_RIGHT_ARROW_SMALL_ICON");

	private String title = "";

	private Font titleFont ;

	/**
	 * Property name fired by setCollapsed with the old and new collapsed state.
	 */
	public static final String COLLAPSABLE_STATE_CHANGE = "collapsable_state_change";

	private JPanel groupControlPanel;

	private GroupHeaderPanel groupHeaderPanel;

	private Capable cap = null;
	
	public XpCollapsablePanel() {
		this("", new JPanel(), null, null);
	}

	/**
	 * @param panel
	 * @param openicon
	 * @param closedicon
	 */
	public XpCollapsablePanel(JPanel panel, Icon openicon, Icon closedicon) {
		this("", panel, openicon, closedicon);
	}

	/**
	 * @param text
	 * @param panel
	 * @param openicon
	 * @param closedicon
	 */
	public XpCollapsablePanel(String text, JPanel panel, Icon openicon,
			Icon closedicon) {
		// The header sits in the north slot at its preferred height and the content fills the
		// center.
		super(new BorderLayout());
		groupHeaderPanel = new GroupHeaderPanel(text, openicon, closedicon);
		groupControlPanel = panel;
		
		if (cap != null && groupControlPanel!= null && (groupControlPanel instanceof PlasmaControl)){
			((PlasmaControl)groupControlPanel).setCapable(cap);
		}	
		add(groupHeaderPanel, BorderLayout.NORTH);
		add(groupControlPanel, BorderLayout.CENTER);
		// Every panel starts collapsed; isCollapsed is already true for a panel not yet on screen,
		// so this first call fires no property change.
		setCollapsed(true);
	}
	
	public XpCollapsablePanel(String text, JPanel panel, Icon openicon,
			Icon closedicon, boolean iconClickEnabled) {
		super(new BorderLayout());
		// The flag is static, so this value also decides how each panel built later with the
		// four-argument constructor reacts to clicks.
		ICON_CLICK_ONLY = iconClickEnabled;
		groupHeaderPanel = new GroupHeaderPanel(text, openicon, closedicon);
		groupControlPanel = panel;
		
		if (cap != null && groupControlPanel!= null && (groupControlPanel instanceof PlasmaControl)){
			((PlasmaControl)groupControlPanel).setCapable(cap);
		}	
		add(groupHeaderPanel, BorderLayout.NORTH);
		add(groupControlPanel, BorderLayout.CENTER);
		setCollapsed(true);
	}

	public void seHeaderBackground(Color bg) {
		if (groupHeaderPanel != null) {

			groupHeaderPanel.setBackground(bg);

		}
	}
	
	public void setPanelBackground(Color bg) {
		if (groupControlPanel != null) {
			groupControlPanel.setBackground(bg);
		}
	}
	
	public void setTitle(String title) {
		this.title = title;
		gheaderLabel.setText(title);
	}

	public String getTitle() {
		return title;
	}

	public void setTitleFont(Font font) {
		titleFont = font;
		gheaderLabel.setFont(font);
	}

	public Font getTitleFont() {
		return titleFont;
	}

	/**
	 * Only stores the icons; the header label picks them up at the next setCollapsed.
	 */
	public void setOpenCloseIcon(Icon openicon, Icon closeicon) {
		expandedicon = openicon;
		collapsedicon = closeicon;
	}

	public Icon getOpenIcon() {
		return expandedicon;
	}

	public Icon getCloseIcon() {
		return collapsedicon;
	}

	public void setCollapsed(boolean collapse) {
		// The old state comes from isCollapsed, which reads whether the content is on screen.
		boolean old = isCollapsed();
		// The event fires before the content's visibility changes, so listeners still see the old
		// layout; equal old and new values fire nothing.
		firePropertyChange(COLLAPSABLE_STATE_CHANGE, old, collapse);
		groupControlPanel.setVisible(!collapse);
		groupHeaderPanel.setIcon(collapse);
		revalidate();
		repaint();
	}

	/**
	 * True whenever the content is not on screen, so it also reports collapsed while the whole
	 * panel is hidden or not yet in a showing window.
	 */
	public boolean isCollapsed() {
		return !groupControlPanel.isShowing();
	}

	protected class GroupHeaderPanel extends JPanel implements MouseListener {

		/**
		 * Non-null icons must be ImageIcon instances because they are cast on assignment; a null
		 * keeps the current icon.
		 */
		public GroupHeaderPanel(String text, Icon openicon, Icon closedicon) {
			title = text;
			if (openicon != null)
				expandedicon = (ImageIcon) openicon;

			if (closedicon != null)
				collapsedicon = (ImageIcon) closedicon;

			init();
		}

		private void init() {
			setLayout(new BorderLayout(10, 0));
			add(ghiconLabel, BorderLayout.WEST);
			add(gheaderLabel, BorderLayout.CENTER);
		
			ghiconLabel.setIcon(collapsedicon);
			gheaderLabel.setText(title);			
			// With the flag set only the icon label listens for presses, otherwise the whole
			// header strip does.
			if (ICON_CLICK_ONLY)
				ghiconLabel.addMouseListener(this);
			else
				addMouseListener(this);
		}

		public void setIcon(boolean iscollapsed) {
			if (iscollapsed) {
				ghiconLabel.setIcon(collapsedicon);
			} else {
				ghiconLabel.setIcon(expandedicon);
			}
		}

		/**
		 * 
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {

		}

		/**
		 * 
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent e) {

		}

		/**
		 * 
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e) {

		}

		/**
		 * 
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e) {
			// Toggles on press rather than on click, so the state flips as soon as the button goes
			// down.
			setCollapsed(!isCollapsed());
		}

		/**
		 * 
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) {

		}

	}

	/**
	 * The preferred width is the current width, which is zero before layout; the north slot
	 * stretches the header to the panel's width anyway, so only the height counts.
	 */
	public void setHeaderHeight(int h) {
		groupHeaderPanel.setPreferredSize(new Dimension(groupHeaderPanel
				.getWidth(), h));
		groupHeaderPanel.setMinimumSize(new Dimension(groupHeaderPanel
				.getWidth(), h));
	}

	/**
	 * Returns the laid-out height, not the preferred one, so it is zero until the panel has been
	 * laid out.
	 */
	public int getHeaderHeight() {
		return groupHeaderPanel.getHeight();
	}

	public JPanel getControlPanel() {
		return groupControlPanel;
	}

	/**
	 * The reference is kept either way, but it is forwarded only when the content panel implements
	 * PlasmaControl.
	 */
	public void setCapable(Capable capable) {
		cap = capable;
	
		if (cap != null && groupControlPanel!= null && (groupControlPanel instanceof PlasmaControl)){
			((PlasmaControl)groupControlPanel).setCapable(cap);
		}
		
	}

}
