package com.ge.med.terra.xpv.base;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * A control panel that shows one of the panels added to it in place of its content.
 */
public class XPcomboPanel extends XPcaPanel {

    private static final long serialVersionUID = 1L;

    private XPcaPanel current_ = null;

    public XPcomboPanel() {
        setLayout(new BorderLayout());
    }

    /**
     * Shows pan in place of the panel shown before (which is stopped); pan is started with this
     * panel's screen.
     *
     * @param icon the icon of the panel, or null.
     * @param pan the panel to show.
     * @param name the name of the panel, or null.
     * @param title the title shown above it; empty or null for none.
     */
    public void addPanel(Icon icon, XPcaPanel pan, String name, String title) {
        // At most one panel is shown; the previous one is stopped before it is removed.
        if (current_ != null) {
            current_.panelStop();
            remove(current_);
        }
        // A null pan leaves the panel empty.
        current_ = pan;
        if (pan != null) {
            if (icon != null) {
                pan.setIcon(icon);
            }
            if (name != null) {
                pan.setName(name);
            }
            // An empty or null title leaves pan's border as it was.
            if (title != null && !title.isEmpty()) {
                pan.setBorder(BorderFactory.createTitledBorder(title));
            }
            // The screen is set before panelStart, so the panel has it when started.
            pan.setScreen(getScreen());
            add(pan, BorderLayout.CENTER);
            pan.panelStart();
        }
        revalidate();
        repaint();
    }

    public void setScreen(XPscreen screen) {
        super.setScreen(screen);
        // The shown panel follows every change of the screen.
        if (current_ != null) {
            current_.setScreen(screen);
        }
    }
}
