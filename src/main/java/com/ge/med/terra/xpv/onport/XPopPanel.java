package com.ge.med.terra.xpv.onport;

import com.ge.med.idc.Capable;
import com.ge.med.terra.xpv.base.PlasmaControl;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * An on-port control: a panel laid over a port (see FadeAwayOverLay) that appears when the mouse
 * comes near it on the port and fades away a while after the mouse has left.
 * <p>
 * Its display level runs from 0 (hidden) to MAX_LEVEL (fully shown); fire() shows it fully and
 * starts the fade. The semi-transparent background colour is shared by all on-port controls and
 * set with setProperties ("backGroundR", "backGroundG", "backGroundB", 0 to 255).
 */
public abstract class XPopPanel extends JPanel implements PlasmaControl {

    private static final long serialVersionUID = 1L;

    /** The level of a fully shown control. */
    public static final int MAX_LEVEL = 10;

    /** Time a control stays fully shown before fading, in ms. */
    private static final int HOLD_MS = 1500;
    /** Time between two fade steps, in ms. */
    private static final int STEP_MS = 60;
    /** Distance from the control within which the mouse activates it, in pixels. */
    private static final int ACTIVATION_MARGIN = 12;
    /**
     * Alpha of the background at MAX_LEVEL. paintComponent scales it down with the level.
     */
    private static final int BACKGROUND_ALPHA = 0x60;

    /**
     * Static, so one colour serves every control. Setting it does not repaint controls already
     * shown.
     */
    private static Color background_ = new Color(0, 0, 0);

    /** The component whose mouse movements activate the control, normally its port. */
    protected Component listenTo = null;

    private int level_ = 0;
    private boolean stayOnMouseEnter_ = false;
    private final Timer fadeTimer_;

    /** Controls following a component; mouse moves anywhere inside it are passed to them. */
    private static final Map<XPopPanel, Boolean> FOLLOWING = new WeakHashMap<XPopPanel, Boolean>();
    private static boolean moveListenerInstalled_ = false;

    /**
     * Passes each mouse move to the controls whose followed component holds the mouse, including
     * moves over the component's children (which take the events themselves).
     */
    private static synchronized void installMoveListener() {
        // At most one listener for the whole application, and it is never removed.
        if (moveListenerInstalled_) {
            return;
        }
        moveListenerInstalled_ = true;
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                // The mouse event mask is needed for MOUSE_ENTERED. Clicks, presses and drags are
                // ignored.
                if (event.getID() != MouseEvent.MOUSE_MOVED && event.getID() != MouseEvent.MOUSE_ENTERED) {
                    return;
                }
                MouseEvent e = (MouseEvent) event;
                Component src = e.getComponent();
                XPopPanel[] panels;
                synchronized (XPopPanel.class) {
                    // Snapshot under the lock, so activate() runs without it and listenTo() may
                    // change the map meanwhile.
                    panels = FOLLOWING.keySet().toArray(new XPopPanel[0]);
                }
                for (XPopPanel p : panels) {
                    Component c = p.listenTo;
                    // A child with its own mouse listeners takes the events, so the port alone
                    // would not see moves over it.
                    if (c != null && src != null && (src == c || SwingUtilities.isDescendingFrom(src, c))) {
                        p.activate(e);
                    }
                }
            }
        }, AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    public XPopPanel() {
        // Not opaque, so the port shows through the semi-transparent background. A new control
        // starts hidden at level 0.
        setOpaque(false);
        setVisible(false);
        // The first step comes HOLD_MS after fire(), then one every STEP_MS. From MAX_LEVEL the
        // control is hidden after 1500 + 9 × 60 = 2040 ms.
        fadeTimer_ = new Timer(STEP_MS, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fadeStep();
            }
        });
        fadeTimer_.setInitialDelay(HOLD_MS);
    }

    /**
     * Sets the background colour of all on-port controls from the properties "backGroundR",
     * "backGroundG" and "backGroundB"; missing or bad values keep the current component.
     */
    public static void setProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // Missing or unparsable keys keep the current component. For example, only backGroundR=300
        // gives red 255 with green and blue unchanged.
        Color c = background_;
        int r = component(properties, "backGroundR", c.getRed());
        int g = component(properties, "backGroundG", c.getGreen());
        int b = component(properties, "backGroundB", c.getBlue());
        background_ = new Color(r, g, b);
    }

    private static int component(Properties p, String key, int def) {
        String v = p.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            // Out-of-range numbers are clamped to 0..255, not rejected.
            return Math.max(0, Math.min(255, Integer.parseInt(v.trim())));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * @return true when the control can work on the given port.
     */
    public abstract boolean isSupported(Capable capable);

    /**
     * Binds the control to its port's capabilities; the default does nothing.
     */
    public void setCapable(Capable capable) {
    }

    /**
     * Places the control on the given port: it follows the port's mouse movements and works on the
     * port's capabilities. Null detaches it.
     */
    public void setPort(JComponent port) {
        listenTo(port);
        if (port instanceof Capable) {
            setCapable((Capable) port);
        }
    }

    /**
     * Follows the mouse movements of c (null for none) to show the control when the mouse comes
     * near it.
     */
    public void listenTo(Component c) {
        // Set before registering, so the move listener never finds this control without its
        // component.
        listenTo = c;
        synchronized (XPopPanel.class) {
            if (c != null) {
                FOLLOWING.put(this, Boolean.TRUE);
            } else {
                FOLLOWING.remove(this);
            }
        }
        if (c != null) {
            installMoveListener();
        }
    }

    /**
     * When set, the control stays shown while the mouse is over it.
     */
    public void setStayOnMouseEnter(boolean stay) {
        stayOnMouseEnter_ = stay;
    }

    /**
     * Shows the control fully; it fades away after a while.
     */
    public void fire() {
        displayLevel(MAX_LEVEL);
        // Restarting resets the hold, so each mouse move near the control delays the fade again.
        fadeTimer_.restart();
    }

    /**
     * @return the display level, 0 (hidden) to MAX_LEVEL.
     */
    public int getLevel() {
        return level_;
    }

    /**
     * Sets the display level; level 0 hides the control.
     */
    protected void displayLevel(int level) {
        // At level 0 the timer stops, so a hidden control does not keep ticking.
        level_ = Math.max(0, Math.min(MAX_LEVEL, level));
        if (level_ == 0) {
            fadeTimer_.stop();
        }
        setVisible(level_ > 0);
        repaint();
    }

    /**
     * @param rv rectangle to reuse, or null.
     * @return the area, in the coordinates of the control's parent, in which the mouse shows the
     *         control: its bounds grown by a small margin.
     */
    public Rectangle getActivationBounds(Rectangle rv) {
        Rectangle r = getBounds(rv);
        r.grow(ACTIVATION_MARGIN, ACTIVATION_MARGIN);
        return r;
    }

    private void activate(MouseEvent e) {
        // The activation bounds need a parent that is showing. A disabled control never appears on
        // its own.
        if (getParent() == null || !isEnabled() || !getParent().isShowing()) {
            return;
        }
        // The activation bounds are in parent coordinates.
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), getParent());
        if (getActivationBounds(null).contains(p)) {
            fire();
        }
    }

    private void fadeStep() {
        // While the mouse is over it, the timer keeps running and the level stays at MAX_LEVEL.
        // Once the mouse leaves, the fade resumes one level per step.
        if (stayOnMouseEnter_ && isMouseOver()) {
            if (level_ != MAX_LEVEL) {
                displayLevel(MAX_LEVEL);
            }
            return;
        }
        displayLevel(level_ - 1);
    }

    private boolean isMouseOver() {
        // convertPointFromScreen needs the control on screen.
        if (!isShowing()) {
            return false;
        }
        try {
            PointerInfo pi = MouseInfo.getPointerInfo();
            // A null pointer info or a failure counts as the mouse not being over the control.
            if (pi == null) {
                return false;
            }
            Point p = pi.getLocation();
            SwingUtilities.convertPointFromScreen(p, this);
            return contains(p);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Paints the semi-transparent background, fainter as the level falls.
     */
    protected void paintComponent(Graphics g) {
        // Integer division: 0x60 (96) at level 5 gives 48.
        int alpha = BACKGROUND_ALPHA * level_ / MAX_LEVEL;
        Color c = background_;
        g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        g.fillRect(0, 0, getWidth(), getHeight());
        // Called after the fill, since with the panel not opaque the superclass paints no
        // background over it.
        super.paintComponent(g);
    }
}
