package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.cvf.screenbuilder.ScreenLoader;
import com.ge.med.cse.cvf.screenbuilder.VScreen;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Links the cameras of the 3D ports of the screen shown. Ports of one view type that show
 * different volumes (the two series of a fusion screen) are linked permanently while a screen is
 * up; the link button links every port of one view type. A linked port follows the others'
 * look point, up vector and view height.
 */
public class J3DPortLinkingManager {

    /**
     * One manager for the application, made on first getInstance.
     */
    private static J3DPortLinkingManager instance = null;

    private ScreenLoader screenLoader = null;
    private boolean portsLinked = false;
    private boolean permanentLinked = false;
    private final List<T3DViewport> connected = new ArrayList<T3DViewport>();
    /**
     * Set while followers are being moved, so their own camera events do not start another round.
     */
    private boolean propagating = false;

    private final PropertyChangeListener cameraListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if (propagating || !(evt.getSource() instanceof T3DViewport)) {
                return;
            }
            propagating = true;
            try {
                follow((T3DViewport) evt.getSource());
            } finally {
                // Reset in finally, so a failing follower does not block later changes.
                propagating = false;
            }
        }
    };

    protected J3DPortLinkingManager() {
    }

    public static synchronized J3DPortLinkingManager getInstance() {
        if (instance == null) {
            instance = new J3DPortLinkingManager();
        }
        return instance;
    }

    public void setScreenLoader(ScreenLoader loader) {
        screenLoader = loader;
    }

    /** Links (or unlinks) all 3D ports of one view type on the screen shown. */
    public void setPortsLinked(boolean linked) {
        portsLinked = linked;
        relink();
    }

    public boolean isPortsLinked() {
        return portsLinked;
    }

    /** Links (or unlinks) the ports of one view type showing different volumes. */
    public void setPermanentPortsLinked(boolean linked) {
        permanentLinked = linked;
        relink();
    }

    /**
     * Drops all listeners first. Each call then rebuilds the set from the screen shown at that
     * moment.
     */
    private void relink() {
        for (T3DViewport p : connected) {
            p.removePropertyChangeListener("camera", cameraListener);
            p.removePropertyChangeListener("viewHeight", cameraListener);
        }
        connected.clear();
        // Nothing is listened to while both links are off or no loader is set.
        if (!(portsLinked || permanentLinked) || screenLoader == null) {
            return;
        }
        VScreen vs = screenLoader.getVScreen();
        if (vs == null || vs.getPorts() == null) {
            return;
        }
        javax.swing.JComponent[] ports = vs.getPorts();
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] instanceof T3DViewport) {
                T3DViewport p = (T3DViewport) ports[i];
                connected.add(p);
                p.addPropertyChangeListener("camera", cameraListener);
                p.addPropertyChangeListener("viewHeight", cameraListener);
            }
        }
    }

    /** True when dst should follow src. */
    boolean isLinked(T3DViewport src, T3DViewport dst) {
        // A port never follows itself, and ports of different view types are never linked.
        if (src == dst || !J3DLinkDirectorBase.sameViewType(src, dst)) {
            return false;
        }
        if (portsLinked) {
            return true;
        }
        // Permanent links need two volumes that are different objects. Two ports showing the same
        // volume are not linked by them.
        return permanentLinked && src.getVolume() != null && dst.getVolume() != null
                && src.getVolume() != dst.getVolume();
    }

    private void follow(T3DViewport src) {
        for (T3DViewport p : connected) {
            if (isLinked(src, p) && p.getVolume() != null) {
                // The follower takes the source's eye point too, so both see the same view.
                p.setCamera(src.getEyePoint(null), src.getLookPoint(null), src.getUp(null));
                // The view height is set only when it differs, to avoid a needless event.
                if (p.getViewHeight() != src.getViewHeight()) {
                    p.setViewHeight(src.getViewHeight());
                }
            }
        }
    }
}
