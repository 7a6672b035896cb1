/*
 * Shows a scrollable list of check boxes, one for each annotation group that
 * XPDisplayPrefsUtils.getCustomAnnotationGroups returns for the screen's AnnotCapable and image
 * type, and turns the checked groups into a single bit mask. The parent XpFilmAnnotationPanel puts
 * this panel into its topPanel and calls setScreen, which builds the list once and registers a
 * screen listener. Data or volume events force a rebuild, and film_custom_annotation_level events
 * set the check marks from a mask. OK ORs the masks of the checked groups into the custom
 * annotation level, while Cancel restores the check marks from stored prefs; both put the parent's
 * mainPanel back.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class XpFilmCustomAnnotation extends XPcaAutoControlPanel {

	JLabel label;
	JButton ok;
	JButton cancel;
	/**
	 * Index i of this array matches group index i in XPDisplayPrefsUtils; null means the list has
	 * not been built yet.
	 */
	JCheckBox[] annotList;
	JPanel buttonPanel;
	JPanel listPanel;
	JPanel labelPanel;
	String[] groupElemts;
	String imgType;
	XpFilmAnnotationPanel parent;
	transient Logger logger= Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	public static String modality;

	public XpFilmCustomAnnotation(XpFilmAnnotationPanel parent) {
		TransactionLogName tln= new TransactionLogName("TID=CreateCustomAnnotPanel");
		logger.log(Level.FINE,"{0} begin,Creating CustomAnnotPanel", tln);
		this.parent = parent;
		initUI();
		logger.log(Level.FINE,"{0} end,Creating CustomAnnotPanel", tln);
	}

	private void initUI() {
		// initialize the label, the list panel and the buttons
		this.setBackground(null);
		this.setLayout(new BorderLayout());
		this.label = new JLabel();
		label.setText(CvUtils.getResourceBundle().getString(
				"XP_ANNOT_CUSTOM_PA_LB"));
		label.setName(XpFilmCustomAnnotation.class.getName() + "label");
		this.labelPanel = new JPanel();
		labelPanel.setLayout(new GridBagLayout());
		labelPanel.setBackground(null);
		this.labelPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
						20, 22, 0, 0), 0, 0));
		labelPanel.setName(XpFilmCustomAnnotation.class.getName() + "labelPanel");
		
		JPanel topLabel= new JPanel();
		topLabel.setLayout(new BorderLayout());
		topLabel.setBackground(null);
		topLabel.add(labelPanel,BorderLayout.WEST);
		topLabel.setName(XpFilmCustomAnnotation.class.getName() + "topLabel");
		this.listPanel = new JPanel();
		listPanel.setName("filmCustmAnnotsPnl");
		listPanel.setBackground(UIManager.getColor("P9"));
		// Zero rows with one column means the grid grows by one row for each check box added.
		listPanel.setLayout(new GridLayout(0, 1));

		JPanel panel = new JPanel(new FlowLayout());
		panel.setBackground(null);
		JScrollPane pane = new JScrollPane(listPanel,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Fixed viewport size; longer or wider lists scroll.
		pane.setPreferredSize(new Dimension(300, 200));
		panel.add(pane);

		// add the okay and cancel button in the BorderLayout.SOUTH of the panel
		ok = new JButton();
		ok.setText(CvUtils.getResourceBundle().getString("XP_BUT_OK"));
		ok.setFocusable(false);
		ok.setName("filmCustmOkBtn");
		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok_button_actionPerformed(e);
			}
		});

		this.cancel = new JButton();
		cancel.setText(CvUtils.getResourceBundle().getString("XP_BUT_CANCEL"));
		cancel.setFocusable(false);
		cancel.setName("filmCustmCancelBtn");
		cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel_but_actionPerformed(e);
			}
		});
		
		buttonPanel= new JPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setLayout(new GridBagLayout());

	     // The bottom inset of 100 on OK makes the button row 100 pixels taller than the buttons,
	     // and the NORTH anchors keep both buttons at the top of it.
	     buttonPanel.add(ok,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
								0, 0, 100, 20), 0, 0));
	     buttonPanel.add(cancel,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
									0, 0, 0, 0), 0, 0));
	     buttonPanel.setName(XpFilmCustomAnnotation.class.getName() + "buttonPanel"); 
		this.add(topLabel,BorderLayout.NORTH);
		this.add(panel,BorderLayout.CENTER);
		this.add(buttonPanel,BorderLayout.SOUTH);
		
	}

	/**
	 * sets the screen
	 */
	public void setScreen(XPscreen xps) {
		super.setScreen(xps);
		// The list is built before the listener is attached; removing before adding keeps a single
		// registration on this screen.
		updateAnnotList();
		xps.removePropertyChangeListener(vpListener);
		xps.addPropertyChangeListener(vpListener);
	}

	transient PropertyChangeListener vpListener = new java.beans.PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("data_changed")
					|| evt.getPropertyName().equals("VOLUME_PROPERTY")) {
				// Clearing the array gets past the early return in updateAnnotList, so the groups
				// are rebuilt for the new data.
				annotList = null;
				updateAnnotList();

			} else if (evt.getPropertyName().equalsIgnoreCase(
					"film_custom_annotation_level")) {
				Object o = evt.getNewValue();
				if (o != null && o instanceof Integer) {
					int mask = ((Integer) o).intValue();
					// A mask event that arrives before the list has been built changes no check
					// marks, because annotList is still null.
					for (int i = 0; annotList != null && i < annotList.length; i++) {
						int gmask = XPDisplayPrefsUtils
								.getCustomAnnotationGroupMask(i);
						// A group is checked when its mask shares any bit with the incoming mask;
						// for example, mask 5 checks a group whose mask is 4 and clears one whose
						// mask is 2.
						boolean isSelected = (mask & gmask) != 0 ? true : false;
						annotList[i].setSelected(isSelected);
					}
				}
				// clear the client property
				screen_.putClientProperty("film_custom_annotation_level", null);
			}
		}
	};

	/**
	 * This method does the display of the annotation groups in the screen
	 */
	public void updateAnnotList() {
		// Once built, the list is not rebuilt here; only the data or volume listener clears it
		// first.
		if (annotList != null)
			return; // already initialized
		// Without a screen, imgType keeps its previous value, which is null on first use.
		if (getScreen() != null)
			imgType = CvUtils.getImageTypeKey(getScreen());
		groupElemts = com.ge.med.cse.cvf.cpanels.XPDisplayPrefsUtils
				.getCustomAnnotationGroups(
						(AnnotCapable) getCapable(AnnotCapable.class.getName()),
						imgType);
		// When no groups come back, annotList stays null and the old check boxes stay in
		// listPanel, so the next call tries again.
		if (groupElemts != null) {
			annotList = new JCheckBox[groupElemts.length];
			listPanel.removeAll();
			for (int i = 0; i < groupElemts.length; i++) {
				String text = groupElemts[i];
				try {
					text = CvUtils.getResourceBundle().getString(groupElemts[i]);
				} catch (Exception ex) {
					logger.log(Level.WARNING,"Resource is not available for string = {0}",text);
				}
				// Numbering starts at 1 and underscores become spaces: index 0 with text A_B gives
				// "1.A B". The action command keeps the raw group name.
				annotList[i] = new JCheckBox(i+1+ "." + text.replace('_', ' '));
				annotList[i].setActionCommand(groupElemts[i]);
				// The initial check state comes from the stored custom setting for group index i.
				boolean isSelected = XPDisplayPrefsUtils
						.queryFilmCustomAnnotationGroup(i);
				annotList[i].setFocusable(false);
				annotList[i].setSelected(isSelected);
				listPanel.add(annotList[i]);
			}
		}
	}

	private void ok_button_actionPerformed(ActionEvent e) {
		// update the mask value and set it on	
		int custmmask = 0;
		 // ORs the group masks of the checked boxes; boxes 0 and 2 with masks 1 and 4 give 5, and
		 // no checked box or no list gives 0.
		 for (int i=0;annotList!=null && i<annotList.length;i++){        	
             if (annotList[i].isSelected()){
             int grMask = XPDisplayPrefsUtils.getCustomAnnotationGroupMask(i);
                 custmmask |= grMask; 
             }   
     	}
			 
		XPDisplayPrefsUtils.updateFilmCustomAnnotationLevel(custmmask);
		parent.topPanel.removeAll();
		// No constraint is given, which BorderLayout treats as CENTER, the same place
		// custm_but_actionPerformed took it from.
		parent.topPanel.add(parent.mainPanel);
		parent.topPanel.updateUI();	
	}

	private void cancel_but_actionPerformed(ActionEvent e) {
		 
		// Unlike OK, nothing is written to prefs; the check marks are reverted below so that
		// reopening the panel shows the stored setting.
		parent.topPanel.remove(parent.custmPanel);//close it
		parent.topPanel.add(parent.mainPanel,BorderLayout.CENTER);
		parent.topPanel.updateUI();
		
		// restore the selections from the current settings
		AnnotCapable annot= (AnnotCapable)
		parent.getScreen().getCapable(AnnotCapable.class.getName());
		
		// The revert runs only when the parent's screen has an AnnotCapable and the list has been
		// built; parent.getScreen() must not be null here.
		if(annot!=null &annotList!=null) {
			for (int i = 0; i < annotList.length;i++) {
				boolean isSelect = XPDisplayPrefsUtils
						.queryFilmCustomAnnotationGroup(i);
				annotList[i].setSelected(isSelect);
			}
		}

	}

}
