package com.ge.med.terra.xpv.base;

import com.ge.med.idc.Capable;

import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel of the control area. It works on the screen it is given; panelStart and panelStop are
 * called when it is shown and hidden.
 */
public class XPcaPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The screen the panel works on. */
    protected XPscreen screen_ = null;

    /** The application properties. */
    protected Properties properties_ = null;

    /** The control area holding the panel, set when the area adds it. */
    protected XPcontrolArea base_ = null;

    private Icon icon_ = null;
    private String title_ = null;

    public XPcaPanel() {
        // Not opaque, so the control area behind shows through.
        setOpaque(false);
    }

    public void setScreen(XPscreen screen) {
        // Only stored; neither panelStart nor panelStop is called. Subclasses that hold panels
        // override it to pass the screen on.
        screen_ = screen;
    }

    public XPscreen getScreen() {
        return screen_;
    }

    public void setProperties(Properties properties) {
        properties_ = properties;
    }

    public void setIcon(Icon icon) {
        icon_ = icon;
    }

    public Icon getIcon() {
        return icon_;
    }

    public void setTitle(String title) {
        title_ = title;
    }

    /**
     * @return the title, or the component name when no title was set.
     */
    public String getTitle() {
        // Null when neither a title nor a name was set.
        return (title_ != null) ? title_ : getName();
    }

    /** Called when the panel is shown. */
    public void panelStart() {
    }

    /** Called when the panel is hidden. */
    public void panelStop() {
    }

    /**
     * @return the named capability of the screen (which falls back to its selected port), or null
     *         without a screen.
     */
    public Capable getCapable(String capableIFName) {
        // Asks whatever screen is set at the time of the call, so a later setScreen changes the
        // result.
        return (screen_ != null) ? screen_.getCapable(capableIFName) : null;
    }
}
