package com.ge.med.terra.xpv.base;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The control area beside the screen. It holds the selector (property "XPSelector", a class name,
 * XpSelector by default) and the control panels named in the property "ControlAreas" (comma
 * separated; names of XPcaPanel classes become panels of the selector, other names are
 * applications the selector defines itself).
 */
public class XPcontrolArea extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(XPcontrolArea.class.getName());

    private XpSelector selector_ = null;
    private XPscreen screen_ = null;
    private JDialog window_ = null;

    public XPcontrolArea() {
        setLayout(new BorderLayout());
        setOpaque(false);
    }

    /**
     * Builds the selector and the control panels from the properties.
     */
    public void setProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // The old selector and its panels are dropped; the new one is built from the properties
        // alone.
        if (selector_ != null) {
            remove(selector_);
        }
        String selectorClass = properties.getProperty("XPSelector", XpSelector.class.getName()).trim();
        try {
            // Uses the context class loader. Any failure, including a class that is no XpSelector,
            // falls back to XpSelector.
            selector_ = (XpSelector) Class.forName(selectorClass, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Selector " + selectorClass + " not created; using XpSelector.", ex);
            selector_ = new XpSelector();
        }
        // Set before setProperties and before any panel is added.
        selector_.base_ = this;
        selector_.setProperties(properties);
        if (screen_ != null) {
            // the panels added below are given the selector's screen
            selector_.setScreen(screen_);
        }
        String areas = properties.getProperty("ControlAreas", "");
        // Empty entries, such as in "a,,b" or in the empty default, are skipped.
        for (String name : areas.split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                Object o = Class.forName(name, true, Thread.currentThread().getContextClassLoader()).newInstance();
                // An instance that is no XPcaPanel is created and then dropped.
                if (o instanceof XPcaPanel) {
                    XPcaPanel pan = (XPcaPanel) o;
                    pan.base_ = this;
                    selector_.addElement(pan, name, pan.getIcon(), pan.getTitle());
                }
            } catch (ClassNotFoundException ex) {
                // an application name rather than a panel class: the selector handles it
                LOGGER.log(Level.FINE, "Control area " + name + " is no panel class.");
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Control panel " + name + " not created.", ex);
            }
        }
        // Set again once all panels are in place.
        if (screen_ != null) {
            selector_.setScreen(screen_);
        }
        add(selector_, BorderLayout.CENTER);
        revalidate();
    }

    public void setScreen(XPscreen screen) {
        screen_ = screen;
        if (selector_ != null) {
            selector_.setScreen(screen);
        }
    }

    /**
     * @return the selector, or null before setProperties.
     */
    public XpSelector getSelector() {
        return selector_;
    }

    /**
     * A window of that title holding content, at the top right of the window of c; closing it
     * hides it.
     */
    public static JDialog windowBeside(Component c, String title, Component content) {
        Window owner = SwingUtilities.getWindowAncestor(c);
        JDialog dialog = new JDialog(owner, title);
        dialog.getContentPane().add(content, BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.pack();
        if (owner != null) {
            // 20 pixels in from the owner's right edge and 80 below its top. Example: owner x 100,
            // width 1000, dialog width 300 gives x 780.
            dialog.setLocation(owner.getX() + owner.getWidth() - dialog.getWidth() - 20, owner.getY() + 80);
        }
        return dialog;
    }

    /**
     * From now on this area shows in a window beside the screen (windowBeside) while a panel is
     * selected, titled by that panel, extraHeight pixels higher than it needs; closing the window
     * deselects the panel. None is selected now.
     */
    public void showInWindow(final int extraHeight) {
        // Precondition: setProperties was called with properties, since only then is selector_
        // set.
        selector_.setSelectedItem(null);
        selector_.addActionListener(e -> {
            XPcaPanel shown = selector_.getSelectedPanel();
            // The window is created on the first selection and reused afterwards.
            if (shown != null && window_ == null) {
                // Adding this area to the dialog takes it out of its present parent.
                window_ = windowBeside(screen_, null, this);
                window_.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        // Closing only deselects; the window itself is hidden by HIDE_ON_CLOSE.
                        selector_.setSelectedItem(null);
                    }
                });
            }
            if (shown != null) {
                window_.setTitle(shown.getTitle());
                window_.pack();
                // Packed again for every selection, then made extraHeight pixels taller than the
                // packed size.
                window_.setSize(window_.getWidth(), window_.getHeight() + extraHeight);
            }
            // setVisible is called only when visibility has to change.
            if (window_ != null && window_.isVisible() != (shown != null)) {
                window_.setVisible(shown != null);
            }
        });
    }
}
