/*
 * Wraps an XpHandle built from an anchorable and a point index, and forwards mouse input to it. A
 * single adapter passes press, release, drag, enter and exit to the handle. Painting and hit
 * testing are also handed to the handle, and both are gated on visibility.
 */
package com.ge.med.terra.jami;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * A component showing one handle of an anchorable graphic and passing it the mouse.
 */
public class XpHandleVc extends XpVisualComponent {

    private final XpHandle handle;

    public XpHandleVc(XpAnchorable anchorable, int ptIndex) {
        handle = new XpHandle(anchorable, ptIndex);
        MouseInputAdapter mia = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                handle.handlePressed(e);
            }

            public void mouseReleased(MouseEvent e) {
                handle.handleReleased(e);
            }

            public void mouseDragged(MouseEvent e) {
                handle.handleDragged(e);
            }

            public void mouseEntered(MouseEvent e) {
                handle.handleEntered(e);
                // The cursor is read after handleEntered, so it reflects whatever state the handle
                // set on entry.
                setCursor(handle.getCursor());
            }

            public void mouseExited(MouseEvent e) {
                handle.handleExited(e);
            }
        };
        addMouseListener(mia);
        // The same adapter is also registered as a motion listener, because Swing delivers
        // mouseDragged only to motion listeners.
        addMouseMotionListener(mia);
    }

    public XpHandle getHandle() {
        return handle;
    }

    public static Color getHandleColor() {
        return XpHandle.getHandleColor();
    }

    public void setFilled(boolean filled) {
        handle.setFilled(filled);
    }

    public boolean isFilled() {
        return handle.isFilled();
    }

    /** Moves the handle (in its coordinate system, image pixels by default). */
    public void setLocation(double x, double y) {
        handle.setLocation(x, y);
        // The position lives in the handle, so the component must repaint itself to show the move.
        repaint();
    }

    public boolean contains(int x, int y) {
        // Hit testing fails when either the component or the handle is hidden.
        return isVisible() && handle.isVisible() && handle.contains(this, x, y);
    }

    protected void paintComponent(Graphics g) {
        if (handle.isVisible()) {
            handle.paintHandle(this, (Graphics2D) g);
        }
    }
}
