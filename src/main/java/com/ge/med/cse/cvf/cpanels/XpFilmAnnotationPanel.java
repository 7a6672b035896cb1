/*
 * Builds a settings panel whose four radio buttons choose the film annotation level (all, partial,
 * none or custom). It also has a button that swaps in an XpFilmCustomAnnotation panel and a save
 * button built on XpSavePrefsAction. A radio click writes the level through
 * XPDisplayPrefsUtils.updateFilmAnnotatLevel and publishes it as the screen client property
 * film_annotation_level. The screen listener registered in setScreen mirrors level changes from
 * the screen back onto the buttons. topPanel is the shared container that this class and
 * XpFilmCustomAnnotation switch between mainPanel and the custom panel, and sync writes the
 * selected level to stored prefs through saveFilmAnnotatLevel.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.prefs.XpIPrefsCallBack;
import com.ge.med.cse.cvf.prefs.XpSavePrefsAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class XpFilmAnnotationPanel extends XPcaAutoControlPanel implements
		XpIPrefsCallBack {
	JRadioButton fullAnnot;
	JRadioButton partlAnnot;
	JRadioButton noAnnot;
	JRadioButton custmAnnot;
	JPanel radbutPanel;
	JPanel saveBtPanel;
	JPanel mainPanel;
	JPanel topPanel;
	JButton custm;
	JButton save;
	ButtonGroup bg;
	/**
	 * Set after the first content, data or volume event, so that later such events do not
	 * overwrite the user's current radio selection.
	 */
	private boolean initialized = false;
	/**
	 * Created during field initialization, before the constructor calls initUI, so it gets a
	 * reference to this panel while this panel's components are still null; its constructor only
	 * stores that reference.
	 */
	XpFilmCustomAnnotation custmPanel = new XpFilmCustomAnnotation(this);
	transient Logger logger= Logger.getLogger("com.ge.med.cse.cvf.cpanels");
	/**
	 * Field initializers, including both listeners declared below, run before this body, so
	 * annotLevelChangeListener is already non-null when initUI attaches it to the buttons.
	 */
	public XpFilmAnnotationPanel() {
		TransactionLogName tln= new TransactionLogName("CreateFilmAnnotationPanel");
		logger.log(Level.FINE,"{0} begin,Creating FilmAnnotationPanel", tln);
		initUI();
		logger.log(Level.FINE,"{0} end,Creating FilmAnnotationPanel", tln);
	}

	// initialize the UI componant for the film annoation control dialog
	private void initUI() {
		this.setLayout(new BorderLayout());
		this.setBackground(null);
		this.setIcon(CvUtils.getIcon("XP_FILM_ANNOT_SETTINGS_ICON"));
		this.setTitle(CvUtils.getResourceBundle().getString(
				"XP_FILM_ANNOT_SETTINGS_TITLE"));

		fullAnnot = new JRadioButton();
		fullAnnot.setText(CvUtils.getResourceBundle().getString(
				"XP_ANN_FULL_NAME"));
		fullAnnot.setFocusable(false);
		fullAnnot.addActionListener(annotLevelChangeListener);
		fullAnnot.setName("filmFullAnnotn");
		// The action command is the exact level string passed to the prefs and to the screen
		// property, so it must match the strings compared in initUI, sync and both update paths.
		fullAnnot.setActionCommand("all");

		partlAnnot = new JRadioButton();
		partlAnnot.setText(CvUtils.getResourceBundle().getString(
				"XP_ANN_PART_NAME"));
		partlAnnot.setFocusable(false);
		partlAnnot.addActionListener(annotLevelChangeListener);
		partlAnnot.setName("filmPartlAnnotn");
		partlAnnot.setActionCommand("partial");

		noAnnot = new JRadioButton();
		noAnnot
				.setText(CvUtils.getResourceBundle().getString("XP_ANN_NO_NAME"));
		noAnnot.setFocusable(false);
		noAnnot.addActionListener(annotLevelChangeListener);
		noAnnot.setActionCommand("none");
		noAnnot.setName("filmNoAnnotn");

		custmAnnot = new JRadioButton();
		custmAnnot.setText(CvUtils.getResourceBundle().getString(
				"XP_CUSTM_ANN_NAME"));
		custmAnnot.setFocusable(false);
		custmAnnot.setActionCommand("custom");
		custmAnnot.addActionListener(annotLevelChangeListener);
		custmAnnot.setName("filmCustmAnnotn");
		// Add it to the group
		bg = new ButtonGroup();
		bg.add(fullAnnot);
		bg.add(partlAnnot);
		bg.add(noAnnot);
		bg.add(custmAnnot);
		// Set it to match the current setting
		String annotLevel = XPDisplayPrefsUtils
				.getFilmAnnotationLevel();
		// Matching here is case-sensitive; a stored value other than these four leaves every
		// button unselected.
		if (annotLevel.equals("all")) {
			fullAnnot.setSelected(true);
		} else if (annotLevel.equals("partial")) {
			partlAnnot.setSelected(true);
		} else if (annotLevel.equals("none")) {
			noAnnot.setSelected(true);
		} else if (annotLevel.equals("custom")) {
			custmAnnot.setSelected(true);
		}
		// Customize button to display the specific list of annotation to display
		custm = new JButton();
		custm.setText(CvUtils.getResourceBundle().getString(
				"XP_ANNOT_CUSTOM_NAME"));
		custm.setFocusable(false);
		custm.setName("filmCustmBtn");
		custm.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				custm_but_actionPerformed(e);
			}
		});
		
        // Row that holds the custom radio button and the Customize button side by side.
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());                
        panel.add(custmAnnot,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 10, 20), 0, 0));   
        panel.add(custm,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 10, 0), 0, 0));
		panel.setName(XpFilmAnnotationPanel.class.getName() + "panel");
		
	
		saveBtPanel = new JPanel();	
		
        // add the save button
		save = new JButton(new XpSavePrefsAction(this));
		save.setText(CvUtils.getResourceBundle()
				.getString("XP_SAVE_PREFS_NAME"));
		save.setFocusable(false);
		save.setName("filmAnnotSaveBtn");

		
		// layout for the save button panel
		saveBtPanel.setLayout(new GridBagLayout());
		saveBtPanel.add(save,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
								0, 0, 0, 20), 0, 0));
		
		saveBtPanel.setName(XpFilmAnnotationPanel.class.getName() + "saveBtPanel");
		
		// radio button panel
		radbutPanel= new JPanel();

		radbutPanel.setLayout(new GridBagLayout());
		
		radbutPanel.add(fullAnnot, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
						20, 0, 10, 20), 0, 0));
		
		radbutPanel.setName(XpFilmAnnotationPanel.class.getName() + "radbutPanel");
		radbutPanel.add(partlAnnot, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 10, 20), 0, 0));
		radbutPanel.add(noAnnot, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 10, 20), 0, 0));
		
		// Rows 0 to 3 stack the full, partial and none buttons and then the custom row vertically.
		radbutPanel.add(panel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 40, 20), 0, 0));
		
		// create the mode annotate panel
		JPanel panel1=new JPanel();
		panel1.setLayout(new GridBagLayout());
		
		panel1.add(radbutPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
		panel1.setName(XpFilmAnnotationPanel.class.getName() + "panel1");
		
		// Grid row 1 is left empty, and GridBagLayout gives an empty row no height, so the save
		// button sits directly under the radio buttons.
		panel1.add(saveBtPanel,new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
	   	mainPanel= new JPanel();
	   	mainPanel.setLayout(new BorderLayout());
	   	// NORTH keeps the controls at the top instead of stretching them over the whole height.
	   	mainPanel.add(panel1,BorderLayout.NORTH);
	   	mainPanel.setName(XpFilmAnnotationPanel.class.getName() + "mainPanel");
		

		// topPanel is the swap point: custm_but_actionPerformed replaces its content with
		// custmPanel, and the custom panel's OK and Cancel handlers put mainPanel back.
		topPanel=new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.add(mainPanel,BorderLayout.CENTER);
		topPanel.setName(XpFilmAnnotationPanel.class.getName() + "topPanel");

		this.add(topPanel,BorderLayout.CENTER);
	}

	public void setScreen(XPscreen sc) {
		super.setScreen(sc);
		screen_ = sc;
		// Removing before adding keeps a single registration when setScreen is called again with
		// the same screen; a previous, different screen keeps its listener.
		screen_.removePropertyChangeListener(vpListener);
		screen_.addPropertyChangeListener(vpListener);
		// Brings the buttons in line with the stored level right away, without waiting for a
		// screen event.
		updateAnnotationSettings();
	}

	transient PropertyChangeListener vpListener = new java.beans.PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("CONTENT_CHANGED")
					|| evt.getPropertyName().equals("data_changed")
					|| evt.getPropertyName().equals("VOLUME_PROPERTY")) {

				// Only the first such event refreshes from prefs; after a data_changed, for
				// example, later VOLUME_PROPERTY events leave the user's selection untouched.
				if (initialized != true) {
					updateAnnotationSettings();
					initialized = true;
				}
			} else if (evt.getPropertyName().equalsIgnoreCase(
					"film_annotation_level")) {
				// Unlike initUI, matching here is case-insensitive and any unrecognized non-null
				// value selects noAnnot; a null value is ignored.
				String level = (String) evt.getNewValue();
				if (level == null)
					return;
				if (level.equalsIgnoreCase("all")) {
					fullAnnot.setSelected(true);
				} else if (level.equalsIgnoreCase("partial")) {
					partlAnnot.setSelected(true);
				} else if (level.equalsIgnoreCase("custom")) {
					custmAnnot.setSelected(true);
				} else {
					noAnnot.setSelected(true);
				}

			}

		}
	};

	// callback when the radio button is selected
	transient ActionListener annotLevelChangeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			// cmd is the clicked button's action command, so a click on partial logs
			// TID=CV_filmAnnotationLevel_partial.
			TransactionLogName tln = new TransactionLogName("TID=CV_filmAnnotationLevel_"+cmd);
			logger.log(Level.INFO,"{0} begin", tln);
			// The level is updated in the prefs first and then published on the screen; this
			// relies on setScreen having run, because screen_ is read here.
			XPDisplayPrefsUtils.updateFilmAnnotatLevel(cmd);
			screen_.putClientProperty("film_annotation_level", cmd);
			logger.log(Level.INFO, "{0} end",tln);
		}
	};

	// call back when customized button is pressed; shows the custom annotation panel
	private void custm_but_actionPerformed(ActionEvent e) {
		// Replaces all of topPanel's content and so hides mainPanel; passing the screen lets the
		// custom panel build its check box list, and updateUI refreshes the swapped view.
		topPanel.removeAll();
		topPanel.add(custmPanel,BorderLayout.CENTER);
		custmPanel.setScreen(screen_);
		topPanel.updateUI();

	}

	/**
	 * saves the prefs values for current settings. This method is to support
	 * saving the prefs on clicking of "save" prefs action
	 */
	public void sync() {
		// Only one branch saves, following the button group; with no button selected, nothing is
		// written.
		if (fullAnnot.isSelected()) {
			XPDisplayPrefsUtils.saveFilmAnnotatLevel("all");
		} else if (partlAnnot.isSelected()) {
			XPDisplayPrefsUtils.saveFilmAnnotatLevel("partial");
		} else if (noAnnot.isSelected()) {
			XPDisplayPrefsUtils.saveFilmAnnotatLevel("none");
		} else if (custmAnnot.isSelected()) {
			// For custom, the current custom mask is read back and saved as well, so the group
			// choices applied by the custom panel's OK button are stored along with the level.
			XPDisplayPrefsUtils.saveFilmAnnotatLevel("custom");
			//save the custom annotation settings
			XPDisplayPrefsUtils.saveFilmCustomAnnotationLevel(
					XPDisplayPrefsUtils.getFilmCustomAnnotationLevel());  
		}
	}

	// check the current setting for the annotation of the images
	private void updateAnnotationSettings() {
		// Matching is case-insensitive, and an unrecognized level leaves the current selection as
		// it is; setSelected fires no action listener, so nothing is written back to prefs.
		String annotLevel = XPDisplayPrefsUtils.getFilmAnnotationLevel();
		if (annotLevel.equalsIgnoreCase("all")) {
			fullAnnot.setSelected(true);
		} else if (annotLevel.equalsIgnoreCase("partial")) {
			partlAnnot.setSelected(true);
		} else if (annotLevel.equalsIgnoreCase("custom")) {
			custmAnnot.setSelected(true);
		} else if (annotLevel.equalsIgnoreCase("none")) {
			noAnnot.setSelected(true);
		}
	}
}
