package com.ge.med.terra.jami;

import com.ge.med.idc.Capable;
import com.ge.med.idc.ComponentCapable;
import com.ge.med.idc.ComponentCreationListener;
import com.ge.med.idc.ComponentCreator;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputListener;

/**
 * Creates graphics (ROIs, annotations) from mouse input on the image views of a port. A port
 * attaches it to its image views (setComponentCreator); a creator that is not perpetual
 * detaches itself after one graphic.
 */
public abstract class XpComponentCreator implements ComponentCreator, MouseInputListener {

    /**
     * Holds no nulls and no duplicates; see addComponentCreationListener.
     */
    private final List<ComponentCreationListener> listeners = new ArrayList<ComponentCreationListener>();
    private final List<Component> attached = new ArrayList<Component>();
    private boolean perpetual = false;

    public void addComponentCreationListener(ComponentCreationListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeComponentCreationListener(ComponentCreationListener l) {
        listeners.remove(l);
    }

    public boolean isPerpetual() {
        return perpetual;
    }

    public void setPerpetual(boolean perpetual) {
        this.perpetual = perpetual;
    }

    /** Starts listening to c. */
    public void attach(Component c) {
        // Without this check a second attach would register the listeners twice and deliver every
        // event twice.
        if (!attached.contains(c)) {
            attached.add(c);
            c.addMouseListener(this);
            c.addMouseMotionListener(this);
        }
    }

    /** Stops listening to c. */
    public void detach(Component c) {
        // Also works for a component never attached; the removals then change nothing.
        attached.remove(c);
        c.removeMouseListener(this);
        c.removeMouseMotionListener(this);
    }

    /** Stops listening to every component. */
    public void removeFromAll() {
        // Iterates over a copy, since detach removes from attached.
        for (Component c : new ArrayList<Component>(attached)) {
            detach(c);
        }
    }

    /** Detaches from the port cc. */
    protected void shutdown(ComponentCapable cc) {
        if (cc != null) {
            // The port gives up its creator first, then every component is detached.
            cc.setComponentCreator(null);
        }
        removeFromAll();
    }

    /** The port (component capable ancestor) of vc, or null. */
    protected ComponentCapable getComponentCapable(XpVisualComponent vc) {
        return (ComponentCapable) XpVisualComponent.findParentByClass(vc, ComponentCapable.class);
    }

    /** The image pixel point under display point (x, y) of vc. */
    protected CPoint getImgPt(XpVisualComponent vc, int x, int y) {
        // The display point goes in as coordinate system 1 with z 0 and is converted to system 0,
        // image pixels.
        return vc.transform(new CPoint(x, y, 0.0, (byte) 1), (byte) 0);
    }

    /** Tells listeners a graphic was added to c. */
    protected void notifyAdditionListeners(Capable c) {
        // Listeners get null when c is not ComponentCapable.
        ComponentCapable cc = (c instanceof ComponentCapable) ? (ComponentCapable) c : null;
        // Iterates over a copy, so a listener may add or remove listeners while it is told.
        for (ComponentCreationListener l : new ArrayList<ComponentCreationListener>(listeners)) {
            l.componentAddedNotification(cc);
        }
    }

    /** Tells listeners the creator finished its work on c. */
    protected void notifyCreationListeners(Capable c) {
        ComponentCapable cc = (c instanceof ComponentCapable) ? (ComponentCapable) c : null;
        for (ComponentCreationListener l : new ArrayList<ComponentCreationListener>(listeners)) {
            l.componentCreationNotification(cc);
        }
    }

    /**
     * The mouse handlers do nothing here; subclasses override the ones they need.
     */
    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
