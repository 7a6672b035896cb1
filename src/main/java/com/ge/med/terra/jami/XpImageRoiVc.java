/*
 * Paints a scene's RoiActor and passes the ROI its own mouse listener, if it has one.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.event.MouseInputListener;

/**
 * The component that paints a scene's ROI on the image and passes it the mouse.
 */
public class XpImageRoiVc extends XpVisualComponent implements XpSelectableOwner {

    private final RoiActor roi;
    private boolean initialized = false;

    public XpImageRoiVc(RoiActor roi) {
        this.roi = roi;
        MouseInputListener mil = roi.getMouseInputListener();
        // An ROI with no listener leaves this component with no mouse handlers.
        if (mil != null) {
            addMouseListener(mil);
            addMouseMotionListener(mil);
        }
    }

    public RoiActor getRoiActor() {
        return roi;
    }

    public Selectable[] getSelectable() {
        return new Selectable[] { roi };
    }

    public boolean contains(int x, int y) {
        return isVisible() && roi.contains(this, x, y);
    }

    protected void paintComponent(Graphics g) {
        // Painting uses a copy of the Graphics, so the antialiasing hint does not carry over to
        // later painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The ROI is initialized only once, on the first paint, because initialization needs a
        // live Graphics2D.
        if (!initialized) {
            initialized = true;
            roi.initialize(this, g2);
        }
        roi.paintRoi(this, g2);
        g2.dispose();
    }
}
