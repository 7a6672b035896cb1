/*
 * Builds a checklist of large-font annotation groups for the current screen's image type and
 * applies the ticked groups to that screen. setScreen builds the list and registers vpListener.
 * That listener clears grpnames and rebuilds the list when the screen reports data, content or
 * volume changes; updateAnnotList only rebuilds while grpnames is null, so this reset is what
 * forces a fresh list. The apply button ORs the ticked groups' masks into a screen level without
 * saving it, while sync does the same and stores the level through
 * saveScreenLargeFontAnnotationLevel. Both then re-apply the normal or custom annotation level and
 * refresh the screen.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.prefs.XpIPrefsCallBack;
import com.ge.med.cse.cvf.prefs.XpSavePrefsAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class XpLargeFontAnnotationPanel extends XPcaAutoControlPanel
implements XpIPrefsCallBack
{

	private JLabel titlelbl;

	private JButton applybtn;

	private JButton savebtn;

	/**
	 * One check box per group, index-aligned with groupElemts. Null means the list has not been
	 * built or was reset, and both updateAnnotList and the apply paths test for that.
	 */
	private JCheckBox[] grpnames;

	private JPanel buttonPanel;

	private JPanel listPanel;

	private JPanel labelPanel;

	/**
	 * Resource keys of the groups; each key also becomes its check box's action command.
	 */
	private String[] groupElemts;

	/**
	 * Image type key of the current screen, set in updateAnnotList and reused by both apply paths.
	 * It stays null if no screen was set when the list was built.
	 */
	private String imageType;
	
	private boolean initialized=false ;
	transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

	public XpLargeFontAnnotationPanel()
	{
		TransactionLogName tln	= new TransactionLogName("TID=CreateCustomAnnotPanel");
		logger.log(Level.FINE,"{0} begin,Creating Large Font Annotation Panel",tln);
		initUI();
		logger.log(Level.FINE,"{0} end,Creating Large Font Annotation Panel",tln);
	}

	private void initUI()
	{
		setBackground(null);
		setLayout(new BorderLayout());
		setIcon(CvUtils.getIcon("XP_LARGE_FONT_SCREEN_ICON"));
		setTitle(CvUtils.getResourceBundle().getString("XP_LARGE_FONT_TITLE"));
		titlelbl = new JLabel();
		titlelbl.setText(CvUtils.getResourceBundle().getString("XP_ANNOT_LARGE_FONT_PA_LB"));
		titlelbl.setName(XpLargeFontAnnotationPanel.class.getName() + "titlelbl");
		labelPanel = new JPanel();
		labelPanel.setLayout(new GridBagLayout());
		labelPanel.setBackground(null);
		labelPanel.add(titlelbl, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 2, new Insets(0, 22, 0, 0), 0, 0));
		labelPanel.setName(XpLargeFontAnnotationPanel.class.getName() + "labelPanel");
		JPanel topLabel = new JPanel();
		topLabel.setLayout(new BorderLayout());
		topLabel.setBackground(null);
		topLabel.add(labelPanel, "West");
		topLabel.setName(XpLargeFontAnnotationPanel.class.getName() + "topLabel");
		listPanel = new JPanel();
		listPanel.setName("largeFontAnnotsPnl");
		listPanel.setLayout(new GridLayout(0, 1));
		listPanel.setBackground(UIManager.getColor("P9"));
		// The save action receives this panel as its XpIPrefsCallBack.
		savebtn = new JButton(new XpSavePrefsAction(this));
		savebtn.setText(CvUtils.getResourceBundle().getString("XP_SAVE_PREFS_NAME"));
		savebtn.setFocusable(false);
		savebtn.setName("largeFontSaveBtn");
		applybtn = new JButton();
		applybtn.setText(CvUtils.getResourceBundle().getString("XP_BUT_APPLY"));
		applybtn.setFocusable(false);
		applybtn.setName("largeFontApplyBtn");
		// The apply button only updates the live screen and stores nothing.
		applybtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				XpLargeFontAnnotationPanel.this.apply_button_actionPerformed(e);
			}

		});
		buttonPanel = new JPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setLayout(new GridBagLayout());
		// The 100-pixel bottom inset on the save button makes the button row that much taller,
		// padding space below both buttons.
		buttonPanel.add(savebtn, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 11, 2, new Insets(0, 0, 100, 20), 0, 0));
		buttonPanel.add(applybtn, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 11, 2, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel.setName(XpLargeFontAnnotationPanel.class.getName() + "buttonPanel");
		add(topLabel, "North");
		add(listPanel, "Center");
		add(buttonPanel, "South");

	}

	public void setScreen(XPscreen screen)
	{
		// The superclass must hold the screen first, because updateAnnotList reads it back through
		// getScreen.
		super.setScreen(screen);
		updateAnnotList();
		
		// Removing before adding keeps repeated setScreen calls on the same screen from
		// registering the listener twice.
		screen.removePropertyChangeListener(vpListener);
		screen.addPropertyChangeListener(vpListener);
	}
	
	transient PropertyChangeListener vpListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{

			// Only these three property names trigger a rebuild; any other screen event leaves the
			// list and its unapplied ticks as they are.
			if(evt.getPropertyName().equals("data_changed")||
					evt.getPropertyName().equals("CONTENT_CHANGED")||
					evt.getPropertyName().equals("VOLUME_PROPERTY"))
			{
				//When the displayed data changes, rebuild the annotation categories
				grpnames = null;
				updateAnnotList();
			}
		}
	};

	public void updateAnnotList()
	{
		// Once built, the list is kept, so ticks the user has not yet applied survive repeated
		// calls; callers set grpnames to null to force a rebuild.
		if(grpnames  != null)
			return;
		
		listPanel.removeAll();
			
		if (getScreen() != null)
		{
			imageType = CvUtils.getImageTypeKey(getScreen());
		}
		
		// The groups depend on the annotation capability and the image type. A null result leaves
		// the list panel empty and grpnames null.
		groupElemts = XPDisplayPrefsUtils.getLargeFontAnnotationGroups((AnnotCapable) getCapable(com.ge.med.terra.jami.capable.AnnotCapable.class.getName()),imageType);
		
		if (groupElemts != null)
		{
			grpnames = new JCheckBox[groupElemts.length];
			listPanel.removeAll();
			for (int i = 0; i < groupElemts.length; i++)
			{
				String text = groupElemts[i];
				try
				{
					// A missing resource falls back to the raw key, which is logged and shown with
					// underscores turned into spaces; for example, key A_B at index 0 is labelled
					// "1.A B".
					text = CvUtils.getResourceBundle().getString(groupElemts[i]);
				}
				catch(Exception ex)
				{
					logger.log(Level.WARNING,"Resource is not available for string = {0}", text);
				}
				grpnames[i] = new JCheckBox((i + 1) + "." + text.replace('_', ' '));
				grpnames[i].setActionCommand(groupElemts[i]);
				// The initial tick comes from the stored screen level for the group at the same
				// index.
				boolean isSelected = XPDisplayPrefsUtils.queryScreenLargeFontAnnotationGroup(i);
				grpnames[i].setFocusable(false);
				grpnames[i].setSelected(isSelected);
				listPanel.add(grpnames[i]);
			}
		}
	}
	
	/**
	 * Combines the masks of all ticked groups with OR. It applies them to the screen level and the
	 * selected viewport, then re-applies the normal or custom annotation level. Nothing is saved
	 * here. Does nothing if the list was never built.
	 */
	private void apply_button_actionPerformed(ActionEvent e)
	{
		// Example: if groups 0 and 2 are ticked and their masks are 1 and 4, the combined mask
		// becomes 5; with nothing ticked it stays 0.
		int custmmask = 0;
		int annotkey[] = null;
		if (grpnames == null)
			return;
		for(int i = 0; i < grpnames.length; i++)
		{
			if(grpnames[i].isSelected())
			{
				int grMask = XPDisplayPrefsUtils.getLargeFontAnnotationGroupMask(i);
				custmmask |= grMask;
			}
		}
		
		XPDisplayPrefsUtils.updateScreenLargeFontAnnotationLevel(custmmask);
		SelectionCapable sc = (SelectionCapable) getScreen().getCapable(com.ge.med.idc.SelectionCapable.class.getName());
		// The currently selected viewport component decides which viewport the annotation keys are
		// computed for.
		Capable ca = (Capable) sc.getViewportComponent(sc.getComponentSelection());
		
		XpViewport vp = null;
		// A composite port contributes its first port. A component of any other type leaves vp
		// null, which is passed on as is.
		if (ca instanceof XpCompositePort)
			vp = (XpViewport) ((XpCompositePort) ca).getPort(0);
		else if (ca instanceof XpSingularPort)
			vp = (XpSingularPort) ca;
		else if (ca instanceof J3DViewport)
			vp = (J3DViewport) ca;
		
		// Keys are derived from the level just stored, so they reflect the new mask.
		annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(vp, imageType, XPDisplayPrefsUtils.getScreenLargeFontAnnotationLevel());
		XPDisplayPrefsUtils.setLargeFontAnnotation((AnnotCapable) sc, annotkey);

		String scrnannotlevel = XPDisplayPrefsUtils.getScreenAnnotationLevel();
		// The check ignores case. Any level other than custom is applied by name, while custom
		// re-applies the stored custom items for the image type.
		if(!scrnannotlevel.equalsIgnoreCase("custom"))
		{
			XPDisplayPrefsUtils.setAnnotLevel((AnnotCapable) sc, scrnannotlevel);
		}
		else
		{
			XPDisplayPrefsUtils.setCustomAnnotItems((AnnotCapable) sc, imageType, XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());
		}

		getScreen().updateUI();	
	}
	
	public void sync()
	{
		// There is nothing to store until the list exists.
		if (grpnames == null)
			return;
		int custmmask = 0;
		int annotkey[] = null;
		
		for(int i = 0; i < grpnames.length; i++)
		{
			if(grpnames[i].isSelected())
			{
				int grMask = XPDisplayPrefsUtils.getLargeFontAnnotationGroupMask(i);
				custmmask |= grMask;
			}
		}
		
		// Unlike the apply button, this path stores the level.
		XPDisplayPrefsUtils.saveScreenLargeFontAnnotationLevel(custmmask);
		
		SelectionCapable sc = (SelectionCapable) getScreen().getCapable(com.ge.med.idc.SelectionCapable.class.getName());
		Capable ca = (Capable) sc.getViewportComponent(sc.getComponentSelection());
		XpViewport vp = null;
		if (ca instanceof XpCompositePort)
			vp = (XpViewport) ((XpCompositePort) ca).getPort(0);
		else if (ca instanceof XpSingularPort)
			vp = (XpFrameVisualizer) (XpSingularPort) ca;
		else if (ca instanceof J3DViewport)
			vp = (J3DViewport) ca;
		
		annotkey = XPDisplayPrefsUtils.getLargeFontAnnotationKeys(vp, imageType, XPDisplayPrefsUtils.getScreenLargeFontAnnotationLevel());
		// Here the keys go to the resolved viewport, whereas the apply button passes the selection
		// capability.
		XPDisplayPrefsUtils.setLargeFontAnnotation(vp,annotkey);
	
		String scrnannotlevel = XPDisplayPrefsUtils.getScreenAnnotationLevel();
		if(!scrnannotlevel.equalsIgnoreCase("custom"))
		{
			XPDisplayPrefsUtils.setAnnotLevel((AnnotCapable) sc, scrnannotlevel);
		}
		else
		{
			XPDisplayPrefsUtils.setCustomAnnotItems((AnnotCapable) sc, imageType, XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());
		}
		
		getScreen().updateUI();	
	}

}
