package com.ge.med.terra.jami;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Watches containers for new visual components and routes mouse events to each one added, so
 * it can be moved or reshaped right after creation.
 */
public class XpVcCreationDirector implements ContainerListener {

    /**
     * Only direct children of c are reported; components added deeper inside need their own
     * connect.
     */
    public void connect(Container c) {
        c.addContainerListener(this);
    }

    public void disconnect(Container c) {
        c.removeContainerListener(this);
    }

    /** A new component that listens to itself gets its own mouse events. */
    public void componentAdded(ContainerEvent e) {
        Component c = e.getChild();
        if (c instanceof XpVisualComponent) {
            // The identity check keeps a component that is removed and added again from getting
            // its events twice, since removal undoes nothing.
            if (c instanceof MouseListener && !contains(c.getMouseListeners(), c)) {
                c.addMouseListener((MouseListener) c);
            }
            if (c instanceof MouseMotionListener && !contains(c.getMouseMotionListeners(), c)) {
                c.addMouseMotionListener((MouseMotionListener) c);
            }
        }
    }

    public void componentRemoved(ContainerEvent e) {
    }

    private static boolean contains(Object[] a, Object o) {
        for (Object x : a) {
            if (x == o) {
                return true;
            }
        }
        return false;
    }
}
