/*
 * Shows a volume through one of several named view-type actors; the slice and 3D actors set the
 * port's render style and orientation, and every actor supplies the ViewCalculator used for
 * paging. setSupportedViewTypes builds the actors, setViewType attaches one and installs its mouse
 * controller, and setVolumeModel resets the current actor when a different volume arrives. Paging
 * goes through the current actor's calculator: plane stepping for slice types, a stored rotation
 * index for the 3D type. Two overlays sit on the picture, the 3D cursor and a text layer that at
 * each paint feeds window, zoom, view type and slab thickness into an annotation model rebuilt per
 * volume. A single-shot timer re-renders once per burst of changes from a dynamic volume, and
 * clone and print copy the port's state into an unlinked port.
 */
package com.ge.med.cse.cvf.j3d;

import com.ge.med.cse.cvf.annotation.XpCVAnnotation;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.idc.XpSelection;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.j3d.vav.VavBatchPreviewViewType;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.Selectable;
import com.ge.med.idc.XjChangeListener;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpAnnotationVc;
import com.ge.med.terra.jami.XpImage2DVc;
import com.ge.med.terra.jami.annotation.XpAnnotationModel;
import com.ge.med.terra.jami.j3d.Cursor3DModel;
import com.ge.med.terra.jami.j3d.Cursor3DVc;
import com.ge.med.terra.jami.j3d.J3DVolumeModel;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The 3D port of the volume screens. It shows its volume as one of its supported view types
 * (AXIAL, CORONAL, SAGITTAL, OBLIQUE, 3D, 2D, Batch_Preview), chosen by name; the view type sets
 * the camera, the mouse controller and the paging frames. It carries a 3D cursor, which the linked
 * cursor director shares between ports, and refreshes while a dynamic volume is still filling.
 * Its text annotation (J3DApStyle over the volume's header) follows the annotation level; the
 * screen selects it by a click on the picture and frames it while selected.
 */
public class J3DViewport extends T3DViewport implements ViewTypeCapable, XjVolumeCapable, FramePositioningCapable,
        Selectable, XpSelection, Printable {

    private static final Logger logger = Logger.getLogger(J3DViewport.class.getName());

    /**
     * The canonical names of the actors built from the last setSupportedViewTypes call, in the
     * order given; unknown names are left out.
     */
    private String[] supportedViewTypes = new String[0];
    /**
     * Actors keyed by canonical name; lookups go through getViewType, which matches names ignoring
     * case and surrounding spaces.
     */
    private final Map<String, ViewTypeActor> viewTypes = new LinkedHashMap<String, ViewTypeActor>();
    /**
     * Name of the current view type, null until setViewType succeeds.
     */
    private String viewType = null;
    private boolean viewTypeLocked = false;
    /**
     * Capables answered by this port ahead of those of the base class.
     */
    private final Map<String, Capable> capables = new HashMap<String, Capable>();

    private final Cursor3DVc cursorVc;
    /**
     * The model last given to setVolumeModel, kept so the change listener can be taken off its
     * volume when the model is replaced.
     */
    private XjVolumeModel shownModel = null;

    /** Renders again while slices of a dynamic volume arrive, 200 ms after the first new one. */
    private final Timer growRefresh = new Timer(200, new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // Runs once per start: the constructor turns off repeats, and volumeListener starts it
            // only when it is not already running, so a burst of slice events within 200 ms gives
            // a single refresh.
            refreshContents();
        }
    });

    private final XjChangeListener volumeListener = new XjChangeListener() {
        public void stateChanged(EventObject e) {
            if (!growRefresh.isRunning()) {
                growRefresh.start();
            }
        }
    };

    public J3DViewport() {
        super();
        // Field initializers, the timer and the text layer included, have run before this body, so
        // both can be used here.
        growRefresh.setRepeats(false);
        cursorVc = new Cursor3DVc(new Cursor3DModel(), getT3DComponent());
        // Adding at index 0 puts an overlay on top in Swing's z-order; the text layer is added
        // last, so it lies above the cursor.
        getT3DComponent().add(cursorVc, 0);
        getT3DComponent().add(annotationVc, 0);
    }

    // --- view types

    /** The view type actor of a name, made on first use; null for names that are not known. */
    protected ViewTypeActor createViewType(String name) {
        // Names are trimmed and matched ignoring case, and each call makes a new actor; the 2D
        // type looks from the same side as axial.
        String n = name.trim();
        if (VIEW_TYPE_AXIAL.equalsIgnoreCase(n)) {
            return new SliceViewType(VIEW_TYPE_AXIAL, "I");
        } else if (VIEW_TYPE_CORONAL.equalsIgnoreCase(n)) {
            return new SliceViewType(VIEW_TYPE_CORONAL, "A");
        } else if (VIEW_TYPE_SAGITTAL.equalsIgnoreCase(n)) {
            return new SliceViewType(VIEW_TYPE_SAGITTAL, "L");
        } else if (VIEW_TYPE_2D.equalsIgnoreCase(n)) {
            return new SliceViewType(VIEW_TYPE_2D, "I");
        } else if (VIEW_TYPE_OBLIQUE.equalsIgnoreCase(n)) {
            return new ObliqueViewType();
        } else if (VIEW_TYPE_3D.equalsIgnoreCase(n)) {
            return new Volume3DViewType();
        } else if (VIEW_TYPE_BATCH_PREVIEW.equalsIgnoreCase(n)) {
            return new VavBatchPreviewViewType();
        }
        return null;
    }

    public void setSupportedViewTypes(String[] types) {
        // The actors are rebuilt from scratch; the current view type name is kept, so after this
        // call getViewType(viewType) finds the new actor of that name, if it is still supported.
        viewTypes.clear();
        java.util.List<String> names = new java.util.ArrayList<String>();
        if (types != null) {
            for (int i = 0; i < types.length; i++) {
                ViewTypeActor a = createViewType(types[i]);
                if (a != null) {
                    viewTypes.put(a.getName(), a);
                    names.add(a.getName());
                } else {
                    logger.log(Level.INFO, "Unknown view type " + types[i]);
                }
            }
        }
        supportedViewTypes = names.toArray(new String[names.size()]);
    }

    public String[] getSupportedViewTypes() {
        // A copy, so callers cannot change the port's list.
        return supportedViewTypes.clone();
    }

    /**
     * Switches to the named view type: it must be supported (Batch_Preview is added when asked
     * for) and the port not locked in another type. The camera is set by the type; the old type's
     * name is the old value of the "viewType" event.
     */
    public void setViewType(String name) {
        if (name == null) {
            return;
        }
        ViewTypeActor actor = getViewType(name);
        // Batch_Preview is created on demand and put in the actor map, but not added to the
        // supported names.
        if (actor == null && VIEW_TYPE_BATCH_PREVIEW.equalsIgnoreCase(name.trim())) {
            actor = createViewType(name);
            viewTypes.put(actor.getName(), actor);
        }
        if (actor == null) {
            logger.log(Level.INFO, "View type " + name + " is not supported by this port");
            return;
        }
        // A locked port ignores a switch to another type; with no current type, or to the same
        // type, the call goes on.
        if (viewTypeLocked && viewType != null && !viewType.equals(actor.getName())) {
            return;
        }
        String old = viewType;
        viewType = actor.getName();
        if (actor instanceof AbstractViewType) {
            AbstractViewType avt = (AbstractViewType) actor;
            setMouseController(avt.mouseController);
            // An actor already attached to this port is re-synced, its field of view reset and the
            // picture refreshed; any other actor is attached with setPort.
            if (avt.t3dport == this) {
                avt.syncPort();
                avt.resetDFOV();
                avt.refreshPort();
            } else {
                avt.setPort(this);
            }
        } else {
            actor.setPort(this);
        }
        // Property change support skips the event when the old and new names are equal.
        firePropertyChange(VIEW_TYPE_PROPERTY, old, viewType);
    }

    public String getViewType() {
        return viewType;
    }

    public ViewTypeActor getViewType(String name) {
        if (name == null) {
            return null;
        }
        for (Map.Entry<String, ViewTypeActor> e : viewTypes.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name.trim())) {
                return e.getValue();
            }
        }
        return null;
    }

    public void lockViewType(boolean lock) {
        boolean old = viewTypeLocked;
        viewTypeLocked = lock;
        // The boolean event is skipped when the lock state does not change.
        firePropertyChange(VIEW_LOCKED_PROPERTY, old, lock);
    }

    public boolean isViewTypeLocked() {
        return viewTypeLocked;
    }

    /** The frames of the current view type, or null without one. */
    public ViewCalculator getViewCalculator() {
        ViewTypeActor a = getViewType(viewType);
        // Slice actors build a new calculator at each call, read from the port's current camera,
        // while the 3D actor always returns its one rotation calculator.
        return (a != null) ? a.getViewCalculator() : null;
    }

    // --- paging (FramePositioningCapable)

    public int getNumFrames() {
        ViewCalculator vc = getViewCalculator();
        // Without a volume there are no frames, whatever the view type.
        return (vc != null && getVolume() != null) ? vc.getNumFrames() : 0;
    }

    public int getFrameIndex() {
        ViewCalculator vc = getViewCalculator();
        // A paging calculator derives the index from the camera's depth in the volume; the
        // rotation calculator returns the index it stores; any other calculator gives 0.
        if (vc instanceof J3DDefaultPagingViewCalculator) {
            return ((J3DDefaultPagingViewCalculator) vc).getFrameIndex();
        }
        if (vc instanceof RotationViewCalculator) {
            return ((RotationViewCalculator) vc).getFrameIndex();
        }
        return 0;
    }

    /** Moves the camera to frame index of the current view type, clamped to the frames. */
    public void setFrameIndex(int index) {
        ViewCalculator vc = getViewCalculator();
        if (vc == null || getVolume() == null) {
            return;
        }
        // The requested index is clamped to the frames: with 36 frames, 40 becomes 35 and -3
        // becomes 0.
        int n = vc.getNumFrames();
        if (n <= 0) {
            return;
        }
        // Read before the camera moves, so the event carries the frame left.
        int old = getFrameIndex();
        int i = Math.max(0, Math.min(n - 1, index));
        double[] eye = new double[3], look = new double[3], up = new double[3];
        // For the rotation calculator the view is computed before its stored index is updated,
        // because getView compares the new index against the previous one to decide whether to
        // take the current camera as its base.
        vc.getView(i, eye, look, up);
        if (vc instanceof RotationViewCalculator) {
            ((RotationViewCalculator) vc).setFrameIndex(i);
        }
        setCamera(eye, look, up);
        firePropertyChange("frameIndex", old, i);
    }

    // --- volume

    public void setVolumeModel(XjVolumeModel vm) {
        // The listener is taken off the old dynamic volume before the model is replaced, so slices
        // of a volume no longer shown cause no refresh.
        XjVolumeInfo oldVol = (shownModel != null) ? shownModel.getVolume() : null;
        if (oldVol instanceof DynamicVolume) {
            ((DynamicVolume) oldVol).removeChangeListener(volumeListener);
        }
        shownModel = vm;
        // True for a different volume or for clearing; a new model around the same volume object
        // keeps the annotation and the view type's camera.
        boolean first = (oldVol == null) || vm == null || oldVol != vm.getVolume();
        super.setVolumeModel(vm);
        if (first) {
            // A new annotation model per volume, with the remembered group applied to it again.
            annotation = (vm == null) ? null : new XpCVAnnotation(getDicomSource(), new J3DApStyle());
            if (annotation != null && annotationGroup != null) {
                annotation.setAnnotationGroup(annotationGroup, true);
            }
        }
        if (vm != null && vm.getVolume() instanceof DynamicVolume) {
            ((DynamicVolume) vm.getVolume()).addChangeListener(volumeListener);
        }
        // For a different volume the current actor is attached or re-synced and then reset, so the
        // camera fits the new volume.
        if (vm != null && first) {
            ViewTypeActor a = getViewType(viewType);
            if (a instanceof AbstractViewType) {
                AbstractViewType avt = (AbstractViewType) a;
                if (avt.t3dport != this) {
                    avt.setPort(this);
                } else {
                    avt.syncPort();
                }
                avt.reset();
            }
        }
    }

    /** Shows a volume in a model of its own; null clears the port. */
    public void setVolume(XjVolumeInfo vol) {
        // Each call wraps the volume in a new model; the same volume passed again does not reset
        // the view.
        setVolumeModel((vol == null) ? null : new J3DVolumeModel(vol));
    }

    public void dispose() {
        // Stopping the timer keeps a pending refresh from running on a disposed port.
        growRefresh.stop();
        XjVolumeInfo vol = getVolume();
        if (vol instanceof DynamicVolume) {
            ((DynamicVolume) vol).removeChangeListener(volumeListener);
        }
        super.dispose();
    }

    // --- cursor and annotation

    public Cursor3DVc getCursorVc() {
        return cursorVc;
    }

    /** The annotation layer among the picture's overlays, or null. */
    public XpAnnotationVc getAnnotationVc() {
        // Scans the overlays and returns the first annotation layer, which is the port's own text
        // layer unless another one was added in front.
        Component[] comps = getT3DComponent().getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof XpAnnotationVc) {
                return (XpAnnotationVc) comps[i];
            }
        }
        return null;
    }

    /**
     * The annotation model of the shown volume, replaced by setVolumeModel for each new volume and
     * null while no volume is shown.
     */
    private XpAnnotationModel annotation = null;
    /**
     * The last group switched on, applied to each annotation model made later.
     */
    private String annotationGroup = null;

    /** The text layer: the model of the volume with the port's window, zoom, view type and slab. */
    private final XpAnnotationVc annotationVc = new XpAnnotationVc(null) {
        public XpAnnotationModel getAnnotationModel() {
            // Without a volume the layer has no model, so nothing is painted.
            return (getVolume() != null) ? annotation : null;
        }

        public XpImage2DVc getImage2DVc() {
            return getT3DComponent();
        }

        public com.ge.med.terra.jami.render.XpImageRenderAttributes getImageRenderAttributes() {
            return J3DViewport.this.getImageRenderAttributes();
        }

        /** The mouse goes to the picture and its controllers. */
        public boolean contains(int x, int y) {
            // Returning false lets every mouse event reach the picture below instead of this
            // overlay.
            return false;
        }

        // The run-time values are set in the model just before each paint, so the text always
        // matches the current window, zoom, view type and slab.
        protected void paintComponent(Graphics g) {
            XpAnnotationModel am = getAnnotationModel();
            if (!isAnnotationVisible() || am == null) {
                return;
            }
            double[] ulc = new double[3], xs = new double[3], ys = new double[3], zs = new double[3];
            getWorldBounds(ulc, xs, ys, zs);
            double dfov = J3DGeomUtils.getDefaultDFOV(ulc, xs, ys, zs, getLookPoint(null), getUp(null), getEyePoint(null));
            double[] clip = getViewClip(null);
            // Width is max minus min and level the midpoint: with a window of -160 to 240 the
            // width is 400 and the level 40.
            am.setProperty("windowWidth", (int) Math.round(getWinMax() - getWinMin()));
            am.setProperty("windowLevel", (int) Math.round((getWinMax() + getWinMin()) / 2));
            // With a default field of view of 400 mm and a view height of 200 mm the zoom factor
            // is 2.0.
            am.setProperty("zoomFactor", dfov / getViewHeight());
            am.setProperty("viewType", (getViewType() != null) ? getViewType() : "");
            // The slab shown is the larger of the clip depth and the smallest slice thickness; a
            // clip of -2.5 to 2.5 with 1.25 mm slices gives "Thk: 5.0 mm", and String.format uses
            // the default locale for the decimal sign.
            double thk = Math.max(Math.abs(clip[1] - clip[0]),
                    J3DGeomUtils.getMinSliceThickness(getVolume(), getLookPoint(null), getEyePoint(null),
                            getViewType(getViewType()) != null && getViewType(getViewType()).isObliqueControllable()));
            // The 3D view shows no thickness text.
            am.setProperty("thickness", VIEW_TYPE_3D.equals(getViewType()) ? "" : String.format("Thk: %.1f mm", thk));
            // A copy of the graphics takes the text antialiasing hint and is disposed, so the hint
            // does not reach other painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            am.paint(g2, getWidth(), getHeight(), getForeground());
            g2.dispose();
        }
    };

    public String[] getAnnotationGroups() {
        // Without an annotation model the item and group queries answer empty.
        return (annotation != null) ? annotation.getAnnotationGroups() : new String[0];
    }

    public String[] getAnnotationItems() {
        return (annotation != null) ? annotation.getAnnotationItems() : new String[0];
    }

    public String[] getAnnotationItems(String group) {
        return (annotation != null) ? annotation.getAnnotationItems(group) : new String[0];
    }

    /** The group shown (kept for the volumes to come). */
    public void setAnnotationGroup(String group, boolean on) {
        // Only switching a group on is remembered; switching it off still reaches the current
        // model but keeps the remembered group.
        if (on) {
            annotationGroup = group;
        }
        if (annotation != null) {
            annotation.setAnnotationGroup(group, on);
        }
        annotationVc.repaint();
    }

    public String getAnnotationGroup() {
        // Before any volume the remembered group is answered.
        return (annotation != null) ? annotation.getAnnotationGroup() : annotationGroup;
    }

    public void setAnnotationItems(String[] items, boolean on) {
        if (annotation != null) {
            annotation.setAnnotationItems(items, on);
        }
        annotationVc.repaint();
    }

    public boolean queryAnnotationItem(String item) {
        return annotation != null && annotation.queryAnnotationItem(item);
    }

    public Map<String, Boolean> getAnnotationItemStates() {
        return (annotation != null) ? annotation.getAnnotationItemStates() : new HashMap<String, Boolean>();
    }

    public void setAnnotationColor(Color color) {
        annotationVc.setForeground(color);
    }

    public Color getAnnotationColor() {
        return annotationVc.getForeground();
    }

    public void setAnnotationVisible(boolean enable) {
        annotationVc.setAnnotationVisible(enable);
    }

    public boolean isAnnotationVisible() {
        return annotationVc.isAnnotationVisible();
    }

    // --- selection (Selectable, XpSelection)

    private boolean selected = false;
    private XpSelection.SelectionListener selectionListener = null;

    public void setSelected(boolean b) {
        boolean old = selected;
        selected = b;
        if (old != b) {
            // The event's name tells the new state, and nothing fires when the state does not
            // change.
            firePropertyChange(b ? "COMPONENT_SELECTED" : "COMPONENT_UNSELECTED", old, b);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    /** Clicks on the picture reach the listener, with this port as its target; null detaches. */
    public void setSelectionListener(XpSelection.SelectionListener l) {
        // The previous listener is detached from the picture and loses its target before the new
        // one is attached.
        if (selectionListener != null) {
            getT3DComponent().removeMouseListener(selectionListener);
            selectionListener.setTarget(null);
        }
        selectionListener = l;
        if (l != null) {
            l.setTarget(this);
            getT3DComponent().addMouseListener(l);
        }
    }

    // --- capables

    /** Registers a capable the port answers for the given interface name. */
    public void setCapable(String capableIFName, Capable cap) {
        if (cap == null) {
            // A null capable removes the entry, so the base class answers for that name again.
            capables.remove(capableIFName);
        } else {
            capables.put(capableIFName, cap);
        }
    }

    public Capable getCapable(String capableIFName) {
        Capable c = capables.get(capableIFName);
        return (c != null) ? c : super.getCapable(capableIFName);
    }

    /**
     * A port showing the same volume (and fused layer) the same way: view types, camera, style,
     * clip, window, inversion, size, cursor and annotation. It is not linked to anything.
     */
    public Object clone() {
        // A new port is built rather than using Object cloning, so it gets its own timer,
        // overlays, cursor model and actors.
        J3DViewport vp = new J3DViewport();
        vp.setSize(getSize());
        vp.setPreferredSize(getPreferredSize());
        vp.setSupportedViewTypes(getSupportedViewTypes());
        for (Map.Entry<String, Capable> e : capables.entrySet()) {
            vp.setCapable(e.getKey(), e.getValue());
        }
        vp.putClientProperty("APP_IDENTIFIER", getClientProperty("APP_IDENTIFIER"));
        // The volume model is set while the copy has no view type, so no actor is reset here; the
        // copy shares the same model object.
        vp.setVolumeModel(getVolumeModel());
        vp.reformatter.setLayerVolumeModel(reformatter.getLayerVolumeModel());
        // The type name is set directly, without setViewType's lock check or event, and the copy's
        // own actor is attached to it.
        vp.viewType = viewType;
        ViewTypeActor a = vp.getViewType(viewType);
        if (a != null) {
            a.setPort(vp);
        }
        vp.setRenderStyle(getRenderStyle());
        vp.setViewClip(getViewClip(null));
        // The camera and view are copied after the actor is attached, so they replace whatever
        // attaching set.
        vp.setCamera(getEyePoint(null), getLookPoint(null), getUp(null));
        vp.setViewHeight(getViewHeight());
        vp.setWinMinMax(getWinMin(), getWinMax());
        vp.setVideoInverted(isVideoInverted());
        vp.viewTypeLocked = viewTypeLocked;
        // The cursor point is copied into the copy's own model; the copy is not in any cursor
        // link.
        vp.getCursorVc().getCursorModel().setPoint(cursorVc.getCursorModel().getPoint(null));
        vp.getCursorVc().setVisible(cursorVc.isVisible());
        vp.setAnnotationVisible(isAnnotationVisible());
        if (annotationGroup != null) {
            vp.setAnnotationGroup(annotationGroup, true);
        }
        return vp;
    }

    /**
     * Films a copy of the port as shown (the film actions take a Printable port), so the port on
     * the screen keeps its size.
     */
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        // The copy is disposed in the finally block, so its timer and volume listener are released
        // even when printing throws.
        J3DViewport vp = (J3DViewport) clone();
        try {
            return CvUtils.getDicomPrintable(vp).print(g, pf, page);
        } finally {
            vp.dispose();
        }
    }

    // --- view types

    /** Views perpendicular to a patient axis, paged through the volume. */
    public static class SliceViewType extends AbstractViewType {
        private final String name;
        private final String orientation;

        /**
         * @param name the view type's name
         * @param orientation the side looked from: I (axial), A (coronal), L (sagittal)
         */
        public SliceViewType(String name, String orientation) {
            this.name = name;
            this.orientation = orientation;
        }

        public String getName() {
            return name;
        }

        protected void syncPort() {
            if (t3dport == null) {
                return;
            }
            String style = t3dport.getRenderStyle();
            // Full-body render styles are switched to REFORMAT; any other style is kept.
            if (style != null && style.startsWith("FULLBODY")) {
                t3dport.setRenderStyle("REFORMAT");
            }
            setViewOrientation(t3dport, orientation, getCursorLocation());
        }

        public ViewCalculator getViewCalculator() {
            // The paging spacing is the smallest slice thickness along the view direction, not the
            // smallest voxel side.
            return new J3DDefaultPagingViewCalculator(t3dport, (t3dport != null) ? t3dport.getVolume() : null,
                    false);
        }

        public String[] getSubViewTypes() {
            return new String[0];
        }

        public ViewTypeActor getViewType(String viewType) {
            return null;
        }
    }

    /** A plane at any angle, set by the oblique controllers or the trackball. */
    public static class ObliqueViewType extends SliceViewType {
        public ObliqueViewType() {
            // An oblique view starts looking from the axial side.
            super(VIEW_TYPE_OBLIQUE, "I");
        }

        public boolean isObliqueControllable() {
            return true;
        }

        public ViewCalculator getViewCalculator() {
            // Oblique paging takes its spacing from the smallest voxel side, since the plane may
            // lie at any angle.
            return new J3DDefaultPagingViewCalculator(t3dport, (t3dport != null) ? t3dport.getVolume() : null,
                    true);
        }
    }

    /** The whole volume projected (full-body MIP), turned with the trackball cube. */
    public static class Volume3DViewType extends AbstractViewType {
        /**
         * One calculator per actor, so the rotation index and base camera persist between calls.
         */
        private final RotationViewCalculator calculator = new RotationViewCalculator(this);

        public String getName() {
            return VIEW_TYPE_3D;
        }

        public boolean isObliqueControllable() {
            return true;
        }

        public boolean is3DViewType() {
            return true;
        }

        public boolean isViewLinkable() {
            return false;
        }

        protected void syncPort() {
            if (t3dport == null) {
                return;
            }
            String style = t3dport.getRenderStyle();
            // Any full-body style is kept; other styles become FULLBODY_MIP.
            if (style == null || !style.startsWith("FULLBODY")) {
                t3dport.setRenderStyle("FULLBODY_MIP");
            }
            setViewOrientation(t3dport, "A", null);
            showTrackBall();
        }

        /**
         * Package access for the rotation calculator, which reads the camera of the port this
         * actor is attached to.
         */
        T3DViewport getPort() {
            return t3dport;
        }

        public ViewCalculator getViewCalculator() {
            return calculator;
        }

        public String[] getSubViewTypes() {
            return new String[0];
        }

        public ViewTypeActor getViewType(String viewType) {
            return null;
        }
    }

    /**
     * Frames turning about the up vector through the look point, 10 degrees apart, starting from
     * the camera when the first frame was asked for.
     */
    static class RotationViewCalculator implements ViewCalculator {
        /**
         * 36 frames make a full turn, 10 degrees apart.
         */
        private static final int FRAMES = 36;
        private final Volume3DViewType owner;
        private int index = 0;
        /**
         * The camera the turn starts from, taken when frame 0 is first computed.
         */
        private double[] baseEye = null, baseLook = null, baseUp = null;

        RotationViewCalculator(Volume3DViewType owner) {
            this.owner = owner;
        }

        public int getNumFrames() {
            return FRAMES;
        }

        int getFrameIndex() {
            return index;
        }

        void setFrameIndex(int i) {
            index = i;
        }

        public void getView(int i, double[] eye, double[] look, double[] up) {
            T3DViewport p = owner.getPort();
            // The base is taken when there is none, or when frame 0 is asked while the stored
            // index is still 0; stepping back to 0 from another frame keeps the old base, so the
            // turn ends where it started.
            if (baseEye == null || i == 0 && index == 0) {
                baseEye = p.getEyePoint(null);
                baseLook = p.getLookPoint(null);
                baseUp = p.getUp(null);
            }
            // The angle of frame i; frame 9 is a quarter turn.
            double a = 2 * Math.PI * i / FRAMES;
            double[] k = unit(baseUp);
            double[] d = { baseEye[0] - baseLook[0], baseEye[1] - baseLook[1], baseEye[2] - baseLook[2] };
            double c = Math.cos(a), s = Math.sin(a);
            // Rodrigues' rotation of the eye offset d about the unit up vector k; with k = (0, 0,
            // 1) and d = (0, -500, 0), frame 9 has cos 0 and sin 1, k cross d is (500, 0, 0) and k
            // dot d is 0, so the eye lands 500 along x from the look point.
            double[] kxd = { k[1] * d[2] - k[2] * d[1], k[2] * d[0] - k[0] * d[2], k[0] * d[1] - k[1] * d[0] };
            double kd = k[0] * d[0] + k[1] * d[1] + k[2] * d[2];
            for (int j = 0; j < 3; j++) {
                look[j] = baseLook[j];
                eye[j] = baseLook[j] + d[j] * c + kxd[j] * s + k[j] * kd * (1 - c);
                // The up vector stays the base one, which the turn about it leaves unchanged.
                up[j] = baseUp[j];
            }
        }

        private static double[] unit(double[] v) {
            double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            // A zero vector gives the z axis rather than a division by zero.
            return (l > 0) ? new double[] { v[0] / l, v[1] / l, v[2] / l } : new double[] { 0, 0, 1 };
        }
    }
}
