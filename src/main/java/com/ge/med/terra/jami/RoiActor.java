package com.ge.med.terra.jami;

import com.ge.med.idc.Selectable;
import com.ge.med.terra.jami.roi.XpRoiEventListener;

import java.awt.Graphics2D;

import javax.swing.event.MouseInputListener;

/**
 * A region of interest or other graphic kept in a scene and painted by the port over its image.
 */
public interface RoiActor extends Selectable {

    /** Called before the first paint on a component. */
    void initialize(XpVisualComponent vc, Graphics2D g);

    /** Paints the graphic on vc (display coordinates). */
    void paintRoi(XpVisualComponent vc, Graphics2D g);

    /** Whether the display point (x, y) of vc hits the graphic. */
    boolean contains(XpVisualComponent vc, int x, int y);

    /** Mouse handling of the graphic, or null. */
    MouseInputListener getMouseInputListener();

    void setImage(XpImage image);

    XpImage getImage();

    /** The graphic as a presentation state graphic, or null. */
    GSPSGraphic gspsDescription();

    /**
     * Registers for the ROI events of this graphic; removeRoiEventListener undoes this.
     */
    void addRoiEventListener(XpRoiEventListener rel);

    void removeRoiEventListener(XpRoiEventListener rel);

}
