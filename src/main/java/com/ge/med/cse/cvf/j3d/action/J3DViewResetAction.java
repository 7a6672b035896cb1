/*
 * Points a 3D engine's camera at the scene from one of six patient directions (superior, inferior,
 * anterior, posterior, right or left), chosen by the first letter of an orientation string. Shared
 * static tables map that letter to a default view vector, up vector and localized tooltip, and
 * each instance copies its two vectors from them when constructed. On each action the engine's
 * world bounds give a center. When volume alignment is on, they also give axes that replace the
 * default vectors. The look point may then be moved toward the center before the camera is set.
 * The nested subclasses fix the orientation and run the reset only when the current view type
 * allows it.
 */
package com.ge.med.cse.cvf.j3d.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnVector3d;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * J3DViewResetAction handles resetting the engine Camera to appropriate
 * vectors.
 * </p>
 */
public class J3DViewResetAction extends BaseAction {
    /**
     * Checked by the constructor; while it is false, each construction runs build() and refills
     * the three lookup tables.
     */
    static boolean built_ = false;

    // direction vectors which would allow us to have volume aligned view.
    public static final JnVector3d S_VECTOR = new JnVector3d(0, 0, -1);

    public static final JnVector3d I_VECTOR = new JnVector3d(0, 0, 1);

    public static final JnVector3d A_VECTOR = new JnVector3d(0, -1, 0);

    public static final JnVector3d P_VECTOR = new JnVector3d(0, 1, 0);

    public static final JnVector3d L_VECTOR = new JnVector3d(1, 0, 0);

    public static final JnVector3d R_VECTOR = new JnVector3d(-1, 0, 0);

    /**
     * Keyed by the upper-case letters S, I, A, P, L, R and filled by build().
     */
    private static Map viewVectorTable;

    /**
     * Up vectors paired by letter with the view vectors above, each perpendicular to its partner;
     * e.g. S looks along (0,0,-1) with up (0,-1,0).
     */
    public static final JnVector3d S_UP_VECTOR = new JnVector3d(0, -1, 0);

    public static final JnVector3d I_UP_VECTOR = new JnVector3d(0, 1, 0);

    public static final JnVector3d A_UP_VECTOR = new JnVector3d(0, 0, 1);

    public static final JnVector3d P_UP_VECTOR = new JnVector3d(0, 0, 1);

    public static final JnVector3d L_UP_VECTOR = new JnVector3d(0, 0, 1);

    public static final JnVector3d R_UP_VECTOR = new JnVector3d(0, 0, 1);

    private static Map upVectorTable;

    private static Map toolTipTable;

    /**
     * Read from the resource bundle when the class initializes, so a missing key makes class
     * loading fail.
     */
    public static final String S_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_SUPERIOR");

    public static final String I_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_INFERIOR");

    public static final String A_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_ANTERIOR");

    public static final String P_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_POSTERIOR");

    public static final String R_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_RIGHT");

    public static final String L_TOOPTIP = CvUtils.getResourceBundle().getString("VIEW_FROM_LEFT");

    /**
     * When true, actionPerformed replaces the view and up vectors with axes derived from the
     * engine's world bounds; when false, the copied table defaults are used unchanged.
     */
    private boolean allignedToVolume = true;

    private T3DCapable engine_ = null;

    /**
     * Compared whole and case-insensitively in actionPerformed, while the constructor uses only
     * its first letter, so a longer value such as "Sup" gets the S table vectors but matches no
     * aligned branch.
     */
    private String orientation_ = "I";

    private JnVector3d viewVector;

    private JnVector3d upVector;

    private JnVector3d rightVector = new JnVector3d();

    private boolean centerOnVolume = false;

    private boolean centerOnFOV = false;

    /**
     * Volume axes recomputed on every aligned action; they are read only within actionPerformed.
     */
    private JnVector3d aVec = null;

    private JnVector3d rVec = null;

    private JnVector3d sVec = null;

    /**
     * Inferior orientation, no engine, volume alignment on.
     */
    public J3DViewResetAction() {
        this(null, "I", true);
    }

    public J3DViewResetAction(String orientation) {
        this(null, orientation, true);
    }

    /**
     * The first letter of orientation, upper-cased, selects the tooltip and both default vectors,
     * so "s" and "Superior" pick the same entries. A null or empty orientation throws. A letter
     * outside S, I, A, P, L, R leaves the tooltip and both vectors null.
     */
    public J3DViewResetAction(T3DCapable engine, String orientation, boolean allignedToVolume) {


        if (!built_) {
            build();
        }

        this.engine_ = engine;

        this.allignedToVolume = allignedToVolume;

        this.orientation_ = orientation;

        setName(orientation);


        setToolTip((String) toolTipTable.get(orientation.substring(0, 1).toUpperCase()));

        // These are copies of the shared static constants, so set() calls in actionPerformed
        // change only this action's vectors.
        this.viewVector = copyOf((JnVector3d) viewVectorTable.get(orientation.substring(0, 1).toUpperCase()));
        this.upVector = copyOf((JnVector3d) upVectorTable.get(orientation.substring(0, 1).toUpperCase()));

        // Calls the base setCapable directly rather than the override, so engine_ keeps the value
        // passed in instead of being looked up from it.
        super.setCapable(engine_);

    }

    protected String getName() {
        return "ViewResetAction";
    }

    /**
     * Returns a new vector with v's components, or null when v is null.
     */
    private static JnVector3d copyOf(JnVector3d v) {
        if (v == null) {
            return null;
        }
        JnVector3d c = new JnVector3d();
        c.set(v);
        return c;
    }

    public void setTarget(T3DCapable eng) {
        setCapable(eng);
    }

    public T3DCapable getTarget() {
        return engine_;
    }

    /**
     * Ignores null. Otherwise engine_ becomes whatever T3DCapable cap provides, replacing any
     * engine given at construction.
     */
    public void setCapable(Capable cap) {
        if (cap != null) {
            super.setCapable(cap);
            engine_ = (T3DCapable) cap.getCapable(T3DCapable.class.getName());
        }
    }

    public void setCenterOnVolume(boolean centerVol) {
        centerOnVolume = centerVol;
    }

    public boolean isCenterOnVolume() {
        return centerOnVolume;
    }

    public void setCenterOnFOV(boolean centerFov) {
        centerOnFOV = centerFov;
    }

    public boolean isCenterOnFOV() {
        return centerOnFOV;
    }

    /**
     * Scratch buffers that getWorldBounds overwrites on every action with the volume's corner and
     * edges, so each call works only from the bounds it just fetched.
     */
    private double ulc[] = new double[3];

    private double xside[] = new double[3];

    private double yside[] = new double[3];

    private double zside[] = new double[3];  // Corner calcs

    /**
     * Scratch vectors reused by the centering projections instead of allocating new ones per
     * action.
     */
    private JnVector3d tmpV1 = new JnVector3d();

    private JnVector3d tmpV2 = new JnVector3d();

    public void actionPerformed(java.awt.event.ActionEvent e) {
        T3DCapable cap = engine_;

        // engine_ is null when the action was built without an engine, so the engine is looked up
        // from the current capable on each call; with neither, the action does nothing.
        if (cap == null && getCapable() != null) {
            cap = (T3DCapable) getCapable().getCapable(T3DCapable.class.getName());
        }

        if (cap == null) {
            return;
        }


        // get parallelpiped of volume
        cap.getWorldBounds(ulc, xside, yside, zside);


        double center[] = new double[3];

        // A volume-capable engine supplies the center from its volume; any other engine's center
        // is computed from the bounds just fetched.
        if (cap instanceof XjVolumeCapable) {
            J3DGeomUtils.getVolumeCenterRAS(((XjVolumeCapable) cap).getVolume(), center);
        } else {
            // use the engine's world bound to compute the center of volume in
            // RAS
            {
                J3DGeomUtils.getVolumeCenterRAS(ulc, xside, yside, zside, center);
            }
        }

        // check if alignment to volume is desired
        if (allignedToVolume) {

            // alignment to volume is desired, so first get volume's actual
            // origin and orientation
            JnVector3d origin;
            {

                origin = new JnVector3d(ulc);

                rVec = new JnVector3d(xside);

                aVec = new JnVector3d(yside);

                sVec = new JnVector3d(zside);

                // The third axis is replaced by rVec × aVec instead of zside, so the three axes
                // form a right-handed set whatever way zside points.
                sVec.set(JnVector3d.cross(rVec, aVec));

                J3DGeomUtils.alignVolumeToRAS(origin, rVec, aVec, sVec);

                if ("S".equalsIgnoreCase(orientation_)) {
                    viewVector.set(sVec);
                    viewVector.scale(-1);

                    upVector.set(aVec);
                } else if ("I".equalsIgnoreCase(orientation_)) {

                    viewVector.set(sVec);
                    upVector.set(aVec);
                } else if ("A".equalsIgnoreCase(orientation_)) {

                    viewVector.set(aVec);
                    viewVector.scale(-1);

                    upVector.set(sVec);
                } else if ("P".equalsIgnoreCase(orientation_)) {

                    viewVector.set(aVec);
                    upVector.set(sVec);
                } else if ("R".equalsIgnoreCase(orientation_)) {

                    viewVector.set(rVec);
                    viewVector.scale(-1);

                    upVector.set(sVec);
                } else if ("L".equalsIgnoreCase(orientation_)) {

                    viewVector.set(rVec);
                    upVector.set(sVec);
                }
            }
        }

        // This array is modified in place below and then passed to setCamera as the look point.
        double look[] = cap.getLookPoint(null);


        // Volume centering takes precedence over FOV centering when both flags are set.
        if (centerOnVolume) {
            look[0] = center[0];
            look[1] = center[1];
            look[2] = center[2];
        } else if (centerOnFOV) {

            // Moves the look point within the view plane. The offset to the center is projected
            // first onto the unit up vector, then onto the unit right vector, and the look point
            // is shifted by each component in turn. E.g. look (0,0,0), center (10,20,30), up
            // (0,1,0), view (0,0,1): the up step moves look to (0,20,0); right is (-1,0,0); the
            // offset (10,0,30) dotted with it gives -10; look ends at (10,20,0), keeping its
            // depth.
            double dist;
            tmpV1.set(upVector);
            tmpV2.set(center[0] - look[0], center[1] - look[1], center[2] - look[2]);
            tmpV1.normalize();
            dist = tmpV2.dot(tmpV1);
            tmpV1.scale(dist);
            look[0] += tmpV1.x;
            look[1] += tmpV1.y;
            look[2] += tmpV1.z;


            // Recomputed from the current view and up vectors each time, since the aligned branch
            // may have changed them.
            JnVector3d.cross(viewVector, upVector, rightVector);
            tmpV1.set(rightVector);
            tmpV2.set(center[0] - look[0], center[1] - look[1], center[2] - look[2]);
            tmpV1.normalize();
            dist = tmpV2.dot(tmpV1);
            tmpV1.scale(dist);
            look[0] += tmpV1.x;
            look[1] += tmpV1.y;
            look[2] += tmpV1.z;
        }

        // The eye sits one view-vector length behind the look point, so the camera looks along
        // viewVector; e.g. the default S vector with look (0,0,0) puts the eye at (0,0,1), looking
        // down -z.
        JnVector3d eyev = new JnVector3d(look);
        eyev.sub(viewVector);

        cap.setCamera(eyev.generateArray(), look, upVector.generateArray());
        cap.repaint();
    }


    /**
     * Fills the three static tables keyed by S, I, A, P, L, R; the vector maps hold the public
     * constants themselves, not copies.
     */
    protected static void build() {

        viewVectorTable = new HashMap(6);
        viewVectorTable.put("S", S_VECTOR);
        viewVectorTable.put("I", I_VECTOR);
        viewVectorTable.put("A", A_VECTOR);
        viewVectorTable.put("P", P_VECTOR);
        viewVectorTable.put("L", L_VECTOR);
        viewVectorTable.put("R", R_VECTOR);


        upVectorTable = new HashMap(6);
        upVectorTable.put("S", S_UP_VECTOR);
        upVectorTable.put("I", I_UP_VECTOR);
        upVectorTable.put("A", A_UP_VECTOR);
        upVectorTable.put("P", P_UP_VECTOR);
        upVectorTable.put("L", L_UP_VECTOR);
        upVectorTable.put("R", R_UP_VECTOR);

        toolTipTable = new HashMap(6);
        toolTipTable.put("S", S_TOOPTIP);
        toolTipTable.put("I", I_TOOPTIP);
        toolTipTable.put("A", A_TOOPTIP);
        toolTipTable.put("P", P_TOOPTIP);
        toolTipTable.put("L", L_TOOPTIP);
        toolTipTable.put("R", R_TOOPTIP);


    }

    /**
     * Anterior view. When a ViewTypeCapable is found and its current type is not CORONAL, the
     * reset runs only if that type is oblique-controllable and the view type is not locked. The
     * other subclasses follow the same rule with their own exempt type.
     */
    public static class A extends J3DViewResetAction {
        public A() {
            super(null, "A", true);
        }

        /**
         * The boolean is passed on as the alignment-to-volume flag.
         */
        public A(T3DCapable engine, boolean oblique) {
            super(engine, "A", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            // getCapable() is dereferenced here, so a capable must be set before the action fires.
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"CORONAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            // Without a ViewTypeCapable, applicable stays true and the reset runs.
            if (applicable) super.actionPerformed(e);

        }
    }

    /**
     * Posterior view, with the same CORONAL exemption as A.
     */
    public static class P extends J3DViewResetAction {
        public P() {
            super(null, "P", true);
        }

        public P(T3DCapable engine, boolean oblique) {
            super(engine, "P", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"CORONAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            if (applicable) super.actionPerformed(e);

        }
    }

    /**
     * Right view; SAGITTAL takes CORONAL's place in A's rule.
     */
    public static class R extends J3DViewResetAction {
        public R() {
            super(null, "R", true);
        }

        public R(T3DCapable engine, boolean oblique) {
            super(engine, "R", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"SAGITTAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            if (applicable) super.actionPerformed(e);

        }
    }

    /**
     * Left view, with the same SAGITTAL exemption as R.
     */
    public static class L extends J3DViewResetAction {
        public L() {
            super(null, "L", true);
        }

        public L(T3DCapable engine, boolean oblique) {
            super(engine, "L", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"SAGITTAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            if (applicable) super.actionPerformed(e);

        }
    }

    /**
     * Superior view; AXIAL is the exempt type.
     */
    public static class S extends J3DViewResetAction {
        public S() {
            super(null, "S", true);
        }

        public S(T3DCapable engine, boolean oblique) {
            super(engine, "S", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"AXIAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            if (applicable) super.actionPerformed(e);

        }
    }

    /**
     * Inferior view, with the same AXIAL exemption as S.
     */
    public static class I extends J3DViewResetAction {
        public I() {
            super(null, "I", true);
        }

        public I(T3DCapable engine, boolean oblique) {
            super(engine, "I", oblique);
        }

        public void actionPerformed(ActionEvent e) {
            boolean applicable = true;
            ViewTypeCapable vtcap = (ViewTypeCapable) this.getCapable().getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                if (!"AXIAL".equals(vtcap.getViewType())) {
                    if (!vtcap.getViewType(vtcap.getViewType()).isObliqueControllable()
                    || vtcap.isViewTypeLocked()) {
                        applicable = false;
                    }
                }
            }
            if (applicable) super.actionPerformed(e);

        }
    }

} // J3DViewResetAction
