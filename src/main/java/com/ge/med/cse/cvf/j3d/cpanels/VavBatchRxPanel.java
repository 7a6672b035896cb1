/*
 * Runs the batch output controls: the user picks a saved batch protocol or a mode tab (loop,
 * oblique, rotate), sets a series description and output options, then previews the result, runs
 * the batch save, or stores the settings as a new protocol. The panel is its own CardLayout
 * container and switches between the batch card, the preview card and the progress card; the
 * preview and progress panels fire CLOSE_PANEL property changes, and close_listener turns those
 * back into the batch card. Protocol and tab choices both go through changeTab, which finds a
 * T3DViewport on the screen, stops every tab's controls and starts the selected tab on that port.
 * preview() stores the port's camera and view type in shared fields so that closing the preview or
 * stopping the panel can put them back. changeTab and the protocol listener read screen_, so
 * setScreen has to run before panelStart or any selection.
 */
package com.ge.med.cse.cvf.j3d.cpanels;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.action.VavBatchSaveAction;
import com.ge.med.cse.cvf.j3d.ui.VavProtocolSelectionUI;
import com.ge.med.cse.cvf.j3d.vav.VVBatchProtocol;
import com.ge.med.cse.cvf.j3d.vav.VavBatchModel;
import com.ge.med.cse.cvf.j3d.vav.VavBatchPreviewViewType;
import com.ge.med.cse.cvf.ui.XpGridButtonPanel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.CineCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.xpv.autoControls.XPcaAutoControlPanel;
import com.ge.med.terra.xpv.base.XPscreen;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel is the card container itself: initUI gives it the CardLayout, and the preview and
 * progress panels are added as cards by name when first shown.
 */
public class VavBatchRxPanel extends XPcaAutoControlPanel {
    /**
     * Read from the screen's "APP_IDENTIFIER" client property in setScreen and handed to the
     * protocol list.
     */
    private String appIdentifier;
    private JTabbedPane modeSelectionTab = new JTabbedPane();
    private JPanel protocol_panel = new JPanel();
    private JLabel protocols_label = new JLabel(CvUtils.getResourceBundle().getString("Xp_VAV_PROTOCOL"),
            SwingConstants.LEFT);
    /**
     * Holds VVBatchProtocol entries; a selection change runs comboboxListenerImpl, which picks the
     * matching tab and loads the protocol's settings into it.
     */
    private VavProtocolSelectionUI protocolListComboBox = new VavProtocolSelectionUI();
    /**
     * Acts as a link: a press loads the full protocol list and widens the combo, and the release
     * disables the label and opens the popup, so later clicks do nothing.
     */
    private JLabel more_label = new JLabel(CvUtils.getResourceBundle().getString("XP_VAV_MORE"), SwingConstants.LEFT);
    private JButton exit = new JButton();
    /**
     * These localized labels also serve as the buttons' action commands, so ActionListenerImpl can
     * only tell the buttons apart while these strings differ from each other and from "Exit".
     */
    private static final String PREVIEW = CvUtils.getResourceBundle().getString("XP_VAV_PREVIEW");
    private static final String OK = CvUtils.getResourceBundle().getString("XP_BUT_OK");
    private static final String SAVE_AS_PROTOCOL = CvUtils.getResourceBundle().getString(
            "XP_VAV_SAVE_AS_PROTOCOL");
    private static final String CANCEL = CvUtils.getResourceBundle().getString("XP_BUT_CANCEL");
    private JPanel previewSavePanel = new JPanel();
    private JLabel seriesDescLabel = new JLabel(CvUtils.getResourceBundle().getString(
            "XP_VAV_SERIES_DESC")
            + " : ", SwingConstants.RIGHT);
    /**
     * Editable combo that starts with one fixed entry; values typed into its editor are appended,
     * and the list is capped at ten items.
     */
    private JComboBox seriesDesctBox = new JComboBox();
    private JButton previewButton = new JButton(PREVIEW);
    private JButton okButton = new JButton(OK);
    private JButton cancelButton = new JButton(CANCEL);
    private JButton saveAsProtocolButton = new JButton(SAVE_AS_PROTOCOL);
    /**
     * Save starts checked and film unchecked; saveFilm_listener keeps OK enabled only while at
     * least one of them is checked.
     */
    private JCheckBox save = new JCheckBox(CvUtils.getResourceBundle().getString("XP_PRESET_SAVE"), true);
    private JCheckBox film = new JCheckBox(CvUtils.getResourceBundle().getString("XP_FILM_LEVEL"));
    /**
     * Starts from the "vav.referenceframe" property, false when unset; the OK handler reads this
     * box directly when it sets up the save action.
     */
    private JCheckBox referenceOn = new JCheckBox("Ref",
            CvPropertiesManager.getBoolean("vav.referenceframe", false));
    /**
     * Tab titles; the tabs are added in the order loop, oblique, rotate, and changeTab calls
     * elsewhere depend on those indices being 0, 1 and 2.
     */
    private static final String OBLIQUE = CvUtils.getResourceBundle().getString("XP_VAV_OBLIQUE");
    private static final String ROTATE = CvUtils.getResourceBundle().getString("XP_VAV_ROTATE");
    private static final String LOOP = CvUtils.getResourceBundle().getString("XP_VAV_LOOP");
    private static final String FAN = CvUtils.getResourceBundle().getString("XP_VAV_FAN");

    /**
     * Holds the protocol row, the mode tabs and the output controls; it becomes the centre of the
     * batch card.
     */
    private JPanel mainPanel = new JPanel();

    /**
     * Set only by setScreen.
     */
    private XPscreen screen_ = null;
    private CardLayout cardLayout = new CardLayout();
    /**
     * Card names, also compared against the new value of CLOSE_PANEL events in close_listener.
     */
    static final String batchPanel_name = "BatchPanel";
    static final String previewPanel_name = "PreviewPanel";
    static final String progressPanel_name = "ProgressPanel";
    private VavBatchProgressPanel progressPanel = new VavBatchProgressPanel();
    private VavPreviewPanel previewPanel = new VavPreviewPanel();
    /**
     * One instance serves the exit, preview, OK, cancel and save-as buttons, dispatching on the
     * action command.
     */
    private transient ActionListenerImpl listener = new ActionListenerImpl();
    /**
     * Mirrors the reference check box through refImage_listener; initUI seeds it from the box's
     * starting state.
     */
    private boolean refOn = true;

    public boolean isRefOn() {
        return refOn;
    }

    public void setRefOn(boolean refOn) {
        this.refOn = refOn;
    }

    /**
     * Property name the preview and progress panels fire; the new value names the card being
     * closed.
     */
    public static final String CLOSE_PANEL = "close_panel";

    public VavBatchRxPanel() {
        setName("VavBatchRxPanel");
        setIcon(CvUtils.getIcon("XP_BATCH_ICON"));
        initUI();
        // Both child panels report their own close through this one listener, which reads the
        // event value to tell them apart.
        progressPanel.addPropertyChangeListener(CLOSE_PANEL, close_listener);
        previewPanel.addPropertyChangeListener(CLOSE_PANEL, close_listener);
        // Kept hidden until showpanel names their card.
        previewPanel.setVisible(false);
        progressPanel.setVisible(false);
        setAll(true);
    }

    @Override
    public void panelStart() {
        super.panelStart();
        // While cine is running the panel shows but nothing is selected or started.
        if (checkCineStatus()) {
            return;
        }
        // An index of -1 means nothing is chosen yet, so the first protocol is selected; otherwise
        // the kept index is set again so the protocol listener reapplies it to the tabs.
        int selectionIndex = protocolListComboBox.getSelectedIndex();
        if (protocolListComboBox.getItemCount() > 0) {
            if (selectionIndex == -1) {
                protocolListComboBox.setSelectedIndex(0);
            } else {
                protocolListComboBox.setSelectedIndex(selectionIndex);
            }


        } else {
            // Without protocols the shown tab is still given the selected port.
            changeTab(modeSelectionTab.getSelectedIndex());
        }
    }

    @Override
    public void panelStop() {
        super.panelStop();
        // When the panel stops during a preview only the view type is put back here; the camera
        // values saved by preview() are restored only by close_listener.
        if (previewPanel.isVisible()) {
            previewPanel.panelStop();

            if (prevPort instanceof ViewTypeCapable) {
                ((ViewTypeCapable) prevPort).setViewType(prevView);
            }
            prevPort.repaint();
        }
        // Always ends on the batch card with every tab's controls stopped, whatever card was
        // showing.
        showpanel(batchPanel_name);
        removeVcs();
    }

    private void initUI() {
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setBackground(null);
        // The panel's own layout is the card layout; the assembled batch card is added under
        // batchPanel_name at the end of this method.
        setLayout(cardLayout);
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbconst = new GridBagConstraints();


        // ---Update protocol list combobox
        protocolListComboBox.setFocusable(false);
        // Registered before any protocols are loaded, so later loads and selections route through
        // the same handler.
        protocolListComboBox.addActionListener(new comboboxListenerImpl());
        more_label.setName(VavBatchRxPanel.class.getName() + "_moreLabel");
        more_label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        more_label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (more_label.isEnabled()) {
                    protocolListComboBox.loadBatchProtocolList();
                    // The combo starts at 100 pixels wide and is widened to 200 once the full list
                    // is loaded.
                    protocolListComboBox.setPreferredSize(new Dimension(200, 35));
                }
            }



            @Override
            public void mouseReleased(MouseEvent e) {
                if (more_label.isEnabled()) {
                    // Disabling the label first makes the pressed handler skip any later load as
                    // well.
                    more_label.setEnabled(false);
                    protocolListComboBox.setPopupVisible(true);
                }

            }
        });

        // exit button
        exit.setIcon(CvUtils.getIcon("XP_BATCH_CLOSE_ICON"));
        exit.addActionListener(listener);
        // "Exit" is a fixed string rather than a resource, matched case-insensitively in
        // ActionListenerImpl.
        exit.setActionCommand("Exit");
        exit.setBackground(UIManager.getColor("p10"));
        exit.setToolTipText(CvUtils.getResourceBundle().getString("XP_CLOSE_APP_TOOLTIP"));
        exit.setName(VavBatchRxPanel.class.getName() + "_exit");
        exit.setFocusPainted(false);
        exit.setFocusable(false);
        exit.setBorder(null);
        exit.setForeground(UIManager.getColor("P3"));

        // outer panel holding the exit row and the main panel
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        // row panel for the exit button
        JPanel topPanel1 = new JPanel();
        topPanel1.setLayout(new BorderLayout());
        topPanel1.setBorder(null);
        topPanel1.setBackground(UIManager.getColor("P9"));

        // panel for exit button
        JPanel exitPanel = new JPanel();
        exitPanel.setBorder(null);
        exitPanel.setLayout(new GridBagLayout());
        // The exit button sits alone at the east end of the top row, above the main panel.
        exitPanel.add(exit,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        topPanel1.add(exitPanel, BorderLayout.EAST);
        topPanel.add(topPanel1, BorderLayout.NORTH);

        // panel for protocol
        protocol_panel.setLayout(new GridBagLayout());
        protocol_panel.setBackground(UIManager.getColor("P9"));
        // Protocol row: label, combo and the "more" link in columns 0 to 2 of a single row.
        protocol_panel.add(protocols_label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
        protocol_panel.add(protocolListComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 2, 2), 0, 0));
        protocol_panel.add(more_label, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
        // gbconst is reused for every mainPanel child; GridBagLayout copies the constraints on
        // each add, so changing the fields afterwards does not affect components already added.
        gbconst.anchor = GridBagConstraints.NORTH;
        gbconst.fill = GridBagConstraints.WEST;
        gbconst.insets = new Insets(2, 2, 2, 2);
        gbconst.gridx = 0;
        gbconst.gridy = 0;
        mainPanel.add(protocol_panel, gbconst);

        gbconst.anchor = GridBagConstraints.NORTH;
        gbconst.fill = GridBagConstraints.CENTER;
        gbconst.insets = new Insets(2, 2, 2, 2);
        gbconst.gridx = 0;
        // Tabs go in row 1 below the protocol row; the output controls are placed in row 3.
        gbconst.gridy = 1;

        // Tabs for each modelMode - rotate, oblique, etc.
        modeSelectionTab.setBackground(UIManager.getColor("p10"));
        mainPanel.add(modeSelectionTab, gbconst);
        // This first entry sits at index 0, which the ten-item cap in the editor listener never
        // removes.
        seriesDesctBox.addItem("Processed Images");
        seriesDesctBox.setEditable(true);
        seriesDesctBox.setName(VavBatchRxPanel.class.getName() + "_seriesDescription");
        seriesDesctBox.setPreferredSize(new Dimension(155, 35));
        protocolListComboBox.setName(VavBatchRxPanel.class.getName() + "_protocolList");
        protocolListComboBox.setPreferredSize(new Dimension(100, 35));
        modeSelectionTab.setName(VavBatchRxPanel.class.getName() + "_modeSelectionTab");
        okButton.setName(VavBatchRxPanel.class.getName() + "_okButton");
        cancelButton.setName(VavBatchRxPanel.class.getName() + "_cancelButton");
        saveAsProtocolButton.setName(VavBatchRxPanel.class.getName() + "_saveAsProtocolButton");

        // setting up action for seriesDesctBox
        final ArrayList<String> editedList = new ArrayList<String>();
        // Runs when Enter is pressed in the editor: the typed text, trimmed (so "  Axial " becomes
        // "Axial"), becomes the selected tab's series description and the combo's selection.
        seriesDesctBox.getEditor().addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {

                String editedValue = seriesDesctBox.getEditor().getItem().toString().trim();
                ((VavBatchRxPanelUI) modeSelectionTab.getSelectedComponent())
                        .setSeriesDescription(editedValue);
                seriesDesctBox.setSelectedItem(editedValue);
                // editedList remembers what has already been typed, so entering the same text
                // again selects it without appending a second copy.
                if (editedList != null && !editedList.contains(editedValue)) {
                    editedList.add(editedValue);
                    seriesDesctBox.addItem(editedValue);
                }
                // Example: with ten items, typing a new value makes eleven, and the item at index
                // 1, the oldest typed one, is dropped, leaving ten with the fixed entry still
                // first.
                if (seriesDesctBox.getItemCount() > 10) {
                    seriesDesctBox.removeItemAt(1);
                }
            }
        });
        save.setFocusable(false);
        film.setFocusable(false);
        save.setName(VavBatchRxPanel.class.getName() + "_save");
        film.setName(VavBatchRxPanel.class.getName() + "_film");
        // One listener for both boxes, since the OK state depends on the pair.
        save.addActionListener(saveFilm_listener);
        film.addActionListener(saveFilm_listener);

        // setting up ref image check box
        referenceOn.setToolTipText("Reference Image ON");
        referenceOn.setFocusable(false);
        referenceOn.setName(VavBatchRxPanel.class.getName() + "_ReferenceImage");
        referenceOn.addActionListener(refImage_listener);
        // Keeps refOn in step with the box's initial property-based state before any click.
        setRefOn(referenceOn.isSelected());
        JLabel output = new JLabel("Output : ", SwingConstants.RIGHT);

        // Panel for save,film,ref
        output.setFocusable(false);
        JPanel filmSave = new JPanel();
        filmSave.setBackground(UIManager.getColor("P9"));
        filmSave.setLayout(new GridBagLayout());
        filmSave.add(save, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 5), 0, 0));
        filmSave.add(film, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 5), 0, 0));
        filmSave.add(referenceOn, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 5), 0, 0));

        // Panel for saveSeries,save,film,preview,ok,cancelsaveAsProtocol
        previewSavePanel.setLayout(new GridBagLayout());
        previewSavePanel.setBackground(UIManager.getColor("P9"));
        // Output grid: row 0 series description, row 1 the save, film and reference boxes, row 2
        // preview and OK, row 3 cancel and save as protocol.
        previewSavePanel.add(seriesDescLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 0), 0, 0));
        previewSavePanel.add(seriesDesctBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 5), 0, 0));
        previewSavePanel.add(output, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        previewSavePanel.add(filmSave, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        previewSavePanel.add(previewButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 0), 0, 0));
        previewSavePanel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 30, 2, 5), 0, 0));
        previewSavePanel.add(cancelButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 2, 0), 0, 0));
        previewSavePanel.add(saveAsProtocolButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 2, 5), 0, 0));
        // Row 3 of mainPanel with no bottom inset; the main panel's own empty border adds ten
        // pixels below it.
        gbconst.insets = new Insets(2, 2, 0, 2);
        gbconst.gridx = 0;
        gbconst.gridy = 3;
        gbconst.fill = GridBagConstraints.CENTER;
        gbconst.anchor = GridBagConstraints.NORTH;
        mainPanel.add(previewSavePanel, gbconst);

        okButton.setFocusable(false);
        // Action commands are the localized button labels, which ActionListenerImpl compares
        // against.
        okButton.setActionCommand(OK);
        okButton.addActionListener(listener);
        cancelButton.setFocusable(false);
        cancelButton.setActionCommand(CANCEL);
        cancelButton.addActionListener(listener);
        saveAsProtocolButton.setFocusable(false);
        saveAsProtocolButton.setActionCommand(SAVE_AS_PROTOCOL);
        saveAsProtocolButton.addActionListener(listener);
        previewButton.setFocusable(false);
        previewButton.setActionCommand(PREVIEW);
        previewButton.setName(VavBatchRxPanel.class.getName() + "_preview");
        previewButton.addActionListener(listener);

        // Each tab's UI comes from the getBatchUI factory by mode name; the add order fixes the
        // tab indices used by changeTab and the protocol listener.
        VavBatchRxPanelUI loop = VavBatchRxPanelUI.getBatchUI("LOOP");
        modeSelectionTab.add(LOOP, loop);
        // label for loop tab
        JLabel loop_label = new JLabel(LOOP, SwingConstants.CENTER);
        loop_label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        loop_label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                changeTab(0);
            }
        });
        VavBatchRxPanelUI oblique = VavBatchRxPanelUI.getBatchUI("OBLIQUE");
        modeSelectionTab.add(OBLIQUE, oblique);
        // label for oblique tab
        JLabel oblique_label = new JLabel(OBLIQUE, SwingConstants.CENTER);
        oblique_label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        oblique_label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                changeTab(1);
            }
        });
        VavBatchRxPanelUI rotate = VavBatchRxPanelUI.getBatchUI("ROTATION");
        modeSelectionTab.add(ROTATE, rotate);
        // label for rotate Tab.
        JLabel rotate_label = new JLabel(ROTATE, SwingConstants.CENTER);
        rotate_label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        rotate_label.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                changeTab(2);
            }
        });

        // Registered after the tabs are added, so the selection change caused by adding the first
        // tab does not run changeTab before a screen is set.
        modeSelectionTab.addChangeListener(change_listener);
        // overall border
        mainPanel.setBackground(UIManager.getColor("P9"));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        topPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, UIManager.getColor("p10"),
                UIManager.getColor("p10")));
        topPanel.add(mainPanel, BorderLayout.CENTER);
        topPanel.setBackground(UIManager.getColor("P9"));

        JPanel mainpanel1 = new JPanel();
        mainpanel1.setLayout(new BorderLayout());
        mainpanel1.setBorder(null);
        // Placed at NORTH so the batch controls keep their preferred height and stay at the top of
        // the card.
        mainpanel1.add(topPanel, BorderLayout.NORTH);
        mainpanel1.setBackground(UIManager.getColor("P9"));
        add(mainpanel1, batchPanel_name);
        showpanel(batchPanel_name);
    }



    /**
     * Any tab change, by the user or by setSelectedIndex, comes back through changeTab.
     */
    transient ChangeListener change_listener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            changeTab(modeSelectionTab.getSelectedIndex());
        }
    };

    /**
     * When the requested index differs from the current one, setSelectedIndex fires
     * change_listener, which runs changeTab with the same index before this call continues, so the
     * port search and tab start happen in that nested call and then again here.
     */
    private void changeTab(int seltabIndex) {
        modeSelectionTab.setSelectedIndex(seltabIndex);
        // The index stays -1 only when there are no tabs, and then nothing is done.
        if (modeSelectionTab.getSelectedIndex() >= 0) {
            if (checkCineStatus()) {
                return;
            }

            // pick the port whose view type matches the selected protocol's view
            JComponent port = null;
            // On the loop tab (index 0) no port is matched by view type, so the loop falls through
            // to the screen's selected port; every port is cast to ViewTypeCapable here.
            JComponent[] ports = screen_.getAllPorts();
            for (int index = 0; index < ports.length; index++) {
                ViewTypeCapable vcap = (ViewTypeCapable) ports[index];
                if ((null != vcap) && (modeSelectionTab.getSelectedIndex() != 0)) {
                    VVBatchProtocol selectedProtocol = protocolListComboBox.getItemAt(protocolListComboBox.getSelectedIndex());

                    // Match is a case-insensitive prefix test of the protocol's view name against
                    // the port's view type, lowered with Locale.ENGLISH so the result does not
                    // depend on the default locale; e.g. view name "AxialMPR" matches a port of
                    // view type "Axial". The first match becomes the screen's selected component.
                    if ((null != selectedProtocol) && (selectedProtocol.viewName != null)
                            && ((selectedProtocol.viewName.toLowerCase(Locale.ENGLISH)).startsWith(vcap
                                    .getViewType().toLowerCase(Locale.ENGLISH)))) {
                        port = ports[index];
                        screen_.setComponentSelection(index);
                        screen_.updateUI();
                        screen_.repaint();
                        break;
                    }
                }
            }
            // No protocol selected, no view name or no matching port all fall back to the
            // currently selected port.
            if (null == port) {
                port = screen_.getSelectedPort();
            }

            // A port that is not a T3DViewport leaves the tabs as they were.
            if (port != null && port instanceof T3DViewport) {
                // Every tab is stopped first so only the selected tab's controls are active on the
                // target port.
                removeVcs();

                // The protocol row is hidden on the loop tab and shown on the others.
                if (modeSelectionTab.getSelectedIndex() == 0) {
                    protocol_panel.setVisible(false);
                } else {
                    protocol_panel.setVisible(true);
                }
                ((VavBatchRxPanelUI) modeSelectionTab.getSelectedComponent())
                        .setTarget((T3DViewport) port);
                ((VavBatchRxPanelUI) modeSelectionTab.getSelectedComponent()).panelStart();
            }
        }
    }

    @Override
    public void setScreen(XPscreen screen) {
        // Stored before the superclass call and before the child panels receive the same screen.
        screen_ = screen;
        super.setScreen(screen);
        previewPanel.setScreen(screen);
        progressPanel.setScreen(screen);
        appIdentifier = (String) screen.getClientProperty("APP_IDENTIFIER");
        protocolListComboBox.setAppIdentifier(appIdentifier);
    }


    /*
     * To handle the protocol combobox events
     */
    private class comboboxListenerImpl implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // An index of -1, as set by the cancel button, is ignored.
            if (protocolListComboBox.getSelectedIndex() >= 0) {
                if (checkCineStatus()) {
                    return;
                }
                VVBatchProtocol selectedProtocol = protocolListComboBox
                        .getItemAt(protocolListComboBox.getSelectedIndex());

                JComponent port = screen_.getSelectedPort();
                if (port != null && port instanceof T3DViewport) {
                    // Model names are compared ignoring case: FAN and ROTATION both use the rotate
                    // tab (index 2), OBLIQUE uses index 1, and any other value keeps the current
                    // tab; the protocol is then loaded into whichever tab is selected.
                    if (selectedProtocol.model.equalsIgnoreCase("FAN")
                            || (selectedProtocol.model.equalsIgnoreCase("ROTATION"))) {
                        changeTab(2);
                    } else if (selectedProtocol.model.equalsIgnoreCase("OBLIQUE")) {
                        changeTab(1);
                    }
                    ((VavBatchRxPanelUI) modeSelectionTab.getComponentAt(modeSelectionTab
                            .getSelectedIndex())).loadProtocolSelection(selectedProtocol);
                }

            }

        }
    }

    /**
     * Button listener implementation for preview, ok, cancel, save as protocol and exit.
     */
    private class ActionListenerImpl implements ActionListener {

        public void actionPerformed(ActionEvent e) {

            // Commands are compared ignoring case against the same localized labels set on the
            // buttons.
            if (e.getActionCommand().equalsIgnoreCase(PREVIEW)) {
                if (checkCineStatus()) {
                    return;
                }
                // preview() fills the model field read below and switches the port to the preview
                // view before the preview card opens.
                preview();

                // Adding by name registers the preview card; adding a component already in this
                // container moves it rather than duplicating it.
                add(previewPanel_name, previewPanel);
                showpanel(previewPanel_name);
                previewPanel.setModel(model);
                previewPanel.panelStart();
            } else if (e.getActionCommand().equalsIgnoreCase(OK)) {

                // The save box only switches saving on; the film box sets filming on the reused
                // model to its current state. The progress card is shown after the save action
                // has been started.
                VavBatchModel model = ((VavBatchRxPanelUI) modeSelectionTab.getSelectedComponent())
                        .getBatchModel();
                // the series description shown in the box is the one saved
                model.setSeriesDescription(String.valueOf(seriesDesctBox.getEditor().getItem()).trim());
                if (save.isSelected())
                    model.setSaving(true);
                model.setFilming(film.isSelected());
                // A new save action is built on every OK click, bound to this panel's screen, the
                // selected tab's model and the shared progress panel.
                VavBatchSaveAction batchAction = new VavBatchSaveAction();
                batchAction.setCapable(VavBatchRxPanel.this.getScreen());
                batchAction.setModel(model);
                batchAction.setProgressPanel(progressPanel);
                if (referenceOn.isSelected()) {
                    batchAction.setRefImageOn(true);
                } else {
                    batchAction.setRefImageOn(false);
                }
                // The save action runs with the same event before the progress card is shown.
                batchAction.actionPerformed(e);
                add(progressPanel_name, progressPanel);
                showpanel(progressPanel_name);

            } else if (e.getActionCommand().equalsIgnoreCase(SAVE_AS_PROTOCOL)) {
                // Open a Save as Protocol dialog
                final SaveAsProtocolDialog saveAsProtocolDialog = new SaveAsProtocolDialog(screen_,
                        SAVE_AS_PROTOCOL);
                // The listener is added before the modal dialog shows. The protocol is saved under
                // the path anatomy + separator + series description. An IOException is only printed.
                saveAsProtocolDialog.addSaveActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Save the protocol.
                        VavBatchModel model = ((VavBatchRxPanelUI) modeSelectionTab
                                .getSelectedComponent()).getBatchModel();
                        // Starts from a default protocol and copies the selected tab's model into
                        // it before the name is set.
                        VVBatchProtocol protocol = VVBatchProtocol.createDefaultProtocol();
                        model.saveToProtocol(protocol);
                        // the name typed in the dialog is the protocol's series description
                        protocol.name = saveAsProtocolDialog.getSeriesDescription();
                        try {
                            protocol.saveBatchProtocol(saveAsProtocolDialog.getSelectedAnatomy()
                                    + File.separator + saveAsProtocolDialog.getSeriesDescription());
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        saveAsProtocolDialog.setVisible(false);
                        // the list offers the saved protocol, which becomes the selection
                        protocolListComboBox.loadBatchProtocolList();
                        // Items are compared by their string form; when several match the last one
                        // is selected, and when none match the selection is left as it was.
                        // Selecting an item runs the protocol listener, which loads it back into a
                        // tab.
                        for (int i = 0; i < protocolListComboBox.getItemCount(); i++) {
                            if (protocol.name.equals(String.valueOf(protocolListComboBox.getItemAt(i)))) {
                                protocolListComboBox.setSelectedIndex(i);
                            }
                        }
                    }
                });
                saveAsProtocolDialog.setVisible(true);

            } else if (e.getActionCommand().equalsIgnoreCase("Exit")) {
                // base_ is inherited; when it is set, clearing its selector closes the panel,
                // otherwise the grid button panel's exit is used.
                if (base_ != null)
                    base_.getSelector().setSelectedItem(null);
                else
                    XpGridButtonPanel.exitPanel();

            } else if (e.getActionCommand().equalsIgnoreCase(CANCEL)) {
                // Clearing the selection first means the next panelStart selects the first
                // protocol; the protocol listener ignores this -1 index.
                protocolListComboBox.setSelectedIndex(-1);
                panelStop();
            }



        }

    }

    /**
     * Stops the controls of every tab, not only the selected one, so none stays attached to a
     * port.
     */
    private void removeVcs() {
        for (int i = 0; i < modeSelectionTab.getTabCount(); i++) {
            ((VavBatchRxPanelUI) modeSelectionTab.getComponentAt(i)).panelStop();
        }
    }

    transient ActionListener saveFilm_listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // OK is enabled while save or film is checked, so a run always has at least one output
            // requested.
            if (save.isSelected() || film.isSelected()) {
                okButton.setEnabled(true);
            }

            else {

                okButton.setEnabled(false);
            }

        }
    };

    transient ActionListener refImage_listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            System.out.println(" In the ref Image listener");
            // Only refOn is updated; the OK handler reads the check box itself.
            if (referenceOn.isSelected()) {
                setRefOn(true);
                System.out.println(" In the ref Image listener on");
            } else {

                setRefOn(false);
            }

        }
    };
    /**
     * State written by preview() and read back by close_listener and panelStop to undo the
     * preview.
     */
    private transient VavBatchModel model = null;
    private String prevView = null;
    private T3DViewport prevPort = null;
    private VavBatchRxPanelUI prevSelectedTab = null;
    /**
     * Replaced by the arrays the viewport getters return on each preview.
     */
    private double[] pre_eyept = new double[3];
    private double[] pre_lookpt = new double[3];
    private double[] pre_up = new double[3];
    private String pre_renderStyle = null;
    /**
     * Stays null until the first preview of a T3DViewport.
     */
    private double[] pre_viewClip = null;
    private double prev_dfov = 0.0;

    /**
     * Saves everything the preview view type will disturb, then switches the target port to the
     * preview view. The model's own target port is preferred, falling back to the selected port.
     * The camera fields are only refreshed when that port is a T3DViewport. Otherwise prevPort
     * keeps whatever an earlier preview stored, and the view type switch below is skipped.
     */
    private void preview() {
        prevSelectedTab = (VavBatchRxPanelUI) modeSelectionTab.getSelectedComponent();
        model = prevSelectedTab.getBatchModel();

        // The tab's controls are stopped while the preview shows; close_listener restarts this
        // same tab.
        prevSelectedTab.panelStop();

        JComponent port = model.getTargetPort();
        if (port == null) {
            port = getSelectedPort();
        }

        if (port instanceof T3DViewport) {
            prevPort = (T3DViewport) port;
            // Saving the previous camera parameters
            pre_eyept = prevPort.getEyePoint(null);
            pre_lookpt = prevPort.getLookPoint(null);
            pre_up = prevPort.getUp(null);
            pre_renderStyle = prevPort.getRenderStyle();
            pre_viewClip = prevPort.getViewClip(null);
            prev_dfov = prevPort.getViewHeight();
        }

        // The view type switch runs only when port is the viewport just saved as prevPort.
        if ((prevPort != null) && (prevPort == port) && (prevPort instanceof ViewTypeCapable)) {
            // prevView is saved here and read both by close_listener and by panelStop.
            prevView = ((ViewTypeCapable) prevPort).getViewType();
            ((ViewTypeCapable) port).setViewType("Batch_Preview");
            // The preview view type's actor receives the tab's model so it can show the batch on
            // the port.
            ViewTypeCapable.ViewTypeActor view = ((ViewTypeCapable) port).getViewType("Batch_Preview");
            if (view instanceof VavBatchPreviewViewType) {
                ((VavBatchPreviewViewType) view).setModel(model);
            }
            port.repaint();
        }
    }

    /**
     * Apart from the card switch, both child panels are hidden first and only the named one is
     * made visible; the batch card name leaves both hidden.
     */
    public void showpanel(String panelName) {
        cardLayout.show(this, panelName);
        previewPanel.setVisible(false);
        progressPanel.setVisible(false);
        if (panelName.equalsIgnoreCase(previewPanel_name)) {
            previewPanel.setVisible(true);
            progressPanel.setVisible(false);
        } else if (panelName.equalsIgnoreCase(progressPanel_name)) {
            progressPanel.setVisible(true);
            previewPanel.setVisible(false);
        }

    }

    @Override
    public String getTitle() {

        // The title is a fixed string, not taken from the resource bundle.
        return "Batch";
    }

    transient PropertyChangeListener close_listener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // A closed preview restores view type, view clip, camera, view height and render style
            // on prevPort, restarts the tab preview() stopped, and returns to the batch card; this
            // needs preview() to have run.
            if (evt.getNewValue().toString().equals("PreviewPanel")) {
                if (prevPort instanceof ViewTypeCapable) {
                    ((ViewTypeCapable) prevPort).setViewType(prevView);
                }
                // resetting previous camera position
                prevPort.setViewClip(pre_viewClip);
                prevPort.setCamera(pre_eyept, pre_lookpt, pre_up);
                prevPort.setViewHeight(prev_dfov);
                prevPort.setRenderStyle(pre_renderStyle);
                prevPort.repaint();
                prevSelectedTab.panelStart();
                showpanel(batchPanel_name);
            } else if (evt.getNewValue().toString().equals("ProgressPanel")) {
                // A closed progress panel only returns to the batch card; no port state was
                // changed for it.
                showpanel(batchPanel_name);
            }

        }
    };

    /**
     * Returns true while the screen's cine capability reports cine running, and callers then skip
     * their work; with no screen it returns false.
     */
    private boolean checkCineStatus() {
        if (screen_ != null) {
            CineCapable cineCap = (CineCapable) screen_.getCapable(CineCapable.class.getName());
            if (cineCap.getCine()) {
                return true;
            } else
                return false;
        } else
            return false;
    }
}
