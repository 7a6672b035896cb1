package com.ge.med.terra.jami;

import com.ge.med.idc.ActiveAnnotationCapable;
import com.ge.med.idc.ClipCapable;
import com.ge.med.idc.ColorMapCapable;
import com.ge.med.idc.ComponentCreator;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.FusionCapable;
import com.ge.med.idc.WfPresetCapable;
import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.RowColCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.idc.WindowLevelCapable;
import com.ge.med.idc.XjImage;
import com.ge.med.terra.jami.annotation.XpAnnotationGenerator;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.SliceControlledCapable;
import com.ge.med.terra.jami.capable.SliceListener;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * A grid of rows x cols frame visualizers showing consecutive images of a list: port p shows
 * image frameIndex + p. Paging moves the frame index; one port may be selected. Display changes
 * (window, zoom, pan, orientation, colour map, operations) go to the selected port's scene and,
 * when render attributes are shared, to all scenes.
 */
public class XpCompositePort extends XpViewport implements SelectionCapable, FrameCapable, FramePositioningCapable,
        RowColCapable, WindowLevelCapable, PanZoomCapable, ColorMapCapable, ImageOpCapable, ROICapable, UserAnnoCapable,
        ActiveAnnotationCapable, ClipCapable, SliceControlledCapable, FusionCapable, WfPresetCapable {

    private final String renderType;
    private final List<XpImageScene> scenes = new ArrayList<XpImageScene>();
    /**
     * ports and portSelectors run in parallel: entry i of each belongs to the same port, and both
     * hold rows * cols entries after buildPorts.
     */
    private final List<XpFrameVisualizer> ports = new ArrayList<XpFrameVisualizer>();
    private final List<MouseListener> portSelectors = new ArrayList<MouseListener>();
    private int rows = 1;
    private int cols = 1;
    /**
     * Index of the scene shown in port 0; port p shows scene frameIndex + p.
     */
    private int frameIndex = 0;
    /**
     * -1 when no port is selected.
     */
    private int selection = -1;
    private boolean sharedRenderAttributes = true;
    private Class annotationGeneratorClass = null;
    private Properties annotationProperties = null;
    private Color annotationColor = null;
    private boolean annotationVisible = true;
    private String annotationGroup = null;
    private Object interpolationHint = null;
    private boolean fitToViewport = true;
    private XjFusionPixelCombiner pixelCombiner = EVEN_BLEND;
    private XpViewportManager viewportManager = null;
    /**
     * Each entry is {key, listener, toolTip}, replayed to ports created later.
     */
    private final List<Object[]> activeAnnotations = new ArrayList<Object[]>();
    /**
     * Pixels between grid cells.
     */
    private final int gap = 2;
    private ComponentCreator componentCreator = null;
    private final List<SliceListener> sliceListeners = new ArrayList<SliceListener>();

    /** Passes graphic events of the ports on as this port's events. */
    private final PropertyChangeListener portForwarder = new PropertyChangeListener() {
        // Only these four events pass, with their propagation id kept.
        public void propertyChange(PropertyChangeEvent e) {
            String n = e.getPropertyName();
            if ("ROI_ADDED".equals(n) || "ROI_REMOVED".equals(n) || "USERANNO_ADDED".equals(n)
                || "USERANNO_REMOVED".equals(n)) {
                firePropertyChange(n, e.getOldValue(), e.getNewValue(), e.getPropagationId());
            }
        }
    };

    public XpCompositePort(String renderType) {
        this.renderType = renderType;
        // No layout manager; doLayout places the ports itself.
        setLayout(null);
        // Runs while the annotation and creator fields are still unset, so the first port gets
        // only defaults.
        buildPorts();
    }

    public XpCompositePort() {
        this(null);
    }

    public final String getRenderType() {
        return renderType;
    }

    // ---- ports ----

    private void buildPorts() {
        int n = rows * cols;
        // Ports are removed from the end, so the survivors keep their indices and their selectors
        // stay correct.
        while (ports.size() > n) {
            int i = ports.size() - 1;
            XpFrameVisualizer fv = ports.remove(i);
            MouseListener sel = portSelectors.remove(i);
            // The port is detached before it is disposed.
            detachPort(fv, sel);
            remove(fv);
            fv.dispose();
        }
        while (ports.size() < n) {
            int i = ports.size();
            XpFrameVisualizer fv = new XpFrameVisualizer(renderType);
            // The selector is bound to index i; this holds only because ports are added and
            // removed at the end.
            MouseListener sel = getSelectionHandler(i);
            ports.add(fv);
            portSelectors.add(sel);
            add(fv);
            // attachPort applies the remembered settings, so a new port matches the existing ones.
            attachPort(fv, sel);
            if (viewportManager != null) {
                viewportManager.createViewportCB(fv);
            }
        }
    }

    private void attachPort(XpFrameVisualizer fv, MouseListener sel) {
        fv.addPropertyChangeListener(portForwarder);
        if (sel != null) {
            // Both layers get the selector, since the annotation layer takes the mouse everywhere
            // except over graphics.
            fv.getMedicalImageVc().getImageVc().addMouseListener(sel);
            fv.getMedicalImageVc().getAnnotationVc().addMouseListener(sel);
        }
        if (annotationGeneratorClass != null) {
            fv.setAnnotationGenerator(annotationGeneratorClass, annotationProperties);
        }
        if (annotationColor != null) {
            fv.setAnnotationColor(annotationColor);
        }
        fv.setAnnotationVisible(annotationVisible);
        if (annotationGroup != null) {
            fv.setAnnotationGroup(annotationGroup, true);
        }
        if (interpolationHint != null) {
            fv.getMedicalImageVc().getImageVc().setInterpolationHint(interpolationHint);
        }
        fv.getMedicalImageVc().getImageVc().setFitToViewport(fitToViewport);
        if (pixelCombiner != null) {
            fv.getMedicalImageVc().getImageVc().getRenderer().setPixelCombiner(pixelCombiner);
        }
        if (componentCreator != null) {
            fv.setComponentCreator(componentCreator);
        }
        for (Object[] aa : activeAnnotations) {
            fv.setActiveAnnotationListener((String) aa[0], (MouseInputListener) aa[1], (String) aa[2]);
        }
    }

    private void detachPort(XpFrameVisualizer fv, MouseListener sel) {
        // The creator is cleared first, so it stops listening to this port's views.
        fv.setComponentCreator(null);
        fv.removePropertyChangeListener(portForwarder);
        if (sel != null) {
            fv.getMedicalImageVc().getImageVc().removeMouseListener(sel);
            fv.getMedicalImageVc().getAnnotationVc().removeMouseListener(sel);
        }
    }

    /** The mouse listener that selects port portIdx when it is pressed. */
    protected MouseListener getSelectionHandler(final int portIdx) {
        return new java.awt.event.MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setPortSelection(portIdx, 1, false);
            }
        };
    }

    /** Lays the ports out as a grid. */
    public void doLayout() {
        int w = getWidth(), h = getHeight();
        // Integer division leaves spare pixels at the right and bottom, e.g. width 300, 2 columns,
        // gap 2 gives cells 149 wide at x 0 and 151.
        int cw = Math.max(0, (w - gap * (cols - 1)) / cols);
        // Clamped at 0 for sizes smaller than the gaps.
        int ch = Math.max(0, (h - gap * (rows - 1)) / rows);
        for (int i = 0; i < ports.size(); i++) {
            // Ports fill the grid row by row.
            int r = i / cols, c = i % cols;
            ports.get(i).setBounds(c * (cw + gap), r * (ch + gap), cw, ch);
        }
    }

    /** Lays out and repaints the ports. */
    public void doLayoutPorts() {
        doLayout();
        for (XpFrameVisualizer fv : ports) {
            fv.doLayout();
        }
        revalidate();
        repaint();
    }

    public int getNumPorts() {
        return ports.size();
    }

    public XpFrameVisualizer getPort(int i) {
        return (i >= 0 && i < ports.size()) ? ports.get(i) : null;
    }

    public XpFrameVisualizer getSelectedPort() {
        return getPort(selection);
    }

    /** 1 when port i is the selected port, else 0. */
    public int getPortSelection(int i) {
        // The i >= 0 check keeps index -1 from matching an empty selection.
        return (i == selection && i >= 0) ? 1 : 0;
    }

    /**
     * Selects port (state 1) or clears the selection (port -1 or state 0); without suppress a
     * "ComponentSelection" change is fired.
     */
    public void setPortSelection(int port, int state, boolean suppress) {
        int old = selection;
        // A port index past the last port leaves the selection as it was, yet scene states are
        // still reset and slice listeners still told.
        if (port < 0 || state <= 0) {
            selection = -1;
        } else if (port < ports.size()) {
            selection = port;
        }
        for (int i = 0; i < ports.size(); i++) {
            ports.get(i).setSelected(i == selection);
        }
        // Only state 1 is cleared; scenes with higher states keep them.
        for (XpImageScene s : scenes) {
            if (s.getSelectedState() == 1) {
                s.setSelectedState(0);
            }
        }
        XpFrameVisualizer fv = getSelectedPort();
        if (fv != null && fv.getScene() != null) {
            fv.getScene().setSelectedState(1);
        }
        // Fired only when the selection actually changed.
        if (!suppress && old != selection) {
            firePropertyChange("ComponentSelection", old, selection);
        }
        // Slice listeners are told on every call, changed or not.
        fireActiveSlice();
    }

    // ---- slices ----

    public int getNumSlices() {
        return scenes.size();
    }

    public XpSlice getSlice(int index) {
        XpImage img = getImageAt(index);
        return img == null ? null : img.getSlice();
    }

    public XpSlice[] getSlices() {
        XpSlice[] r = new XpSlice[scenes.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = getSlice(i);
        }
        return r;
    }

    /** The slice of the selected image. */
    public XpSlice getActiveSlice() {
        return getSlice(getActiveSliceIndex());
    }

    public int getActiveSliceIndex() {
        return getSelectedSceneIndex();
    }

    /** Shows and selects image sliceIndex (paging when it is not on the current page). */
    public void setActiveSliceIndex(int sliceIndex) {
        if (sliceIndex < 0 || sliceIndex >= scenes.size()) {
            return;
        }
        int p = sliceIndex - frameIndex;
        if (p < 0 || p >= ports.size()) {
            // Paging puts the requested image in port 0.
            setFrameIndex(sliceIndex);
            p = sliceIndex - frameIndex;
        }
        setPortSelection(p, 1, false);
    }

    public void setActiveSlice(XpSlice slice) {
        for (int i = 0; i < scenes.size(); i++) {
            // Slices are matched by identity, not equals.
            if (getSlice(i) == slice) {
                setActiveSliceIndex(i);
                return;
            }
        }
    }

    public void addSliceListener(SliceListener sl) {
        if (sl != null && !sliceListeners.contains(sl)) {
            sliceListeners.add(sl);
        }
    }

    public void removeSliceListener(SliceListener sl) {
        sliceListeners.remove(sl);
    }

    private void fireActiveSlice() {
        if (sliceListeners.isEmpty()) {
            return;
        }
        XpSlice s = getActiveSlice();
        // Iterates over a copy, so listeners may remove themselves.
        for (SliceListener l : new ArrayList<SliceListener>(sliceListeners)) {
            l.setActiveSlice(this, s);
        }
    }

    // ---- SelectionCapable ----

    public int getNumComponents() {
        return getNumPorts();
    }

    public int getComponentSelection() {
        return selection;
    }

    public void setComponentSelection(int index) {
        // A negative index clears the selection.
        setPortSelection(index, index < 0 ? 0 : 1, false);
    }

    public JComponent getViewportComponent(int index) {
        return getPort(index);
    }

    // ---- rows and columns ----

    public void setRowCol(int rows, int cols) {
        // Values below 1 are raised to 1, so the grid always has a port.
        rows = Math.max(1, rows);
        cols = Math.max(1, cols);
        if (rows == this.rows && cols == this.cols) {
            return;
        }
        int oldR = this.rows, oldC = this.cols;
        this.rows = rows;
        this.cols = cols;
        buildPorts();
        // A selection lost by shrinking is cleared without a ComponentSelection event.
        if (selection >= ports.size()) {
            setPortSelection(-1, 0, true);
        }
        // Fills any new ports from the current frame index.
        sync();
        doLayoutPorts();
        firePropertyChange("rows", oldR, rows);
        firePropertyChange("cols", oldC, cols);
    }

    public void setRows(int rows) {
        setRowCol(rows, cols);
    }

    public int getRows() {
        return rows;
    }

    public void setCols(int cols) {
        setRowCol(rows, cols);
    }

    public int getCols() {
        return cols;
    }

    public void setViewportManager(XpViewportManager vm) {
        viewportManager = vm;
        // Existing ports are registered now; buildPorts registers later ones.
        if (vm != null) {
            for (XpFrameVisualizer fv : ports) {
                vm.createViewportCB(fv);
            }
        }
    }

    public XpViewportManager getViewportManager() {
        return viewportManager;
    }

    // ---- images and scenes ----

    public int getNumScenes() {
        return scenes.size();
    }

    public XpImageScene getScene(int i) {
        return (i >= 0 && i < scenes.size()) ? scenes.get(i) : null;
    }

    /** Index of the scene shown in port p, or -1. */
    public int getSceneIndexAtPort(int p) {
        if (p < 0 || p >= ports.size()) {
            return -1;
        }
        int i = frameIndex + p;
        // Ports past the last image show nothing and give -1.
        return i < scenes.size() ? i : -1;
    }

    /** Index of the selected port's scene, else of the first shown scene, or -1. */
    public int getSelectedSceneIndex() {
        int i = getSceneIndexAtPort(selection);
        if (i < 0 && !scenes.isEmpty()) {
            // With no selection or an empty selected port, the first shown scene is used, clamped
            // in case frameIndex lies past the end.
            i = Math.min(frameIndex, scenes.size() - 1);
        }
        return i;
    }

    /** Index of the primary (selected) port, or -1. */
    public int getPrimarySelectedIndex() {
        return selection;
    }

    /** The image shown as source of the header at port p (the image itself). */
    public Object getDicomSource(int p) {
        int i = getSceneIndexAtPort(p);
        if (i < 0) {
            // An empty port falls back to the nearest image, e.g. p 3, frameIndex 8 and 10 images
            // give image 9; with no images the result is null.
            i = Math.min(frameIndex + Math.max(p, 0), scenes.size() - 1);
        }
        XpImageScene s = getScene(i);
        return s == null ? null : s.getFrame();
    }

    public XpImage getImageAt(int i) {
        XpImageScene s = getScene(i);
        return s == null ? null : s.getFrame();
    }

    public XpImage[] getImages() {
        XpImage[] r = new XpImage[scenes.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = scenes.get(i).getFrame();
        }
        return r;
    }

    public void setImages(XpMedicalImage[] images) {
        setImages(images, false);
    }

    /** Replaces all images; shows from the first, selects port 0 unless told not to. */
    public void setImages(XpMedicalImage[] images, boolean skipComponentSelectionChangeFiring) {
        // The old scenes and their graphics are dropped.
        scenes.clear();
        if (images != null) {
            for (XpMedicalImage img : images) {
                scenes.add(new XpImageScene(img));
            }
        }
        // frameIndex is reset before sync, so the ports show from the first image, and port 0 is
        // selected only after it has its scene.
        frameIndex = 0;
        sync();
        if (!scenes.isEmpty()) {
            setPortSelection(0, 1, skipComponentSelectionChangeFiring);
        }
        // The old value is null, so the event always fires; the new value is the number of images.
        firePropertyChange("images", null, scenes.size());
    }

    /** Sets images from XjImage objects (null entries stay empty). */
    public void setImages(XjImage[] images) {
        XpMedicalImage[] m = new XpMedicalImage[images == null ? 0 : images.length];
        for (int i = 0; i < m.length; i++) {
            // Null entries become scenes without an image.
            m[i] = images[i] == null ? null : XjMedicalImage.createImage(images[i]);
        }
        setImages(m);
    }

    /** Adds an image at the end; returns its index. */
    public int addImage(XpMedicalImage image) {
        return addImage(image, scenes.size());
    }

    /** Inserts an image at index (kept within the list); returns the index used. */
    public int addImage(XpMedicalImage image, int index) {
        int i = Math.max(0, Math.min(index, scenes.size()));
        XpImageScene s = new XpImageScene(image);
        // A new scene copies the orientation of the scene at its place (the last when appending),
        // so flips and rotation match its neighbours.
        if (sharedRenderAttributes && !scenes.isEmpty()) {
            XpImageScene ref = scenes.get(Math.min(i, scenes.size() - 1));
            s.getImageRenderAttributes().setImageOrientation(ref.getImageRenderAttributes().getImageOrientation());
        }
        scenes.add(i, s);
        sync();
        return i;
    }

    /** Adds images at the end; returns the index of the first. */
    public int addImages(XpMedicalImage[] images) {
        return addImages(images, scenes.size());
    }

    public int addImages(XpMedicalImage[] images, int index) {
        if (images == null || images.length == 0) {
            // -1 when there is nothing to add.
            return -1;
        }
        int i = Math.max(0, Math.min(index, scenes.size()));
        for (int k = 0; k < images.length; k++) {
            scenes.add(i + k, new XpImageScene(images[k]));
        }
        sync();
        return i;
    }

    /** Removes image index; returns the index removed or -1. */
    public int removeImage(int index) {
        if (index < 0 || index >= scenes.size()) {
            return -1;
        }
        scenes.remove(index);
        // Keeps frameIndex inside the list; an empty list gives 0.
        if (frameIndex >= scenes.size()) {
            frameIndex = Math.max(0, scenes.size() - 1);
        }
        sync();
        return index;
    }

    /** Replaces image index, keeping its scene's render attributes. */
    public void replaceImage(XpMedicalImage image, int index) {
        XpImageScene old = getScene(index);
        if (old == null) {
            return;
        }
        XpImageScene s = new XpImageScene(image);
        s.takeDisplayFrom(old);
        scenes.set(index, s);
        sync();
    }

    /** Removes all images. */
    public void clear() {
        scenes.clear();
        frameIndex = 0;
        sync();
    }

    /** Puts the scenes of the current page into the ports. */
    public void sync() {
        for (int p = 0; p < ports.size(); p++) {
            int i = frameIndex + p;
            XpFrameVisualizer fv = ports.get(p);
            XpImageScene s = (i < scenes.size()) ? scenes.get(i) : null;
            // setFrameScene runs only when the port's scene changed, labelled with the scene
            // index; otherwise the port just refreshes it.
            if (fv.getScene() != s) {
                fv.setFrameScene(s, s == null ? null : Integer.toString(i));
            } else {
                fv.syncScene();
            }
        }
        // State-1 marks are rebuilt from the selected port; Math.max keeps a higher state the
        // scene already had.
        for (XpImageScene s : scenes) {
            if (s.getSelectedState() == 1) {
                s.setSelectedState(0);
            }
        }
        XpFrameVisualizer fv = getSelectedPort();
        if (fv != null && fv.getScene() != null) {
            fv.getScene().setSelectedState(Math.max(1, fv.getScene().getSelectedState()));
        }
        callRepaint();
        // Slice listeners are told after every sync.
        fireActiveSlice();
    }

    /** Shows the scenes again and lays them out. */
    public void layoutImages() {
        sync();
        doLayoutPorts();
    }

    public void refresh() {
        sync();
        repaint();
    }

    public void refreshContents() {
        for (XpFrameVisualizer fv : ports) {
            fv.refreshContents();
        }
        repaint();
    }

    /** Re-reads every shown scene's render attributes. */
    public void refreshImageRenderAttributes() {
        for (XpFrameVisualizer fv : ports) {
            fv.getMedicalImageVc().refreshImageRenderAttributes();
        }
        callRepaint();
    }

    // ---- frames and paging ----

    public XpImage getFrame() {
        int i = getSelectedSceneIndex();
        return getImageAt(i);
    }

    public XpImage getFrame(int index) {
        return getImageAt(index);
    }

    public int getNumFrames() {
        return scenes.size();
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /** Shows images from index on (kept within 0 .. number of images - 1) and fires "FrameIndex". */
    public void setFrameIndex(int index) {
        int old = frameIndex;
        // Clamped, e.g. 10 images and index 12 give 9; with no images min gives -1 and max lifts
        // it to 0.
        frameIndex = Math.max(0, Math.min(index, scenes.size() - 1));
        sync();
        if (old != frameIndex) {
            firePropertyChange("FrameIndex", old, frameIndex);
        }
    }

    /** The first image of the next page. */
    public void pageDown() {
        // Near the end the clamp can leave a partial page, e.g. frameIndex 8 of 10 with 4 ports
        // pages to 9.
        setFrameIndex(frameIndex + ports.size());
    }

    /** The first image of the previous page. */
    public void pageUp() {
        // Clamped at 0, e.g. frameIndex 2 with 4 ports goes to 0.
        setFrameIndex(frameIndex - ports.size());
    }

    public boolean getCine() {
        return false;
    }

    /** An operation combining several images (none here). */
    public XpImageOp getMultiImageOp() {
        return null;
    }

    // ---- render attributes ----

    public void setSharedRenderAttributes(boolean shared) {
        sharedRenderAttributes = shared;
    }

    public boolean isSharedRenderAttributes() {
        return sharedRenderAttributes;
    }

    /** The scenes a display change applies to: all when shared, else the selected ones. */
    protected List<XpImageScene> getTargetScenes() {
        // A new list on every call, so callers may change it.
        List<XpImageScene> l = new ArrayList<XpImageScene>();
        if (sharedRenderAttributes) {
            l.addAll(scenes);
            return l;
        }
        XpImageScene sel = getScene(getSelectedSceneIndex());
        for (XpImageScene s : scenes) {
            // Without sharing: the selected scene plus every scene carrying a selected state above
            // 0.
            if (s == sel || s.getSelectedState() > 0) {
                l.add(s);
            }
        }
        if (l.isEmpty() && sel != null) {
            l.add(sel);
        }
        return l;
    }

    /**
     * Attributes of the selected scene, else of the first shown; null when there are no images,
     * and the getters then give defaults.
     */
    protected XpImageRenderAttributes primary() {
        XpImageScene s = getScene(getSelectedSceneIndex());
        return s == null ? null : s.getImageRenderAttributes();
    }

    public XpImageRenderAttributes getImageRenderAttributes() {
        return primary();
    }

    /** Copies attr to the target scenes. */
    public void setImageRenderAttributes(XpImageRenderAttributes attr) {
        if (attr == null) {
            return;
        }
        for (XpImageScene s : getTargetScenes()) {
            s.setImageRenderAttributes(attr);
        }
        refreshImageRenderAttributes();
    }

    /** Every scene back to default window, zoom, pan and orientation. */
    public void resetIRA() {
        // Every scene, whether or not attributes are shared.
        for (XpImageScene s : scenes) {
            XpImageRenderAttributes a = s.getImageRenderAttributes();
            a.resetAffine();
            a.clearColorMap();
            a.setVideoInverted(false);
            XpImageScene.initWindow(a, s.getFrame());
        }
        refreshImageRenderAttributes();
    }

    /** Whether images are scaled to fill their ports (else zoom 1 is one pixel per image pixel). */
    public void setFitToViewport(boolean fit) {
        fitToViewport = fit;
        for (XpFrameVisualizer fv : ports) {
            fv.getMedicalImageVc().getImageVc().setFitToViewport(fit);
        }
        callRepaint();
    }

    public boolean getFitToViewport() {
        return fitToViewport;
    }

    public Object getInterpolationHint() {
        return interpolationHint;
    }

    public void setInterpolationHint(Object hint) {
        interpolationHint = hint;
        for (XpFrameVisualizer fv : ports) {
            fv.getMedicalImageVc().getImageVc().setInterpolationHint(hint);
        }
    }

    // ---- window / level ----

    public void setWinMinMax(double min, double max) {
        XpImageRenderAttributes p = primary();
        if (p == null) {
            return;
        }
        double[] w = limitWindow(min, max);
        min = w[0];
        max = w[1];
        // Old values come from the primary scene before the change, for the events.
        double oldMin = p.getWindowMin(), oldMax = p.getWindowMax();
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().setWindowMinMax(min, max);
        }
        refreshImageRenderAttributes();
        firePropertyChange("winMin", oldMin, min);
        firePropertyChange("winMax", oldMax, max);
    }

    public double getWinMin() {
        XpImageRenderAttributes p = primary();
        return p == null ? 0 : p.getWindowMin();
    }

    public void setWinMin(double min) {
        // Keeps the current maximum.
        setWinMinMax(min, getWinMax());
    }

    public double getWinMax() {
        XpImageRenderAttributes p = primary();
        return p == null ? 0 : p.getWindowMax();
    }

    public void setWinMax(double max) {
        setWinMinMax(getWinMin(), max);
    }

    /** Each target scene back to its image's default window. */
    public void resetWindowing() {
        XpImageRenderAttributes p = primary();
        double oldMin = p == null ? 0 : p.getWindowMin(), oldMax = p == null ? 0 : p.getWindowMax();
        for (XpImageScene s : getTargetScenes()) {
            if (s.getFrame() != null) {
                XpImageScene.initWindow(s.getImageRenderAttributes(), s.getFrame());
            }
        }
        refreshImageRenderAttributes();
        firePropertyChange("winMin", oldMin, getWinMin());
        firePropertyChange("winMax", oldMax, getWinMax());
    }

    public void setVideoInverted(boolean inverted) {
        boolean old = isVideoInverted();
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().setVideoInverted(inverted);
        }
        refreshImageRenderAttributes();
        firePropertyChange("videoInverted", old, inverted);
    }

    public boolean isVideoInverted() {
        XpImageRenderAttributes p = primary();
        return p != null && p.isVideoInverted();
    }

    public double[] getRange() {
        return rangeOf(getFrame());
    }

    // ---- pan / zoom / orientation ----

    public void setZoom(double zoom) {
        XpImageRenderAttributes p = primary();
        // A zoom of 0 or less is ignored and no event fires.
        if (p == null || zoom <= 0) {
            return;
        }
        double old = p.getZoom();
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().setZoom(zoom);
        }
        refreshImageRenderAttributes();
        firePropertyChange("zoom", old, zoom);
    }

    public double getZoom() {
        XpImageRenderAttributes p = primary();
        return p == null ? 1 : p.getZoom();
    }

    /** Rotation in degrees. */
    public void setRotate(double angle) {
        for (XpImageScene s : getTargetScenes()) {
            // Degrees become radians; every target scene gets the same absolute angle.
            s.getImageRenderAttributes().getImageOrientation().setAngle(Math.toRadians(angle));
        }
        refreshImageRenderAttributes();
    }

    public double getRotate() {
        XpImageRenderAttributes p = primary();
        return p == null ? 0 : Math.toDegrees(p.getImageOrientation().getAngle());
    }

    public void setPan(double x, double y) {
        XpImageRenderAttributes p = primary();
        if (p == null) {
            return;
        }
        // A copy of the old pan for the event, read before the change.
        java.awt.geom.Point2D old = new java.awt.geom.Point2D.Double(p.getPanX(), p.getPanY());
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().setPan(x, y);
        }
        refreshImageRenderAttributes();
        firePropertyChange("pan", old, new java.awt.geom.Point2D.Double(x, y));
    }

    public void setPanX(double x) {
        setPan(x, getPanY());
    }

    public double getPanX() {
        XpImageRenderAttributes p = primary();
        return p == null ? 0 : p.getPanX();
    }

    public void setPanY(double y) {
        setPan(getPanX(), y);
    }

    public double getPanY() {
        XpImageRenderAttributes p = primary();
        return p == null ? 0 : p.getPanY();
    }

    public void flipVertical() {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().getImageOrientation().flipVertical();
        }
        refreshImageRenderAttributes();
    }

    public void flipHorizontal() {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().getImageOrientation().flipHorizontal();
        }
        refreshImageRenderAttributes();
    }

    public void resetPanZoom() {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().resetAffine();
        }
        refreshImageRenderAttributes();
        // The old value is null, so the zoom event fires even when the zoom did not change.
        firePropertyChange("zoom", null, getZoom());
    }

    // ---- colour map, operations, clip ----

    public void setColorMap(int[] cmap) {
        java.awt.image.IndexColorModel cm = cmap == null ? null
                : new java.awt.image.IndexColorModel(8, cmap.length, cmap, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE);
        for (XpImageScene s : getTargetScenes()) {
            if (cm == null) {
                s.getImageRenderAttributes().clearColorMap();
            } else {
                s.getImageRenderAttributes().setColormap(cm);
            }
        }
        refreshImageRenderAttributes();
    }

    public int[] getColorMap() {
        XpImageRenderAttributes p = primary();
        if (p == null || p.getColormap() == null) {
            return null;
        }
        // A new array of packed RGB values; changes to it do not reach the colour map.
        int[] rgb = new int[p.getColormap().getMapSize()];
        p.getColormap().getRGBs(rgb);
        return rgb;
    }

    public void addImageOp(XpImageOp imageOp) {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().addImageOperation(imageOp);
        }
        refreshImageRenderAttributes();
    }

    public List getImageOps() {
        XpImageRenderAttributes p = primary();
        return p == null ? new ArrayList() : p.getImageOperations();
    }

    public void clearImageOps() {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().clearImageOperations();
        }
        refreshImageRenderAttributes();
    }

    public Shape getImageClip() {
        XpImageRenderAttributes p = primary();
        return p == null ? null : p.getImageClip();
    }

    public void setClipShape(Shape clip) {
        for (XpImageScene s : getTargetScenes()) {
            s.getImageRenderAttributes().setClipShape(clip);
        }
        refreshImageRenderAttributes();
    }

    public Shape getClipShape() {
        XpImageRenderAttributes p = primary();
        return p == null ? null : p.getClipShape();
    }

    // ---- fusion ----

    /**
     * Lays images[i] over image i as a fused layer (window from the layer image's defaults);
     * returns the layer number (1 the first layer over the base image).
     */
    public int addImageLayer(XjImage[] images) {
        if (images == null) {
            return -1;
        }
        // Images beyond the last scene are ignored and null entries skipped.
        int n = Math.min(images.length, scenes.size());
        int layer = -1;
        for (int i = 0; i < n; i++) {
            if (images[i] == null) {
                continue;
            }
            XpImageLayer il = new XpImageLayer(XjMedicalImage.createImage(images[i]));
            il.resetWindowing();
            scenes.get(i).addImageLayer(il);
            // The result is the layer count of the last image that got a layer; -1 when none did.
            layer = scenes.get(i).getImageLayers().size();
        }
        sync();
        return layer;
    }

    /** Removes layer number layer (1 first) from every image; returns the layers left, or -1. */
    public int removeImageLayer(int layer) {
        int left = -1;
        for (XpImageScene s : scenes) {
            List l = s.getImageLayers();
            if (layer >= 1 && layer <= l.size()) {
                // Layer numbers start at 1, the list at 0.
                XpImageLayer il = (XpImageLayer) l.remove(layer - 1);
                il.dispose();
                // The count left on the last image that had the layer; -1 when none had it.
                left = l.size();
            }
        }
        refreshImageRenderAttributes();
        return left;
    }

    /** The layer (0 base image) that window and colour changes apply to. */
    public void selectImageLayer(int layer) {
        for (XpFrameVisualizer fv : ports) {
            fv.getMedicalImageVc().getImageVc().getRenderer().selectImageLayer(layer);
        }
    }

    public int getImageLayer() {
        // Read from port 0, since every port is given the same layer.
        return ports.isEmpty() ? 0 : ports.get(0).getMedicalImageVc().getImageVc().getRenderer().getImageLayer();
    }

    /** Layers of the selected image, the base image included. */
    public int getNumImageLayers() {
        XpImageScene s = getScene(getSelectedSceneIndex());
        // The +1 counts the base image.
        return s == null ? 0 : s.getImageLayers().size() + 1;
    }

    /** Blend used until another is set: each pixel is the mean of the base image and its layers. */
    private static final XjFusionPixelCombiner EVEN_BLEND = new XjFusionPixelCombiner() {
        public void blendRGB(int[][] layers, int width, int height, int[] output) {
            // Stops at the output length too, so a short output array cannot overflow.
            for (int p = 0; p < width * height && p < output.length; p++) {
                int r = 0, g = 0, b = 0, k = 0;
                for (int[] l : layers) {
                    // Null or short layers drop out for this pixel, and the mean is taken over
                    // those present.
                    if (l != null && p < l.length) {
                        r += (l[p] >> 16) & 255;
                        g += (l[p] >> 8) & 255;
                        b += l[p] & 255;
                        k++;
                    }
                }
                // Input alpha is ignored and the result is opaque, e.g. 0xff0000 and 0x0000ff give
                // 0xff7f007f.
                output[p] = (k == 0) ? 0 : 0xff000000 | (r / k) << 16 | (g / k) << 8 | (b / k);
            }
        }
    };

    public void setPixelCombiner(XjFusionPixelCombiner combiner) {
        pixelCombiner = combiner;
        for (XpFrameVisualizer fv : ports) {
            fv.getMedicalImageVc().getImageVc().getRenderer().setPixelCombiner(combiner);
        }
        callRepaint();
    }

    public XjFusionPixelCombiner getPixelCombiner() {
        return pixelCombiner;
    }

    /** Modality (0008,0060) of the selected image, or null. */
    public String getModality() {
        return modalityOf(getFrame());
    }

    // ---- graphics (on the selected port) ----

    public void add(RoiActor ra) {
        // Without a selection the graphic goes to port 0.
        XpFrameVisualizer fv = getSelectedPort() != null ? getSelectedPort() : getPort(0);
        if (fv != null) {
            fv.add(ra);
        }
    }

    public boolean remove(RoiActor ra) {
        for (XpFrameVisualizer fv : ports) {
            // The port showing the graphic is tried first, then scenes that are not shown.
            if (fv.getRois().contains(ra)) {
                return fv.remove(ra);
            }
        }
        for (XpImageScene s : scenes) {
            if (s.remove(ra)) {
                return true;
            }
        }
        return false;
    }

    public List getRois() {
        XpFrameVisualizer fv = getSelectedPort();
        return fv == null ? new ArrayList() : fv.getRois();
    }

    public RoiActor getRoi() {
        XpFrameVisualizer fv = getSelectedPort();
        return fv == null ? null : fv.getRoi();
    }

    public void add(XpUserAnnotationModel m) {
        XpFrameVisualizer fv = getSelectedPort() != null ? getSelectedPort() : getPort(0);
        if (fv != null) {
            fv.add(m);
        }
    }

    public boolean remove(XpUserAnnotationModel m) {
        for (XpFrameVisualizer fv : ports) {
            if (fv.getUserAnnos().contains(m)) {
                return fv.remove(m);
            }
        }
        for (XpImageScene s : scenes) {
            if (s.remove(m)) {
                return true;
            }
        }
        return false;
    }

    public List getUserAnnos() {
        XpFrameVisualizer fv = getSelectedPort();
        return fv == null ? new ArrayList() : fv.getUserAnnos();
    }

    /** Removes all ROIs and user annotations of all images. */
    public void clearGraphics() {
        for (XpImageScene s : scenes) {
            // Iterates over a copy, since removal changes the scene's list; each event carries the
            // scene as propagation id.
            for (Object o : new ArrayList(s.getRois())) {
                s.remove((RoiActor) o);
                firePropertyChange("ROI_REMOVED", null, o, s);
            }
            for (Object o : new ArrayList(s.getUserAnnos())) {
                s.remove((XpUserAnnotationModel) o);
                firePropertyChange("USERANNO_REMOVED", null, o, s);
            }
        }
        // Ports drop the removed graphics on sync.
        sync();
    }

    /** Attaches a graphic creator to every port (null detaches). */
    public void setComponentCreator(ComponentCreator cc) {
        // Remembered, so ports created later get the creator too.
        componentCreator = cc;
        for (XpFrameVisualizer fv : ports) {
            fv.setComponentCreator(cc);
        }
    }

    // ---- annotation ----

    public void setAnnotationGenerator(Class gen, Properties args) {
        // Remembered for ports created later.
        annotationGeneratorClass = gen;
        annotationProperties = args;
        for (XpFrameVisualizer fv : ports) {
            fv.setAnnotationGenerator(gen, args);
        }
    }

    public XpAnnotationGenerator getAnnotationGenerator() {
        // Read from port 0, since every port gets the same generator.
        return ports.isEmpty() ? null : ports.get(0).getAnnotationGenerator();
    }

    private XpFrameVisualizer annotationPort() {
        XpFrameVisualizer fv = getSelectedPort();
        return fv != null ? fv : getPort(0);
    }

    public String[] getAnnotationGroups() {
        return annotationPort().getAnnotationGroups();
    }

    public String[] getAnnotationItems() {
        return annotationPort().getAnnotationItems();
    }

    public String[] getAnnotationItems(String group) {
        return annotationPort().getAnnotationItems(group);
    }

    public void setAnnotationGroup(String group, boolean on) {
        // Only switching a group on is remembered for new ports; switching off reaches the
        // existing ports only.
        if (on) {
            annotationGroup = group;
        }
        for (XpFrameVisualizer fv : ports) {
            fv.setAnnotationGroup(group, on);
        }
    }

    public String getAnnotationGroup() {
        return annotationPort().getAnnotationGroup();
    }

    public void setAnnotationItems(String[] items, boolean on) {
        // Not remembered, so ports added later by setRowCol start without these item settings.
        for (XpFrameVisualizer fv : ports) {
            fv.setAnnotationItems(items, on);
        }
    }

    public boolean queryAnnotationItem(String item) {
        return annotationPort().queryAnnotationItem(item);
    }

    public Map<String, Boolean> getAnnotationItemStates() {
        return annotationPort().getAnnotationItemStates();
    }

    public void setAnnotationColor(Color color) {
        annotationColor = color;
        for (XpFrameVisualizer fv : ports) {
            fv.setAnnotationColor(color);
        }
    }

    public Color getAnnotationColor() {
        return annotationPort().getAnnotationColor();
    }

    public void setAnnotationVisible(boolean enable) {
        annotationVisible = enable;
        for (XpFrameVisualizer fv : ports) {
            fv.setAnnotationVisible(enable);
        }
    }

    public boolean isAnnotationVisible() {
        return annotationVisible;
    }

    public void setActiveAnnotationListener(String key, MouseInputListener listener, String toolTip) {
        // Every call appends; a key set twice is kept twice and replayed in order to new ports.
        activeAnnotations.add(new Object[] { key, listener, toolTip });
        for (XpFrameVisualizer fv : ports) {
            fv.setActiveAnnotationListener(key, listener, toolTip);
        }
    }

    public void clearActiveAnnotationListeners() {
        activeAnnotations.clear();
        for (XpFrameVisualizer fv : ports) {
            fv.clearActiveAnnotationListeners();
        }
    }

    public void dispose() {
        for (int i = 0; i < ports.size(); i++) {
            // Each port is detached before it is disposed, as in buildPorts.
            detachPort(ports.get(i), portSelectors.get(i));
            ports.get(i).dispose();
        }
        super.dispose();
    }

    /** A port of the same grid showing copies of the scenes. */
    public Object clone() {
        XpCompositePort cp = (XpCompositePort) super.clone();
        // Each scene is cloned, so display changes on the copy do not reach this port; frameIndex
        // is set before sync so the copy shows the same page.
        cp.setRowCol(rows, cols);
        for (XpImageScene s : scenes) {
            cp.scenes.add((XpImageScene) s.clone());
        }
        cp.frameIndex = frameIndex;
        cp.sync();
        return cp;
    }
}
