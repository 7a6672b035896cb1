package com.ge.med.terra.xpv.remote;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The frame of the remote browser: the browser and the viewers it opens, each in a tab.
 */
public class BaseFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final JTabbedPane tabs_ = new JTabbedPane();

    public BaseFrame() {
        super("Remote Browser");
        // Tabs fill the whole frame.
        setContentPane(tabs_);
    }

    /**
     * Adds a tab and shows it.
     */
    public void addTab(Component c, String title) {
        // JTabbedPane holds a component in one tab only, so adding it again moves it.
        tabs_.addTab(title, c);
        tabs_.setSelectedComponent(c);
    }
}
