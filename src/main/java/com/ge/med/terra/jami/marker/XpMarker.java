package com.ge.med.terra.jami.marker;

import com.ge.med.terra.jami.XpVisualComponent;

import java.awt.geom.Point2D;

/**
 * A marker drawn over an image view, with a position (image pixels).
 */
public class XpMarker extends XpVisualComponent {

    private final Point2D.Double position = new Point2D.Double();

    public XpMarker() {
    }

    public XpMarker(double x, double y) {
        position.setLocation(x, y);
    }

    /**
     * Returns the live point, not a copy. Changing it does not repaint, unlike setPosition.
     */
    public Point2D getPosition() {
        return position;
    }

    public void setPosition(double x, double y) {
        position.setLocation(x, y);
        repaint();
    }
}
