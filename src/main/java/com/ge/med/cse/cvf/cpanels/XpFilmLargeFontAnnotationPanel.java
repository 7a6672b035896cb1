/*
 * Shows one check box per film large-font annotation group for the current screen's image type,
 * with Save and Apply buttons below the list. setScreen builds the list and registers a property
 * listener on the screen. On a data, content or volume change the listener clears grpnames, so
 * updateAnnotList rebuilds the boxes. Apply and sync both OR together the masks of the checked
 * groups: Apply passes the result to updateFilmLargeFontAnnotationLevel, and sync passes it to
 * saveFilmLargeFontAnnotationLevel. Both read grpnames, so they expect updateAnnotList to have
 * built it first.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.prefs.XpIPrefsCallBack;
import com.ge.med.cse.cvf.prefs.XpSavePrefsAction;
import com.ge.med.cse.cvf.util.CvUtils;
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

/**
 * 
 * Creates component to select the Large Font annotation group for Film
 */
public class XpFilmLargeFontAnnotationPanel extends XPcaAutoControlPanel implements XpIPrefsCallBack {

    private JLabel titlelbl;
    private JButton applybtn;
    private JButton savebtn;
    /**
     * One box per group, where index i matches groupElemts[i] and is the group index passed to the
     * query and mask helpers; null means the list must be rebuilt.
     */
    private JCheckBox[] grpnames;
    private JPanel buttonPanel;
    private JPanel listPanel;
    private JPanel labelPanel;
    /**
     * Resource keys of the groups for the current image type; each key also becomes its box's
     * action command.
     */
    private String[] groupElemts;
    /**
     * Refreshed only when a screen is set; otherwise the last value, or null at first, is passed
     * on.
     */
    private String imageType;
    transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

    /**
     * Builds the widgets only; the group list stays empty until setScreen calls updateAnnotList.
     */
    public XpFilmLargeFontAnnotationPanel() {
        TransactionLogName tln = new TransactionLogName("TID=CreateCustomAnnotPanel");
        logger.log(Level.FINE, "{0} begin,Creating Large Font Annotation Panel", tln);
        initUI();
        logger.log(Level.FINE, "{0} end,Creating Large Font Annotation Panel", tln);

    }

    // initialize the controlpanel UI
    private void initUI() {
        setBackground(null); // set the background of the panel to null ,so that it will change
                             // according to the theme
        setLayout(new BorderLayout());

        setIcon(CvUtils.getIcon("XP_LARGE_FONT_FILM_ICON"));
        setTitle(CvUtils.getResourceBundle().getString("XP_LARGE_FONT_TITLE"));

        titlelbl = new JLabel(); // title label above the group list
        titlelbl.setText(CvUtils.getResourceBundle().getString("XP_ANNOT_LARGE_FONT_PA_LB"));
        titlelbl.setName(XpFilmLargeFontAnnotationPanel.class.getName() + "titlelbl");
        labelPanel = new JPanel();
        labelPanel.setLayout(new GridBagLayout());
        labelPanel.setBackground(null);
        // The 22-pixel left inset indents the title within the label panel.
        labelPanel.add(titlelbl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 22, 0, 0), 0, 0));
        labelPanel.setName(XpFilmLargeFontAnnotationPanel.class.getName() + "labelPanel");
        JPanel topLabel = new JPanel();
        topLabel.setLayout(new BorderLayout());
        topLabel.setBackground(null);

        topLabel.add(labelPanel, BorderLayout.WEST);
        topLabel.setName(XpFilmLargeFontAnnotationPanel.class.getName() + "topLabel");
        listPanel = new JPanel();
        listPanel.setName("largeFontFilmAnnotsPnl");
        // Zero rows with one column lets the grid take any number of boxes, each on its own row.
        listPanel.setLayout(new GridLayout(0, 1));
        listPanel.setBackground(UIManager.getColor("P9"));

        // The save action is given this panel as its XpIPrefsCallBack.
        savebtn = new JButton(new XpSavePrefsAction(this));
        savebtn.setText(CvUtils.getResourceBundle().getString("XP_SAVE_PREFS_NAME"));
        savebtn.setFocusable(false); // disable the focus of the button
        savebtn.setName("largeFontFilmSaveBtn");

        applybtn = new JButton(); // apply button
        applybtn.setText(CvUtils.getResourceBundle().getString("XP_BUT_APPLY"));
        applybtn.setFocusable(false); // disable the focus of the button
        applybtn.setName("largeFontApplyBtn");
        applybtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ok_button_actionPerformed(e);

            }
        });
        buttonPanel = new JPanel();
        buttonPanel.setBackground(null);
        buttonPanel.setLayout(new GridBagLayout());
        // The 100-pixel bottom inset sets the minimum height of the button row, and the NORTH
        // anchor keeps both buttons at its top.
        buttonPanel.add(savebtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 100, 20), 0, 0));
        buttonPanel.add(applybtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.setName(XpFilmLargeFontAnnotationPanel.class.getName() + "buttonPanel");

        add(topLabel, BorderLayout.NORTH);
        add(listPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    @Override
    public void setScreen(XPscreen screen) {
        super.setScreen(screen);
        // Builds the list for the new screen; if grpnames is already built, this returns at once.
        updateAnnotList();
        // Removing before adding keeps the same listener from being registered twice on a screen
        // that is set again.
        screen.removePropertyChangeListener(vpListener);
        screen.addPropertyChangeListener(vpListener);
    }

    transient PropertyChangeListener vpListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("data_changed") || evt.getPropertyName().equals("CONTENT_CHANGED")
                    || evt.getPropertyName().equals("VOLUME_PROPERTY")) {
                // Clearing the boxes makes the guard in updateAnnotList let the rebuild through.
                grpnames = null;
                updateAnnotList();
            }
        }
    };

    // rebuild the group check boxes for the current image type, unless already built
    public void updateAnnotList() {
        // Acts as the built-once guard, so repeated calls make no new boxes until grpnames is
        // cleared.
        if (grpnames != null) {
            return;
        }
        if ((null != getScreen())) {
            imageType = CvUtils.getImageTypeKey(getScreen());
        }
        // The annotation capability is looked up by its class name and cast for the helper.
        groupElemts = XPDisplayPrefsUtils.getLargeFontAnnotationGroups((AnnotCapable) getCapable(AnnotCapable.class.getName()), imageType);
        // When no groups come back, the old boxes stay on the panel and grpnames stays null.
        if (groupElemts != null) {
            grpnames = new JCheckBox[groupElemts.length];
            listPanel.removeAll();
            for (int i = 0; i < groupElemts.length; i++) {
                String text = groupElemts[i];
                // The label falls back to the raw key if the resource lookup throws.
                try {
                    text = CvUtils.getResourceBundle().getString(groupElemts[i]);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Resource is not available for string = ", text);
                }
                // Labels are numbered from 1 with underscores turned into spaces; for example, key
                // text Patient_Info at index 0 becomes 1.Patient Info.
                grpnames[i] = new JCheckBox((i + 1) + "." + text.replace('_', ' '));
                grpnames[i].setName(XpFilmLargeFontAnnotationPanel.class.getName() + "grpnames-" + i);
                grpnames[i].setActionCommand(groupElemts[i]);
                // The initial tick comes from the stored film setting for group index i.
                boolean isSelected = XPDisplayPrefsUtils.queryFilmLargeFontAnnotationGroup(i);

                grpnames[i].setFocusable(false);
                grpnames[i].setSelected(isSelected);
                listPanel.add(grpnames[i]);
            }

        }
    }

    private void ok_button_actionPerformed(ActionEvent e) {
        // apply the selected Film large font annotation groups
        int custmmask = 0;
        // Each checked box adds its group's bit mask; if groups 0 and 2 were checked with masks
        // 0x1 and 0x4, custmmask would be 0x5.
        for (int i = 0; i < grpnames.length; i++) {
            if (grpnames[i].isSelected()) {
                int grMask = XPDisplayPrefsUtils.getLargeFontAnnotationGroupMask(i);
                custmmask |= grMask;
            }
        }
        // Passes the mask to the update helper, not the save helper; saving is left to sync.
        XPDisplayPrefsUtils.updateFilmLargeFontAnnotationLevel(custmmask);
    }

    @Override
    public void sync() {
        // save the custom Film preference
        int custmmask = 0;
        // Builds the mask the same way as Apply, so Save stores exactly what Apply would apply.
        for (int i = 0; i < grpnames.length; i++) {
            if (grpnames[i].isSelected()) {
                int grMask = XPDisplayPrefsUtils.getLargeFontAnnotationGroupMask(i);
                custmmask |= grMask;
            }
        }
        // Passes the same mask to the save helper for the film setting.
        XPDisplayPrefsUtils.saveFilmLargeFontAnnotationLevel(custmmask);
    }

}
