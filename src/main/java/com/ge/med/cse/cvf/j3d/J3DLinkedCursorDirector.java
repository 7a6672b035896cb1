/*
 * Makes the connected 3D ports show one shared cursor model and keeps the slice ports and that
 * cursor in step. When the shared model changes, stateChanged pages each port that is not a 3D
 * view and has a volume along its own view direction, so that its plane passes through the cursor.
 * When such a port's camera changes, propertyChange moves the cursor along that port's view
 * direction onto its new plane. The moving flag stops a paging started here from moving the cursor
 * back. Each port's own cursor model is kept on connect and given back, with the shared point, on
 * disconnect.
 */
package com.ge.med.cse.cvf.j3d;

import com.ge.med.idc.XjChangeListener;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.j3d.Cursor3DModel;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Links the 3D cursor of 3D ports: the connected ports share one cursor. When it moves, every
 * port that is not a 3D view pages so that its plane passes through it; when such a port pages,
 * the cursor follows onto its new plane.
 */
public class J3DLinkedCursorDirector extends J3DLinkDirectorBase implements XjChangeListener {

    /**
     * The model every connected port's cursor layer shows, taken from the first port with a
     * cursor; null while no such port is connected.
     */
    private Cursor3DModel shared = null;
    /**
     * Each port's original cursor model, keyed by identity; only ports that have a cursor layer
     * get an entry.
     */
    private final Map<T3DViewport, Cursor3DModel> own = new IdentityHashMap<T3DViewport, Cursor3DModel>();
    /**
     * Set while this director pages ports, so the camera events that paging fires are not turned
     * back into cursor moves.
     */
    private boolean moving = false;

    public J3DLinkedCursorDirector() {
        super("camera");
    }

    /**
     * Returns the first Cursor3DVc among the picture's overlays, or null when the port has none.
     */
    private static Cursor3DVc cursorOf(T3DViewport p) {
        Component[] comps = p.getT3DComponent().getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof Cursor3DVc) {
                return (Cursor3DVc) comps[i];
            }
        }
        return null;
    }

    protected void connected(T3DViewport port) {
        Cursor3DVc vc = cursorOf(port);
        if (vc == null) {
            return;
        }
        // The first port with a cursor supplies the shared model, and the director listens to that
        // model only.
        if (shared == null) {
            shared = vc.getCursorModel();
            shared.addChangeListener(this);
        }
        own.put(port, vc.getCursorModel());
        vc.setCursorModel(shared);
        // The previous flag value is restored rather than cleared, so a connect made during a
        // paging leaves the guard on.
        boolean was = moving;
        moving = true;
        try {
            pageToCursor(port);
        } finally {
            moving = was;
        }
    }

    protected void disconnected(T3DViewport port) {
        Cursor3DVc vc = cursorOf(port);
        Cursor3DModel m = own.remove(port);
        // When the model being handed back is the shared one and other ports remain, another
        // port's own model takes over: it first gets the current point, then the listener moves to
        // it and every remaining cursor layer is switched to it.
        if (m != null && m == shared && !own.isEmpty()) {
            Cursor3DModel next = own.values().iterator().next();
            next.setPoint(shared.getPoint(null));
            shared.removeChangeListener(this);
            shared = next;
            shared.addChangeListener(this);
            for (T3DViewport q : own.keySet()) {
                Cursor3DVc qvc = cursorOf(q);
                if (qvc != null) {
                    qvc.setCursorModel(shared);
                }
            }
        }
        // The leaving port gets its own model back, set to the last shared point, so its cursor
        // stays where it was.
        if (vc != null && m != null) {
            m.setPoint(shared.getPoint(null));
            vc.setCursorModel(m);
        }
        // The base class removes the port before calling this, so an empty list means the last
        // port has left.
        if (ports.isEmpty() && shared != null) {
            shared.removeChangeListener(this);
            shared = null;
        }
    }

    /** The cursor moved: page the slice ports to it. */
    public void stateChanged(EventObject e) {
        if (moving || shared == null) {
            return;
        }
        moving = true;
        try {
            // A copy of the ports is walked, since paging fires camera events while the loop runs.
            for (T3DViewport p : ports.toArray(new T3DViewport[0])) {
                pageToCursor(p);
            }
        } finally {
            moving = false;
        }
    }

    /** Moves a slice port's plane, along its view direction, onto the cursor. */
    private void pageToCursor(T3DViewport p) {
        if (is3D(p) || p.getVolume() == null) {
            return;
        }
        CPoint c = shared.getPoint(null);
        double[] v = viewDir(p);
        double[] look = p.getLookPoint(null);
        // Signed distance of the cursor from the plane through the look point, along the view
        // direction; for v = (0, 0, 1), a look point at z = 10 and a cursor at z = 13 it is 3, so
        // eye and look both move 3 forward.
        double d = (c.x - look[0]) * v[0] + (c.y - look[1]) * v[1] + (c.z - look[2]) * v[2];
        if (Math.abs(d) > 1e-6) {
            double[] eye = p.getEyePoint(null);
            for (int i = 0; i < 3; i++) {
                look[i] += d * v[i];
                eye[i] += d * v[i];
            }
            p.setCamera(eye, look, p.getUp(null));
        }
    }

    /** A slice port moved: bring the cursor onto its plane. */
    public void propertyChange(PropertyChangeEvent evt) {
        // Replaces the base class's copying entirely; a camera change while this director itself
        // pages is ignored.
        if (moving || shared == null || !(evt.getSource() instanceof T3DViewport)) {
            return;
        }
        T3DViewport p = (T3DViewport) evt.getSource();
        if (is3D(p) || p.getVolume() == null) {
            return;
        }
        CPoint c = shared.getPoint(null);
        double[] v = viewDir(p);
        double[] look = p.getLookPoint(null);
        // The opposite sign of pageToCursor: with the plane at z = 20 and the cursor at z = 13, d
        // is 7 and the cursor moves to z = 20; the tolerance skips a point change, and so a paging
        // round, when it already lies on the plane.
        double d = (look[0] - c.x) * v[0] + (look[1] - c.y) * v[1] + (look[2] - c.z) * v[2];
        if (Math.abs(d) > 1e-6) {
            c.x += d * v[0];
            c.y += d * v[1];
            c.z += d * v[2];
            shared.setPoint(c);
        }
    }

    /**
     * Nothing is copied port to port; propertyChange handles each camera change itself.
     */
    protected void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt) {
    }
}
