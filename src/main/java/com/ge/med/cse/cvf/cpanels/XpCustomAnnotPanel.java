/*
 * Lets the user pick which custom annotation groups appear, as a numbered list of check boxes
 * shown inside a parent XpAnnotationSettingPanel. The list is built once from the groups
 * XPDisplayPrefsUtils reports for the screen's image type, and each box starts from the stored
 * screen setting for its group. OK folds the masks of the checked groups into one level, stores
 * it, applies it to the AnnotCapable when the parent's custom option is checked, and puts the
 * parent's main panel back. Cancel puts the main panel back and resets the boxes. Property events
 * either re-check the boxes from a new mask or force the list to be rebuilt.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public class XpCustomAnnotPanel extends XPcaAutoControlPanel implements PlasmaControl{
  JLabel label;
  JButton ok, cancel;
  /**
   * One check box per group, where index i matches group i in XPDisplayPrefsUtils; it stays null
   * until a list is built, and that null is how updateAnnotList and the listener tell a built list
   * from an unbuilt one.
   */
  JCheckBox[] annotList;
  JPanel buttonPanel, listPanel, labelPanel;
  String[] groupElemts;
  /**
   * Image type key of the parent's screen; it keeps its last value when the parent has no screen.
   */
  private String imgType;						 
  XpAnnotationSettingPanel parent;
  /**
   * Set through setCapable; when present it answers getCapable lookups in place of the screen.
   */
  Capable cap_ = null;
  transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

  public XpCustomAnnotPanel(XpAnnotationSettingPanel parent) {
        TransactionLogName tln = new TransactionLogName("TID=CreateCustomAnnotPanel");
        logger.log(Level.FINE, "{0} begin,Creating CustomAnnotPanel" , tln );
 	  this.parent = parent;
    initUI();
        logger.log(Level.FINE, "{0} end,Creating CustomAnnotPanel" , tln );
  }
  
  private void initUI(){
    this.setBackground(null);
    this.setLayout(new BorderLayout());
    label = new JLabel();
    label.setText(CvUtils.getResourceBundle().getString("XP_ANNOT_CUSTOM_PA_LB"));

    labelPanel = new JPanel();

    labelPanel.setLayout(new GridBagLayout());
    labelPanel.setBackground(null);
    labelPanel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 22, 0, 0), 0, 0));

    label.setName(XpCustomAnnotPanel.class.getName()+"label");
    labelPanel.setName(XpCustomAnnotPanel.class.getName()+"labelPanel");

    JPanel topLabel = new JPanel();
    topLabel.setLayout(new BorderLayout());
    topLabel.setBackground(null);
    topLabel.add(labelPanel, BorderLayout.WEST);

    topLabel.setName(XpCustomAnnotPanel.class.getName()+"topLabel");
	
    listPanel = new JPanel();
    listPanel.setName("custmAnnotsPnl");
    listPanel.setLayout(new GridLayout(0,1));
    listPanel.setBackground(UIManager.getColor("P9"));

    JPanel panel = new JPanel(new FlowLayout());
    panel.setBackground(null);
    JScrollPane pane = new JScrollPane(listPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pane.setPreferredSize(new Dimension(300,200));
    panel.add(pane);

    ok = new JButton();
    ok.setText(CvUtils.getResourceBundle().getString("XP_BUT_OK"));
    ok.setFocusable(false);
    ok.setName("custmOkBtn");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ok_button_actionPerformed(e);
      }
    });

    cancel = new JButton();
    cancel.setText(CvUtils.getResourceBundle().getString("XP_BUT_CANCEL"));
    cancel.setFocusable(false);
    cancel.setName("custmCancelBtn");
    cancel.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
	        cancel_but_actionPerformed(e);
		}
	});

    buttonPanel = new JPanel();
    buttonPanel.setBackground(null);
    buttonPanel.setLayout(new GridBagLayout());
    buttonPanel.add(ok, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 100, 20), 0, 0));
    buttonPanel.add(cancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));

    buttonPanel.setName(XpCustomAnnotPanel.class.getName()+"buttonPanel");

    this.add(topLabel, BorderLayout.NORTH);
    this.add(panel, BorderLayout.CENTER);
    this.add(buttonPanel, BorderLayout.SOUTH);
  }
  
  public void setScreen(XPscreen screen){
     super.setScreen(screen);
     // The list is built for the new screen before the listener is moved; updateAnnotList returns
     // at once if a list already exists.
     updateAnnotList();
     screen.removePropertyChangeListener(vpListener);
     screen.addPropertyChangeListener(vpListener);
     
  }

    transient PropertyChangeListener vpListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Data and volume changes fall to the else branch and rebuild the list; every other
            // event is checked for a new custom annotation mask.
            if (!evt.getPropertyName().equals("data_changed") &&
                    !evt.getPropertyName().equals("VOLUME_PROPERTY")) {
                if (evt.getPropertyName().equalsIgnoreCase("screen_custom_annotation_level")) {
                    Object o = evt.getNewValue();
                    if(o!=null && (o instanceof Integer)) {
                        int mask = ((Integer)o).intValue();
                        // A mask event that arrives before the list has been built changes no
                        // check marks, because annotList is still null.
                        for (int i=0; annotList != null && i<annotList.length; ++i) {
                            int gmask = XPDisplayPrefsUtils.getCustomAnnotationGroupMask(i);
                            // A box is checked when its group's bits appear in the mask: with mask
                            // 5, groups whose masks are 1 and 4 are checked and a group with mask
                            // 2 is not.
                            boolean isSelected = ((mask & gmask)!=0);
                            
                            annotList[i].setSelected(isSelected);
                        }
                    }
                    // Clears the client property of that name on this panel once the mask has been
                    // applied.
                    putClientProperty("screen_custom_annotation_level", null);
                }
            }
            else {
                // force the list to be rebuilt
                annotList = null;
                updateAnnotList();
            }
        }
    };

    /**
     * Builds the check boxes only when no list exists; callers that need a fresh list set
     * annotList to null first.
     */
    public void updateAnnotList(){
        if (annotList != null) return;

        if(parent.getScreen() != null)
            imgType = CvUtils.getImageTypeKey(parent.getScreen());



        // When no groups are returned, annotList stays null.
        groupElemts = XPDisplayPrefsUtils.getCustomAnnotationGroups((AnnotCapable)(getCapable(AnnotCapable.class.getName())),imgType);
        if (groupElemts != null) {
            annotList = new JCheckBox[groupElemts.length];
            listPanel.removeAll();
            for (int i=0;i<groupElemts.length;i++) {
            	String text = groupElemts[i];
                // A group key without a resource string is shown as it is and a warning is logged.
                // In both cases underscores become spaces and the boxes are numbered from 1, so a
                // key A_B at index 0 with no resource shows as 1.A B.
                try{
                	text = CvUtils.getResourceBundle().getString(groupElemts[i]);
                }catch(Exception ex){
                  logger.log(Level.WARNING,"Resource is not available for string = {0}", text);
                }
                annotList[i] = new JCheckBox((i+1) + "." + text.replace('_',' '));
                // The action command keeps the raw group key.
                annotList[i].setActionCommand(groupElemts[i]);
                boolean isSelected = XPDisplayPrefsUtils.queryScreenCustomAnnotationGroup(i);
                
                annotList[i].setFocusable(false);
                annotList[i].setSelected(isSelected);
                listPanel.add(annotList[i]);
            }
        }
    }

  /**
   * Combines the masks of the checked groups with OR, so checking groups whose masks are 1 and 4
   * gives 5. With no list the level stored is 0.
   */
  private void ok_button_actionPerformed(ActionEvent e) {
    int custmmask = 0;
    for(int i=0; annotList != null && i<annotList.length; ++i){
       if (annotList[i].isSelected()) {
          int grMask = XPDisplayPrefsUtils.getCustomAnnotationGroupMask(i);
          custmmask |= grMask;
       }
     }
     
     XPDisplayPrefsUtils.updateScreenCustomAnnotationLevel(custmmask);
     // The annotation items change only when the parent's custom option is checked, and they use
     // the level read back from XPDisplayPrefsUtils rather than the local mask.
     if(parent.custmAnnot.isSelected())
       XPDisplayPrefsUtils.setCustomAnnotItems
               ((AnnotCapable)(getCapable(AnnotCapable.class.getName())), imgType, XPDisplayPrefsUtils.getScreenCustomAnnotationLevel());

    // Replaces everything the parent shows, this panel included, with the parent's main panel.
    parent.topPanel.removeAll();
    parent.topPanel.add(parent.mainPanel);
    parent.topPanel.updateUI();
  }

  private void cancel_but_actionPerformed(ActionEvent e){
	parent.topPanel.remove(parent.custmPanel);
	parent.topPanel.add(parent.mainPanel, BorderLayout.CENTER);
	parent.topPanel.updateUI();

        AnnotCapable annot = (AnnotCapable)(getCapable(AnnotCapable.class.getName()));
        // The boxes return to their stored settings only when an AnnotCapable is available and a
        // list exists; the single & evaluates both sides.
        if((annot != null) & (annotList != null)){
		for(int i=0;i<annotList.length;i++){
		  boolean isSelect = XPDisplayPrefsUtils.queryScreenCustomAnnotationGroup(i);
		  annotList[i].setSelected(isSelect);
		}
	}
  }

  /**
   * The capable must not be null, since its listener methods are called directly. The list is
   * built first, then the listener is removed and added so repeated calls register it once.
   */
  public void setCapable(Capable capable){
	cap_ = capable;
      	updateAnnotList();
        cap_.removePropertyChangeListener(vpListener);
        cap_.addPropertyChangeListener(vpListener);
  }

  /**
   * Routes lookups through the capable given to setCapable when there is one, otherwise through
   * the inherited lookup.
   */
  public Capable getCapable(String capableIFName) {
        if(cap_ != null)
          return cap_.getCapable(capableIFName);
        else
          return super.getCapable(capableIFName);
  }
}
