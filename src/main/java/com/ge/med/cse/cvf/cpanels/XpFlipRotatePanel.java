/*
 * Builds a control panel of flip, rotate and reset buttons. When the advanced rotate property is
 * on, it also shows an angle field, a 0 to 180 degree slider and two buttons that turn the image
 * by that angle. The UI is built either in the constructor or, under lazy loading, on the first
 * panelStart; either way setActionCapable must run after the buttons exist so that each
 * PlasmaControl action is bound to the current screen. The text field and the slider mirror each
 * other: field input is snapped to 0.5 degree steps and pushed into the slider, slider moves are
 * written back into the field, and valueChanged stops that echo for one event. The angle buttons
 * read the field and add it to, or subtract it from, the screen's pan-zoom rotation.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.action.XpFlipHorizontalAction;
import com.ge.med.cse.cvf.action.XpFlipHorizontalVerticalAction;
import com.ge.med.cse.cvf.action.XpFlipVerticalAction;
import com.ge.med.cse.cvf.action.XpResetPanAction;
import com.ge.med.cse.cvf.action.XpRotateLeftAction;
import com.ge.med.cse.cvf.action.XpRotateRightAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.PanZoomCapable;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class XpFlipRotatePanel extends XPcaAutoControlPanel
{

    /**
     * Action buttons stay null until initUI runs, and flipBothBut and resetAllBut stay null when
     * their properties turn them off.
     */
    private JButton fhBut = null;
    private JButton fvBut = null;
    private JButton flipBothBut = null;
    private JButton rlBut = null;
    private JButton rrBut = null;
    private JButton resetAllBut = null;
    private JLabel rotAngLabel = new JLabel();
    private JTextField rotAngleF = new JTextField();
    /**
     * Holds the angle in tenths of a degree (0 to 1800), so every conversion to degrees divides by
     * 10 and every conversion back multiplies by 10.
     */
    private JSlider rotAngle = new JSlider(JSlider.HORIZONTAL);
    private DecimalFormat df = new DecimalFormat("###0.0");
    /**
     * Formats the slider's tick labels for the panel's locale; df only supplies the field's
     * initial text.
     */
    private NumberFormat numberFormatter = NumberFormat.getNumberInstance(getLocale());
    private JButton btRotLeftRandom = new JButton();
    private JButton btRotRightRandom = new JButton();

    /**
     * Raised just before a field-driven slider update so the slider's change listener leaves the
     * field text alone for that event; the listener clears it after every event it receives.
     */
    private boolean valueChanged = false;
    private static final String ROTATE_L_RANDOM_CMD = "ROTATE_L_RANDOM_CMD";
    private static final String ROTATE_R_RANDOM_CMD = "ROTATE_R_RANDOM_CMD";

    /**
     * When input is rejected, these texts are logged as one user message, followed by the angle
     * the field is reset to, for example 12.5.
     */
    private String FLIP_ROTATE_ERROR_MSG = CvUtils.getResourceBundle().getString("XP_ROTATE_ERROR_MSG");
    private String FLIP_ROTATE_RESET_MSG = CvUtils.getResourceBundle().getString("XP_ROTATE_RESET_MSG");
    /**
     * Lists every button whose action setActionCapable binds to the screen; it also defines the
     * top button row, which is laid out before any reset button is appended.
     */
    List<AbstractButton> buttonList = new ArrayList<AbstractButton>();
    java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.ge.med.cse.cvf.cpanels");
    /**
     * Set once initUI has run; setScreen and panelStart check it so buttons are neither bound
     * before they exist nor built twice.
     */
    boolean uiIntiated = false;

    public XpFlipRotatePanel()
    {
        super();

        setIcon(CvUtils.getIcon("XP_FLIP_ROTATE_CAP_ICON"));
        TransactionLogName tln = new TransactionLogName("TID=CreateFlipRotatePanel");
        logger.log(Level.FINE, "{0} begin Creating FlipRotate Panel", tln);

        // With lazy loading off the UI is built here; otherwise panelStart builds it on the first
        // start.
        if (!CvPropertiesManager.getBoolean("isLazyLoading", false))
        {
            initUI();
            uiIntiated = true;
        }
        logger.log(Level.FINE, "{0} end Creating FlipRotate Panel", tln);

    }

    @Override
    public void panelStart()
    {
        super.panelStart();
        // Builds the deferred UI only on the first start. setActionCapable is repeated here
        // because an earlier setScreen skipped it while uiIntiated was false.
        if (CvPropertiesManager.getBoolean("isLazyLoading", false))
        {
            if (!uiIntiated)
            {
                initUI();
                CvUtils.updateBackground(this, UIManager.getColor("P9"));
                uiIntiated = true;
                setActionCapable(); // Setting Action Capable again for newly Initialized Buttons
            }
        }

    }

    private void initUI()
    {

        setOpaque(false);
        // The rotate buttons are added to buttonList first, so they take the leftmost cells of the
        // button row, followed by the flip buttons.
        rlBut = getHideActionTextButton(new XpRotateLeftAction());
        rrBut = getHideActionTextButton(new XpRotateRightAction());

        rlBut.setName("ROTATE_LEFT");
        rrBut.setName("ROTATE_RIGHT");
        buttonList.add(rlBut);
        buttonList.add(rrBut);
        fhBut = getHideActionTextButton(new XpFlipHorizontalAction());
        fvBut = getHideActionTextButton(new XpFlipVerticalAction());
        fhBut.setPreferredSize(new Dimension(45, 36));
        fvBut.setPreferredSize(new Dimension(45, 36));
        fhBut.setName("FLIP_HORZ");
        fvBut.setName("FLIP_VERT");
        buttonList.add(fhBut);
        buttonList.add(fvBut);

        // Boolean.parseBoolean makes the combined flip button appear unless the property holds
        // something other than true, ignoring case.
        boolean value = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.flipRotatePanel.flipBoth", "true"));
        if (value)
        {
            flipBothBut = getHideActionTextButton(new XpFlipHorizontalVerticalAction());
            flipBothBut.setPreferredSize(new Dimension(45, 36));
            flipBothBut.setName("FLIP_BOTH");
            buttonList.add(flipBothBut);

        }

        // Main Panel
        this.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        JPanel mainPanel = new JPanel();
        JPanel buttonPanel = new JPanel();
        topPanel.setName(XpFlipRotatePanel.class.getName() + "topPanel");
        mainPanel.setName(XpFlipRotatePanel.class.getName() + "mainPanel");
        buttonPanel.setName(XpFlipRotatePanel.class.getName() + "buttonPanel");

        topPanel.setLayout(new BorderLayout());

        // Five rows fit the advanced layout: buttons, separator, angle field, slider and angle
        // buttons; the plain layout fills fewer rows.
        mainPanel.setLayout(new GridLayout(5, 1));

        // flip and rotate buttons
        buttonPanel.setLayout(new GridLayout(1, buttonList.size(), 5, 0));

        // Each button sits in its own GridBag cell, so it keeps its preferred size inside its grid
        // column instead of stretching; with the flip-both button the row has five columns.
        for (int i = 0; i < buttonList.size(); i++)
        {
            JPanel butPanel = new JPanel(new GridBagLayout());
            butPanel.add(buttonList.get(i), new GridBagConstraints(i, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
            buttonPanel.add(butPanel);
        }
        mainPanel.add(buttonPanel);

        // Only the text true, ignoring case, enables the angle field, slider and angle buttons.
        String val = CvPropertiesManager.getProperty("cvf.rotate.advance", "false");
        boolean adv = "true".equalsIgnoreCase(val) ? true : false;

        // value is reused here and now decides whether a reset button is added, in either layout.
        value = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.flipRotatePanel.reset", "true"));

        rotAngLabel.setText(CvUtils.getResourceBundle().getString("XP_ANGLE_TEXT"));

        rotAngleF.setName("ROTATE_ANGLE_TEXT_FIELD");
        rotAngleF.setPreferredSize(new Dimension(50, 20));
        rotAngleF.setText(df.format(0.0));
        rotAngleF.setHorizontalAlignment(SwingConstants.RIGHT);
        rotAngleF.addActionListener(listener);
        rotAngleF.addFocusListener(new RotAngleFocusListener());

        // slider values are tenths of a degree
        rotAngle.setMaximum(1800);
        // A range of 0 to 1800 is 0 to 180 degrees; major ticks fall every 3 degrees and minor
        // ticks every 0.5 degree, the same step getRotationAngle snaps to.
        rotAngle.setMinimum(0);
        rotAngle.setName("ROTATE_ANGLE_SLIDER");
        rotAngle.setMajorTickSpacing(30);
        rotAngle.setMinorTickSpacing(5);
        rotAngle.setPaintTicks(true);

        // Labels are keyed by slider value, so key 300 shows 30 degrees.
        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(0), new JLabel("" + numberFormatter.format(0.0)));
        labelTable.put(new Integer(300), new JLabel("" + numberFormatter.format((float) 30)));
        labelTable.put(new Integer(600), new JLabel("" + numberFormatter.format((float) 60)));
        labelTable.put(new Integer(900), new JLabel("" + numberFormatter.format((float) 90)));
        labelTable.put(new Integer(1200), new JLabel("" + numberFormatter.format((float) 120)));
        labelTable.put(new Integer(1500), new JLabel("" + numberFormatter.format((float) 150)));
        labelTable.put(new Integer(1800), new JLabel("" + numberFormatter.format((float) 180)));
        rotAngle.setLabelTable(labelTable);

        rotAngle.setPaintLabels(true);
        rotAngle.setValue(0);
        // Writes slider moves back into the field in degrees snapped to 0.5; for example, slider
        // value 373 is 37.3 degrees and shows as 37.5. The update is skipped for the one event
        // that the field itself caused.
        rotAngle.addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent ce)
            {
                if (!valueChanged)
                {
                    rotAngleF.setText("" + getRotationAngle(rotAngle.getValue() / 10.0));
                }
                valueChanged = false;
            }
        });

        // An empty focused input map removes the slider's keyboard bindings, so only the mouse
        // moves it.
        rotAngle.setInputMap(JSlider.WHEN_FOCUSED, new InputMap());

        btRotLeftRandom.setName("ROTATE_LEFT_RANDOM");
        btRotLeftRandom.setIcon(CvUtils.getIcon("XP_ROTATE_LEFT_RANDOM_ICON"));
        // Both angle buttons use the same listener class, which tells them apart by these action
        // commands.
        btRotLeftRandom.setActionCommand(ROTATE_L_RANDOM_CMD);
        btRotLeftRandom.addActionListener(new RandomRotateActionListener());
        btRotLeftRandom.setToolTipText(CvUtils.getResourceBundle().getString("XP_ROTATE_LEFT_RANDOM_TOOLTIP"));
        btRotLeftRandom.setPreferredSize(new Dimension(45, 36));

        btRotRightRandom.setName("ROTATE_RIGHT_RANDOM");
        btRotRightRandom.setIcon(CvUtils.getIcon("XP_ROTATE_RIGHT_RANDOM_ICON"));
        btRotRightRandom.setActionCommand(ROTATE_R_RANDOM_CMD);
        btRotRightRandom.addActionListener(new RandomRotateActionListener());
        btRotRightRandom.setToolTipText(CvUtils.getResourceBundle().getString("XP_ROTATE_RIGHT_RANDOM_TOOLTIP"));
        btRotRightRandom.setPreferredSize(new Dimension(45, 36));

        // In advanced mode an enabled reset button joins the angle-button row; otherwise it gets
        // its own row under a separator.
        if (adv)
        {
            // seperator
            JPanel seperatorPanel = new JPanel();
            seperatorPanel.setLayout(new BorderLayout());
            JSeparator separator = new JSeparator();
            seperatorPanel.add(separator, BorderLayout.NORTH);
            mainPanel.add(separator);

            // rotate label
            JPanel anglePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            anglePanel.add(rotAngLabel);
            anglePanel.add(rotAngleF);
            mainPanel.add(anglePanel);

            // rotate slider
            mainPanel.add(rotAngle, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // rotate by angle buttons and optional reset button
            JPanel randomButtonPanel = new JPanel(new GridBagLayout());
            randomButtonPanel.add(btRotLeftRandom, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
            randomButtonPanel.add(btRotRightRandom, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
            if (value)
            {
                resetAllBut = getHideActionTextButton(new XpResetPanAction());
                resetAllBut.setName("RESET");
                resetAllBut.setPreferredSize(new Dimension(45, 36));
                // Added to buttonList after the top row was built, so it does not appear in that
                // row but is still bound to the screen by setActionCapable.
                buttonList.add(resetAllBut);
                randomButtonPanel.add(resetAllBut, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));
            }
            mainPanel.add(randomButtonPanel);

        }
        else if (value)
        {
            resetAllBut = getHideActionTextButton(new XpResetPanAction());
            resetAllBut.setName("RESET");
            resetAllBut.setSize(new Dimension(45, 36));
            // seperator
            JPanel seperatorPanel = new JPanel();
            seperatorPanel.setLayout(new BorderLayout());
            JPanel resetPanel = new JPanel(new FlowLayout());
            JSeparator separator = new JSeparator();
            resetPanel.add(resetAllBut);
            seperatorPanel.add(separator);
            mainPanel.add(seperatorPanel);
            mainPanel.add(resetPanel);
            buttonList.add(resetAllBut);
        }

        topPanel.add(mainPanel, BorderLayout.NORTH);
        this.add(topPanel, BorderLayout.NORTH);

    }

    /**
     * Builds an icon-style button: the hideActionText property keeps the action's name off the
     * button face, and because the button is not focusable, a click leaves keyboard focus where it
     * was, for example in the angle field.
     */
    protected JButton getHideActionTextButton(Action action)
    {
        JButton toReturn = new JButton();
        toReturn.putClientProperty("hideActionText", Boolean.TRUE);
        toReturn.setAction(action);
        toReturn.setFocusable(false);

        return toReturn;

    }

    /**
     * Set the &lt;screen&gt; and update the button actions for it once the UI is initialized.
     * 
     * @param screen The new &lt;screen&gt; value.
     */
    @Override
    public void setScreen(XPscreen screen)
    {
        // Before lazy initialization the buttons do not exist yet, so binding waits for
        // panelStart.
        super.setScreen(screen);
        if (uiIntiated)
        {
            setActionCapable();
        }
    }

    /**
     * Always returns the localized title, the same text as getTitle.
     */
    @Override
    public String getName()
    {
        return CvUtils.getResourceBundle().getString("XP_FLIP_ROTATE_CAP_TITLE");
    }

    /**
     * Binds each button's action to screen_ when that action is a PlasmaControl and leaves other
     * actions unchanged. Because the try wraps the whole loop, an exception is printed and the
     * remaining buttons are not bound.
     */
    private void setActionCapable()
    {
        try
        {
            Action act;
            for (AbstractButton but : buttonList)
            {
                act = but.getAction();
                if (act instanceof PlasmaControl)
                {
                    ((PlasmaControl) act).setCapable(screen_);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public String getTitle()
    {
        return CvUtils.getResourceBundle().getString("XP_FLIP_ROTATE_CAP_TITLE");
    }

    /**
     * Turns the image by the field's angle: left subtracts it from the current rotation and right
     * adds it, so a rotation of 10 with an angle of 37.5 gives -27.5 or 47.5. The result is not
     * wrapped into any range here.
     */
    private class RandomRotateActionListener implements ActionListener
    {

        public void actionPerformed(ActionEvent ae)
        {
            String cmd = ae.getActionCommand();
            TransactionLogName tln = new TransactionLogName("TID=SD_flipRotate");
            // If the screen has no PanZoomCapable, nothing is rotated; a SEVERE entry is logged
            // and the click is dropped.
            PanZoomCapable pzPort = (PanZoomCapable) getScreen().getCapable(PanZoomCapable.class.getName());
            if (pzPort == null)
            {
                logger.log(Level.SEVERE, "{0} SEV5 Not PanZoomCapable", tln);
                return;
            }
            // The angle is parsed directly from the field text, with no range check here.
            float angle = Float.parseFloat(rotAngleF.getText());

            if (cmd.equals(ROTATE_L_RANDOM_CMD))
            {
                pzPort.setRotate(pzPort.getRotate() - angle);
                logger.log(Level.FINEST, "{0} Rotate Left by " + angle, tln);
            }
            else if (cmd.equals(ROTATE_R_RANDOM_CMD))
            {
                pzPort.setRotate(pzPort.getRotate() + angle);
                logger.log(Level.FINEST, "{0} Rotate Right by " + angle, tln);
            }
            pzPort.repaint();
        }
    }

    /**
     * Snaps a degree value to the nearest 0.5: a remainder up to 0.25 rounds down and a larger one
     * rounds up, so 37.2 gives 37.0 and 37.3 gives 37.5. A value outside 0 to 180 is replaced by
     * the slider's current angle, snapped the same way, and the error and reset text are logged.
     * The field is cleared here, so callers must write the returned value back.
     */
    public Double getRotationAngle(double val)
    {
        if (val > 180 || val < 0)
        {
            rotAngleF.setText("");
            // The slider never leaves 0 to 1800, so this fallback angle is always within 0 to 180.
            val = rotAngle.getValue() / 10.0;

            if (val % 0.5 != 0)
            {
                rotAngleF.setText("");
                double rem = val % 0.5;
                if (rem <= 0.25)
                {
                    val = val - rem;
                }
                else
                {
                    val = val + (0.5 - rem);
                }
            }
            logger.log(UserMessageLevel.USER_MSG, FLIP_ROTATE_ERROR_MSG + "\n" + FLIP_ROTATE_RESET_MSG + val);
            System.out.println("Invalid number reset to " + val);
        }
        else if (val % 0.5 != 0)
        {
            rotAngleF.setText("");
            double rem = val % 0.5;
            if (rem <= 0.25)
            {
                val = val - rem;
            }
            else
            {
                val = val + (0.5 - rem);
            }
        }

        return val;

    }

    /**
     * Runs when Enter is pressed in the angle field. Text that cannot be parsed falls back to the
     * slider's angle. The result is snapped, written back (for example 37.5) and sent to the
     * slider in tenths (375).
     */
    transient ActionListener listener = new ActionListener()
    {

        public void actionPerformed(ActionEvent e)
        {

            double val = 0;

            try
            {
                val = Double.parseDouble(rotAngleF.getText());
                logger.log(UserMessageLevel.USER_MSG, "");
            }
            catch (Exception exp)
            {
                // Falls back to the slider's current angle, which is always in range.
                val = rotAngle.getValue() / 10.0;
                logger.log(UserMessageLevel.USER_MSG, FLIP_ROTATE_ERROR_MSG + "\n" + FLIP_ROTATE_RESET_MSG + val);
                exp.printStackTrace();
            }

            val = getRotationAngle(val);

            rotAngleF.setText("" + val);
            int sliderVal = (int) (val * 10);
            // valueChanged is raised only when the slider will actually move, because an unchanged
            // value fires no change event and the flag would otherwise stay set.
            if (sliderVal != rotAngle.getValue())
            {
                valueChanged = true;
            }
            rotAngle.setValue(sliderVal);

        }
    };

    /**
     * Repeats the Enter handler's parse, snap and slider update when focus leaves the field, so a
     * typed value is applied even without pressing Enter.
     */
    private class RotAngleFocusListener implements FocusListener
    {

        public void focusGained(FocusEvent e)
        {

        }

        public void focusLost(FocusEvent e)
        {
            // this part for validating the rotate angle in the case of loss of focus
            double val = 0;

            try
            {
                val = Double.parseDouble(rotAngleF.getText());
                logger.log(UserMessageLevel.USER_MSG, "");
            }
            catch (Exception exp)
            {
                val = rotAngle.getValue() / 10.0;
                logger.log(UserMessageLevel.USER_MSG, FLIP_ROTATE_ERROR_MSG + "\n" + FLIP_ROTATE_RESET_MSG + val);
                exp.printStackTrace();
            }

            // The same snapping applies here; for example, 200 is rejected and replaced by the
            // slider's angle, and 12.3 becomes 12.5.
            val = getRotationAngle(val);
            rotAngleF.setText("" + val);
            int sliderVal = (int) (val * 10);

            valueChanged = true;
            rotAngle.setValue(sliderVal);

            if (!e.isTemporary() && (rotAngleF.getText().length() < 1))
            {

                int txtVal = rotAngle.getValue();
                rotAngleF.setText("" + txtVal / 10.0);
            }
        }

    }

}
