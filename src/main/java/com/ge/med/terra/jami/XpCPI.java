package com.ge.med.terra.jami;

import com.ge.med.terra.jami.render.XpColorOverlay;

import java.awt.Dimension;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A presentation state of a series: for each image a scene (render attributes, ROIs, user
 * annotations), the display size it was made at, display shutters (image coordinates) per
 * frame and an optional bitmap shutter (a colour overlay).
 */
public class XpCPI implements Serializable {

    /**
     * The list is kept as given and getScenes returns it as is, so changes to it show here.
     */
    private final List scenes;
    private final Dimension displaySize;
    private final Map<Integer, List<Shape>> displayShutters = new HashMap<Integer, List<Shape>>();
    private BitmapDisplayShutter bitmapShutter = null;

    /** A bitmap shutter: a colour overlay laid on a frame. */
    public static class BitmapDisplayShutter implements Serializable {
        private final XpColorOverlay colorOverlay;
        private final int frame;

        public BitmapDisplayShutter(XpColorOverlay colorOverlay, int frame) {
            this.colorOverlay = colorOverlay;
            this.frame = frame;
        }

        public XpColorOverlay getColorOverlay() {
            return colorOverlay;
        }

        public int getFrame() {
            return frame;
        }
    }

    public XpCPI(List scenes, Dimension displaySize) {
        this.scenes = scenes;
        // A null size becomes 0 x 0; a given size is copied, so the caller's object can change
        // without affecting this state.
        this.displaySize = displaySize == null ? new Dimension() : new Dimension(displaySize);
    }

    /**
     * A state of the given scenes; with share the scene objects are kept, otherwise copies are
     * made (attributes, replicable ROIs, user annotations).
     */
    public static XpCPI createCPI(List scenes, Dimension d, boolean share) {
        List l = new ArrayList();
        for (Object o : scenes) {
            XpImageScene s = (XpImageScene) o;
            // Null scenes stay in place, so positions still line up with the images.
            if (share || s == null) {
                l.add(s);
                continue;
            }
            l.add(s.clone());
        }
        return new XpCPI(l, d);
    }

    public List getScenes() {
        return scenes;
    }

    public Dimension getDisplaySize() {
        // A copy, so callers cannot change the stored size.
        return new Dimension(displaySize);
    }

    /** The first display shutter of frame, or null. */
    public Shape getDisplayShutter(int frame) {
        List<Shape> l = displayShutters.get(frame);
        // The first in list order, the one added at the lowest index.
        return (l == null || l.isEmpty()) ? null : l.get(0);
    }

    public List<Shape> getDisplayShutters(int frame) {
        List<Shape> l = displayShutters.get(frame);
        // A copy; a frame without shutters gives an empty list, not null.
        return l == null ? new ArrayList<Shape>() : new ArrayList<Shape>(l);
    }

    public BitmapDisplayShutter getBitmapDisplayShutter() {
        return bitmapShutter;
    }

    public static void setBitmapDisplayShutter(XpColorOverlay co, int frame, XpCPI cpi) {
        // A null overlay removes the bitmap shutter.
        cpi.bitmapShutter = (co == null) ? null : new BitmapDisplayShutter(co, frame);
    }

    /** Adds shutter s (image coordinates) to frame; index is its place among the frame's shutters. */
    public static void addDisplayShutter(Shape s, int frame, int index, XpCPI cpi) {
        List<Shape> l = cpi.displayShutters.get(frame);
        if (l == null) {
            l = new ArrayList<Shape>();
            cpi.displayShutters.put(frame, l);
        }
        // The index is clamped, e.g. -3 inserts at the front and 99 on a list of 2 appends at 2.
        l.add(Math.max(0, Math.min(index, l.size())), s);
    }
}
