package com.ge.med.terra.xpv.ui;

import com.ge.med.terra.xpv.onport.XPopPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * Lays on-port controls (XPopPanel) over a base component, normally a port: the base fills the
 * overlay and each control sits, at its preferred size, centred on the "West", "East", "North" or
 * "South" edge.
 */
public class FadeAwayOverLay extends JLayeredPane {

    private static final long serialVersionUID = 1L;

    /**
     * Null until addBase gets a component. While null, doLayout places only the controls and
     * getPreferredSize falls back to the layered pane's own.
     */
    private JComponent base_ = null;
    /**
     * Insertion order is kept, so controls are laid out in the order they were added. Adding a
     * control a second time keeps one entry and only changes its edge.
     */
    private final Map<XPopPanel, String> controls_ = new LinkedHashMap<XPopPanel, String>();

    public FadeAwayOverLay() {
        setOpaque(false);
    }

    /**
     * Sets the component the controls are laid over, replacing the earlier one.
     */
    public void addBase(JComponent base) {
        // The old base is taken off first, so a replaced base is never left lying under the new
        // one.
        if (base_ != null) {
            remove(base_);
        }
        base_ = base;
        if (base != null) {
            add(base, JLayeredPane.DEFAULT_LAYER);
            // Controls already on the overlay start listening to the new base. A control added
            // later is hooked up in addOnPortCtl instead.
            for (XPopPanel op : controls_.keySet()) {
                op.listenTo(base);
            }
        }
        revalidate();
    }

    /**
     * Adds a control at the given edge ("West", "East", "North" or "South", case ignored); it is
     * shown when the mouse comes near it on the base.
     */
    public void addOnPortCtl(XPopPanel control, String position) {
        if (control == null) {
            return;
        }
        controls_.put(control, position);
        add(control, JLayeredPane.PALETTE_LAYER);
        if (base_ != null) {
            control.listenTo(base_);
        }
        revalidate();
        repaint();
    }

    /**
     * Removes a control and detaches it from its port.
     */
    public void removeOnPortCtl(XPopPanel control) {
        // A control that is not on this overlay is left untouched, and that includes its port.
        if (control == null || controls_.remove(control) == null) {
            return;
        }
        remove(control);
        control.setPort(null);
        revalidate();
        repaint();
    }

    /**
     * @return the controls on the overlay.
     */
    public Component[] getOnPortComponents() {
        return controls_.keySet().toArray(new Component[0]);
    }

    public Dimension getPreferredSize() {
        // A size set explicitly always wins over the base's size.
        if (isPreferredSizeSet() || base_ == null) {
            return super.getPreferredSize();
        }
        return base_.getPreferredSize();
    }

    public void doLayout() {
        int w = getWidth();
        int h = getHeight();
        if (base_ != null) {
            base_.setBounds(0, 0, w, h);
        }
        for (Map.Entry<XPopPanel, String> e : controls_.entrySet()) {
            XPopPanel c = e.getKey();
            Dimension d = c.getPreferredSize();
            // Controls are clipped to the overlay, so they never reach past its edges.
            int cw = Math.min(d.width, w);
            int ch = Math.min(d.height, h);
            // A null or unknown position falls through to the last branch, which is the bottom
            // edge.
            String pos = (e.getValue() != null) ? e.getValue() : "";
            if (pos.equalsIgnoreCase("West")) {
                // Example: on a 200x100 overlay, a 40x30 control on West gets the bounds (0, 35,
                // 40, 30).
                c.setBounds(0, (h - ch) / 2, cw, ch);
            } else if (pos.equalsIgnoreCase("East")) {
                c.setBounds(w - cw, (h - ch) / 2, cw, ch);
            } else if (pos.equalsIgnoreCase("North")) {
                c.setBounds((w - cw) / 2, 0, cw, ch);
            } else {
                c.setBounds((w - cw) / 2, h - ch, cw, ch);
            }
        }
    }
}
