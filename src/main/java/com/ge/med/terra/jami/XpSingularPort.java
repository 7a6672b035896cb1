/*
 * Base for ports that show one scene at a time: subclasses supply getScene, and every operation
 * here acts on that scene's render attributes, ROIs and user annotations. syncScene pushes the
 * scene's frame, attributes and layers into the medical image view, reapplies the remembered
 * annotation group, rebuilds the graphic components and notifies slice listeners. The window,
 * zoom, pan, orientation, colour map, image-operation and clip setters edit the scene's attributes
 * in place and then call attributesChanged to refresh the view. Each setter returns early when
 * there is no scene. All mouse handling hangs on the annotation layer, the top child of the image
 * view.
 */
package com.ge.med.terra.jami;

import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.WfPresetCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.SliceSourceCapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 * A port showing one scene (image and attributes) at a time. It holds the medical image view, a
 * transparent content pane above it for extra panels, the mouse controller and the annotation
 * generator, and changes the shown scene's window, zoom, pan, orientation and colour map.
 */
public abstract class XpSingularPort extends XpViewport implements FrameCapable, WindowLevelCapable, PanZoomCapable,
        ColorMapCapable, ImageOpCapable, ROICapable, UserAnnoCapable, ActiveAnnotationCapable, ClipCapable,
        SliceSourceCapable, WfPresetCapable {

    /**
     * Colour of the frame drawn round a selected port.
     */
    public static final Color SELECTED_BORDER = new Color(255, 200, 0);
    /**
     * Width in pixels of that frame, and of the inset doLayout leaves for it on each side.
     */
    public static final int BORDER = 2;

    private final XpMedicalImage2DVc medicalImageVc;
    /**
     * Null layout, so panels added here keep the bounds their callers give them.
     */
    private final JPanel contentPane = new JPanel(null);
    private XpMouseController mouseController = null;
    private XpAnnotationGenerator annotationGenerator = null;
    /** The annotation level chosen last, kept for the images shown next. */
    private String annotationGroup = null;
    private boolean drawBorder = true;
    private boolean selected = false;
    /**
     * Proxy listeners keyed by annotation item, in the order they were added;
     * clearActiveAnnotationListeners removes them from the annotation layer.
     */
    private final Map<String, MouseInputListener> activeAnnotations = new LinkedHashMap<String, MouseInputListener>();
    private final Map<String, String> activeAnnotationTips = new HashMap<String, String>();
    private ComponentCreator componentCreator = null;
    /**
     * Notified from syncScene with the newly shown slice; null and duplicates are refused on add.
     */
    private final List<SliceListener> sliceListeners = new ArrayList<SliceListener>();
    /**
     * Maps each ROI or user-annotation object of the shown scene to the component placed for it on
     * the image view. syncGraphics uses it to add and remove only what changed.
     */
    private final Map<Object, Component> graphics = new HashMap<Object, Component>();

    protected XpSingularPort(String renderType) {
        setLayout(null);
        medicalImageVc = new XpMedicalImage2DVc(renderType);
        contentPane.setOpaque(false);
        // The content pane goes in first, so it gets index 0 and is painted above the image view.
        add(contentPane);
        add(medicalImageVc);
        // a press into the port gives it the keyboard focus, so the screen's keys act on it; a press
        // away from the graphics clears their selection (unless Shift or Ctrl is held)
        medicalImageVc.getAnnotationVc().addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) {
                medicalImageVc.getImageVc().requestFocusInWindow();
                // The shared selection manager receives the event with the annotation layer as its
                // source.
                XpAppContext.instance().getSelectionManager().mousePressed(e);
            }
        });
    }

    protected XpSingularPort() {
        this(null);
    }

    /** The shown scene, or null. */
    public abstract XpImageScene getScene();

    /** Where the shown image's header comes from (a name; may be null). */
    protected String getDicomSourceName() {
        // Null here; syncScene passes whatever a subclass returns on to the image view.
        return null;
    }

    public XpMedicalImage2DVc getMedicalImageVc() {
        return medicalImageVc;
    }

    /** A transparent layer over the image for extra panels. */
    public JComponent getContentPane() {
        return contentPane;
    }

    public void doLayout() {
        // Example: a 100x80 port with the border on gives both children (2,2,96,76). Sizes under 4
        // clamp to 0 instead of going negative.
        int b = drawBorder ? BORDER : 0;
        int w = Math.max(0, getWidth() - 2 * b);
        int h = Math.max(0, getHeight() - 2 * b);
        medicalImageVc.setBounds(b, b, w, h);
        contentPane.setBounds(b, b, w, h);
        contentPane.doLayout();
    }

    protected void paintChildren(Graphics g) {
        // Children are painted first so the frame lies over the image.
        super.paintChildren(g);
        if (drawBorder && selected) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(SELECTED_BORDER);
            g2.setStroke(new BasicStroke(BORDER));
            // The 2-pixel stroke is centred on a rectangle inset by 1, so it covers the outer two
            // pixels on each side, the band doLayout keeps free.
            g2.drawRect(BORDER / 2, BORDER / 2, getWidth() - BORDER, getHeight() - BORDER);
            g2.dispose();
        }
    }

    public void setDrawBorder(boolean b) {
        drawBorder = b;
        // Revalidated because the inset in doLayout depends on this flag.
        revalidate();
        repaint();
    }

    public boolean isDrawBorder() {
        return drawBorder;
    }

    /** Marks the port selected (drawn with a border). */
    public void setSelected(boolean b) {
        selected = b;
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    /** Repaints the selection border. */
    public void refreshSelection() {
        repaint();
    }

    // ---- scene display ----

    /** Shows the current scene and its graphics. */
    public void syncScene() {
        XpImageScene scene = getScene();
        if (scene == null) {
            // With no scene the view gets a null frame, attributes and source. Graphics are still
            // synced below, which removes every placed component.
            medicalImageVc.setFrame(null, null, null);
        } else {
            // setFrame must come first, because model() reads the annotation model of the frame
            // the view now holds.
            medicalImageVc.setFrame(scene.getFrame(), scene.getImageRenderAttributes(), getDicomSourceName());
            medicalImageVc.getImageVc().setImageLayers(scene.getImageLayers());
            XpAnnotationModel m = model();
            // The last group turned on is reapplied to the new image's model, but only when that
            // model shows a different group.
            if (annotationGroup != null && m != null && !annotationGroup.equals(m.getAnnotationGroup())) {
                m.setAnnotationGroup(annotationGroup, true);
            }
        }
        syncGraphics(scene);
        revalidate();
        repaint();
        XpSlice active = getActiveSlice();
        // Listeners are called on a copy, so one may add or remove listeners while being notified.
        // Each gets the active slice, which is null when no frame is shown.
        for (SliceListener l : new ArrayList<SliceListener>(sliceListeners)) {
            l.setActiveSlice(this, active);
        }
    }

    /** Modality (0008,0060) of the shown image, or null. */
    public String getModality() {
        return modalityOf(getFrame());
    }

    // ---- slices ----

    public int getNumSlices() {
        // getImages here yields at most one image. XpImageViewport overrides it with all its
        // scenes' frames, so there these methods count every image.
        return getImages().length;
    }

    public XpSlice getSlice(int index) {
        XpImage img = getImageAt(index);
        return img == null ? null : img.getSlice();
    }

    public XpSlice[] getSlices() {
        XpImage[] imgs = getImages();
        XpSlice[] r = new XpSlice[imgs.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = imgs[i] == null ? null : imgs[i].getSlice();
        }
        return r;
    }

    /** The slice of the shown image. */
    public XpSlice getActiveSlice() {
        XpImage f = getFrame();
        return f == null ? null : f.getSlice();
    }

    public void addSliceListener(SliceListener sl) {
        if (sl != null && !sliceListeners.contains(sl)) {
            sliceListeners.add(sl);
        }
    }

    public void removeSliceListener(SliceListener sl) {
        sliceListeners.remove(sl);
    }

    /** Puts the scene's ROIs and user annotations on the image, removing others. */
    private void syncGraphics(XpImageScene scene) {
        // Works in three passes. It collects the scene's ROIs and user annotations, then drops
        // placed components whose object is no longer wanted (matched with equals). Finally it
        // places a component for each wanted object not yet in the map.
        XpImage2DVc ivc = medicalImageVc.getImageVc();
        List wanted = new ArrayList();
        if (scene != null) {
            wanted.addAll(scene.getRois());
            wanted.addAll(scene.getUserAnnos());
        }
        for (Object key : new ArrayList<Object>(graphics.keySet())) {
            if (!wanted.contains(key)) {
                ivc.remove(graphics.remove(key));
            }
        }
        for (Object o : wanted) {
            if (graphics.containsKey(o)) {
                continue;
            }
            Component c = null;
            if (o instanceof XpUserAnnotationModel) {
                XpUserAnnotationModel m = (XpUserAnnotationModel) o;
                // A user annotation reuses its model's component if it has one; a ROI always gets
                // a new XpImageRoiVc.
                c = m.getUserAnnotationVc() != null ? m.getUserAnnotationVc() : new XpUserAnnotationVc(m);
            } else if (o instanceof RoiActor) {
                RoiActor ra = (RoiActor) o;
                // Reached only with a non-null scene, since wanted is empty otherwise; a ROI
                // without an image is bound to the scene's frame.
                if (ra.getImage() == null && scene.getFrame() != null) {
                    ra.setImage(scene.getFrame());
                }
                c = new XpImageRoiVc(ra);
            }
            if (c != null) {
                // Takes the component out of any other container first.
                if (c.getParent() != null) {
                    c.getParent().remove(c);
                }
                graphics.put(o, c);
                // Inserted at index 0, so the newest graphic is painted above earlier ones.
                ivc.add(c, 0);
            }
        }
        ivc.revalidate();
        ivc.repaint();
    }

    public void refreshContents() {
        syncScene();
        medicalImageVc.refreshImageRenderAttributes();
    }

    public XpImage getFrame() {
        XpImageScene s = getScene();
        return s == null ? null : s.getFrame();
    }

    public XpImage getFrame(int index) {
        return getImageAt(index);
    }

    public int getNumFrames() {
        return getImages().length;
    }

    public XpImage[] getImages() {
        XpImage f = getFrame();
        // Zero or one image, since this port shows a single frame.
        return f == null ? new XpImage[0] : new XpImage[] { f };
    }

    // ---- mouse ----

    public XpMouseController getMouseController() {
        return mouseController;
    }

    /** Connects the controller (target: this port; events from the top layer of the image view). */
    public void setMouseController(XpMouseController mc) {
        // Every listener goes on the annotation layer because it lies above the image.
        JComponent target = medicalImageVc.getAnnotationVc();
        // The old controller leaves all three listener lists before the new one is added, so
        // switching controllers never leaves both registered.
        if (mouseController != null) {
            target.removeMouseListener(mouseController);
            target.removeMouseMotionListener(mouseController);
            if (mouseController instanceof java.awt.event.MouseWheelListener) {
                target.removeMouseWheelListener((java.awt.event.MouseWheelListener) mouseController);
            }
        }
        mouseController = mc;
        if (mc != null) {
            // The controller gets this port as its target before events arrive; null just leaves
            // the port without a controller.
            mc.setTarget(this);
            target.addMouseListener(mc);
            target.addMouseMotionListener(mc);
            if (mc instanceof java.awt.event.MouseWheelListener) {
                target.addMouseWheelListener((java.awt.event.MouseWheelListener) mc);
            }
        }
    }

    // ---- render attributes ----

    protected XpImageRenderAttributes ira() {
        XpImageScene s = getScene();
        return s == null ? null : s.getImageRenderAttributes();
    }

    /** Repaints after the shown scene's attributes changed. */
    protected void attributesChanged() {
        // Every attribute setter ends here after editing the scene's attributes in place.
        medicalImageVc.refreshImageRenderAttributes();
        callRepaint();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return ira();
    }

    public void setImageRenderAttributes(XpImageRenderAttributes attr) {
        XpImageScene s = getScene();
        // A null attribute set is ignored; otherwise the scene takes it and the view refreshes.
        if (s != null && attr != null) {
            s.setImageRenderAttributes(attr);
            attributesChanged();
        }
    }

    // ---- window / level ----

    public void setWinMinMax(double min, double max) {
        XpImageRenderAttributes a = ira();
        if (a == null) {
            return;
        }
        // limitWindow may adjust the bounds; the adjusted values are stored and reported in the
        // events.
        double[] w = limitWindow(min, max);
        min = w[0];
        max = w[1];
        // Old values are read before the change so the winMin and winMax events carry both sides.
        double oldMin = a.getWindowMin(), oldMax = a.getWindowMax();
        a.setWindowMinMax(min, max);
        attributesChanged();
        firePropertyChange("winMin", oldMin, min);
        firePropertyChange("winMax", oldMax, max);
    }

    public double getWinMin() {
        XpImageRenderAttributes a = ira();
        return a == null ? 0 : a.getWindowMin();
    }

    public void setWinMin(double min) {
        // Keeps the current maximum. With no scene getWinMax gives 0, and setWinMinMax returns at
        // once.
        setWinMinMax(min, getWinMax());
    }

    public double getWinMax() {
        XpImageRenderAttributes a = ira();
        return a == null ? 0 : a.getWindowMax();
    }

    public void setWinMax(double max) {
        setWinMinMax(getWinMin(), max);
    }

    /** Back to the image's default window. */
    public void resetWindowing() {
        XpImage img = getFrame();
        if (img == null) {
            return;
        }
        // Width is held at 1 or more: width 400 and level 40 give a window of -160 to 240.
        double ww = Math.max(1, img.getDefaultWindowWidth());
        double wl = img.getDefaultWindowLevel();
        setWinMinMax(wl - ww / 2, wl + ww / 2);
    }

    public void setVideoInverted(boolean inverted) {
        XpImageRenderAttributes a = ira();
        if (a == null) {
            return;
        }
        boolean old = a.isVideoInverted();
        a.setVideoInverted(inverted);
        attributesChanged();
        firePropertyChange("videoInverted", old, inverted);
    }

    public boolean isVideoInverted() {
        XpImageRenderAttributes a = ira();
        return a != null && a.isVideoInverted();
    }

    /** Smallest and largest modality value of the shown image. */
    public double[] getRange() {
        return rangeOf(getFrame());
    }

    // ---- pan / zoom / orientation ----

    public void setZoom(double zoom) {
        XpImageRenderAttributes a = ira();
        // A zero or negative zoom is ignored.
        if (a == null || zoom <= 0) {
            return;
        }
        double old = a.getZoom();
        a.setZoom(zoom);
        attributesChanged();
        firePropertyChange("zoom", old, zoom);
    }

    public double getZoom() {
        XpImageRenderAttributes a = ira();
        return a == null ? 1.0 : a.getZoom();
    }

    /** Rotation in degrees. */
    public void setRotate(double angle) {
        XpImageRenderAttributes a = ira();
        if (a == null) {
            return;
        }
        // Stored in radians: 90 becomes about 1.571, and getRotate converts back to degrees.
        a.getImageOrientation().setAngle(Math.toRadians(angle));
        attributesChanged();
    }

    public double getRotate() {
        XpImageRenderAttributes a = ira();
        return a == null ? 0 : Math.toDegrees(a.getImageOrientation().getAngle());
    }

    /** Pan in image pixels. */
    public void setPan(double x, double y) {
        XpImageRenderAttributes a = ira();
        if (a == null) {
            return;
        }
        // The old pan is copied into a new point before setPan changes it.
        Point2D old = new Point2D.Double(a.getPanX(), a.getPanY());
        a.setPan(x, y);
        attributesChanged();
        firePropertyChange("pan", old, new Point2D.Double(x, y));
    }

    public void setPanX(double x) {
        // Keeps the current y.
        setPan(x, getPanY());
    }

    public double getPanX() {
        XpImageRenderAttributes a = ira();
        return a == null ? 0 : a.getPanX();
    }

    public void setPanY(double y) {
        setPan(getPanX(), y);
    }

    public double getPanY() {
        XpImageRenderAttributes a = ira();
        return a == null ? 0 : a.getPanY();
    }

    public void flipVertical() {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.getImageOrientation().flipVertical();
            attributesChanged();
        }
    }

    public void flipHorizontal() {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.getImageOrientation().flipHorizontal();
            attributesChanged();
        }
    }

    /** Zoom 1, no pan, no rotation or flip. */
    public void resetPanZoom() {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.resetAffine();
            attributesChanged();
            // A null old value makes the event fire even when the zoom did not change.
            firePropertyChange("zoom", null, a.getZoom());
        }
    }

    // ---- colour map and image operations ----

    /** Colour map of 256 ARGB entries; null restores grey. */
    public void setColorMap(int[] cmap) {
        XpImageRenderAttributes a = ira();
        if (a == null) {
            return;
        }
        if (cmap == null) {
            a.clearColorMap();
        } else {
            // Builds an 8-bit index model of cmap.length entries starting at 0. Because hasalpha
            // is false the alpha bytes are ignored, and -1 marks no entry as transparent.
            a.setColormap(new IndexColorModel(8, cmap.length, cmap, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
        }
        attributesChanged();
    }

    public int[] getColorMap() {
        XpImageRenderAttributes a = ira();
        if (a == null || a.getColormap() == null) {
            return null;
        }
        IndexColorModel cm = a.getColormap();
        // Returns a new array holding the model's entries as ARGB ints.
        int[] rgb = new int[cm.getMapSize()];
        cm.getRGBs(rgb);
        return rgb;
    }

    public void addImageOp(XpImageOp imageOp) {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.addImageOperation(imageOp);
            attributesChanged();
        }
    }

    public List getImageOps() {
        XpImageRenderAttributes a = ira();
        // With no scene a new empty list is returned, so additions to it reach nothing.
        return a == null ? new ArrayList() : a.getImageOperations();
    }

    public void clearImageOps() {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.clearImageOperations();
            attributesChanged();
        }
    }

    // ---- clip ----

    public Shape getImageClip() {
        XpImageRenderAttributes a = ira();
        return a == null ? null : a.getImageClip();
    }

    public void setClipShape(Shape clip) {
        XpImageRenderAttributes a = ira();
        if (a != null) {
            a.setClipShape(clip);
            attributesChanged();
        }
    }

    public Shape getClipShape() {
        XpImageRenderAttributes a = ira();
        return a == null ? null : a.getClipShape();
    }

    // ---- ROIs and user annotations ----

    public void add(RoiActor ra) {
        XpImageScene s = getScene();
        if (s == null || ra == null) {
            return;
        }
        // A ROI without an image is bound to the shown frame before being stored.
        if (ra.getImage() == null) {
            ra.setImage(s.getFrame());
        }
        s.add(ra);
        // Places the new ROI's component; the event then carries the ROI and the scene.
        syncGraphics(s);
        firePropertyChange("ROI_ADDED", null, ra, s);
    }

    public boolean remove(RoiActor ra) {
        XpImageScene s = getScene();
        // Re-syncs and fires only when the scene really held the ROI.
        boolean r = s != null && s.remove(ra);
        if (r) {
            syncGraphics(s);
            firePropertyChange("ROI_REMOVED", null, ra, s);
        }
        return r;
    }

    public List getRois() {
        XpImageScene s = getScene();
        return s == null ? new ArrayList() : s.getRois();
    }

    /** The selected ROI, else the last one, else null. */
    public RoiActor getRoi() {
        List l = getRois();
        // The first selected ROI in list order wins.
        for (Object o : l) {
            if (((RoiActor) o).isSelected()) {
                return (RoiActor) o;
            }
        }
        return l.isEmpty() ? null : (RoiActor) l.get(l.size() - 1);
    }

    public void add(XpUserAnnotationModel m) {
        XpImageScene s = getScene();
        if (s == null || m == null) {
            return;
        }
        s.add(m);
        // Places the annotation's component, reusing the model's own one if it exists.
        syncGraphics(s);
        firePropertyChange("USERANNO_ADDED", null, m, s);
    }

    public boolean remove(XpUserAnnotationModel m) {
        XpImageScene s = getScene();
        boolean r = s != null && s.remove(m);
        if (r) {
            syncGraphics(s);
            firePropertyChange("USERANNO_REMOVED", null, m, s);
        }
        return r;
    }

    public List getUserAnnos() {
        XpImageScene s = getScene();
        return s == null ? new ArrayList() : s.getUserAnnos();
    }

    /** Attaches a graphic creator to the image view (null detaches the current one). */
    public void setComponentCreator(ComponentCreator cc) {
        JComponent target = medicalImageVc.getAnnotationVc();
        // The old creator is detached the same way it was attached: an XpComponentCreator through
        // detach, anything else as a plain mouse listener. The XpComponentCreator check comes
        // first, so one that is also a mouse listener uses attach and detach only.
        if (componentCreator instanceof XpComponentCreator) {
            ((XpComponentCreator) componentCreator).detach(target);
        } else if (componentCreator instanceof java.awt.event.MouseListener) {
            target.removeMouseListener((java.awt.event.MouseListener) componentCreator);
        }
        componentCreator = cc;
        if (cc instanceof XpComponentCreator) {
            ((XpComponentCreator) cc).attach(target);
        } else if (cc instanceof java.awt.event.MouseListener) {
            target.addMouseListener((java.awt.event.MouseListener) cc);
        }
    }

    public ComponentCreator getComponentCreator() {
        return componentCreator;
    }

    // ---- annotation ----

    private XpAnnotationModel model() {
        return medicalImageVc.getAnnotationModel();
    }

    public void setAnnotationGenerator(Class gen, Properties args) {
        // The created generator is kept here and handed to the view, whose getAnnotationModel
        // consults it first.
        annotationGenerator = createAnnotationGenerator(gen, args);
        medicalImageVc.setAnnotationGenerator(annotationGenerator);
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
        return annotationGenerator;
    }

    public String[] getAnnotationGroups() {
        // Without an annotation model (no frame shown) these queries return empty arrays, an empty
        // map, null or false.
        XpAnnotationModel m = model();
        return m == null ? new String[0] : m.getAnnotationGroups();
    }

    public String[] getAnnotationItems() {
        XpAnnotationModel m = model();
        return m == null ? new String[0] : m.getAnnotationItems();
    }

    public String[] getAnnotationItems(String group) {
        XpAnnotationModel m = model();
        return m == null ? new String[0] : m.getAnnotationItems(group);
    }

    public void setAnnotationGroup(String group, boolean on) {
        // Only a group turned on is remembered. Turning one off leaves the remembered group in
        // place, and syncScene reapplies it to later images.
        if (on) {
            annotationGroup = group;
        }
        XpAnnotationModel m = model();
        if (m != null) {
            m.setAnnotationGroup(group, on);
            // Only the annotation layer is repainted, where the text is drawn.
            medicalImageVc.getAnnotationVc().repaint();
        }
    }

    public String getAnnotationGroup() {
        XpAnnotationModel m = model();
        return m == null ? null : m.getAnnotationGroup();
    }

    public void setAnnotationItems(String[] items, boolean on) {
        XpAnnotationModel m = model();
        if (m != null) {
            m.setAnnotationItems(items, on);
            medicalImageVc.getAnnotationVc().repaint();
        }
    }

    public boolean queryAnnotationItem(String item) {
        XpAnnotationModel m = model();
        return m != null && m.queryAnnotationItem(item);
    }

    public Map<String, Boolean> getAnnotationItemStates() {
        XpAnnotationModel m = model();
        return m == null ? new HashMap<String, Boolean>() : m.getAnnotationItemStates();
    }

    public void setAnnotationColor(Color color) {
        medicalImageVc.setAnnotationColor(color);
    }

    public Color getAnnotationColor() {
        return medicalImageVc.getAnnotationColor();
    }

    public void setAnnotationVisible(boolean enable) {
        medicalImageVc.setAnnotationVisible(enable);
    }

    public boolean isAnnotationVisible() {
        return medicalImageVc.isAnnotationVisible();
    }

    /** The listener gets the mouse over the annotation item key. */
    public void setActiveAnnotationListener(final String key, final MouseInputListener target, String toolTip) {
        // events reach the listener only over the drawn text of the item
        MouseInputListener listener = (MouseInputListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MouseInputListener.class }, (p, m, a) -> {
                    // Calls whose first argument is not a mouse event, such as Object methods with
                    // no arguments, go straight to the target.
                    if (a == null || !(a[0] instanceof java.awt.event.MouseEvent)) {
                        return m.invoke(target, a);
                    }
                    java.awt.event.MouseEvent e = (java.awt.event.MouseEvent) a[0];
                    XpAnnotationModel am = model();
                    // Outside the item's drawn text, or with no model, the call is dropped.
                    if (am == null || !am.insideAnnotation(key, e.getX(), e.getY())) {
                        return null;
                    }
                    // Consumed so that listeners later in the chain can see the event was taken.
                    e.consume();
                    return m.invoke(target, a);
                });
        activeAnnotations.put(key, listener);
        activeAnnotationTips.put(key, toolTip);
        JComponent avc = medicalImageVc.getAnnotationVc();
        avc.addMouseListener(listener);
        avc.addMouseMotionListener(listener);
        if (mouseController != null) {
            // the controller hears the mouse after the annotations (and skips what they consumed)
            avc.removeMouseListener(mouseController);
            // Removing and re-adding moves the controller's mouse listener behind the proxy just
            // added.
            avc.addMouseListener(mouseController);
        }
    }

    public void clearActiveAnnotationListeners() {
        JComponent avc = medicalImageVc.getAnnotationVc();
        // Each proxy is removed from both lists it was added to.
        for (MouseInputListener l : activeAnnotations.values()) {
            avc.removeMouseListener(l);
            avc.removeMouseMotionListener(l);
        }
        activeAnnotations.clear();
        activeAnnotationTips.clear();
    }

    public void dispose() {
        // Listeners are detached before the view is disposed, and the base class is disposed last.
        setMouseController(null);
        setComponentCreator(null);
        clearActiveAnnotationListeners();
        medicalImageVc.dispose();
        super.dispose();
    }
}
