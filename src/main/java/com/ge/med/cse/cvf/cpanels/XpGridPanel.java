/*
 * Builds a Swing panel for editing grid display preferences: matrix lines on or off, dotted or
 * solid line style, and three numbers for grid spacing, tick spacing and tick length. Construction
 * lays out the controls and fills them from XPDisplayPrefsUtils, and a shared focus listener puts
 * a numeric field back to its stored value when its text is rejected. The Apply button reaches
 * actionPerformed, which checks each field, clamps it to 1..2000, updates the current preferences
 * and redraws the screen. sync, the XpIPrefsCallBack method of this panel, which is handed to the
 * save button's action, does the same and also calls the save methods. Both dereference screen_,
 * which is set in setScreen.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.prefs.XpIPrefsCallBack;
import com.ge.med.cse.cvf.prefs.XpSavePrefsAction;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 *
 * Panel to set grid preferences
 *
 */
public class XpGridPanel extends XPcaAutoControlPanel implements ActionListener, XpIPrefsCallBack {

  private JLabel lineStyle, gdSpacing, tkSpacing, tkLength, matxLines;
  private JRadioButton dotted, solid, on, off;
  private JTextField gdspc, tkspc, tklen;
  private ButtonGroup bg1, bg2;
  private JPanel panel1, panel2;
  private JButton apply, save;
  /**
   * Style keys passed to XPDisplayPrefsUtils; updateGridSettings compares the stored style with
   * DOTTEDSTYLE ignoring case.
   */
  private String DOTTEDSTYLE = "DOTTED", SOLIDSTYLE = "SOLID";
  /**
   * String.matches needs the whole text to match: one or more digits, an optional dot, then at
   * most one decimal digit. "12.5" and "12." match, while "12.55", ".5" and "-1" do not.
   */
  public final static String REGEX = "[0-9]+\\.?[0-9]?";
  /**
   * Limits applied by getBoundedValue to every numeric value before it is updated.
   */
  public final static double GRID_MIN_VALUE = 1, GRID_MAX_VALUE = 2000;
  private static final Logger logger = Logger.getLogger(XpGridPanel.class.getName());

  /**
   * Creates a new XpGridPanel object.
   * 
   */
  public XpGridPanel() {
    initUI();
  }

  private void initUI() {
    setIcon(CvUtils.getIcon("XP_GRID_ICON"));
    // A null background makes Swing paint this panel with its parent's background.
    this.setBackground(null);
    this.setName("XpGridPanel");
    matxLines = new JLabel(CvUtils.getResourceBundle().getString("XP_GRID_MATRIXLINES"));
    lineStyle = new JLabel(CvUtils.getResourceBundle().getString("XP_GRID_LINESTYLE"));
    gdSpacing = new JLabel(CvUtils.getResourceBundle().getString("XP_GRID_GRIDSPACING"));
    tkSpacing = new JLabel(CvUtils.getResourceBundle().getString("XP_GRID_TICKSPACING"));
    tkLength = new JLabel(CvUtils.getResourceBundle().getString("XP_GRID_TICKLENGTH"));

    lineStyle.setName(XpGridPanel.class.getName() + "LineStyle");
    matxLines.setName(XpGridPanel.class.getName() + "MatxLines");
    gdSpacing.setName(XpGridPanel.class.getName() + "GdSpacing");
    tkSpacing.setName(XpGridPanel.class.getName() + "TkSpacing");
    tkLength.setName(XpGridPanel.class.getName() + "TkLength");

    // Each ButtonGroup makes its pair exclusive: bg1 holds on/off and bg2 holds dotted/solid.
    bg1 = new ButtonGroup();
    on = new JRadioButton(CvUtils.getResourceBundle().getString("XP_GRID_MATRIXON"));
    on.setName("MatrixOn");
    // These buttons and Apply are not focusable, so clicking them leaves focus in a text field and
    // focusLost does not run first. actionPerformed and sync therefore check the text again
    // themselves.
    on.setFocusable(false);
    off = new JRadioButton(CvUtils.getResourceBundle().getString("XP_GRID_MATRIXOFF"));
    off.setName("MatrixOff");
    off.setFocusable(false);
    bg1.add(on);
    bg1.add(off);
    bg2 = new ButtonGroup();
    dotted = new JRadioButton(CvUtils.getResourceBundle().getString("XP_GRID_LINEDOTTED"));
    dotted.setName("LineDotted");
    dotted.setFocusable(false);
    solid = new JRadioButton(CvUtils.getResourceBundle().getString("XP_GRID_LINESOLID"));
    solid.setName("LineSolid");
    solid.setFocusable(false);
    bg2.add(dotted);
    bg2.add(solid);

    gdspc = new JTextField();
    gdspc.setName("GridSpacing");
    gdspc.setPreferredSize(new Dimension(60, 30));
    // One listener serves all three fields and picks the field by component name. The names set on
    // gdspc, tkspc and tklen must stay equal to the case labels. It reads the fields when the
    // event fires, so tkspc and tklen may be created after it.
    FocusListener listner = new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
      }

      @Override
      public void focusLost(FocusEvent e) {
        String textFieldName = e.getComponent().getName();
        switch (textFieldName) {
        case "GridSpacing":
          // Same pattern as REGEX, but with a 0.1 floor and no trim. " 5" is rejected here though
          // actionPerformed would accept it after trim, and "0.5" is kept here but clamped to 1 on
          // apply. The pattern guarantees digits, so parseDouble cannot throw.
          if (!gdspc.getText().matches("[0-9]+\\.?[0-9]?") || (Double.parseDouble(gdspc.getText()) < 0.1)) {
            // Restores the value held in the preferences; concatenating a double gives text such
            // as "10.0", which matches the pattern again.
            gdspc.setText("" + XPDisplayPrefsUtils.getGridSpacing());
            // The INFO record names the field for the log, and the USER_MSG record that follows
            // carries only the message meant for the user.
            logger.log(Level.INFO, "Entred GridSpacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
          }
          break;
        case "TickSpacing":
          if (!tkspc.getText().matches("[0-9]+\\.?[0-9]?") || (Double.parseDouble(tkspc.getText()) < 0.1)) {
            tkspc.setText("" + XPDisplayPrefsUtils.getTickSpacing());
            logger.log(Level.INFO, "Entred TickSpacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
          }
          break;
        case "TickLength":
          if (!tklen.getText().matches("[0-9]+\\.?[0-9]?") || (Double.parseDouble(tklen.getText()) < 0.1)) {
            tklen.setText("" + XPDisplayPrefsUtils.getTickLength());
            logger.log(Level.INFO, "Entred TickLength " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

            logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
          }
          break;
		// Focus changes from any other component are ignored.
		default:
			break;
        }
      }
    };
    tkspc = new JTextField();
    tkspc.setName("TickSpacing");
    tkspc.setPreferredSize(new Dimension(60, 30));
    tklen = new JTextField();
    tklen.setName("TickLength");
    tklen.setPreferredSize(new Dimension(60, 30));
    // Listeners are attached only after all three fields exist.
    gdspc.addFocusListener(listner);
    tkspc.addFocusListener(listner);
    tklen.addFocusListener(listner);
    apply = new JButton(CvUtils.getResourceBundle().getString("XP_GRID_APPLY"));
    apply.setName("GridApply");
    apply.setFocusable(false);
    apply.addActionListener(this);
    // actionPerformed acts only on this command, compared ignoring case.
    apply.setActionCommand("APPLY");
    // The action gets this panel as its XpIPrefsCallBack. The setText below replaces the label
    // taken from the action.
    save = new JButton(new XpSavePrefsAction(this));
    save.setName("GridSave");
    save.setText(CvUtils.getResourceBundle().getString("XP_SAVE_PREFS_NAME"));
    save.setFocusable(false);

    // Nesting: panl and panel hold the radio pairs, pan and panel1 add their labels, and panel2 is
    // a three-row grid of label and field. panel3 holds save and apply, and panel4 stacks these
    // rows 0 to 3.
    JPanel panl = new JPanel();
    panl.setLayout(new GridBagLayout());
    panl.add(on, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
    panl.add(off, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 0, 0, 0), 0, 0));

    JPanel pan = new JPanel();
    pan.setLayout(new GridBagLayout());
    pan.add(matxLines, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 5, 10), 0, 0));
    pan.add(panl, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 10, 0, 0), 0, 0));
    pan.setName(XpGridPanel.class.getName() + "pan");

    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.add(dotted, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 0), 0, 0));
    panel.add(solid, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    panel.setName(XpGridPanel.class.getName() + "panel");
    panel.setName(XpGridPanel.class.getName() + "panel");
    panel1 = new JPanel();
    panel1.setLayout(new GridBagLayout());
    panel1.add(lineStyle, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 5, 0), 0, 0));
    panel1.add(panel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 10, 0, 0), 0, 0));
    panel1.setName(XpGridPanel.class.getName() + "panel1");

    panel2 = new JPanel();
    panel2.setLayout(new GridBagLayout());
    panel2.add(gdSpacing, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 10, 10), 0, 0));
    // Fill NONE keeps each field at its 60x30 preferred size instead of stretching to the column.
    panel2.add(gdspc, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                             new Insets(0, 0, 10, 10), 0, 0));
    panel2.add(tkSpacing, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 10, 10), 0, 0));
    panel2.add(tkspc, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                             new Insets(0, 0, 10, 10), 0, 0));
    panel2.add(tkLength, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 10, 10), 0, 0));
    panel2.add(tklen, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                             new Insets(0, 0, 10, 10), 0, 0));
    panel2.setName(XpGridPanel.class.getName() + "panel2");

    JPanel panel3 = new JPanel();
    panel3.setLayout(new GridBagLayout());

    panel3.add(save, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(15, 0, 10, 30), 0, 0));
    panel3.add(apply, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                             new Insets(15, 0, 10, 10), 0, 0));
    panel3.setName(XpGridPanel.class.getName() + "panel3");

    JPanel panel4 = new JPanel();
    panel4.setLayout(new GridBagLayout());
    panel4.add(pan, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(20, 0, 10, 0), 0, 0));
    panel4.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 0, 10, 0), 0, 0));
    panel4.add(panel2, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 0, 10, 10), 0, 0));
    panel4.add(panel3, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                              new Insets(0, 0, 10, 10), 0, 0));

    panel4.setName(XpGridPanel.class.getName() + "panel4");
    add(panel4, BorderLayout.WEST);
    // Must run last, since it writes into the radio buttons and text fields created above.
    updateGridSettings();
  }

  @Override
  public void setScreen(XPscreen screen) {
    super.setScreen(screen);
    // Kept so actionPerformed and sync can call updateUI after changing preferences.
    screen_ = screen;
  }

  @Override
  public String getTitle() {
    return CvUtils.getResourceBundle().getString("XP_GRID_SETTINGS_TITLE");
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equalsIgnoreCase("APPLY")) {
      String tspacing = tkspc.getText().trim();
      String tlen = tklen.getText().trim();
      String gspacing = gdspc.getText().trim();

      // Each field is handled on its own. If tick spacing is "abc" it is reset, while a tick
      // length of "3000" is still applied as 2000. The field keeps showing the typed text, because
      // only rejected input is rewritten.
      if (isInputValid(tspacing)) {
        XPDisplayPrefsUtils.updateTickSpacing(getBoundedValue(Double.parseDouble(tspacing)));
      } else {
        tkspc.setText("" + XPDisplayPrefsUtils.getTickSpacing());
        logger.log(Level.INFO, "Entred tick spacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }

      if (isInputValid(tlen)) {
        XPDisplayPrefsUtils.updateTickLength(getBoundedValue(Double.parseDouble(tlen)));
      } else {
        tklen.setText("" + XPDisplayPrefsUtils.getTickLength());
        logger.log(Level.INFO, "Entred tick length " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }

      if (isInputValid(gspacing)) {
        XPDisplayPrefsUtils.updateGridSpacing(getBoundedValue(Double.parseDouble(gspacing)));
      } else {
        gdspc.setText("" + XPDisplayPrefsUtils.getGridSpacing());
        logger.log(Level.INFO, "Entred grid spacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }

      // If neither style button is selected, the style is left unchanged. updateGridSettings
      // always selects one at startup.
      if (dotted.isSelected()) {
        XPDisplayPrefsUtils.updateLineStyle(DOTTEDSTYLE);
      } else if (solid.isSelected()) {
        XPDisplayPrefsUtils.updateLineStyle(SOLIDSTYLE);
      }
      // Any state other than "on" selected is stored as grid lines off.
      if (on.isSelected()) {
        XPDisplayPrefsUtils.updateGridLinesOn(true);
      } else {
        XPDisplayPrefsUtils.updateGridLinesOn(false);
      }
      // Redraws the screen so the updated preferences take effect.
      screen_.updateUI();
    }
  }

  /**
   * Updates the controls from the current grid preferences
   */
  private void updateGridSettings() {
    // Selecting one button of a ButtonGroup clears the other, so setting just the matching button
    // is enough.
    boolean gdLines_on = XPDisplayPrefsUtils.getGridLinesOn();
    if (gdLines_on) {
      on.setSelected(gdLines_on);
    } else {
      off.setSelected(!gdLines_on);
    }
    String styleSelected = XPDisplayPrefsUtils.getLineStyle();
    // Any stored style other than DOTTED, ignoring case, is shown as solid.
    if (styleSelected.equalsIgnoreCase(DOTTEDSTYLE)) {
      dotted.setSelected(true);
    } else {
      solid.setSelected(true);
    }
    double gdspValue = XPDisplayPrefsUtils.getGridSpacing();
    // Double.toString writes 5 as "5.0", which REGEX accepts, so freshly loaded values pass
    // validation.
    gdspc.setText(Double.toString(gdspValue));
    double tkspValue = XPDisplayPrefsUtils.getTickSpacing();
    tkspc.setText(Double.toString(tkspValue));
    double tklenValue = XPDisplayPrefsUtils.getTickLength();
    tklen.setText(Double.toString(tklenValue));
  }

  /**
   * Method to save grid properties and apply
   */
  @Override
  public void sync() {
      String tspacing = tkspc.getText().trim();
      String tlen = tklen.getText().trim();
      String gspacing = gdspc.getText().trim();
      if (isInputValid(tspacing)) {
        // Only the update call is clamped; the save call gets the parsed text. "3000" updates the
        // current value to 2000 and saves 3000, and "0.5" updates to 1 and saves 0.5.
        XPDisplayPrefsUtils.updateTickSpacing(getBoundedValue(Double.parseDouble(tspacing)));
        XPDisplayPrefsUtils.saveTickSpacing(Double.parseDouble(tspacing));
      } else {
        tkspc.setText("" + XPDisplayPrefsUtils.getTickSpacing());
        logger.log(Level.INFO, "Entred tick spacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));

        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }

      if (isInputValid(tlen)) {
        XPDisplayPrefsUtils.updateTickLength(getBoundedValue(Double.parseDouble(tlen)));
        XPDisplayPrefsUtils.saveTickLength(Double.parseDouble(tlen));
      } else {
        tklen.setText("" + XPDisplayPrefsUtils.getTickLength());
        logger.log(Level.INFO, "Entred tick length " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));
        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }

      if (isInputValid(gspacing)) {
        XPDisplayPrefsUtils.updateGridSpacing(getBoundedValue(Double.parseDouble(gspacing)));
        XPDisplayPrefsUtils.saveGridSpacing(Double.parseDouble(gspacing));
      } else {
        gdspc.setText("" + XPDisplayPrefsUtils.getGridSpacing());
        logger.log(Level.INFO, "Entred grid spacing " + CvUtils.getResourceBundle().getString("INVALID_INPUT"));
        logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INVALID_INPUT"));
      }
      // Style and grid-lines state go only through the save methods here, while the numeric fields
      // go through both update and save.
      if (dotted.isSelected()) {
        XPDisplayPrefsUtils.saveLineStyle(DOTTEDSTYLE);
      } else if (solid.isSelected()) {
        XPDisplayPrefsUtils.saveLineStyle(SOLIDSTYLE);
      }
      if (on.isSelected()) {
        XPDisplayPrefsUtils.saveGridLinesOn(true);
      } else {
        XPDisplayPrefsUtils.saveGridLinesOn(false);
      }
      // Redraws with the values just updated, as after Apply.
      screen_.updateUI();
  }

  /**
   * Accepts text that is non-null, non-empty, matches REGEX and parses above zero. "0" and "0.0"
   * fail, "0.5" passes and is later clamped to 1. The regex check runs before parseDouble, so
   * parsing cannot throw.
   */
  private boolean isInputValid(String val) {
    if ((val != null) && (!val.equalsIgnoreCase("")) && val.matches(REGEX) && (Double.parseDouble(val) > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Clamps to GRID_MIN_VALUE..GRID_MAX_VALUE: 0.5 becomes 1, 2500 becomes 2000, and 50 stays 50.
   */
  private double getBoundedValue(double val) {
    if (val < GRID_MIN_VALUE) {
      return GRID_MIN_VALUE;
    }
    if (val > GRID_MAX_VALUE) {
      return GRID_MAX_VALUE;
    }
    return val;
  }
}
