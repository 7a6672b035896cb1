/*
 * Builds and drives a cine playback panel: radio buttons choose between playing all frames or a
 * from/to range, and there are an interval (skip) spinner, loop and ping-pong mode buttons, a rate
 * slider and six transport buttons. Their actions become calls on the screen's CineCapable and
 * FramePositioningCapable interfaces. jbInit builds the components, either in the constructor or,
 * when the isLazyLoading property is true, on the first panelStart; uiIntiated records that it has
 * run and guards code that touches those components. setScreen registers vpListener, which keeps
 * the controls in step with cine events from the screen, and calls updatePanel to fit the spinner
 * models to the frame count. Spinners show 1-based frame numbers, while offsets on the cine
 * interface are 0-based.
 */
package com.ge.med.cse.cvf.cpanels;

import com.ge.med.cse.cvf.base.BaseScreen;
import com.ge.med.cse.cvf.model.XpRangeModel;
import com.ge.med.cse.cvf.ui.CVCineRateSlider;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.CineCapable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.autoControls.XPwCineFrameRangeControl;
import com.ge.med.terra.xpv.autoControls.XPwCineModeControl;
import com.ge.med.terra.xpv.autoControls.XPwCineSkipControl;
import com.ge.med.terra.xpv.base.XPscreen;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class represents the Cine Panel to control the direction and speed of the cine.
 * 
 */
public class XpCinePanel extends XPcaAutoControlPanel implements ActionListener {

	/**
	 * These six controls are created when the field is initialised, not in jbInit, so they already
	 * exist while the panel is unbuilt under lazy loading; this is why the NO_SKIP_RATE and
	 * CineSkip branches of vpListener can touch the slider and interval spinner without checking
	 * uiIntiated.
	 */
	private XPwCineFrameRangeControl fromSpinner = new XPwCineFrameRangeControl(true);
    private XPwCineFrameRangeControl toSpinner = new XPwCineFrameRangeControl(false);
    private XPwCineSkipControl intervalSpinner = new XPwCineSkipControl();
    private XPwCineModeControl pongBut = new XPwCineModeControl(false);
    private XPwCineModeControl loopBut = new XPwCineModeControl(true);
    private CVCineRateSlider slider = new CVCineRateSlider();
    /**
     * Replaced with a fresh instance on every updatePanel run, and its spinner models are
     * installed into fromSpinner and toSpinner at that point.
     */
    private transient XpRangeModel rangmodel = null;

    private JButton playFrw;
    private JButton playBkw;
    private JButton end;
    private JButton begin;
    private JButton stepFrw;
    private JButton stepBkw;

    private JRadioButton playAll;
    private JRadioButton playRange;
    private ButtonGroup bg;

    private JLabel intvLbl;
    private JLabel plyModeLbl;
    private JLabel frmMinRateLbl;
    private JLabel frmMaxRateLbl;
    private JLabel rangelbl;

    private JTextArea frmRateLbl;
    private JPanel buttonPanel;

    /**
     * Play-start counters for the All and Range options. A value of 1 makes the next play begin at
     * the edge of the clip or range. PAUSE increments the counter, so any value above 1 makes play
     * resume from the current frame. For example, choosing All sets allOptn to 1, play forward
     * starts at offset 0, pause raises it to 2, and the next play continues from the current
     * frame.
     */
    private int allOptn;
    private int rangOptn;
    /**
     * Frame count last read by updatePanel; it is used there to bound the interval spinner and the
     * end offset.
     */
    private int totalImgs;

    /**
     * Handles only the playAll and playRange radio buttons; the transport buttons send their
     * events to this panel's actionPerformed instead.
     */
    private transient PlayOptionListener listener = new PlayOptionListener();

    /**
     * Action commands of the transport buttons, dispatched by string comparison in
     * actionPerformed. The PAUSE command is put onto whichever play button is running while cine
     * plays.
     */
    private static final String PLAY_FORWARD = "play_forward";
    private static final String PAUSE = "pause";
    private static final String PLAY_BACKWARD = "play_backward";
    private static final String STEP_FORWARD = "step forward";
    private static final String STEP_BACKWARD = "step_backward";
    private static final String BEGIN = "begin";
    private static final String END = "end";
    /**
     * Component names of the two radio buttons; PlayOptionListener tells them apart by these
     * names.
     */
    private static final String playAllbtn = "all";
    private static final String playrangebtn = "range";

    /**
     * True after All was chosen and false after Range was chosen; setSelection uses it to restore
     * the radio selection when the screen changes.
     */
    private boolean playOptn = true;
    /**
     * Set by vpListener when cine starts: true if the forward button became the pause button,
     * false if the backward one did. When cine stops, this decides which button gets its play icon
     * and command back.
     */
    private boolean playDir;

    private transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

    /**
     * True once jbInit has run. Fields created in jbInit (the radio buttons and transport buttons)
     * are null until then, so every path that touches them checks this flag first.
     */
    boolean uiIntiated;

    /**
     * Creates new form XpCinePanel
     */
    public XpCinePanel() {
        // getName is overridden below to return the localized title, so this value is stored but
        // is not what getName reports.
        setName("XpCinePanel");
        this.setIcon(CvUtils.getIcon("XP_CINE_ICON"));
        setAll(true);

        // The transaction name is passed as the {0} parameter of both log records, so the begin
        // and end entries share one prefix.
        TransactionLogName tln = new TransactionLogName("TID=CreateCinePanel");

        logger.log(Level.FINE, "{0} begin Creating Cine Panel", tln);

        // Without lazy loading the UI is built at once. With lazy loading, building is deferred to
        // panelStart, which also does the screen-dependent update that setScreen skips while
        // uiIntiated is false.
        if(!(CvPropertiesManager.getBoolean("isLazyLoading", false))) {
            jbInit();
            uiIntiated = true;
        }
        
        logger.log(Level.FINE, "{0} end Creating Cine Panel", tln);

    }

    @Override
    public void panelStart(){
        super.panelStart();

        // Runs jbInit only once: uiIntiated blocks a second build on later panelStart calls.
        if((CvPropertiesManager.getBoolean("isLazyLoading", false)) && !(uiIntiated)) {

            this.jbInit();
            // The background is reset here after building; jbInit itself sets this panel's
            // background to null at its start.
            CvUtils.updateBackground((JPanel) this, UIManager.getColor("P9"));
            uiIntiated = true;
            // updatePanel and setSelection run only after jbInit, because setSelection reads the
            // playAll and playRange buttons that jbInit creates.
            updatePanel();
            setSelection();
        }
    }

    /**
     * Builds the panel's components and layouts.
     */
    private void jbInit() {
        this.setBackground(null);

        pongBut.setIcon(CvUtils.getIcon("XP_CINE_SPATIAL_ICON"));
        loopBut.setIcon(CvUtils.getIcon("XP_CINE_TEMPORAL_ICON"));

        // Play All starts selected, which matches the initial playOptn of true and the disabled
        // from/to spinners below.
        playAll = new JRadioButton();
        playAll.setText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_ALL"));
        playAll.setName(playAllbtn);
        playAll.setFocusable(false);
        playAll.addActionListener(listener);
        playAll.setSelected(true);

        playRange = new JRadioButton();
        playRange.setText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_RANGE"));
        playRange.setName(playrangebtn);
        playRange.setFocusable(false);
        playRange.addActionListener(listener);

        bg = new ButtonGroup();
        bg.add(playAll);
        bg.add(playRange);

        rangelbl = new JLabel(CvUtils.getResourceBundle().getString("ROI_PROP_TO_LABEL"));
        rangelbl.setName(XpCinePanel.class.getName() + "rangelbl");

        // The range spinners stay disabled until Range is chosen, either through
        // PlayOptionListener or through a start or end offset event that implies a range.
        fromSpinner.setEnabled(false);
        toSpinner.setEnabled(false);

        fromSpinner.setName("frmSpinner");
        toSpinner.setName("toSpinner");
        intervalSpinner.setName("intvSpinner");

        fromSpinner.setModeChangeAllowed(false);
        toSpinner.setModeChangeAllowed(false);

        // Top row of the panel: Play All above, and Play Range followed by the from spinner, the
        // "to" label and the to spinner.
        JPanel spinnerpanel = new JPanel();
        GroupLayout spinnerpanelLayout = new GroupLayout(spinnerpanel);
        spinnerpanel.setLayout(spinnerpanelLayout);
        spinnerpanelLayout.setHorizontalGroup(
                spinnerpanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(spinnerpanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(spinnerpanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(playAll)
                .addGroup(spinnerpanelLayout.createSequentialGroup()
                .addComponent(playRange)
                .addGap(30, 30, 30)
                .addComponent(fromSpinner)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rangelbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(toSpinner)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

		spinnerpanelLayout.setVerticalGroup(
                spinnerpanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(spinnerpanelLayout.createSequentialGroup()
                .addComponent(playAll, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(spinnerpanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(playRange, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addComponent(fromSpinner)
                .addComponent(toSpinner)
                .addComponent(rangelbl))
                ));

		// Each transport button sends its action command to this panel's actionPerformed. The
		// buttons are not focusable, so clicking them leaves keyboard focus where it was.
		playFrw = new JButton();
        playFrw.setFocusable(false);
        playFrw.setActionCommand(PLAY_FORWARD);
        playFrw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_FW"));
        playFrw.setIcon(CvUtils.getIcon("XP_CINE_PLY_FW_ICON"));
        playFrw.addActionListener(this);
        playFrw.setName("playFrwBtn");

        playBkw = new JButton();
        playBkw.setFocusable(false);
        playBkw.setActionCommand(PLAY_BACKWARD);
        playBkw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_BKW"));
        playBkw.setIcon(CvUtils.getIcon("XP_CINE_PLY_BW_ICON"));
        playBkw.addActionListener(this);
        playBkw.setName("playBkwBtn");

        stepFrw = new JButton();
        stepFrw.setFocusable(false);
        stepFrw.setActionCommand(STEP_FORWARD);
        stepFrw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_STEP_FW"));
        stepFrw.setIcon(CvUtils.getIcon("XP_CINE_STEP_FW_ICON"));
        stepFrw.addActionListener(this);
        stepFrw.setName("stepFrwBtn");

        stepBkw = new JButton();
        stepBkw.setFocusable(false);
        stepBkw.setActionCommand(STEP_BACKWARD);
        stepBkw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_STEP_BKW"));
        stepBkw.setIcon(CvUtils.getIcon("XP_CINE_STEP_BW_ICON"));
        stepBkw.addActionListener(this);
        stepBkw.setName("stepBkwBtn");

        begin = new JButton();
        begin.setFocusable(false);
        begin.setActionCommand(BEGIN);
        begin.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_BG"));
        begin.setIcon(CvUtils.getIcon("XP_CINE_BG_ICON"));
        begin.addActionListener(this);
        begin.setName("beginBtn");

        end = new JButton();
        end.setFocusable(false);
        end.setActionCommand(END);
        end.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_END"));
        end.setIcon(CvUtils.getIcon("XP_CINE_END_ICON"));
        end.addActionListener(this);
        end.setName("endBtn");

        // Transport row, in order from left to right: begin, step back, play back, play forward,
        // step forward, end.
        buttonPanel = new JPanel();
        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(buttonPanelLayout.createSequentialGroup()
                .addGap(46, 46, 46)
                .addComponent(begin, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(stepBkw, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(playBkw, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(playFrw, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(stepFrw, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(end, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(56, Short.MAX_VALUE))
                );

		buttonPanelLayout.setVerticalGroup(
                buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                buttonPanelLayout.createSequentialGroup()
                .addGap(0, 6, Short.MAX_VALUE)
                .addGroup(buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(begin)
                .addComponent(stepBkw)
                .addComponent(playBkw)
                .addComponent(playFrw)
                .addComponent(stepFrw)
                .addComponent(end)))
                );

		intvLbl = new JLabel();
        intvLbl.setText(CvUtils.getResourceBundle().getString("XP_CINE_INV_LBL"));
        intvLbl.setName(XpCinePanel.class.getName() + "intvLbl");

        // Putting loop and ping-pong in one group lets at most one mode be selected at a time;
        // vpListener reads pongBut to choose the cine mode.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(loopBut);
        group1.add(pongBut);

        plyModeLbl = new JLabel();
        plyModeLbl.setText(CvUtils.getResourceBundle().getString("XP_CINE_PLYMD_LBL"));
        plyModeLbl.setName(XpCinePanel.class.getName() + "plyModeLbl");

        loopBut.setName("loopBtn");
        loopBut.setToolTipText(CvUtils.getResourceBundle().getString("XP_LOOP_MODE"));
        pongBut.setName("pongBtn");
        pongBut.setToolTipText(CvUtils.getResourceBundle().getString("XP_PING_MODE"));

        // A non-editable, transparent, word-wrapping text area is used so that the frame-rate
        // caption can wrap within the 110-pixel column set in the layout below.
        frmRateLbl = new JTextArea();
        frmRateLbl.setLineWrap(true);
        frmRateLbl.setOpaque(false);
        frmRateLbl.setEditable(false);
        frmRateLbl.setText(CvUtils.getResourceBundle().getString("XP_CINE_FRMRATE_LBL"));
        frmRateLbl.setWrapStyleWord(true);
        frmRateLbl.setFocusable(false);
        frmRateLbl.setName(XpCinePanel.class.getName() + "frmRateLbl");
        slider.setName("frmRate");
        slider.setToolTipText(null);
        slider.setPreferredSize(new Dimension(150, 30));
        frmMinRateLbl = new JLabel();
        // The range labels copy the slider's minimum and maximum once, at build time.
        frmMinRateLbl.setText(slider.getMinimum() + ""); //NOI18N
        frmMinRateLbl.setName(XpCinePanel.class.getName() + "frmMinRateLbl");
        frmMaxRateLbl = new JLabel();
        frmMaxRateLbl.setText(slider.getMaximum() + ""); //NOI18N
        frmMaxRateLbl.setName(XpCinePanel.class.getName() + "frmMaxRateLbl");

        // Holds the interval row, the play-mode row, the rate slider with its range labels, and
        // the transport button panel at the bottom.
        JPanel intvPanel = new JPanel();
        GroupLayout intvPanelLayout = new GroupLayout(intvPanel);
        intvPanel.setLayout(intvPanelLayout);
        intvPanelLayout.setHorizontalGroup(
                intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(plyModeLbl)
                .addComponent(intvLbl)
                .addComponent(frmRateLbl, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE))
                .addGap(21, 21, 21)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addComponent(frmMinRateLbl, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addComponent(slider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addGap(6, 6, 6)
                .addComponent(frmMaxRateLbl, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addGap(21, 21, 21))
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(intervalSpinner, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addComponent(pongBut, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(loopBut, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addComponent(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                );

		intvPanelLayout.setVerticalGroup(
                intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(intvLbl)
                .addComponent(intervalSpinner))
                .addGap(14, 14, 14)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(loopBut, GroupLayout.Alignment.TRAILING)
                .addComponent(plyModeLbl))
                .addComponent(pongBut))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(intvPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(frmRateLbl)
                .addComponent(frmMinRateLbl))
                .addComponent(slider, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addComponent(frmMaxRateLbl))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                );

		intvPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{fromSpinner, intervalSpinner});

		// Wraps intvPanel at its preferred width, with the spare horizontal space left as an empty
		// gap.
		JPanel frmpanel = new JPanel();
        GroupLayout frmpanelLayout = new GroupLayout(frmpanel);
        frmpanel.setLayout(frmpanelLayout);
        frmpanelLayout.setHorizontalGroup(
                frmpanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(frmpanelLayout.createSequentialGroup()
                .addComponent(intvPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );

		frmpanelLayout.setVerticalGroup(
                frmpanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(frmpanelLayout.createSequentialGroup()
                .addComponent(intvPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

		// The panel itself stacks the range row above the block with the interval, mode, rate and
		// transport controls.
		GroupLayout cinelayout = new GroupLayout(this);
        this.setLayout(cinelayout);
        cinelayout.setHorizontalGroup(
                cinelayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(cinelayout.createSequentialGroup()
                .addGroup(cinelayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(spinnerpanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(cinelayout.createSequentialGroup()
                .addComponent(frmpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
                );
        cinelayout.setVerticalGroup(
                cinelayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(cinelayout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(spinnerpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(frmpanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                );

    }

    /**
     * This method updates the GUI
     */
    private void updatePanel() {

        // Deferred to the event dispatch thread, so the models are replaced after any pending UI
        // events. Callers therefore see the new models only later.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                SpinnerModel intervmodel = null;

                // Acts only when the screen object itself implements both interfaces;
                // actionPerformed instead fetches them through getCapable.
                if ((screen_ instanceof com.ge.med.idc.FramePositioningCapable)
                    && (screen_ instanceof com.ge.med.idc.CineCapable)) {
                    FramePositioningCapable fpc = (FramePositioningCapable) screen_;

                    if (fpc == null) {
                        return;
                    }

                    CineCapable ccp = (CineCapable) screen_;

                    if (ccp == null) {
                        return;
                    }

                    totalImgs = fpc.getNumFrames();

                    // With no frames, the previous spinner models and offsets are left as they
                    // were.
                    if (totalImgs < 1) {
                        return;
                    }

                    int value = ((Number) intervalSpinner.getValue()).intValue();

                    // Keeps the interval within 1 to frame count. For example, an interval of 8 on
                    // a 5-frame clip becomes the model (5, 1, 5, 1), while 3 stays 3.
                    if (value > totalImgs) {
                        intervmodel = new SpinnerNumberModel(totalImgs, 1, totalImgs, 1);
                    } else {
                        intervmodel = new SpinnerNumberModel(value, 1, totalImgs, 1);
                    }

                    intervalSpinner.setModel(intervmodel);

                    // a new pair of models for the frames shown now (a model keeps its first count)
                    rangmodel = new XpRangeModel();
                    fromSpinner.setModel(rangmodel.getMinRangeSpinnerModel(fpc));
                    toSpinner.setModel(rangmodel.getMaxRangeSpinnerModel(fpc));

                    // Resets playback to the whole clip, from offset 0 to frame count minus 1.
                    ccp.setStartOffset(0);
                    ccp.setEndOffset(totalImgs - 1);
                }

            } // end of run
        });
    }

    /**
     * Installs the screen, subscribes vpListener to it, and refreshes the models and radio
     * selection if the UI already exists.
     */
    @Override
    public void setScreen(XPscreen screen) {
        super.setScreen(screen);
        // Removing the listener before adding it guards against registering vpListener twice when
        // the same screen is set again.
        screen.removePropertyChangeListener(vpListener);
        screen.addPropertyChangeListener(vpListener);

        if (uiIntiated) {
        	updatePanel();
        	setSelection();
        }
    }

    /**
     * Marks the selected option's counter as 1 so that the next play starts from the edge. It then
     * reselects the radio button that playOptn records. The other counter is left unchanged.
     */
    private void setSelection() {
        if (playAll.isSelected()) {
            allOptn = 1;
        } else if (playRange.isSelected()) {
            rangOptn = 1;
        }

        if (playOptn) {
            playAll.setSelected(true);
        } else {
            playRange.setSelected(true);
        }
    }

    /**
     * Keeps the controls in step with property events from the screen. It refreshes the models on
     * content or port changes, switches the play buttons between play and pause as cine starts and
     * stops, mirrors skip and offset changes into the spinners, and disables everything while the
     * viewport is a reference viewport.
     */
    private transient PropertyChangeListener vpListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {

            // The skip is read before the branches so that the Cine branch can tell direction from
            // its sign: a negative skip means backward play.
            CineCapable cpb = (CineCapable) getScreen().getCapable(CineCapable.class.getName());

            int skip = 0;

            if (cpb != null) {
                skip = cpb.getCineSkip();
            }

            // A parent port change with a new value of 0 or more refreshes the models; a negative
            // value is ignored.
            if (evt.getPropertyName().equals("parent_port_changed") && ((Integer) evt.getNewValue() >= 0)) {
                updatePanel();
            }

            if (!evt.getPropertyName().equals("ComponentSelection")) {
                if (evt.getPropertyName().equals("CONTENT_CHANGED") || evt.getPropertyName().equals(BaseScreen.PORT_CHANGE)) {
                    updatePanel();
                } else if (evt.getPropertyName().equals("Cine")) {
                    if (evt.getNewValue().toString().equalsIgnoreCase("true")) {
                        if (uiIntiated) {
                            // The button matching the direction becomes the pause button and the
                            // other play button is disabled, so only one play control is active
                            // while cine runs.
                            if (skip < 0) {
                                playBkw.setIcon(CvUtils.getIcon("XP_CINE_PAUSE_ICON"));
                                playBkw.setToolTipText(CvUtils.getResourceBundle().getString("PAUSE_TOOLTIP"));
                                playBkw.setActionCommand(PAUSE);
                                playFrw.setEnabled(false);
                                playDir = false;
                            } else {
                                playFrw.setIcon(CvUtils.getIcon("XP_CINE_PAUSE_ICON"));
                                playFrw.setToolTipText(CvUtils.getResourceBundle().getString("PAUSE_TOOLTIP"));
                                playFrw.setActionCommand(PAUSE);
                                playBkw.setEnabled(false);
                                playDir = true;
                            }

                            if (cpb != null) {
                                // The Play mode selected here plays however cine was started (the
                                // motor reads it after this event): 0 loops, 1 (Ping-Pong) turns.
                                cpb.setCineMode(pongBut.isSelected() ? 1 : 0);
                                // The slider value and the cine rate convert into each other as
                                // 1000 divided by the other. For example, a rate of 50 shows as
                                // 20, and a slider value of 20 gives back 50 when playing.
                                slider.setValue(1000 / cpb.getCineRate());
                            }

                            // Range selection and stepping are locked while cine plays, so the
                            // offsets cannot change under the running cine.
                            playAll.setEnabled(false);
                            playRange.setEnabled(false);
                            toSpinner.setEnabled(false);
                            fromSpinner.setEnabled(false);
                            stepFrw.setEnabled(false);
                            stepBkw.setEnabled(false);
                            begin.setEnabled(false);
                            end.setEnabled(false);

                        }
                    } else if (evt.getNewValue().toString().equalsIgnoreCase("false")) {
                        if (uiIntiated) {
                            if (playDir) {
                                playFrw.setIcon(CvUtils.getIcon("XP_CINE_PLY_FW_ICON"));
                                playFrw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_FW"));
                                playFrw.setActionCommand(PLAY_FORWARD);
                            } else {
                                playBkw.setIcon(CvUtils.getIcon("XP_CINE_PLY_BW_ICON"));
                                playBkw.setToolTipText(CvUtils.getResourceBundle().getString("XP_CINE_PLAY_BKW"));
                                playBkw.setActionCommand(PLAY_BACKWARD);
                            }

                            playAll.setEnabled(true);
                            playRange.setEnabled(true);

                            // The from/to spinners are re-enabled only when Range is the current
                            // choice; under All they stay disabled.
                            if (playRange.isSelected()) {
                                toSpinner.setEnabled(true);
                                fromSpinner.setEnabled(true);
                            }

                            playFrw.setEnabled(true);
                            playBkw.setEnabled(true);
                            stepFrw.setEnabled(true);
                            stepBkw.setEnabled(true);
                            begin.setEnabled(true);
                            end.setEnabled(true);

                            // Clears the no-skip frame rate on the slider once cine stops; while
                            // playing, it is set from NO_SKIP_RATE events.
                            slider.setNoSkipFrameRate(-1);
                        }
                    }
                } else if ("NO_SKIP_RATE".equalsIgnoreCase(evt.getPropertyName())) {
                    slider.setNoSkipFrameRate((Integer) evt.getNewValue());
                } else if ("CineSkip".equalsIgnoreCase(evt.getPropertyName())) {
                    int interval = (Integer) evt.getNewValue();
                    // The spinner holds only the step size. Direction comes from the sign chosen
                    // at play time, so a skip of -3 shows as 3.
                    intervalSpinner.setValue(Math.abs(interval));
                } else if (uiIntiated && "CineStartOffset".equalsIgnoreCase(evt.getPropertyName())) {
                    int start = (Integer) evt.getNewValue();
                    // The offset is 0-based and the spinner is 1-based. Any start above 0 means a
                    // range, so offset 4 shows 5 and selects Range, while offset 0 selects All.
                    fromSpinner.setValue(start + 1);
                    boolean range = start > 0;
                    playAll.setSelected(!range);
                    playRange.setSelected(range);
                    fromSpinner.setEnabled(range);
                    toSpinner.setEnabled(range);
                } else if (uiIntiated && "CineEndOffset".equalsIgnoreCase(evt.getPropertyName())) {
                    int end = (Integer) evt.getNewValue();
                    toSpinner.setValue(end + 1);
                    boolean range = false;
                    if (cpb != null) {
                        // The end offset is a range unless it is the last frame. With 20 frames,
                        // an end of 19 means All and 15 means Range. Without a CineCapable it is
                        // always treated as All.
                        range = end < cpb.getMaxFrame() - 1;
                    }
                    playAll.setSelected(!range);
                    playRange.setSelected(range);
                    fromSpinner.setEnabled(range);
                    toSpinner.setEnabled(range);
                } else if (evt.getPropertyName().equalsIgnoreCase("reference_viewport")) {
                    // A reference viewport disables every control, including interval, mode and
                    // rate. When this ends, all of them are re-enabled, but the from/to spinners
                    // only if Range is selected.
                    if (evt.getNewValue().toString().equalsIgnoreCase("true")) {
                        if (uiIntiated) {
                            playAll.setEnabled(false);
                            playRange.setEnabled(false);

                            if (playRange.isSelected()) {
                                toSpinner.setEnabled(false);
                                fromSpinner.setEnabled(false);
                            }

                            intervalSpinner.setEnabled(false);

                            pongBut.setEnabled(false);
                            loopBut.setEnabled(false);
                            slider.setEnabled(false);

                            playFrw.setEnabled(false);
                            playBkw.setEnabled(false);

                            stepFrw.setEnabled(false);
                            stepBkw.setEnabled(false);
                            begin.setEnabled(false);
                            end.setEnabled(false);
                        }
                    } else if (evt.getNewValue().toString().equalsIgnoreCase("false")) {
                        if (uiIntiated) {
                            playAll.setEnabled(true);
                            playRange.setEnabled(true);

                            if (playRange.isSelected()) {
                                toSpinner.setEnabled(true);
                                fromSpinner.setEnabled(true);
                            }

                            intervalSpinner.setEnabled(true);
                            pongBut.setEnabled(true);
                            loopBut.setEnabled(true);
                            slider.setEnabled(true);
                            playFrw.setEnabled(true);
                            playBkw.setEnabled(true);
                            stepFrw.setEnabled(true);
                            stepBkw.setEnabled(true);
                            begin.setEnabled(true);
                            end.setEnabled(true);

                        }
                    }
                }
            }
        }
    };

    /**
     * Carries out the transport commands on the screen's CineCapable: play sets offsets, rate,
     * start frame and skip sign and then starts cine; pause stops it; step and begin/end move the
     * current frame while cine is stopped. The play buttons change icons only in vpListener, not
     * here.
     */
    public void actionPerformed(ActionEvent e) {
        String source = e.getActionCommand();

        CineCapable ccpb = (CineCapable) getScreen().getCapable(CineCapable.class.getName());
        FramePositioningCapable fpc = (FramePositioningCapable) getScreen().getCapable(FramePositioningCapable.class.getName());
        RowColCapable rcc = (RowColCapable) getScreen().getCapable(RowColCapable.class.getName());

        // Without a cine capability every command is ignored.
        if (ccpb == null)
            return;

        int idex = fpc.getFrameIndex();

        if (source.equals(PLAY_FORWARD) || source.equals(PLAY_BACKWARD)) {
            if (playAll.isSelected()) {
                // All plays the whole clip, from offset 0 to the last frame, at the slider's rate.
                ccpb.setStartOffset(0);
                ccpb.setEndOffset(fpc.getNumFrames() - 1);
                ccpb.setCineRate(1000 / slider.getValue());

                // On the first play after choosing All, forward starts at frame 0 and backward at
                // the last frame. After a pause, play continues from the current frame index. The
                // interval spinner's value becomes the skip, negated for backward play.
                if (allOptn == 1) {
                    if (source.equals(PLAY_FORWARD)) {
                        ccpb.setOffset(0);
                        ccpb.setCineSkip(((Number) intervalSpinner.getValue()).intValue());
                    } else {
                        ccpb.setOffset(fpc.getNumFrames() - 1);
                        ccpb.setCineSkip(-1 * ((Number) intervalSpinner.getValue()).intValue());
                    }
                } else {
                    if (source.equals(PLAY_FORWARD)) {
                        ccpb.setOffset(idex);
                        ccpb.setCineSkip(((Number) intervalSpinner.getValue()).intValue());
                    } else if (source.equals(PLAY_BACKWARD)) {
                        ccpb.setOffset(idex);
                        ccpb.setCineSkip(-1 * ((Number) intervalSpinner.getValue()).intValue());
                    }
                }
            } else if (playRange.isSelected()) {

                // The spinners are 1-based, so from 3 and to 8 give start offset 2 and end offset
                // 7.
                int from = ((Number) fromSpinner.getValue()).intValue();
                int to = ((Number) toSpinner.getValue()).intValue();

                ccpb.setStartOffset(from - 1);
                ccpb.setEndOffset(to - 1);
                ccpb.setCineRate(1000 / slider.getValue());

                // As for All: the first play starts at the range's start (forward) or end
                // (backward) offset, and play after a pause resumes from the current frame.
                if (rangOptn == 1) {
                    if (source.equals(PLAY_FORWARD)) {
                        ccpb.setOffset(ccpb.getStartOffset());
                        ccpb.setCineSkip(((Number) intervalSpinner.getValue()).intValue());
                    } else if (source.equals(PLAY_BACKWARD)) {
                        ccpb.setOffset(ccpb.getEndOffset());
                        ccpb.setCineSkip(-1 * ((Number) intervalSpinner.getValue()).intValue());
                    }
                } else {
                    if (source.equals(PLAY_FORWARD)) {
                        ccpb.setOffset(idex);
                        ccpb.setCineSkip(((Number) intervalSpinner.getValue()).intValue());
                    } else if (source.equals(PLAY_BACKWARD)) {
                        ccpb.setOffset(idex);
                        ccpb.setCineSkip(-1 * ((Number) intervalSpinner.getValue()).intValue());
                    }
                }
            }

            // Cine is not started when the span is empty or shorter than the step. For example,
            // with start 2, end 4 and skip -3, the span of 2 is less than 3, so the skip is stored
            // as 3 and the method returns. A from value after the to value gives a negative span,
            // which also fails this test.
            int totalimgs = ccpb.getEndOffset() - ccpb.getStartOffset();
            int cskip = ccpb.getCineSkip();

            if ((totalimgs == 0) || (totalimgs < Math.abs(cskip))) {

                ccpb.setCineSkip(Math.abs(cskip));

                return;
            }

            screen_.updateUI();

            // The cine state is read back after setting it, and the slider is told whether
            // playback is actually running.
            ccpb.setCine(true);

            slider.setCineOn(ccpb.getCine());
        } else if (source.equals(PAUSE)) {
            if (playAll.isSelected()) {
                // Raising the counter above 1 makes the next play resume from the frame where it
                // paused, not from the edge.
                allOptn++;
            } else if (playRange.isSelected()) {
                rangOptn++;
            }

            ccpb.setCine(false);

            screen_.updateUI();

        } else if (source.equals(STEP_FORWARD)) {
            // Stepping does nothing while cine is playing.
            if (ccpb.getCine()) {
                return;
            }

            int interval = ((Number) intervalSpinner.getValue()).intValue();

            if (playRange.isSelected()) {
                // The range end is the to spinner value minus 1. A step that would pass it leaves
                // the frame where it is: with to at 10, frame 7 and interval 3, the next value 10
                // is above 9, so the frame stays at 7.
                int max = ((Number) toSpinner.getValue()).intValue() - 1;
                int frmIndex = fpc.getFrameIndex();
                int nextVal = interval + frmIndex;

                if (nextVal > max) {
                    ccpb.setOffset(frmIndex);
                } else {
                    ccpb.setOffset(nextVal);
                }
            } else {
                // Under All, the limit is the cine end offset instead of the spinner.
                int nextVal = interval + fpc.getFrameIndex();

                if (nextVal > ccpb.getEndOffset()) {
                    ccpb.setOffset(fpc.getFrameIndex());
                } else {
                    ccpb.setOffset(nextVal);
                }
            }
        } else if (source.equals(STEP_BACKWARD)) {
            if (ccpb.getCine()) {
                return;
            }

            int interval = ((Number) intervalSpinner.getValue()).intValue();

            if (playRange.isSelected()) {
                // Mirrors step forward: with from at 3, frame 4 and interval 3, the previous value
                // 1 is below 2, so the frame stays at 4.
                int begin = ((Number) fromSpinner.getValue()).intValue() - 1;
                int frmIndx = fpc.getFrameIndex();
                int prevVal = frmIndx - interval;

                if (prevVal < begin) {
                    ccpb.setOffset(frmIndx);
                } else {
                    ccpb.setOffset(prevVal);
                }

            } else {
                int frmIndx = fpc.getFrameIndex();
                int prevVal = frmIndx - interval;

                // Under All, the lower limit is the cine start offset.
                if (prevVal < ccpb.getStartOffset()) {
                    ccpb.setOffset(frmIndx);
                } else {
                    ccpb.setOffset(prevVal);
                }
            }
        } else if (source.equals(BEGIN)) {
            if (ccpb.getCine()) {
                return;
            }

            // Jumps to the first frame of the range (the from value minus 1) or to the cine start
            // offset. Like END, it is ignored while cine plays.
            if (playRange.isSelected()) {
                int first = ((Number) fromSpinner.getValue()).intValue();
                ccpb.setOffset(first - 1);
            } else {
                ccpb.setOffset(ccpb.getStartOffset());
            }
        } else if (source.equals(END)) {
            if (ccpb.getCine()) {
                return;
            }

            // Jumps to the last frame of the range (the to value minus 1) or to the cine end
            // offset.
            if (playRange.isSelected()) {
                int end = ((Number) toSpinner.getValue()).intValue();
                ccpb.setOffset(end - 1);
            } else {
                ccpb.setOffset(ccpb.getEndOffset());
            }
        }

    }

    public String getTitle() {
        return CvUtils.getResourceBundle().getString("XP_CINE_NAME");
    }

    /**
     * Overrides Component.getName, so lookups by name get the localized title and not the value
     * passed to setName in the constructor.
     */
    public String getName() {
        return CvUtils.getResourceBundle().getString("XP_CINE_NAME");
    }

    /**
     * Switches between playing all frames and playing a range. Choosing All resets the cine
     * offsets to the whole clip straight away. Choosing Range only enables the spinners; the range
     * reaches the cine offsets when play is pressed.
     */
    class PlayOptionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            CineCapable cc = (CineCapable) getScreen().getCapable(CineCapable.class.getName());
            FramePositioningCapable fcp = (FramePositioningCapable) getScreen().getCapable(FramePositioningCapable.class.getName());

            if (cc == null) {
                return;
            }

            JRadioButton btn = (JRadioButton) e.getSource();

            // The radio buttons are told apart by the names given in jbInit. Each choice records
            // playOptn and sets its own counter to 1 and the other to 0, so the first play after a
            // switch starts from the edge.
            if (btn.getName().equals(playAllbtn)) {
                playOptn = true;
                allOptn = 1;
                rangOptn = 0;
                fromSpinner.setEnabled(false);
                toSpinner.setEnabled(false);
                cc.setStartOffset(0);
                cc.setEndOffset(fcp.getNumFrames() - 1);
            } else if (btn.getName().equals(playrangebtn)) {
                playOptn = false;
                allOptn = 0;
                rangOptn = 1;
                fromSpinner.setEnabled(true);
                toSpinner.setEnabled(true);
            }

        }
    }
}
