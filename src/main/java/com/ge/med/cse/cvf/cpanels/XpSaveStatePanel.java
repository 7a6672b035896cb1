package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.action.XpSaveStateAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.NumericDocument;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 
 * <p>
 * User can save the image sequence using this panel.
 * </p>
 * 
 */

@SuppressWarnings("serial")
public class XpSaveStatePanel extends XPcaAutoControlPanel implements PropertyChangeListener {

	/**
	 * The save state button would enable user to save the image/s of the given
	 * series.
	 */
	private JButton saveStateButton = null;

	/** Label for the series description. */
	private JLabel seriesDescLabel = null;

	/** Textfield for series description. */
	private JTextField seriesDescTxt = null;

	/** Enables user to save all images. */
	private JRadioButton allImageRadioButton = null;

	/** Enables user to select a range of images to be saved. */
	private JRadioButton rangeImageRadioButton = null;

	/** Radio button used for only selected images selection option. */
	private JRadioButton selectedImageRadioButton = null;

	/** Contains the label for the from image range text field. */
	private JLabel fromImageLabel = null;

	/** Contains the from range field. */
	private JTextField fromImageTxtFld = null;

	/** Contains label for the to image range. */
	private JLabel toImageLabel = null;

	/** Entry text field for to image range . */
	private JTextField toImageTxtFld = null;

	/** Used to add entire panel / user interface elemets. */
	private JPanel mainPanel = null;

	/** To accept data entry for series description. */
	private JPanel userInputPanel = null;

	/** Radio button panel , used to add all the radio buttons. */
	private JPanel radioButtonPanel = null;

	/** Used to add from and to image text fields. */
	private JPanel imageRangePanel = null;

	/** Button group to set the save state option . */
	private ButtonGroup buttonGroup = new ButtonGroup();

	/** Used to layout all the components of the panel. */
	private GridBagLayout gridBagLayout = new GridBagLayout();

	/** The action that saves the state. */
	private XpSaveStateAction saveStateAction = new XpSaveStateAction();

	/** To enable save all images . */
	private final int ALL_IMAGE_MODE = 0;

	/** To enable save the only selected image . */
	private final int ONLY_SEL_IMAGE_MODE = 1;

	/** To save the selected images. */
	@SuppressWarnings( { "unused", "unused" })
	private final int SEL_IMAGES_MODE = 2;

	/** To save the range of images . */
	private final int IMAGE_RANGE_MODE = 3;

	Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

	/** Default constructor. */
	public XpSaveStatePanel() {
		TransactionLogName tln = new TransactionLogName("TID=CreateSaveStatePanel");
		logger.log(Level.FINE, "{0} begin,Creating SaveStatePanel", tln);
		initUI();
		logger.log(Level.FINE, "{0} end,Creating SaveStatePanel", tln);
	}

	/** Designs the panel . */
	@SuppressWarnings("serial")
	private void initUI() {
		setLayout(new BorderLayout());
		String seriesDescLabelString = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_SERIES_DESC");
		GridBagConstraints bagConstraints = new GridBagConstraints();
		setTitle(CvUtils.getResourceBundle().getString("XP_SAVE_STATE_TITLE"));
		setIcon(CvUtils.getIcon("XP_SAVE_STATE_ICON"));
		// mainPanel
		mainPanel = new JPanel();
		mainPanel.setLayout(gridBagLayout);
		mainPanel.setName(XpSaveStatePanel.class.getName() + "mainPanel");

		// Adding seriesDescPanel
		// seriesDescLabel
		seriesDescLabel = new JLabel();
		seriesDescLabel.setText(seriesDescLabelString);
		seriesDescLabel.setName(XpSaveStatePanel.class.getName() + "seriesDescLabel");
		// The width passed here is the label text's character count, not a pixel width;
		// GridBagLayout recomputes sizes on layout, so this value does not hold once the panel is
		// laid out.
		seriesDescLabel.setSize(new Dimension(seriesDescLabelString.length(), 50));
		bagConstraints.weightx = 0.0;
		bagConstraints.gridy = 0;
		// seriesDescTxt
		seriesDescTxt = new JTextField();
		seriesDescTxt.setName("seriesDescTxt");
		seriesDescTxt.setPreferredSize(new Dimension(150, 35));
		seriesDescTxt.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			// The series description is copied into the action only when the mouse leaves the
			// field, so typing alone does not update it; the save button listener copies it again
			// before saving.
			public void mouseExited(MouseEvent e) {
				// The text is upper-cased and trimmed before it is stored, so "  abc " becomes
				// "ABC".
				saveStateAction.setSeriesDescription(seriesDescTxt.getText().toUpperCase().trim());
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

		});
		// SeriesDesc panel
		userInputPanel = new JPanel();
		userInputPanel.add(seriesDescLabel, null);
		userInputPanel.add(seriesDescTxt, null);
		userInputPanel.setName(XpSaveStatePanel.class.getName() + "userInputPanel");
		mainPanel.add(userInputPanel, bagConstraints);

		// Adding ButtonsPanel
		String allRadioString = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_ALL_IMG");
		String selImageString = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_ONLY_ONE_IMG");
		String rangeImageString = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_IMG_RANGE");
		allImageRadioButton = new JRadioButton();
		allImageRadioButton.setName("allImageRadioButton");
		selectedImageRadioButton = new JRadioButton();
		selectedImageRadioButton.setName("selectedImageRadioButton");
		rangeImageRadioButton = new JRadioButton();
		rangeImageRadioButton.setName("rangeImageRadioButton");
		allImageRadioButton.setText(allRadioString);
		allImageRadioButton.setFocusable(false);
		allImageRadioButton.setSelected(true);
		selectedImageRadioButton.setText(selImageString);
		selectedImageRadioButton.setFocusable(false);
		rangeImageRadioButton.setText(rangeImageString);
		rangeImageRadioButton.setFocusable(false);
		allImageRadioButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Every radio choice first refills From and To with the full frame range, so
				// switching back to Range always starts from 1 to the current frame count.
				resetSelection();
				allImageAction();
			}
		});
		selectedImageRadioButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				resetSelection();
				onlySelImageAction();
			}
		});
		rangeImageRadioButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				resetSelection();
				rangeImageAction();
			}
		});

		// To enable the button changing
		buttonGroup.add(allImageRadioButton);
		buttonGroup.add(selectedImageRadioButton);
		buttonGroup.add(rangeImageRadioButton);

		// Panel
		radioButtonPanel = new JPanel();
		radioButtonPanel.setName(XpSaveStatePanel.class.getName() + "radioButtonPanel");
		radioButtonPanel.setLayout(new GridLayout(3, 1));
		radioButtonPanel.add(allImageRadioButton);
		radioButtonPanel.add(selectedImageRadioButton);
		radioButtonPanel.add(rangeImageRadioButton);
		bagConstraints.gridy = 1;
		mainPanel.add(radioButtonPanel, bagConstraints);

		// imageRangePanel
		String fromImageStr = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_FRM_IMG");
		String toImageStr = CvUtils.getResourceBundle().getString("XP_SAVE_STATE_TO_IMG");
		// From Image Label
		fromImageLabel = new JLabel();
		fromImageLabel.setName(XpSaveStatePanel.class.getName() + "fromImageLabel");
		// To Image Label
		toImageLabel = new JLabel();
		toImageLabel.setName(XpSaveStatePanel.class.getName() + "toImageLabel");

		fromImageTxtFld = new JTextField();
		fromImageTxtFld.setName("fromImageTxtFld");
		fromImageLabel.setText(fromImageStr);
		toImageLabel.setText(toImageStr);
		imageRangePanel = new JPanel();
		imageRangePanel.setName(XpSaveStatePanel.class.getName() + "imageRangePanel");
		imageRangePanel.add(fromImageLabel, null);
		fromImageTxtFld.setPreferredSize(new Dimension(50, 35));
		fromImageTxtFld.setDocument(new NumericDocument());
		imageRangePanel.add(fromImageTxtFld, null);
		imageRangePanel.add(toImageLabel, null);
		toImageTxtFld = new JTextField();
		toImageTxtFld.setName("toImageTxtFld");
		toImageTxtFld.setPreferredSize(new Dimension(50, 35));
		toImageTxtFld.setDocument(new NumericDocument());
		imageRangePanel.add(toImageTxtFld, null);
		bagConstraints.gridy = 2;
		// The range fields start disabled because "all images" is the initial selection; only
		// rangeImageAction enables them.
		toImageTxtFld.setEnabled(false);
		fromImageTxtFld.setEnabled(false);
		mainPanel.add(imageRangePanel, bagConstraints);

		// save state button
		bagConstraints.weightx = 0.0;
		bagConstraints.gridy = 3;
		bagConstraints.anchor = GridBagConstraints.PAGE_END;
		bagConstraints.insets = new Insets(10, 0, 0, 0);
		saveStateButton = new JButton();
		saveStateButton.setName("saveStateButton");
		saveStateButton.setIcon(CvUtils.getIcon("XP_SAVE_STATE_ICON"));
		saveStateButton.setFocusable(false);
		saveStateButton.setAction(saveStateAction);
		saveStateButton.addActionListener(new ActionListener() {

			// The action is installed through setAction, and this extra listener is added
			// afterwards. The description and range must be in the action before it saves, so this
			// listener relies on running before the action's own handler.
			public void actionPerformed(ActionEvent e) {
				saveStateAction.setSeriesDescription(seriesDescTxt.getText().toUpperCase().trim());
				if (rangeImageRadioButton.isSelected()) {
					String from = fromImageTxtFld.getText();
					String to = toImageTxtFld.getText();
					// An empty field is read as 0, so an empty From and To reach setImageRange as
					// 0 and 0. The NumericDocument limits typing to digits, but a value too large
					// for an int still makes parseInt throw.
					int range0 = Integer.parseInt(from.equalsIgnoreCase("") ? "0" : from);
					int range1 = Integer.parseInt(to.equalsIgnoreCase("") ? "0" : to);
					saveStateAction.setImageRange(range0, range1);
				}
			}
		});
		mainPanel.add(saveStateButton, bagConstraints);
		add(mainPanel, BorderLayout.NORTH);
	}

	/** Takes the action to save all images. */
	private void allImageAction() {
		// to disable range if setRangeFieldEnable(enable) with false
		saveStateAction.setMode(ALL_IMAGE_MODE);
		setRangeFieldEnable(false);
	}

	/** Takes the action to save the range of images. */
	private void rangeImageAction() {
		// to enable range if setRangeFieldEnable(enable) with true
		saveStateAction.setMode(IMAGE_RANGE_MODE);
		setRangeFieldEnable(true);
	}

	/** Takes the action to save the selected images. */
	private void selImagesAction() {
		// No radio button calls this method, so mode 2 is only reached if other code calls it.
		saveStateAction.setMode(SEL_IMAGES_MODE);
		// to disable range if setRangeFieldEnable(enable) with false
		setRangeFieldEnable(false);
	}

	/** Takes action on only selected image. */
	private void onlySelImageAction() {
		// to disable range if setRangeFieldEnable(enable) with false
		saveStateAction.setMode(ONLY_SEL_IMAGE_MODE);
		setRangeFieldEnable(false);
	}

	/** Sets the screen for this panel. */
	public void setScreen(XPscreen screen) {
		super.setScreen(screen);
		// A listener is added on every call and never removed, so passing the same screen twice
		// makes each CONTENT_CHANGED event reset the range twice.
		screen.addPropertyChangeListener(this);
		try {
			// The screen is handed to the action so it can operate on it.
			Action act = saveStateButton.getAction();
			// Only actions that implement PlasmaControl receive the screen; any other action keeps
			// no screen reference.
			if (act instanceof PlasmaControl) {
				((PlasmaControl) act).setCapable(screen);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return CvUtils.getResourceBundle().getString("XP_SAVE_STATE_NAME");
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase("CONTENT_CHANGED")) {
			// When the screen content changes, the range is reset so it cannot point past the
			// frame count of the new content.
			resetSelection();
		}

	}

	/** Resets the From and To image textfields to the full frame range. */
	private void resetSelection() {
		// This needs screen_ to be set and to provide FramePositioningCapable; before setScreen,
		// or if the capability is missing, this throws a NullPointerException. It runs on every
		// radio click, so clicking before a screen is set fails.
		FramePositioningCapable fpc = (FramePositioningCapable) screen_.getCapable(FramePositioningCapable.class.getName());
		fromImageTxtFld.setText("" + 1);
		// The range is 1-based: for 40 frames the fields read 1 and 40.
		toImageTxtFld.setText("" + fpc.getNumFrames());
	}

	/**
	 * To enable From and To range selection
	 * 
	 * @param flag ,
	 *            true if range needs to be enabled
	 */
	private void setRangeFieldEnable(boolean flag) {
		fromImageTxtFld.setEnabled(flag);
		toImageTxtFld.setEnabled(flag);
	}

}
