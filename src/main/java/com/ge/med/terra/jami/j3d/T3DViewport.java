package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.idc.T3DDepthCapable;
import com.ge.med.idc.T3DRenderStyleCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpMouseController;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;
import com.ge.med.terra.jami.XpViewport;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A port showing a volume through a T3DReformatter: the picture, of the port's size, is rendered
 * again whenever the camera, the style or the size changes. Camera, window and style calls go to
 * the reformatter, whose events are passed on with this port as source.
 */
public class T3DViewport extends XpViewport implements T3DCapable, T3DDepthCapable, T3DRenderStyleCapable,
        WindowLevelCapable, PropertyChangeListener {

    protected T3DReformatter reformatter = new T3DReformatter();
    protected T3DComponent t3dComponent = null;
    private boolean dirty = true;
    /** The output buffers carry the volume's pixel attributes (rescale, sign): made anew for each volume. */
    private boolean newVolume = true;
    private int[] colorMap = null;
    protected XpMouseController mouseController = null;

    public T3DViewport() {
        t3dComponent = new T3DComponent(reformatter, this);
        setLayout(new BorderLayout());
        add(t3dComponent, BorderLayout.CENTER);
        reformatter.addPropertyChangeListener(this);
    }

    public T3DComponent getT3DComponent() {
        return t3dComponent;
    }

    // Volume

    /** Shows the volume of vm; null clears the port. The camera is kept. */
    public void setVolumeModel(XjVolumeModel vm) {
        // Taken before the change so the event carries both old and new models.
        XjVolumeModel old = reformatter.getVolumeModel();
        reformatter.setVolumeModel(vm);
        // A null model leaves the reformatter's volume as it was. The port still shows nothing,
        // because ensureOutput and paintComponent check the model.
        if (vm != null) {
            reformatter.setVolume(vm.getVolume());
        }
        dirty = true;
        // The next ensureOutput makes fresh buffers for this volume even when the size is
        // unchanged.
        newVolume = true;
        firePropertyChange("volumeModel", old, vm);
        repaint();
    }

    public XjVolumeModel getVolumeModel() {
        return reformatter.getVolumeModel();
    }

    public XjVolumeInfo getVolume() {
        return reformatter.getVolume();
    }

    /** The volume's header values, as the annotations read them (not those of a picture of an earlier volume). */
    public XpDicomObject getDicomSource() {
        // The volume is read on each call, so the source follows the port's current volume.
        final XjVolumeInfo vol = getVolume();
        if (vol == null) {
            return null;
        }
        return new XpDicomObject() {
            public int getValue(com.ge.med.terra.jami.XpDicomElement e) {
                e.value = vol.getValue(e.group, e.element);
                // 0 when found, 1 when missing. getValues ORs these, so 1 means at least one
                // element is missing.
                return (e.value != null) ? 0 : 1;
            }

            public int getValues(com.ge.med.terra.jami.XpDicomElement[] es) {
                int r = 0;
                for (int i = 0; i < es.length; i++) {
                    r |= getValue(es[i]);
                }
                return r;
            }
        };
    }

    /** The luminance picture last rendered, or null. */
    public XpImage getFrame() {
        return (getVolumeModel() != null) ? t3dComponent.getFrame() : null;
    }

    /** The colour table of the picture; null for gray. */
    public int[] getColorMap() {
        return colorMap;
    }

    // Rendering

    /** Renders again on the next paint. */
    public void forceRenderContents() {
        dirty = true;
    }

    /** Renders again: at once on the event thread, else on the next paint. */
    public void refreshContents() {
        dirty = true;
        // Off the event thread only the flag is set, and the render happens in paintComponent.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            renderIfNeeded();
        }
        t3dComponent.repaint();
    }

    /**
     * Gives the reformatter output buffers of the component's size (the preferred size before
     * layout); false without a volume, when there is nothing to render into.
     */
    synchronized boolean ensureOutput() {
        if (getVolumeModel() == null) {
            return false;
        }
        int w = t3dComponent.getWidth();
        int h = t3dComponent.getHeight();
        // Before layout the component has no size. The preferred size, at least 1×1, sizes the
        // buffers instead.
        if (w <= 0 || h <= 0) {
            java.awt.Dimension d = getPreferredSize();
            w = Math.max(1, d.width);
            h = Math.max(1, d.height);
        }
        // Reallocates on a new volume, a size change or missing RGB output; otherwise the buffers
        // are reused.
        if (newVolume || reformatter.getWidth() != w || reformatter.getHeight() != h || reformatter.getRGB() == null) {
            newVolume = false;
            // A 16-bit gray buffer for luminance and an RGB buffer for display.
            reformatter.setOutput(new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY),
                    new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
            // The aspect follows the buffers, so the picture is not stretched when drawn at the
            // component's size.
            reformatter.setAspectRatio((double) w / h);
            dirty = true;
        }
        return true;
    }

    /** Renders into buffers of the component's size when the picture is out of date. */
    synchronized void renderIfNeeded() {
        if (!ensureOutput()) {
            return;
        }
        if (dirty) {
            // Cleared before render, so a change that marks the picture while rendering is kept
            // for the next paint.
            dirty = false;
            reformatter.render();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        // Window and inversion changes do not mark the picture out of date; every other
        // reformatter change does.
        if (!"winMin".equals(name) && !"winMax".equals(name) && !"videoInverted".equals(name)) {
            dirty = true;
        }
        firePropertyChange(name, evt.getOldValue(), evt.getNewValue());
        if (isAutoRepaint()) {
            t3dComponent.repaint();
        }
    }

    public void dispose() {
        // The controller is unhooked first. The listener is removed before the reformatter is
        // disposed, so its last events no longer reach this port.
        setMouseController(null);
        super.dispose();
        reformatter.removePropertyChangeListener(this);
        reformatter.dispose();
        removeAll();
    }

    // Capable

    /** This port for the interfaces it implements, else the reformatter for its own. */
    public Capable getCapable(String capableIFName) {
        // Interfaces this port implements come first, so the port wins over the reformatter for
        // any they share.
        Capable c = super.getCapable(capableIFName);
        if (c != null) {
            return c;
        }
        try {
            // Loaded without initializing the class. A name this loader cannot find gives null.
            Class cl = Class.forName(capableIFName, false, getClass().getClassLoader());
            if (cl.isInstance(reformatter) && reformatter instanceof Capable) {
                return (Capable) reformatter;
            }
        } catch (ClassNotFoundException e) {
            // unknown name
        }
        return null;
    }

    public XpImage[] getImages() {
        XpImage f = getFrame();
        // An empty array, never null, when there is no picture.
        return (f == null) ? new XpImage[0] : new XpImage[] { f };
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return reformatter.getImageRenderAttributes();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes attr) {
        reformatter.setImageRenderAttributes(attr);
        t3dComponent.repaint();
    }

    // Mouse

    public XpMouseController getMouseController() {
        return mouseController;
    }

    /** Connects the controller to the picture (null disconnects). */
    public void setMouseController(XpMouseController mc) {
        // The old controller leaves all three listener lists before the new one is added, so
        // setting the same controller again does not register it twice.
        if (mouseController != null) {
            t3dComponent.removeMouseListener(mouseController);
            t3dComponent.removeMouseMotionListener(mouseController);
            if (mouseController instanceof java.awt.event.MouseWheelListener) {
                t3dComponent.removeMouseWheelListener((java.awt.event.MouseWheelListener) mouseController);
            }
        }
        mouseController = mc;
        if (mc != null) {
            // The target is the port, whose camera calls the controllers use, while the events
            // come from the picture component.
            mc.setTarget(this);
            t3dComponent.addMouseListener(mc);
            t3dComponent.addMouseMotionListener(mc);
            if (mc instanceof java.awt.event.MouseWheelListener) {
                t3dComponent.addMouseWheelListener((java.awt.event.MouseWheelListener) mc);
            }
        }
    }

    // Camera (T3DCapable)

    public void setLookPoint(double[] p) {
        reformatter.setLookPoint(p);
    }

    public double[] getLookPoint(double[] p) {
        return reformatter.getLookPoint(p);
    }

    public void setEyePoint(double[] p) {
        reformatter.setEyePoint(p);
    }

    public double[] getEyePoint(double[] p) {
        return reformatter.getEyePoint(p);
    }

    public void setUp(double[] v) {
        reformatter.setUp(v);
    }

    public double[] getUp(double[] v) {
        return reformatter.getUp(v);
    }

    public void setCamera(double[] eye, double[] look, double[] up) {
        reformatter.setCamera(eye, look, up);
    }

    public void setViewHeight(double h) {
        reformatter.setViewHeight(h);
    }

    public double getViewHeight() {
        return reformatter.getViewHeight();
    }

    public void setAspectRatio(double a) {
        reformatter.setAspectRatio(a);
    }

    public double getAspectRatio() {
        return reformatter.getAspectRatio();
    }

    public void setViewClip(double[] clip) {
        reformatter.setViewClip(clip);
    }

    public double[] getViewClip(double[] clip) {
        return reformatter.getViewClip(clip);
    }

    public void getWorldBounds(double[] ulc, double[] xside, double[] yside, double[] zside) {
        reformatter.getWorldBounds(ulc, xside, yside, zside);
    }

    public void setPerspective(boolean b) {
        reformatter.setPerspective(b);
    }

    public boolean isPerspective() {
        return reformatter.isPerspective();
    }

    /** RAS of the picture point (x,y), on the view plane. */
    public double[] getRASCoords(int x, int y, double[] ras) {
        if (ras == null) {
            ras = new double[3];
        }
        // From display (1) to RAS (2) at depth 0, which is the view plane.
        CPoint p = t3dComponent.transform(new CPoint(x, y, 0, (byte) 1), (byte) 2);
        ras[0] = p.x;
        ras[1] = p.y;
        ras[2] = p.z;
        return ras;
    }

    // Style

    public void setRenderStyle(String style) {
        reformatter.setRenderStyle(style);
    }

    public String getRenderStyle() {
        return reformatter.getRenderStyle();
    }

    // Window (WindowLevelCapable); without a volume there is no window to set

    public void setWindowing(double width, double level) {
        // Output is made ready before the window is set, so the first paint need not replace the
        // buffers after it.
        if (!ensureOutput()) {
            return;
        }
        reformatter.setWindowing(width, level);
        t3dComponent.repaint();
    }

    public void setWinMinMax(double min, double max) {
        if (!ensureOutput()) {
            return;
        }
        reformatter.setWinMinMax(min, max);
        t3dComponent.repaint();
    }

    public double getWinMin() {
        return reformatter.getWinMin();
    }

    public void setWinMin(double min) {
        if (!ensureOutput()) {
            return;
        }
        reformatter.setWinMin(min);
        t3dComponent.repaint();
    }

    public double getWinMax() {
        return reformatter.getWinMax();
    }

    public void setWinMax(double max) {
        if (!ensureOutput()) {
            return;
        }
        reformatter.setWinMax(max);
        t3dComponent.repaint();
    }

    public void resetWindowing() {
        if (!ensureOutput()) {
            return;
        }
        reformatter.resetWindowing();
        t3dComponent.repaint();
    }

    public void setWinUpperLimit(double limit) {
        reformatter.setWinUpperLimit(limit);
    }

    public double getWinUpperLimit() {
        return reformatter.getWinUpperLimit();
    }

    public void setWinLowerLimit(double limit) {
        reformatter.setWinLowerLimit(limit);
    }

    public double getWinLowerLimit() {
        return reformatter.getWinLowerLimit();
    }

    public void setVideoInverted(boolean inverted) {
        if (!ensureOutput()) {
            return;
        }
        reformatter.setVideoInverted(inverted);
        t3dComponent.repaint();
    }

    public boolean isVideoInverted() {
        return reformatter.isVideoInverted();
    }

    public double[] getRange() {
        return reformatter.getRange();
    }
}
