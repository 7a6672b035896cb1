package com.ge.med.terra.xpv.base;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The part of the control area that chooses which control panel is shown. Panels are added by
 * name and shown one at a time; the shown panel is started and the one it replaces stopped.
 */
public class XpSelector extends XPcaPanel {

    private static final long serialVersionUID = 1L;

    private final CardLayout cards_ = new CardLayout();
    private final JPanel cardPanel_ = new JPanel(cards_);
    private final Map<String, XPcaPanel> panels_ = new LinkedHashMap<String, XPcaPanel>();
    private final List<ActionListener> listeners_ = new ArrayList<ActionListener>();
    private String selected_ = null;

    public XpSelector() {
        cardPanel_.setOpaque(false);
    }

    /**
     * Adds a panel under the given name (its class name when name is null).
     */
    public void addElement(XPcaPanel pan, String name, Icon icon, String desc) {
        if (pan == null) {
            return;
        }
        if (name == null) {
            name = pan.getClass().getName();
        }
        if (icon != null) {
            pan.setIcon(icon);
        }
        if (desc != null) {
            pan.setToolTipText(desc);
        }
        // Panels added before the screen is set get it from setScreen.
        if (getScreen() != null) { // else given by setScreen
            pan.setScreen(getScreen());
        }
        if (properties_ != null) {
            pan.setProperties(properties_);
        }
        // Done on the first panel only: the card panel is put in the centre of a new BorderLayout.
        if (cardPanel_.getParent() != this) {
            setLayout(new java.awt.BorderLayout());
            add(cardPanel_, java.awt.BorderLayout.CENTER);
        }
        panels_.put(name, pan);
        cardPanel_.add(pan, name);
        // The first panel added becomes the shown one.
        if (selected_ == null) {
            setSelectedItem(name);
        }
    }

    /**
     * Shows the named panel; null or an unknown name shows none.
     */
    public void setSelectedItem(String componentName) {
        // Choosing the shown panel again stops and starts nothing and tells no listener.
        if (componentName != null && componentName.equals(selected_)) {
            return;
        }
        // The old panel is stopped before the new one is started.
        XPcaPanel old = getSelectedPanel();
        if (old != null) {
            old.panelStop();
        }
        XPcaPanel pan = (componentName != null) ? panels_.get(componentName) : null;
        selected_ = (pan != null) ? componentName : null;
        // Hidden when no panel is shown.
        cardPanel_.setVisible(pan != null);
        if (pan != null) {
            cards_.show(cardPanel_, componentName);
            // The screen is given again on every show.
            pan.setScreen(getScreen());
            pan.panelStart();
        }
        // The command is the shown name, or "null" when none is shown.
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, String.valueOf(selected_));
        // Listeners are called on a copy so one can add another listener while being told.
        for (ActionListener l : new ArrayList<ActionListener>(listeners_)) {
            l.actionPerformed(e);
        }
    }

    /**
     * @return the name of the shown panel, or null.
     */
    public String getSelectedItem() {
        return selected_;
    }

    /**
     * @return the shown panel, or null.
     */
    public XPcaPanel getSelectedPanel() {
        return (selected_ != null) ? panels_.get(selected_) : null;
    }

    /**
     * Shows the panel of the named application (a panel added under that name).
     *
     * @throws IllegalArgumentException when no such panel was added.
     */
    public void setSelectedApplication(String appName) {
        // Names are never null in the map (null becomes the class name), so a null name throws
        // here.
        if (!panels_.containsKey(appName)) {
            throw new IllegalArgumentException("Application " + appName + " not defined.");
        }
        setSelectedItem(appName);
    }

    /**
     * Listeners are told when the shown panel changes.
     */
    public void addActionListener(ActionListener l) {
        listeners_.add(l);
    }

    public void setScreen(XPscreen screen) {
        super.setScreen(screen);
        for (XPcaPanel pan : panels_.values()) {
            pan.setScreen(screen);
        }
    }

    public void setProperties(Properties properties) {
        super.setProperties(properties);
        for (XPcaPanel pan : panels_.values()) {
            pan.setProperties(properties);
        }
    }

    /**
     * Only the shown panel is started or stopped.
     */
    public void panelStart() {
        XPcaPanel pan = getSelectedPanel();
        if (pan != null) {
            pan.panelStart();
        }
    }

    public void panelStop() {
        XPcaPanel pan = getSelectedPanel();
        if (pan != null) {
            pan.panelStop();
        }
    }
}
