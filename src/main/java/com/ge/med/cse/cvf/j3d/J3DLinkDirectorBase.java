package com.ge.med.cse.cvf.j3d;

import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.XpViewportDirector;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the 3D link directors: the connected 3D ports, a listener on the named
 * properties of each, and a guard so that a change copied to the other ports is not copied back.
 */
abstract class J3DLinkDirectorBase implements XpViewportDirector, PropertyChangeListener {

    /**
     * Only T3DViewport instances enter this list, so the casts in disconnectViewport hold.
     */
    protected final List<T3DViewport> ports = new ArrayList<T3DViewport>();
    private final String[] properties;
    /**
     * Set while a change is being copied, so events the copies fire are ignored.
     */
    private boolean propagating = false;

    protected J3DLinkDirectorBase(String... properties) {
        this.properties = properties;
    }

    public void connectViewport(XpViewport vp) {
        // Ports that are not 3D are ignored. A port connected twice is not listened to twice.
        if (!(vp instanceof T3DViewport) || ports.contains(vp)) {
            return;
        }
        T3DViewport port = (T3DViewport) vp;
        // Added before connected(), so the subclass already sees the port in ports.
        ports.add(port);
        for (String p : properties) {
            port.addPropertyChangeListener(p, this);
        }
        connected(port);
    }

    public void disconnectViewport(XpViewport vp) {
        // Removed before disconnected(), so ports no longer holds the port and may be empty there.
        if (ports.remove(vp)) {
            for (String p : properties) {
                vp.removePropertyChangeListener(p, this);
            }
            disconnected((T3DViewport) vp);
        }
    }

    public void disconnectAllViewports() {
        // Iterates a copy, because disconnectViewport removes from ports.
        for (T3DViewport p : new ArrayList<T3DViewport>(ports)) {
            disconnectViewport(p);
        }
    }

    /** Called after a port is connected. */
    protected void connected(T3DViewport port) {
    }

    /** Called after a port is disconnected. */
    protected void disconnected(T3DViewport port) {
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (propagating || !(evt.getSource() instanceof T3DViewport)) {
            return;
        }
        propagating = true;
        try {
            T3DViewport src = (T3DViewport) evt.getSource();
            // A copy, so ports connected or disconnected during a copy do not break the loop.
            for (T3DViewport p : new ArrayList<T3DViewport>(ports)) {
                if (p != src) {
                    copy(src, p, evt);
                }
            }
        } finally {
            // Reset in finally, so a failing copy does not block later changes.
            propagating = false;
        }
    }

    /** Applies the change of src to another connected port. */
    protected abstract void copy(T3DViewport src, T3DViewport dst, PropertyChangeEvent evt);

    /** The view type name of a port, or null. */
    protected static String viewTypeOf(T3DViewport p) {
        return (p instanceof J3DViewport) ? ((J3DViewport) p).getViewType() : null;
    }

    protected static boolean sameViewType(T3DViewport a, T3DViewport b) {
        String ta = viewTypeOf(a);
        String tb = viewTypeOf(b);
        // Two ports without a view type (or not J3DViewport) count as the same type.
        return (ta == null) ? tb == null : ta.equals(tb);
    }

    protected static boolean is3D(T3DViewport p) {
        if (p instanceof J3DViewport) {
            J3DViewport j = (J3DViewport) p;
            // Looks up the actor of the port's current type. An unknown or missing type gives
            // false.
            com.ge.med.cse.cvf.idc.ViewTypeCapable.ViewTypeActor a = j.getViewType(j.getViewType());
            return a != null && a.is3DViewType();
        }
        return false;
    }

    static double[] viewDir(T3DViewport p) {
        double[] e = p.getEyePoint(null);
        double[] l = p.getLookPoint(null);
        double[] v = { l[0] - e[0], l[1] - e[1], l[2] - e[2] };
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length direction falls back to +z.
        return (len > 0) ? new double[] { v[0] / len, v[1] / len, v[2] / len } : new double[] { 0, 0, 1 };
    }
}
