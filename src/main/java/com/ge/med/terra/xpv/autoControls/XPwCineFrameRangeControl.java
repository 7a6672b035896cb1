package com.ge.med.terra.xpv.autoControls;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Spinner for the first or the last frame of the cine range (frame numbers start at 1). When mode
 * change is allowed a double click on the spinner asks to turn the range on or off (property
 * "RangeMode").
 */
public class XPwCineFrameRangeControl extends JSpinner {

    private static final long serialVersionUID = 1L;

    private boolean modeChangeAllowed_ = true;

    /**
     * @param start true for the first frame of the range, false for the last.
     */
    public XPwCineFrameRangeControl(boolean start) {
        // Starts at 1 and may not go below it.
        super(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
        setName(start ? "CineRangeStart" : "CineRangeEnd");
        MouseAdapter rangeModeListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (modeChangeAllowed_ && e.getClickCount() == 2) {
                    // Old and new values always differ, so every double click fires; the new value
                    // is the current enabled state, not the one asked for.
                    firePropertyChange("RangeMode", !isEnabled(), isEnabled());
                }
            }
        };
        addMouseListener(rangeModeListener);
        // The editor and the arrow buttons take the clicks; they are replaced when the model, the
        // editor or the UI changes, so each new one gets the listener too.
        addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                addRangeModeListener(e.getChild(), rangeModeListener);
            }
        });
        // Children that exist before the container listener was added are not reported to it, so
        // they get the listener here.
        for (Component child : getComponents()) {
            addRangeModeListener(child, rangeModeListener);
        }
    }

    /** A UI change adds the same editor again, so the listener is removed first. */
    private static void addRangeModeListener(Component c, MouseListener l) {
        // Removed first, so no component ever holds the listener twice.
        c.removeMouseListener(l);
        c.addMouseListener(l);
        if (c instanceof JSpinner.DefaultEditor) {
            // The editor's text field takes the clicks inside the editor, so it gets the listener
            // too.
            addRangeModeListener(((JSpinner.DefaultEditor) c).getTextField(), l);
        }
    }


    public void setModeChangeAllowed(boolean allowed) {
        modeChangeAllowed_ = allowed;
    }
}
