/*
 * Builds the control strip for 3D image apps. It holds a row of mouse-mode toggle buttons taken
 * from the selected viewport's mouse controller, single and double oblique toggles, a port link
 * toggle and a close button, with a view reset panel below. setScreen wires everything to a
 * screen, and until it runs the mode button row stays empty. After that, three property-change
 * listeners keep the panel in step: one rebinds the mouse controller when the component selection
 * changes, one copies controller mode changes into the button selection, and one enables, disables
 * and switches modes when cine starts or stops. Clicking a mode button goes through
 * actionPerformed, which maps the button's action command back to a mode and applies it to the
 * configured mouse button.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.controls.CvMouseControllerUtil;
import com.ge.med.cse.cvf.idc.MouseModeCapable;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.action.J3DDoubleObliqueViewAction;
import com.ge.med.cse.cvf.j3d.action.J3DObliqueViewAction;
import com.ge.med.cse.cvf.j3d.action.J3DPortLinkUnlinkAction;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.PlasmaControl;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The image control panel used by J3D apps.
 * <p>
 * This class
 * </p>
 * <ul>
 * <li>installs the mouse control specific buttons of the control panel</li>
 * <li>creates the port link/unlink button.</li>
 * <li>sets the icons of the buttons.</li>
 * <li>Also provides the support to invoke different predefined view
 * orientations , single, double oblique and reset.</li>
 * </ul>
 */

public class J3DImageControlPanel extends XPcaAutoControlPanel implements ActionListener {

    /**
     * Property name fired on the screen when the close button is clicked, with old value false and
     * new value true.
     */
    public static final String CLOSE_APP = "close_app";
    protected transient Logger logger = Logger.getLogger("com.ge.med.cse.cvf.cpanels");

    /** The mode currently selected. */
    protected static int currentSelectedMode = -1;

    /** The mode selected before cine play started. */
    protected static int prevSelectedMode = -1;

    /** the panel that holds controller buttons. */
    protected JPanel controlBtnPanel = null;

    /** The port link toggle button. */
    protected JToggleButton linkBtn = null;

    /** The minimize maximize button. */
    protected JToggleButton minMaxBtn = null;

    /** The close button. */
    protected JButton closeBtn = null;

    /** The mouse mode to button map. */
    protected HashMap<Integer, AbstractButton> mouseModeToButtonMap = new HashMap<Integer, AbstractButton>();

    /** The button action command to mode map. */
    protected HashMap<String, Integer> buttonActionToModeMap = new HashMap<String, Integer>();

    /** The mouse controller of the selected viewport. */
    protected transient MouseModeCapable modeCapable = null;

    /** The app name. */
    protected String appName = null;

    /** Property key prefix built from the app name. */
    protected String prefix = "";

    /** The mouse button the selected mouse mode is applied to. */
    protected static final int MOUSE_MODE_ACTION_BTN = CvMouseControllerUtil.getMouseModeToApplyButton(CvPropertiesManager.getProperties());

    /**
     * Value is the text "BorderFactory.class".
     */
    protected static final String BORDER_FACTORY = "BorderFactory.class";

    /**
     * Reset panel placed in the bottom row; setScreen hands it the same screen this panel
     * receives.
     */
    protected J3DViewResetPanel j3dViewResetPanel = null;

    /** Controller buttons for single/double oblique. */
    protected JToggleButton singleOblique = null;
    protected JToggleButton doubleOblique = null;
    /**
     * Never added to any panel, so it is never shown; the oblique group selects it to leave both
     * visible oblique toggles unselected.
     */
    protected JToggleButton dummyButton = new JToggleButton();

    /**
     * These actions are item listeners on the oblique toggles and the link toggle, and setScreen
     * gives each of them the screen through setCapable.
     */
    private transient J3DObliqueViewAction singleObliqueAction = null;
    private transient J3DDoubleObliqueViewAction doubleObliqueAction = null;
    private transient J3DPortLinkUnlinkAction linkButtonAction = null;

    /**
     * Button group that allows deselecting the selected button by selecting a
     * hidden dummy button.
     */
    private class ModifiedButtonGroup extends ButtonGroup {
        /**
         * Model from the most recent setSelected call, whether that call selected or deselected.
         */
        ButtonModel prevmodel = null;

        /**
         * A plain ButtonGroup ignores deselect requests, so a selected toggle could not be turned
         * off by clicking it again. Here a deselect request for the model that was last passed in
         * selects the hidden dummy instead, which clears the visible toggle. Example: click single
         * oblique (selected, prevmodel = single), click it again (deselect of prevmodel), and the
         * dummy becomes the selection, so neither oblique toggle shows as pressed.
         */
        public void setSelected(ButtonModel model, boolean selected) {
            if (selected) {
                super.setSelected(model, selected);
            } else if (prevmodel == model) {
                super.setSelected(dummyButton.getModel(), true);
            }
            // Recorded after every call, so a deselect is acted on only when it follows a call for
            // the same model.
            prevmodel = model;
        }
    }

    /**
     * Instantiates a new j3 d image control panel.
     */
    public J3DImageControlPanel() {
        super();
        try {
            appName = "J3D";
            if (appName != null || appName != "") {
                prefix = appName + ".";
            }
            // jbInit only builds the widgets; the mouse-mode buttons are added later, from
            // setScreen.
            jbInit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Instantiates a new j3 d image control panel.
     * 
     * @param appName
     *            the app name
     */
    public J3DImageControlPanel(String appName) {
        super();
        try {
            this.appName = appName;
            // A null or empty app name leaves prefix empty, so property keys are then looked up
            // with no app prefix.
            if (this.appName != null && !this.appName.isEmpty()) {
                prefix = this.appName + ".";
            }

            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Image control panel creation failed." + ex);

        }
    }

    /**
     * Builds the components of the panel.
     * 
     * @throws Exception
     *             the exception
     */
    private void jbInit() throws Exception {
        setBackground(null);
        setLayout(new GridBagLayout());
        setName("J3DImageControlPanel");

        controlBtnPanel = new JPanel();
        controlBtnPanel.setLayout(new GridBagLayout());
        // Each UIManager colour is applied only when the look and feel defines it; otherwise the
        // Swing default stays.
        if (null != UIManager.getColor("P8")) {
            controlBtnPanel.setBackground(UIManager.getColor("P8"));
        }

        singleOblique = new JToggleButton();
        singleOblique.setFocusPainted(false);
        singleOblique.setFocusable(false);
        singleOblique.setBackground(null);
        singleOblique.setBorder(null);
        if (null != UIManager.getColor("P3")) {
            singleOblique.setForeground(UIManager.getColor("P3"));
        }
        singleOblique.setIcon(CvUtils.getIcon("XP_SINGLE_OBLIQUE_ICON"));
        singleObliqueAction = new J3DObliqueViewAction();
        singleOblique.addItemListener(singleObliqueAction);
        singleOblique.setName("SINGLE_OBLIQUE_CONTROLLER_BUTTON");

        doubleOblique = new JToggleButton();
        doubleOblique.setFocusPainted(false);
        doubleOblique.setFocusable(false);
        doubleOblique.setBackground(null);
        doubleOblique.setBorder(null);
        if (null != UIManager.getColor("P3")) {
            doubleOblique.setForeground(UIManager.getColor("P3"));
        }
        doubleOblique.setIcon(CvUtils.getIcon("XP_DOUBLE_OBLIQUE_ICON"));
        doubleObliqueAction = new J3DDoubleObliqueViewAction();
        doubleOblique.addItemListener(doubleObliqueAction);
        doubleOblique.setName("DOUBLE_OBLIQUE_CONTROLLER_BUTTON");

        // The dummy shares the group with both oblique toggles, so at most one of the three is
        // selected at a time, and selecting the dummy unselects both visible toggles.
        ModifiedButtonGroup bg = new ModifiedButtonGroup();
        bg.add(doubleOblique);
        bg.add(singleOblique);
        bg.add(dummyButton);

        JPanel obliqueControllers = new JPanel();
        obliqueControllers.setLayout(new GridBagLayout());
        if (null != UIManager.getColor("P8")) {
            obliqueControllers.setBackground(UIManager.getColor("P8"));
        }

        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3,
                5), 0, 0);
        obliqueControllers.add(singleOblique, c);

        c = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0);
        obliqueControllers.add(doubleOblique, c);

        // add the link button
        linkBtn = new JToggleButton();
        linkBtn.setFocusPainted(false);
        linkBtn.setFocusable(false);
        linkBtn.setBackground(null);
        linkBtn.setBorder(null);
        if (null != UIManager.getColor("P3")) {
            linkBtn.setForeground(UIManager.getColor("P3"));
        }
        // Unselected shows the unlink icon and selected shows the link icon, so the toggle state
        // reads as the link state.
        linkBtn.setIcon(CvUtils.getIcon("XP_UNLINK_PORT_ICON"));
        linkBtn.setSelectedIcon(CvUtils.getIcon("XP_LINK_PORT_ICON"));
        linkBtn.setName(J3DImageControlPanel.class.getName() + "link_button");
        linkButtonAction = new J3DPortLinkUnlinkAction();
        linkBtn.addItemListener(linkButtonAction);

        JPanel linkButtonPanel = new JPanel();
        linkButtonPanel.setLayout(new BorderLayout());
        linkButtonPanel.setName(J3DImageControlPanel.class.getName() + "link_pnl");
        if (null != UIManager.getColor("P8")) {
            linkButtonPanel.setBackground(UIManager.getColor("P8"));
        }
        linkButtonPanel.add(linkBtn, BorderLayout.EAST);

        // create and add close button
        closeBtn = new JButton();
        closeBtn.setIcon(CvUtils.getIcon("XP_CLOSE_APP_ICON2"));
        closeBtn.setToolTipText(CvUtils.getResourceBundle().getString("XP_CLOSE_APP_TOOLTIP"));
        closeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The panel does not close anything itself; it only signals the screen through the
                // CLOSE_APP property and leaves the reaction to the screen's listeners.
                getScreen().firePropertyChange(CLOSE_APP, false, true);
            }
        });
        closeBtn.setFocusPainted(false);
        closeBtn.setFocusable(false);
        closeBtn.setBackground(null);
        closeBtn.setBorder(null);
        if (null != UIManager.getColor("P3")) {
            closeBtn.setForeground(UIManager.getColor("P3"));
        }
        closeBtn.setPreferredSize(new Dimension(20, 20));
        closeBtn.setName(J3DImageControlPanel.class.getName() + "closeBtn");
        JPanel closePnl = new JPanel();
        if (null != UIManager.getColor("P10")) {
            closePnl.setBackground(UIManager.getColor("P10"));
        }
        closePnl.setLayout(new BorderLayout());
        closePnl.add(closeBtn, BorderLayout.EAST);
        closePnl.setName(J3DImageControlPanel.class.getName() + "closePnl");

        JPanel btnPanel = new JPanel();
        if (null != UIManager.getColor("P10")) {
            btnPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("P10")));
        }
        if (null != UIManager.getColor("P8")) {
            btnPanel.setBackground(UIManager.getColor("P8"));
        }
        // controlBtnPanel is added while still empty; addControllers fills it with mode buttons
        // once a mouse controller is found.
        btnPanel.add(controlBtnPanel);
        btnPanel.add(obliqueControllers);
        btnPanel.add(closePnl);

        JPanel orienMainPanel = new JPanel();
        orienMainPanel.setLayout(new BorderLayout());
        if (null != UIManager.getColor("P10")) {
            orienMainPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("P10")));
        }
        if (null != UIManager.getColor("P8")) {
            orienMainPanel.setBackground(UIManager.getColor("P8"));
        }

        j3dViewResetPanel = new J3DViewResetPanel();
        orienMainPanel.add(j3dViewResetPanel, BorderLayout.WEST);

        // Three stacked rows with equal weights: the button strip in row 0, a spacer in row 1 and
        // the orientation/reset panel in row 2.
        add(btnPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
                0), 0, 0));

        JPanel emptyPnl = new JPanel();
        if (null != UIManager.getColor("P8")) {
            emptyPnl.setBackground(UIManager.getColor("P10"));
        }
        add(emptyPnl, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
                0), 0, 0));
        add(orienMainPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
                0, 0, 0), 0, 0));

    }

    @Override
    public void setScreen(XPscreen screen) {
        // The screen must be stored first because every lookup below goes through getScreen.
        // setMouseModeCapable must run before addControllers, which does nothing while modeCapable
        // is null.
        super.setScreen(screen);
        setMouseModeCapable();
        addControllers();
        j3dViewResetPanel.setScreen(screen);
        doubleObliqueAction.setCapable(screen);
        singleObliqueAction.setCapable(screen);

        // show linkBtn only if > 1 capable port present in screen
        if (linkBtn != null) {
            int capablePortCount = 0;
            // Counts the ports that implement Capable. For example, with three ports of which two
            // are Capable the count is 2 and the link toggle is shown, while a single Capable port
            // hides it.
            int nports = getScreen().getScreenLayout().getNoOfPorts();
            for (int i = 0; i < nports; i++) {
                if (getScreen().getPort(i) instanceof Capable) {
                    capablePortCount++;
                }
            }
            if (linkButtonAction instanceof PlasmaControl) {
                ((PlasmaControl) linkButtonAction).setCapable(screen);
            }
            linkBtn.setVisible(capablePortCount > 1);
        }
        // Registered last, after the buttons exist, because both listeners use the button maps and
        // controlBtnPanel.
        addPropertyChangeListeners();
    }

    /**
     * Sets the mouse mode capable.
     */
    protected void setMouseModeCapable() {
        // modeCapable is replaced only when the selected T3DViewport has a mouse controller that
        // implements MouseModeCapable; any other result keeps the previous controller.
        XpViewport port = findSelectedViewportByClass(T3DViewport.class);
        if (port instanceof T3DViewport) {
            XpMouseController mouseCtrl = ((T3DViewport) port).getMouseController();
            if (mouseCtrl instanceof MouseModeCapable) {
                modeCapable = (MouseModeCapable) mouseCtrl;
            }
        }
    }

    /**
     * Adds the controllers.
     */
    protected void addControllers() {
        if (null != modeCapable) {
            try {
                // btns is indexed by position in modes, so the utility is relied on to return one
                // button per supported mode in the same order; a null entry skips that mode.
                int[] modes = modeCapable.getSupportedModes();
                AbstractButton[] btns = CvMouseControllerUtil.getMouseModeButtons(modeCapable, "HORIZONTAL");
                for (int i = 0; i < modes.length; i++) {
                    if (btns[i] != null) {
                        controlBtnPanel.add(btns[i], new GridBagConstraints(i, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new Insets(3, 5, 3, 5), 0, 0));
                        // The controller's current mode for the configured mouse button decides
                        // which button starts selected.
                        currentSelectedMode = modeCapable.getMouseMode(MOUSE_MODE_ACTION_BTN);
                        if (currentSelectedMode == modes[i]) {
                            btns[i].setSelected(true);
                        }
                        // Both maps are filled together. The mode-to-button map lets controller
                        // changes be reflected in the buttons, and the command-to-mode map serves
                        // actionPerformed. If two buttons share an action command, only the later
                        // mode stays in buttonActionToModeMap.
                        mouseModeToButtonMap.put(modes[i], btns[i]);
                        buttonActionToModeMap.put(btns[i].getActionCommand(), modes[i]);
                        btns[i].addActionListener(this);
                    }
                    // The separator goes in column modes.length, to the right of the last mode
                    // button.
                    JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
                    if (null != UIManager.getColor("P10")) {
                        separator.setForeground(UIManager.getColor("P10"));
                    }
                    controlBtnPanel.add(separator, new GridBagConstraints(modes.length, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));
                }
                // Removing before adding keeps at most one registration of this listener when
                // addControllers runs again for the same controller.
                modeCapable.removePropertyChangeListener(mouseModeChangeListener);
                modeCapable.addPropertyChangeListener(mouseModeChangeListener);
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.WARNING, "Unable to install Mouse Controllers. " + e.getLocalizedMessage());
            }
        }
    }

    protected void addPropertyChangeListeners() {
        // Remove-then-add prevents duplicate notifications when setScreen is called more than once
        // with the same screen.
        getScreen().removePropertyChangeListener("Cine", j3dCineListener);
        getScreen().addPropertyChangeListener("Cine", j3dCineListener);
        getScreen().removePropertyChangeListener("ComponentSelection", selectionChangeListener);
        getScreen().addPropertyChangeListener("ComponentSelection", selectionChangeListener);
    }

    /**
     * Enables or disables the mode and oblique buttons when cine is turned on
     * or off, and switches the mouse mode to one allowed during cine.
     */
    transient PropertyChangeListener j3dCineListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The new value is unboxed directly, so the Cine event is expected to carry a non-null
            // Boolean.
            boolean isCineOn = (Boolean) evt.getNewValue();
            boolean previewPortOn = false;
            // To disable mouse modes and Oblique View Buttons on preview port
            // during cine
            JComponent selPort = getScreen().getSelectedPort();

            if (selPort instanceof J3DViewport) {
                J3DViewport vp = (J3DViewport) selPort;

                // A view type of Batch_Preview marks the preview port, which gets the stricter
                // disabling below.
                previewPortOn = vp.getViewType().equals("Batch_Preview");
            }
            String modesOnCine = CvPropertiesManager.getProperty(prefix + "MouseModesEnabledDuringCineOn");

            // Without the app-specific MouseModesEnabledDuringCineOn property the listener changes
            // nothing, not even which buttons are enabled.
            if (modesOnCine == null) {
                return;
            }

            // The property is a comma-separated list of mode numbers; for example "1, 3" becomes
            // [1, 3] after trimming. A non-numeric entry makes Integer.valueOf throw.
            String[] modesOnDuringCine = modesOnCine.split(",");
            ArrayList<Integer> modesOnDrngCine = new ArrayList<Integer>();
            for (int i = 0; i < modesOnDuringCine.length; i++) {
                modesOnDrngCine.add(Integer.valueOf(modesOnDuringCine[i].trim()));
            }
            // If the selected viewport is the batch preview, disable all
            // buttons while cine is on.
            if (previewPortOn) {
                // Disable/Enable mouse modes and their corresponding buttons on
                // preview port during cine
                Iterator iterator = mouseModeToButtonMap.entrySet().iterator();
                // On the preview port, every mode button, both oblique toggles and the link toggle
                // follow !isCineOn, whatever the allowed list says.
                while (iterator.hasNext()) {
                    Map.Entry<Integer, JToggleButton> pair = (Map.Entry) iterator.next();
                    mouseModeToButtonMap.get(pair.getKey()).setEnabled(!isCineOn);
                }

                // Disable/Enable Oblique View, manipulation action buttons on
                // preview port during cine
                singleOblique.setEnabled(!isCineOn);
                doubleOblique.setEnabled(!isCineOn);
                linkBtn.setEnabled(!isCineOn);

            } else {
                // Disable/Enable the mouse modes not allowed during cine and
                // their corresponding buttons on other viewports
                Iterator iterator = mouseModeToButtonMap.entrySet().iterator();
                // On other ports only modes missing from the allowed list are toggled; allowed
                // modes keep their current enablement, and the link toggle is left alone.
                while (iterator.hasNext()) {
                    Map.Entry<Integer, JToggleButton> pair = (Map.Entry) iterator.next();
                    if (!modesOnDrngCine.contains(pair.getKey())) {
                        mouseModeToButtonMap.get(pair.getKey()).setEnabled(!isCineOn);
                    }
                }

                singleOblique.setEnabled(!isCineOn);
                doubleOblique.setEnabled(!isCineOn);

            }

            // Mode switching applies to the preview port and to other ports alike: the mode saved
            // when cine starts is restored when cine stops.
            if (modesOnDrngCine.size() > 0) {

                if (isCineOn) {
                    // Stored in the static prevSelectedMode, so it is shared by all panel
                    // instances and the restore at cine stop uses whatever the last cine start
                    // recorded.
                    prevSelectedMode = modeCapable.getMouseMode(MOUSE_MODE_ACTION_BTN);
                    // Check whether mouse mode is allowed during cine on.
                    // If it is not allowed then set the default mouse mode
                    // (which will be in properties file. Otherwise keep the
                    // same mouse mode
                    if (!modesOnDrngCine.contains(prevSelectedMode)) {
                        // If the current mode is not allowed, the mode from
                        // DefaultMouseModeDuringCineOn is applied, or 3 when that property is
                        // absent. Example: with allowed [1, 3], a current mode of 5 is saved and
                        // replaced, while a current mode of 3 is saved and kept.
                        modeCapable.setMouseMode(Integer.parseInt(CvPropertiesManager.getProperty(prefix + "DefaultMouseModeDuringCineOn", "3")),
                                MOUSE_MODE_ACTION_BTN);
                    }

                } else {
                    // Restores the saved mode every time cine stops, even when it was not changed
                    // at cine start.
                    modeCapable.setMouseMode(prevSelectedMode, MOUSE_MODE_ACTION_BTN);
                }
            }

        }
    };

    transient PropertyChangeListener selectionChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A selection change only rebinds the controller; buttons are built only while the
            // panel is still empty, so the button set from the first controller stays for later
            // selections.
            setMouseModeCapable();
            if (controlBtnPanel.getComponentCount() == 0) {
                addControllers();
            }
        }
    };

    transient PropertyChangeListener mouseModeChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The new value is expected to be an Integer array of length two whose first element
            // is the new mode; arrays of any other length are ignored.
            Integer[] newValue = (Integer[]) evt.getNewValue();
            if (newValue.length == 2) {
                int newMode = newValue[0];
                if (currentSelectedMode != newMode) {
                    currentSelectedMode = newMode;
                    if (mouseModeToButtonMap.get(newMode) != null) {
                        // setSelected fires item and change events but no action event, so this
                        // does not loop back through actionPerformed into setMouseMode.
                        mouseModeToButtonMap.get(newMode).setSelected(true);
                    }
                }
            }
        }
    };

    /**
     * finds(in a recursive manner) the viewport that is currently selected in a
     * {@link XPscreen}
     * 
     * @param viewportClass
     *            it is used as a sort of duck type (ie this method would also
     *            consider any instanceof the viewportClass parameter (super
     *            type) as a match)
     * 
     * @return the selected viewport component; if there is no viewport
     *         component selected it will return null
     * 
     */
    protected XpViewport findSelectedViewportByClass(Class viewportClass) {
        // The search starts at the screen and descends through nested SelectionCapable components,
        // following the selected component at each level until a matching viewport is found or the
        // chain ends.
        Capable capable = getScreen();
        if (capable == null) {
            return null;
        }
        SelectionCapable selCap = (SelectionCapable) capable.getCapable(SelectionCapable.class.getName());
        if (selCap == null) {
            // A screen without selection support matches only if it is itself an XpViewport of the
            // requested class.
            return viewportClass.isInstance(capable) && (capable instanceof XpViewport) ? (XpViewport) capable : null;
        }
        JComponent comp = null;

        do {
            comp = selCap.getViewportComponent(selCap.getComponentSelection());
            if (viewportClass.isInstance(comp) && (comp instanceof XpViewport)) {
                return (XpViewport) comp;
            }
            // Example: the screen selects a container that is SelectionCapable and whose selection
            // is a T3DViewport; the first pass misses and the second returns the viewport. A
            // selected component that is neither a match nor SelectionCapable ends the loop with
            // null.
            selCap = (comp instanceof SelectionCapable) ? (SelectionCapable) comp : null;
        } while (comp != null && selCap != null);
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
     * ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The action command, registered in addControllers, maps the clicked button back to its
        // mode; that mode is applied to the configured mouse button and recorded as the current
        // mode.
        Integer i = buttonActionToModeMap.get(e.getActionCommand());
        int mode = i.intValue();
        modeCapable.setMouseMode(mode, MOUSE_MODE_ACTION_BTN);
        currentSelectedMode = mode;
    }

}
