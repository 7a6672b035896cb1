package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjChangeListener;
import com.ge.med.terra.jami.CPoint;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * The 3D cursor: one RAS point shared by the ports that show it. Listeners hear each move.
 */
public class Cursor3DModel {

    private final CPoint point = new CPoint((byte) 2);
    private final List<XjChangeListener> listeners = new ArrayList<XjChangeListener>();

    /** Copies the point into p (a new point when null) and returns it. */
    public CPoint getPoint(CPoint p) {
        // Returns a copy, so moving the cursor always goes through setPoint and its notification.
        if (p == null) {
            p = new CPoint((byte) 2);
        }
        p.x = point.x;
        p.y = point.y;
        p.z = point.z;
        p.csystem = 2;
        return p;
    }

    /** Moves the cursor; listeners are told only when the point changes. */
    public void setPoint(CPoint p) {
        // Only x, y and z are compared and taken; the csystem of p is not checked.
        if (p.x == point.x && p.y == point.y && p.z == point.z) {
            return;
        }
        point.x = p.x;
        point.y = p.y;
        point.z = p.z;
        fireStateChanged();
    }

    public void addChangeListener(XjChangeListener l) {
        // Null and duplicate listeners are ignored.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeChangeListener(XjChangeListener l) {
        listeners.remove(l);
    }

    protected void fireStateChanged() {
        EventObject e = new EventObject(this);
        // Iterates over a copy so listeners may add or remove listeners while being told.
        for (XjChangeListener l : new ArrayList<XjChangeListener>(listeners)) {
            l.stateChanged(e);
        }
    }
}
