/*
 * Couples a J3DSlabLocationRangeModel to a port's frame and view-clip capabilities in both
 * directions. Port property changes run syncFromPort, which copies the frame count, frame index,
 * thickness and maximum thickness into the model. Model changes run applyModel, which writes the
 * frame and the clip back to the port. The shared updating flag marks each copy so the events it
 * fires are not echoed the other way. Mouse presses, drags and wheel turns only change the model,
 * and painting reads the thumb geometry from it.
 */
package com.ge.med.cse.cvf.j3d.ui;

import com.ge.med.cse.cvf.j3d.J3DSlabLocationRangeModel;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A vertical paging bar of a 3D port: the thumb is the current frame of the port, its height the
 * slab thickness. Dragging the thumb pages; with thickness control on, dragging its lower edge
 * sets the slab thickness (the port's view clip). The wheel over a watched component pages too.
 */
public class J3DThickScrollBar extends JComponent {

    /**
     * Pixels either side of the thumb's lower edge in which a press starts a thickness drag
     * instead of paging.
     */
    private static final int EDGE = 4;
    /**
     * Smallest thumb height in pixels, so a thin slab in a long series stays visible and can still
     * be grabbed.
     */
    private static final int MIN_THUMB = 6;

    private J3DSlabLocationRangeModel model = null;
    private Capable capable = null;
    private boolean thicknessControlEnabled = true;
    private boolean updating = false;

    private final ChangeListener modelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            // Skipped while syncFromPort fills the model, so values just read from the port are
            // not written back. The repaint happens either way.
            if (!updating) {
                applyModel();
            }
            repaint();
        }
    };

    private final PropertyChangeListener portListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            syncFromPort();
        }
    };

    private final MouseWheelListener wheel = new MouseWheelListener() {
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (model != null) {
                // Each wheel notch moves one frame, and the sign of the rotation gives the
                // direction.
                model.setValue(model.getValue() + e.getWheelRotation());
            }
        }
    };

    public J3DThickScrollBar() {
        setOpaque(false);
        setPreferredSize(new Dimension(20, 200));
        MouseInputAdapter drag = new MouseInputAdapter() {
            private boolean resizing = false;

            public void mousePressed(MouseEvent e) {
                int[] t = thumb();
                // Example: a thumb with top 50 and height 20 has its edge at 70. A press at y 72
                // is within 4 pixels and resizes; a press at y 40 centres the thumb on the pointer
                // by moving its top to 30.
                resizing = thicknessControlEnabled && Math.abs(e.getY() - (t[0] + t[1])) <= EDGE;
                if (!resizing) {
                    moveTo(e.getY() - t[1] / 2);
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (model == null) {
                    return;
                }
                if (resizing) {
                    int[] t = thumb();
                    double perPixel = pixelsPerMM();
                    if (perPixel > 0) {
                        // The thickness is the distance from the thumb top to the pointer in
                        // millimetres, held between 0 and the model's maximum. On a 200 pixel bar
                        // with a 400 mm maximum (0.5 pixels per mm), dragging 30 pixels below the
                        // top gives 60 mm. Nothing changes while the maximum is unknown.
                        double thk = Math.max(0, (e.getY() - t[0]) / perPixel);
                        model.setThickness(Math.min(thk, model.getMaxThickness()));
                    }
                } else {
                    moveTo(e.getY() - thumb()[1] / 2);
                }
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
        addMouseWheelListener(wheel);
    }

    public void setModel(J3DSlabLocationRangeModel m) {
        if (model != null) {
            model.removeChangeListener(modelListener);
        }
        model = m;
        if (model != null) {
            // The model gets the bar's current flag, so a setting made before the model was
            // attached still applies.
            model.setThicknessControlEnabled(thicknessControlEnabled);
            model.addChangeListener(modelListener);
        }
        // Pulls the port's current state into the new model right away.
        syncFromPort();
    }

    public J3DSlabLocationRangeModel getModel() {
        return model;
    }

    /** The port paged; its frames and view clip set the model. */
    public void setCapable(Capable cap) {
        // The listener moves from the old port to the new one, so only the current port's changes
        // resync the model.
        if (capable != null) {
            capable.removePropertyChangeListener(portListener);
        }
        capable = cap;
        if (capable != null) {
            capable.addPropertyChangeListener(portListener);
        }
        syncFromPort();
    }

    /** Pages the port when the wheel turns over c. */
    public void listenTo(Component c) {
        if (c != null) {
            // Removing first keeps repeated calls for the same component from adding the wheel
            // listener twice.
            c.removeMouseWheelListener(wheel);
            c.addMouseWheelListener(wheel);
        }
    }

    public void setThicknessControlEnabled(boolean state) {
        // The flag is kept here as well so a later setModel can pass it on.
        thicknessControlEnabled = state;
        if (model != null) {
            model.setThicknessControlEnabled(state);
        }
    }

    private FramePositioningCapable frames() {
        // Both capability lookups return null without a port, and the sync and apply steps then
        // skip that half.
        return (capable == null) ? null
                : (FramePositioningCapable) capable.getCapable(FramePositioningCapable.class.getName());
    }

    private T3DCapable camera() {
        return (capable == null) ? null : (T3DCapable) capable.getCapable(T3DCapable.class.getName());
    }

    /** Reads frame count, frame and slab thickness from the port into the model. */
    private void syncFromPort() {
        // Also returns while applyModel is writing to the port, so the property changes that write
        // triggers are not read back in the middle of it.
        if (model == null || updating) {
            return;
        }
        FramePositioningCapable fp = frames();
        T3DCapable cam = camera();
        updating = true;
        try {
            if (fp != null) {
                // The frame count is at least 1 and the index is held in [0, n - 1]. With 10
                // frames and index 12, the model gets value 9, extent 1 and the range 0 to 10; a
                // port with no frames still gives a range of one.
                int n = Math.max(1, fp.getNumFrames());
                model.setRangeProperties(Math.max(0, Math.min(n - 1, fp.getFrameIndex())), 1, 0, n, false);
            }
            if (cam != null) {
                double[] clip = cam.getViewClip(null);
                // The slab thickness is the width of the view clip, whichever way round its two
                // ends lie.
                model.setThickness(Math.abs(clip[1] - clip[0]));
                if (cam instanceof T3DViewport && ((T3DViewport) cam).getVolume() != null) {
                    // The maximum is the depth of the volume along the look direction, known only
                    // when the camera is a port with a volume.
                    model.setMaxThickness(J3DGeomUtils.getMaxSliceThickness(((T3DViewport) cam).getVolume(),
                            cam.getLookPoint(null), cam.getEyePoint(null)));
                }
            }
        } finally {
            updating = false;
        }
        repaint();
    }

    /** Sends the model's frame and thickness to the port. */
    private void applyModel() {
        FramePositioningCapable fp = frames();
        T3DCapable cam = camera();
        updating = true;
        try {
            // The frame is set only when it differs from the port's current frame.
            if (fp != null && fp.getFrameIndex() != model.getValue()) {
                fp.setFrameIndex(model.getValue());
            }
            // With thickness control off, only the frame is sent.
            if (cam != null && model.isThicknessControlEnabled()) {
                double[] clip = cam.getViewClip(null);
                double half = model.getThickness() * 0.5;
                // The clip is rewritten only when its width differs from the model thickness by
                // more than 1e-6. For example, a thickness of 10 gives the clip {-5, 5}, which is
                // symmetric about zero.
                if (Math.abs((clip[1] - clip[0]) - 2 * half) > 1e-6) {
                    // leaving the minimum thickness switches to MIP rendering, as the thickness annotation does
                    if (cam instanceof T3DViewport && ((T3DViewport) cam).getVolume() != null) {
                        double min = J3DGeomUtils.getMinSliceThickness(((T3DViewport) cam).getVolume(),
                                cam.getLookPoint(null), cam.getEyePoint(null));
                        if (model.getThickness() > min && Math.abs(clip[1] - clip[0]) <= min) {
                            CvUtils.setT3DRenderStyle((T3DViewport) cam, "MAJOR_AXIS_MIP");
                        }
                    }
                    cam.setViewClip(new double[] { -half, half });
                    if (cam instanceof Capable) {
                        ((Capable) cam).repaint();
                    }
                }
            }
        } finally {
            updating = false;
        }
    }

    private double pixelsPerMM() {
        // Zero means there is no scale: thumb() then sizes the thumb by frames only, and thickness
        // drags do nothing.
        if (model == null || model.getMaxThickness() <= 0) {
            return 0;
        }
        return getHeight() / model.getMaxThickness();
    }

    /** Thumb top and height in pixels. */
    private int[] thumb() {
        if (model == null) {
            return new int[] { 0, getHeight() };
        }
        // Example: a height of 200 with 100 frames gives 2 pixels per frame, so frame 25 puts the
        // top at 50. A 20 mm slab at 0.5 pixels per mm gives 10 pixels, more than one frame, so
        // the thumb is 10 high. The range is at least 1 so nothing divides by zero.
        int range = Math.max(1, model.getMaximum() - model.getMinimum());
        double per = (double) getHeight() / range;
        int top = (int) Math.round((model.getValue() - model.getMinimum()) * per);
        double ppm = pixelsPerMM();
        int h = Math.max(MIN_THUMB, (int) Math.round(Math.max(per, model.getThickness() * ppm)));
        return new int[] { top, h };
    }

    private void moveTo(int y) {
        if (model == null) {
            return;
        }
        int range = Math.max(1, model.getMaximum() - model.getMinimum());
        // This is the inverse of the thumb position: pixel 50 of a 200 pixel bar over 100 frames
        // is frame 25. The result is held between the minimum and maximum - 1, the last frame.
        int v = model.getMinimum() + (int) Math.round((double) y * range / Math.max(1, getHeight()));
        model.setValue(Math.max(model.getMinimum(), Math.min(model.getMaximum() - 1, v)));
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The bar is not opaque by default, so normally only the translucent track and the thumb
        // are drawn over the port.
        if (isOpaque() && getBackground() != null) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.setColor(new Color(128, 128, 128, 120));
        g2.fillRect(getWidth() / 2 - 2, 0, 4, getHeight());
        int[] t = thumb();
        g2.setColor(new Color(200, 200, 200, 200));
        g2.fillRoundRect(2, t[0], getWidth() - 4, t[1], 4, 4);
        // Each marker index is drawn as a yellow line across the bar at that frame's position,
        // using the same pixels per frame as the thumb.
        double[] marks = (model != null) ? model.getMarkerIndices() : null;
        if (marks != null && model.getMaximum() > model.getMinimum()) {
            g2.setColor(Color.YELLOW);
            double per = (double) getHeight() / (model.getMaximum() - model.getMinimum());
            for (int i = 0; i < marks.length; i++) {
                int y = (int) Math.round((marks[i] - model.getMinimum()) * per);
                g2.drawLine(0, y, getWidth(), y);
            }
        }
    }
}
