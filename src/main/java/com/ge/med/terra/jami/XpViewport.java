/*
 * Supplies the base behaviour of an image port as a Swing component: capability lookup by
 * interface name, optional automatic repaint, paint listeners told after every paint, property
 * change events carrying a propagation id, and a window range held between two limits. The image,
 * render attribute and annotation methods here return empty arrays, null or false, and their
 * setters do nothing, so a port without those features works as is. Static helpers read an image's
 * modality and value range, and clone builds a fresh instance of the runtime class.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.Capable;
import com.ge.med.terra.jami.capable.AnnotCapable;
import com.ge.med.terra.jami.render.XpImageRenderAttributesOwner;

import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationManager;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Base of the ports images are shown in. A port answers the capability interfaces it implements
 * (getCapable), fires property changes for what it changes and tells paint listeners after
 * each paint.
 */
public class XpViewport extends JComponent implements Capable, AnnotCapable, XpImageRenderAttributesOwner, Cloneable {

    /**
     * When false, callRepaint does nothing, so changes routed through it stay unseen until repaint
     * or refreshContents runs.
     */
    private boolean autoRepaint = true;
    /**
     * Told in insertion order after each paint; addPaintListener keeps it free of null and
     * duplicates.
     */
    private final List<PaintListener> paintListeners = new ArrayList<PaintListener>();
    /**
     * The defaults span all finite doubles, so with them limitWindow only makes max exceed min.
     */
    private double winUpperLimit = Double.MAX_VALUE;
    private double winLowerLimit = -Double.MAX_VALUE;

    public XpViewport() {
        // Opaque with a black background so Swing fills the area around the image black; focusable
        // so the port can take keyboard focus.
        setOpaque(true);
        setBackground(java.awt.Color.BLACK);
        setFocusable(true);
    }

    /** This port when it implements the named interface, else null. */
    public Capable getCapable(String capableIFName) {
        try {
            // Loads the interface without initialising it, through this port's class loader; an
            // unknown name gives null rather than an exception.
            Class c = Class.forName(capableIFName, false, getClass().getClassLoader());
            return c.isInstance(this) ? this : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public boolean isAutoRepaint() {
        return autoRepaint;
    }

    public void setAutoRepaint(boolean autoRepaint) {
        this.autoRepaint = autoRepaint;
    }

    /** Repaints when auto repaint is on. */
    protected void callRepaint() {
        if (autoRepaint) {
            repaint();
        }
    }

    public void addPaintListener(PaintListener l) {
        // Duplicates are found with equals, so adding the same listener twice still notifies it
        // once per paint.
        if (l != null && !paintListeners.contains(l)) {
            paintListeners.add(l);
        }
    }

    public void removePaintListener(PaintListener l) {
        paintListeners.remove(l);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (!paintListeners.isEmpty()) {
            // Iterates a copy so a listener may add or remove listeners inside paintComplete
            // without breaking the loop.
            for (PaintListener l : new ArrayList<PaintListener>(paintListeners)) {
                l.paintComplete(this);
            }
        }
    }

    /** Fires a property change whose event carries propagationId (e.g. the scene concerned). */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue, Object propagationId) {
        PropertyChangeEvent pce = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        pce.setPropagationId(propagationId);
        // Listeners registered for one property come back from getPropertyChangeListeners wrapped
        // in a proxy; they get the event only when the names match, while all others get every
        // event.
        for (PropertyChangeListener l : getPropertyChangeListeners()) {
            if (l instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy p = (PropertyChangeListenerProxy) l;
                if (p.getPropertyName().equals(propertyName)) {
                    p.getListener().propertyChange(pce);
                }
            } else {
                l.propertyChange(pce);
            }
        }
    }

    /** The image at index i of the port's list, or null. */
    public XpImage getImageAt(int i) {
        XpImage[] imgs = getImages();
        // Negative or too large indexes give null; with the empty list returned here every index
        // does.
        return (i >= 0 && i < imgs.length) ? imgs[i] : null;
    }

    /** All images of the port (none here). */
    public XpImage[] getImages() {
        return new XpImage[0];
    }

    /** Re-reads the images' attributes and repaints. */
    public void refreshContents() {
        // Here this only queues a repaint.
        repaint();
    }

    /** Render attributes of the selected image (none here). */
    public XpImageRenderAttributes getImageRenderAttributes() {
        return null;
    }

    public void setImageRenderAttributes(XpImageRenderAttributes attr) {
    }

    // ---- annotation (ports without annotation keep these defaults) ----

    public String[] getAnnotationGroups() {
        return new String[0];
    }

    public String[] getAnnotationItems() {
        return new String[0];
    }

    public String[] getAnnotationItems(String group) {
        return new String[0];
    }

    public void setAnnotationGroup(String group, boolean on) {
    }

    public String getAnnotationGroup() {
        return null;
    }

    public void setAnnotationItems(String[] items, boolean on) {
    }

    public void queryAnnotationItems(String[] items, boolean[] state) {
        // Stops at the shorter array, leaving extra state entries untouched; each answer goes
        // through queryAnnotationItem, so a subclass override decides it.
        for (int i = 0; i < items.length && i < state.length; i++) {
            state[i] = queryAnnotationItem(items[i]);
        }
    }

    public boolean queryAnnotationItem(String item) {
        return false;
    }

    public Map<String, Boolean> getAnnotationItemStates() {
        return new HashMap<String, Boolean>();
    }

    public void setAnnotationColor(Color color) {
    }

    public Color getAnnotationColor() {
        return null;
    }

    public void setAnnotationVisible(boolean enable) {
    }

    public boolean isAnnotationVisible() {
        return false;
    }

    public void setAnnotationGenerator(Class gen, Properties args) {
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
        return null;
    }

    /** A new generator of class gen configured with args, or null. */
    protected static XpAnnotationGenerator createAnnotationGenerator(Class gen, Properties args) {
        if (gen == null) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; a failure, or a class that is not a
            // generator (ClassCastException), is caught below, logged, and gives null.
            XpAnnotationGenerator ag = (XpAnnotationGenerator) gen.newInstance();
            if (args != null) {
                // Properties are applied before the generator is registered, so it is fully set up
                // when the manager first asks it for tags.
                ag.setProperties(args);
            }
            // Registering makes this generator's needed tags the ones XpAnnotationManager reports
            // for every port, not just this one.
            XpAnnotationManager.setAnnotationGenerator(ag);
            return ag;
        } catch (Exception e) {
            XpLog.warning("Cannot create annotation generator " + gen.getName() + ": " + e);
            return null;
        }
    }

    public void setWinUpperLimit(double limit) {
        winUpperLimit = limit;
    }

    public double getWinUpperLimit() {
        return winUpperLimit;
    }

    public void setWinLowerLimit(double limit) {
        winLowerLimit = limit;
    }

    public double getWinLowerLimit() {
        return winLowerLimit;
    }

    /** min and max held within the window limits, max above min. */
    double[] limitWindow(double min, double max) {
        min = Math.max(min, winLowerLimit);
        max = Math.min(max, winUpperLimit);
        // Example: limits 0 and 100, min 150, max 200 gives min 150 and max 100, so max becomes
        // 151; min -50, max 200 gives 0 and 100 unchanged.
        if (max <= min) {
            max = min + 1;
        }
        return new double[] { min, max };
    }

    /** Modality (0008,0060) of img, or null. */
    static String modalityOf(XpImage img) {
        if (!(img instanceof XpDicomObject)) {
            return null;
        }
        XpDicomElement de = new XpDicomElement(0x0008, 0x0060);
        ((XpDicomObject) img).getValue(de);
        String m = de.getStringValue();
        // Trimmed because DICOM pads text values with spaces to an even length.
        return m == null ? null : m.trim();
    }

    /** Smallest and largest modality value of img (zeros without one). */
    static double[] rangeOf(XpImage img) {
        // Both entries stay 0 for a null image.
        double[] mm = new double[2];
        if (img != null) {
            XpImageUtils.getMinMax(img, 4, mm);
        }
        return mm;
    }

    /** Releases listeners and renderers. */
    public void dispose() {
        // Only paint listeners are dropped; property change listeners registered on the component
        // remain.
        paintListeners.clear();
    }

    public Object clone() {
        try {
            // Needs a public no-argument constructor in the runtime class; only size and preferred
            // size are copied, so listeners, auto repaint and window limits start at their
            // defaults, and any failure becomes an IllegalStateException.
            XpViewport vp = getClass().newInstance();
            vp.setSize(getSize());
            vp.setPreferredSize(getPreferredSize());
            return vp;
        } catch (Exception e) {
            throw new IllegalStateException("cannot clone " + getClass().getName(), e);
        }
    }
}
