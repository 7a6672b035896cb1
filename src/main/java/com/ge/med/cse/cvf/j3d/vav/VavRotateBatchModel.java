/*
 * Builds a series of views that rotate around one center point. Image i looks at the shared center
 * from an eye placed one unit along the initial normal, after that normal is turned by angle*i
 * about an axis perpendicular to both the normal and the chosen rotate direction. Setting a target
 * (volume geometry, viewport, volume model or parallelepiped) runs init, which fills the voxel/RAS
 * transforms and the volume axis directions. applyContrainingVolume then converts the center and
 * vectors to RAS, derives the missing normal, up and right vectors, clamps count, thickness and
 * field of view, and fires an update event. Protocols store the center and up vector relative to a
 * display, so each retarget saves a snapshot into cachedProtocol and reloads it against the new
 * display.
 */
package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnQuaternion;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.j3d.XjVolumeUtils;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Fields such as fov, thickness, renderStyle, seriesDescription, pcs and logger are not declared
 * here and come from VavBatchModel; the setters below add constraints before delegating to it.
 */
public class VavRotateBatchModel extends VavBatchModel
{

    /**
     * ROTATE_FAN maps to rotate3DMode false and ROTATE_3D to true; the constructor treats a null
     * mode as ROTATE_FAN.
     */
    public static enum ROTATION_MODE {
        ROTATE_FAN, ROTATE_3D
    }
    /**
     * Property fired when the center changes
     */
    public static final String CENTER_POINT_PROPERTY = "CENTER_POINT_PROPERTY";
    /**
     * Property fired when the initial normal changes
     */
    public static final String INITIAL_NORMAL_PROPERTY = "INITIAL_NORMAL_VECTOR_PROPERTY";
    /**
     * Property fired when the rotation direction changes
     */
    public static final String ROTATE_DIRECTION_PROPERTY = "ROTATE_DIRECTION_PROPERTY";
    /**
     * Property fired when the angle between the views changes
     */
    public static final String ANGLE_BETWEEN_VIEWS_PROPERTY = "ANGLE_BETWEEN_VIEWS_PROPERTY";
    /**
     * These three are filled together by the setTarget overloads; any of them may be null
     * depending on which overload was used last.
     */
    protected XjVolumeGeometry targetVolume = null;
    protected XjVolumeModel targetVolumeModel = null;
    protected T3DViewport targetViewport = null;
    /**
     * Gates all geometry-dependent work: applyContrainingVolume, checkRenderStyle, setCenter,
     * setFov and setThickness behave as plain setters while it is false, and only the setTarget
     * overloads set it true after init() has run.
     */
    protected boolean initalized_ = false;
    /**
     * rasOrig, rside, aside and sside are written by alignVolumeToRAS in init(); the side vectors
     * serve as the normals and up vectors of the OB_ planes and as reference up directions in
     * getSliceUp.
     */
    protected JnVector3d rasOrig = new JnVector3d(); // RAS position volume origin
    protected JnVector3d rside = new JnVector3d();  // RAS direction sagittal line of volume
    protected JnVector3d aside = new JnVector3d();  // RAS direction coronal line of volume
    protected JnVector3d sside = new JnVector3d();  // RAS direction axial line of volume
    /**
     * Fallback center: used when centerOnVolume or fitToVolume is set, when conversion to RAS
     * fails, and when a fan-mode center falls outside the volume.
     */
    protected CPoint volCenter = new CPoint((byte) 2);   // RAS position of volume Center
    /**
     * ras2vox feeds every isInVolume check and the reference-display transform; vox2ras converts
     * voxel-system points and vectors in the RAS conversion helpers.
     */
    protected CTransform vox2ras = new CTransform(); // Transform from voxel to ras
    protected CTransform ras2vox = new CTransform(); // Transform from RAS to voxel
    protected double tilt = 0.0;
    /**
     * A plane name such as "AXIAL" or "OB_CORONAL" from which calculateInitialNormal derives the
     * normal; null or "" means no plane has been chosen.
     */
    protected String initialImagePlane = null;
    /**
     * Up direction of image 0; a loaded protocol leaves it in display coordinates until
     * applyContrainingVolume converts it to RAS.
     */
    protected CPoint initialUpVec = null;
    /**
     * Shared working vector: calculateSliceUpVector, calculateInitialNormalFromInitialUp, the 3D
     * camera pass and getSliceUp all overwrite it, and calculateRotateDirection reads it for
     * "left" and "right".
     */
    protected JnVector3d rightVec = new JnVector3d();
    /**
     * rotateDirectionVec and rotateAxisVec are set only by calculateRotateDirection; the axis is
     * normal x direction, and rotateQuat is rebuilt from it for each slice request.
     */
    protected JnVector3d rotateDirectionVec = new JnVector3d();
    protected JnVector3d rotateAxisVec = new JnVector3d();
    protected JnQuaternion rotateQuat = new JnQuaternion();
    /**
     * Zero means "derive from the angle": the constraint passes replace it with floor(180 /
     * angle), e.g. 10 images for the default 18 degrees.
     */
    protected int numImages = 0;
    protected CPoint center = null;                         // in ras
    protected CPoint initialNormal = null;                 // in ras
    protected double angle = 18.0;                // angle in degrees
    /**
     * One of "up", "down", "left" or "right"; "left" and "right" are honoured only in 3D mode, and
     * calculateRotateDirection replaces any other value.
     */
    protected String rotateDirection = "right";
    protected boolean rotate3DMode = false;
    /**
     * Cleared by calculateInitialNormal for the plain AXIAL, CORONAL and SAGITTAL planes;
     * getSliceUp then takes its reference up from patient axes instead of the volume's
     * aside/sside.
     */
    protected boolean alignedToVolume = true;
    /**
     * Names the plane of the 512 by 512 reference display used to convert display coordinates when
     * no viewport is attached; filled from a protocol's view name or by the defaulting in
     * applyContrainingVolume.
     */
    protected String refViewPlane = null;
    protected boolean updateDirty = true;
    @SuppressWarnings({"FieldCanBeLocal"})
    private final boolean useImageDims = CvPropertiesManager.getBoolean("vav.pixeldim.useinputimagedim", false);
    /**
     * Scale factor for maximum slice thickness.
     */
    public static final double MAX_THICKNESS_FACTOR = 32.0;
    /**
     * Snapshot written by saveToProtocol just before a setTarget call replaces the geometry, then
     * read back by loadFromProtocol so the settings carry over to the new target.
     */
    private VVBatchProtocol cachedProtocol = null;

    public VavRotateBatchModel()
    {
        super();
    }

    /**
     * set3DRotationMode calls applyContrainingVolume only when the mode changes, and that call
     * returns at once here because no target is set yet.
     */
    public VavRotateBatchModel(ROTATION_MODE mode)
    {
        super();
        if (null == mode) {
            mode = ROTATION_MODE.ROTATE_FAN;
        }
        switch (mode) {
            case ROTATE_FAN:
                set3DRotationMode(false);
                logger.log(Level.INFO,"RotateBatchModel initialized in Rotate(fan) mode");
                break;
            case ROTATE_3D:
                set3DRotationMode(true);
                logger.log(Level.INFO, "RotateBatchModel initialized in 3D mode");
                break;
        }
    }
    /**
     * Stores the values as given; conversion to RAS and all clamping wait until a target is set
     * and applyContrainingVolume runs.
     */
    public VavRotateBatchModel(CPoint center, CPoint initialNormal, String rotateDirection,  double fov, int numImages)
    {
        super();

        if (fov < 0.0) {
            String msg = "Attempting to set invalid fov (" + fov + "). "
                    + "FOV must be greater than zero. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            fov = -fov;
        }
        this.fov = fov;

        // Only counts below -1 are flipped: -4 becomes 4, while -1 and 0 are kept, and a 0 is
        // later replaced by floor(180 / angle).
        if (numImages < -1) {
            String msg = "Attempting to set invalid number of images (" + numImages + "). "
                    + "Number of images must be greater than one. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            numImages = -numImages;
        }
        this.numImages = numImages;
        this.center = center;
        this.initialNormal = initialNormal;
        this.rotateDirection = rotateDirection;
    }

    /**
     * Before any target exists, loadFromProtocol picks 3D mode only when the protocol's viewName
     * is "3D", and its final applyContrainingVolume does nothing until setTarget is called.
     */
    public VavRotateBatchModel(VVBatchProtocol protocol) {
        loadFromProtocol(protocol);
    }

    @Override
    public void loadFromProtocol(VVBatchProtocol protocol)
    {
        // Accepts only "fan" or "Rotation", the two model names saveToProtocol writes; any other
        // model returns with every field unchanged.
        if (!"fan".equals(protocol.model) && !"Rotation".equals(protocol.model)) {
            String msg = "Trying to load Rotate model with a protocol of type " + protocol.model + ".";
            logger.log(Level.INFO, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            return;
        }
        // This only logs; loading continues, and without a reference plane the display-to-RAS
        // conversions later leave the stored center unconverted.
        if (protocol.viewName == null && this.targetViewport == null) {
            String msg = "Trying to load Rotate model with a protocol with no reference view";
            logger.log(Level.INFO, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
        }
        // A viewport showing a full-body or volume render style forces 3D mode; without a target
        // the protocol's "3D" view name decides.
        if (isPortMode3D() || (!isTargetSet() && "3D".equals(protocol.viewName))) {
            logger.log(Level.INFO,"Protocol loading in 3D mode");
            set3DRotationMode(true);
        } else {
            logger.log(Level.INFO,"Protocol loading in Fan mode");
            set3DRotationMode(false);
        }
        seriesDescription = protocol.name;
        // Protocols keep the field of view divided by ten and saveToProtocol divides by ten again,
        // so a stored 25.0 becomes 250.0 here.
        fov = protocol.fieldOfView * 10.0;
        if (fov < 0.0) {
            fov = -fov;
        }

        // Thickness is scaled by a positive voxelSize; saveToProtocol writes voxelSize 1.0, so a
        // saved and reloaded thickness comes back unchanged.
        thickness = protocol.thickness;
        if (protocol.voxelSize > 0.0) {
            thickness *= protocol.voxelSize;
        }
        numImages = protocol.numberOfViews;
        if (numImages < 0) {
            numImages = -numImages;
        }
        if ((protocol.autoFilming != null && protocol.autoFilming.equalsIgnoreCase("On")) || protocol.autoFilming == null || protocol.autoFilming.equalsIgnoreCase("Off")) {
        }
        // The center is kept as display fractions (system code 3) and the up vector as a display
        // direction (code 1); convertPointToRAS and convertVectorToRAS turn them into RAS against
        // the current viewport or reference display.
        if (this.center == null) { this.center = new CPoint(); }
        this.center.setPoint(protocol.centerX, protocol.centerY, 0, (byte) 3);
        if (this.initialUpVec == null) { this.initialUpVec = new CPoint(); }
        this.initialUpVec.setPoint(protocol.vectorX, protocol.vectorY, 0, (byte) 1);
        // Clearing the normal and plane makes applyContrainingVolume rebuild the normal from the
        // loaded up vector through calculateInitialNormalFromInitialUp.
        this.initialNormal = null;
        this.initialImagePlane = null;

        // In fan mode the sign of rotation carries the direction: -20 gives angle 20 and "down",
        // and 20 gives "up". In 3D mode the direction comes from its own protocol field and the
        // sign is dropped.
        boolean reverse = protocol.rotation < 0.0;
        this.angle = Math.abs(protocol.rotation);
        if (is3DRotationMode()) {
            this.rotateDirection = protocol.rotateDirection;
        } else {
            this.rotateDirection = reverse ? "down" : "up";
        }

        this.renderStyle = protocol.getT3DRenderStyle();

        if ((protocol.autoFilming != null && protocol.autoFilming.equals("On")) || protocol.autoFilming == null  || protocol.autoFilming.equals("Off")) {
        }

        // Only when no viewport is attached, the reference plane comes from a case-insensitive
        // substring of viewName, tested for Coronal, then Sagittal, then Axial; "Axial 2" gives
        // OB_AXIAL, and other names leave refViewPlane as it was.
        if (this.targetViewport == null) {
            if ((protocol.viewName != null) && protocol.viewName.toLowerCase(Locale.ENGLISH).contains("Coronal".toLowerCase(Locale.ENGLISH))) {
                refViewPlane = "OB_CORONAL";
            } else if ((protocol.viewName != null) && protocol.viewName.toLowerCase(Locale.ENGLISH).contains("Sagittal".toLowerCase(Locale.ENGLISH))) {
                refViewPlane = "OB_SAGITTAL";
            } else if ((protocol.viewName != null) && protocol.viewName.toLowerCase(Locale.ENGLISH).contains("Axial".toLowerCase(Locale.ENGLISH))) {
                refViewPlane = "OB_AXIAL";
            }
        }
        // Consumes the snapshot, so a later setTarget on a model that is not yet initialized does
        // not load this protocol a second time.
        cachedProtocol = null;
        System.err.println("Protocol loaded with vaules"+
                "\nDescription: "+ protocol.name +
                "\nView Name: "+ protocol.viewName +
                "\nModel: "+ protocol.model +
                "\nRotation: "+ protocol.rotation +
                "\nNumberOfViews: "+ protocol.numberOfViews +
                "\nFieldOfView: "+ protocol.fieldOfView +
                "\nspacing: "+ protocol.spacing +
                "\nthickness: "+ protocol.thickness +
                "\nCenterX: "+ protocol.centerX +
                "\ncenterY: "+ protocol.centerY +
                "\nvectorX: "+ protocol.vectorX +
                "\nvectorY: "+ protocol.vectorY +
                "\nvoxelSize: "+ protocol.voxelSize +
                "\nrenderMode: "+ protocol.renderMode +
                "\nEnd of Protocol");
        // Converts the display-relative center and up vector to RAS and re-derives everything
        // else; this does nothing until a target is set.
        applyContrainingVolume();
    }

    @Override
    public void saveToProtocol(VVBatchProtocol protocol)
    {
        if (is3DRotationMode()) {
            protocol.model = "Rotation";
        } else {
            protocol.model = "fan";
        }
        // Reverse the angle if direction is down
        if (!is3DRotationMode() && getRotateDirection().equals("down")) {
            protocol.rotation = -getAngleBetweenViews();
        } else {
            protocol.rotation = getAngleBetweenViews();
        }
        protocol.numberOfViews = getNumImages();
        protocol.thickness = getThickness();
        protocol.fieldOfView = getFov() / 10.0;
        protocol.name = getSeriesDescription();

        // thickness holds world units already, so 1.0 keeps loadFromProtocol's multiplication by
        // voxelSize from changing it.
        protocol.voxelSize = 1.0;  // thickness is already in world units
        // Export to protocol the view name and get center and up vec in display coordinates
        protocol.viewName = "";
        if (this.targetViewport != null) {
            // The view type is matched by substring in a fixed order, so a name containing both
            // AXIAL and 3D is saved as "Axial".
            ViewTypeCapable vtcap = (ViewTypeCapable) this.targetViewport.getCapable(ViewTypeCapable.class.getName());
            if (vtcap != null) {
                String vname = vtcap.getViewType();
                if (vname.contains("AXIAL")) {
                    protocol.viewName = "Axial";
                } else if (vname.contains("CORONAL")) {
                    protocol.viewName = "Coronal";
                } else if (vname.contains("SAGITTAL")) {
                    protocol.viewName = "Sagittal";
                } else if (vname.contains("3D")) {
                    protocol.viewName = "3D";
                }
            }
            //convert center
            CPoint center = getCenter(); //RAS
            CPoint up = new CPoint(initialUpVec);
            up.add(center);
            targetViewport.getT3DComponent().getTransform((byte) 2, (byte) 1).transform(up);
            targetViewport.getT3DComponent().getTransform((byte) 2, (byte) 1).transform(center);
            up.sub(center);
            up.normalize();
            // Dividing by the viewport size gives the fractions that loadFromProtocol tags with
            // system code 3 and that convertPointToRAS multiplies back by width and height.
            protocol.centerX = center.x / this.targetViewport.getWidth();
            protocol.centerY = center.y / this.targetViewport.getHeight();
            protocol.vectorX = up.x;
            protocol.vectorY = up.y;
        } else if (this.refViewPlane != null && this.targetVolume != null) {
            // Transform from display to RAS coordinates
            CTransform disp2ras = getDispToRASTransform();
            CTransform ras2Disp = disp2ras.inverse();

            String vname = refViewPlane;
            if (vname != null) {
                if (vname.contains("AXIAL")) {
                    protocol.viewName = "Axial";
                } else if (vname.contains("CORONAL")) {
                    protocol.viewName = "Coronal";
                } else if (vname.contains("SAGITTAL")) {
                    protocol.viewName = "Sagittal";
                } else if (vname.contains("3D")) {
                    protocol.viewName = "3D";
                }
            }
            //convert center 
            CPoint center = getCenter(); //RAS
            CPoint up = new CPoint(initialUpVec);
            up.add(center);
            ras2Disp.transform(up);
            ras2Disp.transform(center);
            up.sub(center);
            up.normalize();
            // 512 matches both the reference display size and the factor convertPointToRAS uses to
            // turn these fractions back into display pixels.
            protocol.centerX = center.x / 512.0;
            protocol.centerY = center.y / 512.0;
            protocol.vectorX = up.x;
            protocol.vectorY = up.y;
        }
        System.err.println("VavRectPrismBatchModel.SaveToProtocol. Protocol Saved with vaules" +
                "\nDescription: " + protocol.name +
                "\nView Name: " + protocol.viewName +
                "\nModel: " + protocol.model +
                "\nRotation: " + protocol.rotation +
                "\nNumberOfViews: " + protocol.numberOfViews +
                "\nFieldOfView: " + protocol.fieldOfView +
                "\nspacing: " + protocol.spacing +
                "\nthickness: " + protocol.thickness +
                "\nCenterX: " + protocol.centerX +
                "\ncenterY: " + protocol.centerY +
                "\nvectorX: " + protocol.vectorX +
                "\nvectorY: " + protocol.vectorY +
                "\nvoxelSize: " + protocol.voxelSize +
                "\nrenderMode: " + protocol.renderMode +
                "\nEnd of Protocol");
        // These two fields are set after the log print above, so the printed renderMode shows the
        // protocol's earlier value.
        protocol.rotateDirection = getRotateDirection();
        protocol.renderMode = getProtocolRenderStyle();
    }

    // GETTERS
    public synchronized CPoint getCenter()
    {
        return new CPoint(this.center);
    }

    public synchronized CPoint getInitialNormal()
    {
        return new CPoint(this.initialNormal);
    }

    public synchronized String getRotateDirection()
    {
        return this.rotateDirection;
    }

    public synchronized double getAngleBetweenViews()
    {
        return this.angle;
    }

    @Override
    public synchronized int getNumImages()
    {
        return this.numImages;
    }

    @Override
    public String getBatchType()
    {
        return "Rotate";
    }

    public boolean is3DRotationMode()
    {
        return rotate3DMode;
    }

    /**
     * Reapplies the constraints only on an actual change; setting the current mode again leaves
     * every derived vector as it is.
     */
    public void set3DRotationMode(boolean rotate3D)
    {
        if (rotate3DMode != rotate3D) {
            rotate3DMode = rotate3D;
            applyContrainingVolume();
        }
    }

    /**
     * The style is first normalized for the current mode, and the warning is logged only when
     * normalization changed it.
     */
    @Override
    public void setRenderStyle(String renderStyle)
    {
        String style = checkRenderStyle(renderStyle);
        if (! renderStyle.equals(style)) {
            logger.log(Level.WARNING, "Invalid render style " + renderStyle +" , Changed it to " + style);
        }
        super.setRenderStyle(style);
    }

    /**
     * Before a target is set the style passes through unchanged. In 3D mode a 3D viewport's own
     * style wins; otherwise VOLUME, FULLBODY_MIP and FULLBODY_MINIP are kept, MINIP-like styles
     * become FULLBODY_MINIP, and every other style, averages included, becomes FULLBODY_MIP.
     */
    private String checkRenderStyle(String renderStyle)
    {
        if (!initalized_) {
            return renderStyle;
        }
        if (rotate3DMode) {
            if (this.isPortMode3D()) {
                return this.targetViewport.getRenderStyle();
            }
            if ("VOLUME".equals(renderStyle)
                    || "FULLBODY_MINIP".equals(renderStyle)
                    || "FULLBODY_MIP".equals(renderStyle)) {
                return renderStyle;
            } else if ("MAJOR_AXIS_MIP".equals(renderStyle) || "MIP".equals(renderStyle)) {
                return "FULLBODY_MIP";
            } else if ("MAJOR_AXIS_MINIP".equals(renderStyle) || "MINIP".equals(renderStyle)) {
                return "FULLBODY_MINIP";
            } else if ("MAJOR_AXIS_AVERAGE".equals(renderStyle) || "AVERAGE".equals(renderStyle) || "FULLBODY_AVERAGE".equals(renderStyle)) {
                return "FULLBODY_MIP";
            }
            return "FULLBODY_MIP";
        } else {
            // Fan mode turns full-body styles into slab styles, using the MAJOR_AXIS_ variants
            // when the default rendering quality is 2. For example, FULLBODY_MINIP gives
            // MAJOR_AXIS_MINIP at quality 2 and MINIP otherwise; other names are returned as they
            // are.
            boolean cubic = (VVBatchProtocol.defaultRenderingQuality() == 2);
            if ("FULLBODY_MIP".equals(renderStyle) || "VOLUME".equals(renderStyle)) {
                return (cubic) ? "MAJOR_AXIS_MIP" : "MIP";
            } else if ("FULLBODY_MINIP".equals(renderStyle)) {
                return (cubic) ? "MAJOR_AXIS_MINIP" : "MINIP";
            } else if ("FULLBODY_AVERAGE".equals(renderStyle)) {
                return (cubic) ? "MAJOR_AXIS_AVERAGE" : "AVERAGE";
            }
            return renderStyle;
        }
    }

    // SETTERS
    public synchronized void setCenter(CPoint center)
    {
        CPoint oldcenter = (this.center == null) ? null : new CPoint(this.center);

        if (this.center == null) { this.center = new CPoint(); }
        if (initalized_) {
            if (is3DRotationMode()) {
                if (this.isPortMode3D()) {
                    double[] look = this.targetViewport.getLookPoint(null);
                    this.center.setPoint(look[0], look[1], look[2], (byte) 2);
                } else {
                    this.center.setPoint(volCenter);
                }
            } else {
                if (getCenterOnVolume() || getFitToVolume()) {
                    this.center.setPoint(volCenter);
                } else {
                    this.center.setPoint(center);
                }
            }
        } else {
            this.center.setPoint(center);
        }
        // No conversion happens here, so the argument is taken to be in RAS. A fan-mode center
        // outside the volume reverts to the previous center, or to volCenter when there was none.
        if (initalized_ && !is3DRotationMode()) {
            // constraint center is in volume
            int[] dims = this.targetVolume.getVolumeDimensions(null);
            if (!J3DGeomUtils.isInVolume(this.center.generateArray(),dims,ras2vox)) {
                CPoint newCenter = (oldcenter == null) ? volCenter : oldcenter;
                this.center.setPoint(newCenter);
            }
        }

        if (!this.center.equals(oldcenter)) {
            pcs.firePropertyChange(CENTER_POINT_PROPERTY, oldcenter, new CPoint(this.center));
        }
    }

    /**
     * Passes the current center back through setCenter, which replaces it with volCenter while
     * centerOnVolume is set.
     */
    @Override
    public synchronized void setCenterOnVolume(boolean center)
    {
        super.setCenterOnVolume(center);
        if (getCenterOnVolume()) {
            setCenter(getCenter());
        }
    }

    /**
     * Needs an existing initialNormal, which is compared and then overwritten in place. Clearing
     * the up vector and plane references makes applyContrainingVolume rebuild up and right around
     * the new normal.
     */
    public synchronized void setInitialNormal(CPoint initialNormal)
    {
        if (!this.initialNormal.equals( initialNormal)) {
            CPoint oldNormal = new CPoint(this.initialNormal);
            this.initialNormal.setPoint(initialNormal);
            this.initialUpVec = null;
            this.initialImagePlane = null;
            this.refViewPlane = null;
            applyContrainingVolume();
            pcs.firePropertyChange(INITIAL_NORMAL_PROPERTY, oldNormal, new CPoint(this.initialNormal));
        }
    }

    /**
     * Before a target is set the value passes straight to the superclass. When a 3D viewport is
     * attached only a non-positive value is changed, and it becomes the view height. Otherwise the
     * best-fit field of view from the volume is computed with the current center, normal and up,
     * which must already be set.
     */
    @Override
    public synchronized void setFov(double fov)
    {
        if (initalized_) {
            if (is3DRotationMode() && isPortMode3D()) {
                if (fov <= 0.0) {
                    this.fov = this.targetViewport.getViewHeight();
                }
            } else {
                // Only the direction from center to eye matters for the best fit, so the eye is
                // placed one unit along the normal.
                double[] eye = new double[] {center.x + initialNormal.x,
                        center.y + initialNormal.y,
                        center.z + initialNormal.z};

                double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume, this.center.toArray(),
                        this.initialUpVec.toArray(),
                        eye);
                // With a best fit of {300, 250}, maxdfov is 300. In 3D mode a request of 400 is
                // cut to 300; in fan mode 400 stays unless it is non-positive or a fit-to-volume
                // flag is set.
                double maxdfov = Math.max(dfov[0], dfov[1]);
                if (is3DRotationMode() && (fov <= 0.0 || fov > maxdfov)) {
                    fov = maxdfov;
                } else if (fov <= 0.0 || getFitFovToVolume() || getFitToVolume()) {
                    fov = maxdfov;
                }
            }
        }
        super.setFov(fov);
    }

    /**
     * Reapplies the current field of view so setFov replaces it with the best-fit value while the
     * flag is on.
     */
    @Override
    public synchronized void setFitFovToVolume(boolean fitFov)
    {
        super.setFitFovToVolume(fitFov);
        if (getFitFovToVolume()) {
            setFov(getFov());
        }
    }

    /**
     * Both calls re-run the constraints so that center and field of view snap to the volume while
     * fitting is enabled.
     */
    @Override
    public synchronized void setFitToVolume(boolean fit2vol)
    {
        super.setFitToVolume(fit2vol);
        if (getFitToVolume()) {
            setCenter(getCenter());
            setFov(getFov());
        }
    }

    /**
     * In fan mode a request for "left" or "right" is dropped silently. Any other new value is
     * stored, even an unknown one, and the constraint pass through calculateRotateDirection turns
     * unknown values into the mode's default direction.
     */
    public synchronized void setRotateDirection(String rotateDirection)
    {
        if (!getRotateDirection().equals(rotateDirection)) {
            if (!is3DRotationMode() & ("left".equals(rotateDirection) || "right".equals(rotateDirection))) {
                // left and right are ignored in fan mode
            } else {
                this.rotateDirection = rotateDirection;
                this.applyContrainingVolume();
                pcs.firePropertyChange(ROTATE_DIRECTION_PROPERTY, null, this.rotateDirection);
            }
        }
    }

    public synchronized double setAngleBetweenViews(double angle)
    {
        return setAngleBetweenViews(angle, true);
    }

    /**
     * Zero becomes 1 degree, a negative angle is taken as its absolute value with the reverse flag
     * set, and anything above 180 is capped, so -200 gives 180 with reverse. In fan mode the sign
     * picks "down" or "up"; 3D mode ignores it.
     */
    public synchronized double setAngleBetweenViews(double angle, boolean updateImages)
    {
        boolean reverse = false;
        if (this.angle != angle) {
            if (angle == 0.0) {
                angle = 1.0;
            } else {
                if (angle < 0.0) {
                    reverse = true;
                    angle = Math.abs(angle);
                }
            }
            if (angle > 180.0) {
                angle = 180.0;
            }
            if (! is3DRotationMode()) {
                this.rotateDirection = reverse ? "down" : "up";
            }

            double oldAngle = this.angle;
            this.angle = angle;

            pcs.firePropertyChange(ANGLE_BETWEEN_VIEWS_PROPERTY, oldAngle, this.angle);
            // The count is rescaled to keep the total sweep. With 10 images at 18 degrees the
            // sweep is 162; a new angle of 9 gives round(162 / 9) + 1 = 19, which is under the cap
            // of 20. Passing false stops setNumImages from changing the angle in return.
            if (updateImages) {
                if (this.numImages > 0) {
                    double totalAngle = oldAngle * (getNumImages() - 1);
                    int numImages = (int) Math.round(totalAngle / this.angle) + 1;

                    // The count is held between 2 and the most images whose sweep stays below a
                    // half turn: with angle 9 the cap is 20, with angle 54 it is 4 (0 to 162).
                    numImages = (int) Math.min(Math.max(numImages, 2), Math.ceil(Math.abs(180.0 / angle) - 1e-6));
                    setNumImages(numImages, false);
                } else {
                    // With no count yet, the count comes from a half turn, e.g. 180 / 30 = 6;
                    // setNumImages still raises it to at least 2.
                    int numImgs = (int) (180.0 / this.angle);
                    setNumImages(numImgs, false);
                }
            }
        }
        return this.angle;
    }

    public synchronized int setNumImages(int numImages)
    {
        return setNumImages(numImages, true);
    }

    /**
     * The count is clamped to 2..180, and an out-of-range request goes through even when it equals
     * the current count. With updateAngle the total sweep is kept: 10 images at 18 degrees cover
     * 162, so 4 images get 162 / 3 = 54 degrees, applied with updateImages false so the two
     * setters do not call each other in a loop.
     */
    public synchronized int setNumImages(int numImages, boolean updateAngle)
    {
        if (numImages != getNumImages() || numImages < 2 || numImages > 180) {
            if (numImages < 2) {
                numImages = 2;
            } else if (numImages > 180) {
                numImages = 180;
            }
            int oldNumImages = this.numImages;

            this.numImages = numImages;

            if (oldNumImages > 0) {
                if (updateAngle) {
                    double totalAngle = (oldNumImages - 1) * getAngleBetweenViews();
                    double newAngle = totalAngle / (numImages - 1);
                    setAngleBetweenViews(newAngle, false);
                }
            } else {
                if (updateAngle) {
                    // With no previous count the angle is 180 divided by the new count, e.g. 6
                    // images gives 30. Assigning it first means the following call sees no change
                    // and returns without firing an event.
                    this.angle = 180.0 / numImages;
                    setAngleBetweenViews(angle, false);
                }
            }
            pcs.firePropertyChange("NUM_IMAGES_PROPERTY", oldNumImages, this.numImages);
        }
        return numImages;
    }

    /**
     * null is stored as "". Clearing the normal, up vector and reference plane makes
     * applyContrainingVolume rebuild them from this plane; an empty plane with nothing else set
     * ends up as OB_CORONAL there.
     */
    public synchronized void setInitialImagePlane(String initialPlane)
    {
        if (initialPlane == null) {
            initialPlane = "";
        }

        if (!initialPlane.equals(this.initialImagePlane)) {

            this.initialImagePlane = initialPlane;
            this.initialNormal = null;
            this.initialUpVec = null;
            this.refViewPlane = null;
            this.applyContrainingVolume();
        }
    }

    @Override
    public boolean isTargetSet()
    {
        return initalized_;
    }

    /**
     * If a target was already set, the settings are saved first, and listeners come off any old
     * viewport. A volume identical to the current one changes nothing more, and the viewport keeps
     * its listeners detached. A different volume resets the geometry and drops the viewport; a
     * null volume leaves the model uninitialized.
     */
    @Override
    public void setTarget(XjVolumeGeometry volume)
    {
        if (initalized_) {
            if (cachedProtocol == null) {
                cachedProtocol = new VVBatchProtocol();
            }
            saveToProtocol(cachedProtocol);
        }
        if (targetViewport != null) {
            detachListeners();
            targetViewport.removePropertyChangeListener("viewType", viewTypeListener);
        }
        if (volume != this.targetVolume) {
            this.targetVolume = volume;
            targetVolumeModel = null;
            targetViewport = null;
            rasOrig.set(0.0, 0.0, 0.0);
            rside.set(0.0, 0.0, 0.0);
            aside.set(0.0, 0.0, 0.0);
            sside.set(0.0, 0.0, 0.0);
            volCenter.set(0.0, 0.0, 0.0);
            vox2ras.loadIdentity();
            ras2vox.loadIdentity();
            initalized_ = false;
            if (targetVolume != null) {
                init();
                initalized_ = true;
                if (cachedProtocol != null) {
                    loadFromProtocol(cachedProtocol);
                } else {
                    applyContrainingVolume();
                }
            }
        }
    }
    /**
     * "camera" goes to viewTypeListener together with the five state listeners. The separate
     * "viewType" registration in setTarget is outside this pair, so it survives when
     * viewTypeListener detaches and reattaches these.
     */
    private void attachListeners() {
          if (this.targetViewport != null) {
             this.targetViewport.addPropertyChangeListener("camera", viewTypeListener);
             this.targetViewport.addPropertyChangeListener("renderStyle", renderStyleListener);
             this.targetViewport.addPropertyChangeListener("viewHeight", fovListener);
             this.targetViewport.addPropertyChangeListener("up", upVecListener);
             this.targetViewport.addPropertyChangeListener("eyePoint", eyePtListener);
             this.targetViewport.addPropertyChangeListener("lookPoint", lookPtListener);
         }
    }
    private void detachListeners() {
          if (this.targetViewport != null) {
             this.targetViewport.removePropertyChangeListener("camera", viewTypeListener);
             this.targetViewport.removePropertyChangeListener("renderStyle", renderStyleListener);
             this.targetViewport.removePropertyChangeListener("viewHeight", fovListener);
             this.targetViewport.removePropertyChangeListener("up", upVecListener);
             this.targetViewport.removePropertyChangeListener("eyePoint", eyePtListener);
             this.targetViewport.removePropertyChangeListener("lookPoint", lookPtListener);
         }
    }

    /**
     * A new volume resets and recomputes the geometry. The same volume shown in a different
     * viewport swaps references without re-running init, and the same viewport only re-registers
     * its listeners. The reference plane is cleared in every case because the viewport's own
     * display now drives conversions.
     */
    @Override
    public void setTarget(T3DViewport port)
    {
        if (initalized_) {
            if (cachedProtocol == null) {
                cachedProtocol = new VVBatchProtocol();
            }
            saveToProtocol(cachedProtocol);
        }

        if (this.targetViewport != null) {
            detachListeners();
            this.targetViewport.removePropertyChangeListener("viewType", viewTypeListener);
        }
        if (port.getVolume() != this.targetVolume) {
            this.targetViewport = port;
            this.targetVolume = port.getVolume();
            this.targetVolumeModel = port.getVolumeModel();

            rasOrig.set(0.0, 0.0, 0.0);
            rside.set(0.0, 0.0, 0.0);
            aside.set(0.0, 0.0, 0.0);
            sside.set(0.0, 0.0, 0.0);
            volCenter.set(0.0, 0.0, 0.0);
            vox2ras.loadIdentity();
            ras2vox.loadIdentity();

            init();
            initalized_ = true;

        } else if (port != this.targetViewport) {
            this.targetViewport = port;
            this.targetVolumeModel = port.getVolumeModel();
            this.targetVolume = port.getVolume();
            initalized_ = true;
            System.out.println("added 2");
        }
        refViewPlane = null;
        attachListeners();
        this.targetViewport.addPropertyChangeListener("viewType", viewTypeListener);
        // The mode follows the viewport's render style, and a 3D viewport's style is adopted
        // before the mode switch triggers the constraint pass.
        if (this.isPortMode3D()) {
            this.renderStyle = this.targetViewport.getRenderStyle();
            set3DRotationMode(true);
        } else {
            set3DRotationMode(false);
        }
        if (cachedProtocol != null) {
            loadFromProtocol(cachedProtocol);
        } else {
            applyContrainingVolume();
        }
    }

    @Override
    public T3DViewport getTargetPort()
    {
        return this.targetViewport;
    }

    @Override
    public XjVolumeGeometry getTargetVolume()
    {
        return this.targetVolume;
    }

    /**
     * Unlike the other overloads, a volume model equal to the current one still saves the snapshot
     * and detaches the viewport listeners, but nothing is rebuilt or reloaded.
     */
    @Override
    public void setTarget(XjVolumeModel volumeModel)
    {
        if (initalized_) {
            if (this.cachedProtocol == null) {
                this.cachedProtocol = new VVBatchProtocol();
            }
            this.saveToProtocol(this.cachedProtocol);
        }
        if (this.targetViewport != null) {
            detachListeners();
            this.targetViewport.removePropertyChangeListener("viewType", viewTypeListener);
        }
        // Only a different model rebuilds state here.
        if (volumeModel != this.targetVolumeModel) {
            this.targetVolumeModel = volumeModel;
            this.targetVolume = volumeModel.getVolume();
            this.targetViewport = null;

            rasOrig.set(0.0, 0.0, 0.0);
            rside.set(0.0, 0.0, 0.0);
            aside.set(0.0, 0.0, 0.0);
            sside.set(0.0, 0.0, 0.0);
            volCenter.set(0.0, 0.0, 0.0);

            init();
            this.initalized_ = true;

            if (this.cachedProtocol != null) {
                this.loadFromProtocol(this.cachedProtocol);
            } else {
                this.applyContrainingVolume();
            }
        }
    }

    @Override
    public XjVolumeModel getTargetVolumeModel()
    {
        return this.targetVolumeModel;
    }

    /**
     * A render style change on the viewport can switch modes. In 3D the viewport's style is
     * adopted; otherwise the model's own style is normalized again for fan mode.
     */
    private PropertyChangeListener renderStyleListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (isPortMode3D()) {
                VavRotateBatchModel.this.set3DRotationMode(true);
                VavRotateBatchModel.this.setRenderStyle(VavRotateBatchModel.this.targetViewport.getRenderStyle());
            } else {
                VavRotateBatchModel.this.set3DRotationMode(false);
                VavRotateBatchModel.this.setRenderStyle(VavRotateBatchModel.this.renderStyle);
            }
        }
    };
    /**
     * Registered for both "camera" and "viewType". On a 3D viewport it detaches the six camera and
     * state listeners and reattaches them only if the current view type is linkable, so a
     * non-linkable view stops driving the model.
     */
    private PropertyChangeListener viewTypeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (VavRotateBatchModel.this.isPortMode3D()) {
                ViewTypeCapable vcap = (ViewTypeCapable) VavRotateBatchModel.this.targetViewport.getCapable(ViewTypeCapable.class.getName());
                if (vcap != null) {
                    boolean link = vcap.getViewType(vcap.getViewType()).isViewLinkable();
                    VavRotateBatchModel.this.detachListeners();
                    if (link) {
                       VavRotateBatchModel.this.attachListeners();
                    }
                }
            }
        }
    };

    /**
     * In 3D viewport mode the field of view follows the viewport's view height.
     */
    private PropertyChangeListener fovListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (VavRotateBatchModel.this.isPortMode3D()) {
                VavRotateBatchModel.this.setFov(VavRotateBatchModel.this.targetViewport.getViewHeight());
            }
        }
    };
    /**
     * This and the look-point and eye-point listeners run the whole 3D pass, which re-reads eye,
     * look and up from the viewport together.
     */
    private PropertyChangeListener upVecListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (VavRotateBatchModel.this.isPortMode3D()) {
                // recalculate the up vector and right vector
                applyContrainingVolumeFor3DMode();
            }
        }
    };
    private PropertyChangeListener lookPtListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (VavRotateBatchModel.this.isPortMode3D()) {
                // recalculate the center
                applyContrainingVolumeFor3DMode();
            }
        }
    };
    private PropertyChangeListener eyePtListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (VavRotateBatchModel.this.isPortMode3D()) {
                // recalculate the center and normal
                applyContrainingVolumeFor3DMode();
            }
        }
    };

    /**
     * Uses targetVolume first, then the viewport's volume, then the model's. Every setTarget
     * overload sets targetVolume before calling here, so the other two are fallbacks. The
     * transforms, axis directions, tilt and volume center are all derived from that one geometry.
     */
    private void init()
    {
        XjVolumeGeometry constraint = (this.targetVolume != null)
                ? this.targetVolume : (this.targetViewport != null)
                ? this.targetViewport.getVolume() : (this.targetVolumeModel != null)
                ? this.targetVolumeModel.getVolume() : null;
        if (constraint != null) {
            // Calculate voxel to ras and ras to voxel transforms
            J3DGeomUtils.calculateVoxelRASTransforms(constraint, vox2ras, ras2vox);
            // Get the RAS direction of the axial, coronal, and sagittal lines
            J3DGeomUtils.alignVolumeToRAS(constraint, rasOrig, rside, aside, sside);
            // Get Volume tilt
            tilt = XjVolumeUtils.calculateTilt(constraint);
            double[] center = XjVolumeUtils.getVolumeCenterRAS(constraint.getRASOfOrigin(null),
                                                               constraint.getXDirectionRAS(null),
                                                               constraint.getYDirectionRAS(null),
                                                               constraint.getZDirectionRAS(null),
                                                               constraint.getVolumeDimensions(null), null);

            volCenter.set(center);
        }
    }

    /**
     * Set the region of the volume to parallelepiped (parallelogram in 2D) to do the slice selection.
     *
     * @param parallelepipedOrigin  the origin of the parallelepiped (in RAS)
     * @param parallelepipedVector0 the first edge of parallelepiped
     * @param parallelepipedVector1 the second edge of parallelepiped
     * @param parallelepipedVector2 the third edge of parallelepiped
     */
    public synchronized void setTarget(JnVector3d parallelepipedOrigin, JnVector3d parallelepipedVector0, JnVector3d parallelepipedVector1, JnVector3d parallelepipedVector2)
    {
        if (this.targetViewport != null) {
            detachListeners();
            this.targetViewport.removePropertyChangeListener("viewType", viewTypeListener);
        }
        // The four vectors are wrapped as a volume geometry so the rest of the code can treat the
        // parallelepiped like a real volume. No snapshot is saved, so the current settings are
        // re-constrained against the new region directly.
        targetVolume = new J3DGeomUtils.dummyVolume(parallelepipedOrigin.toArray(), parallelepipedVector0.toArray(), parallelepipedVector1.toArray(), parallelepipedVector2.toArray());
        this.targetViewport = null;
        this.targetVolumeModel = null;
        init();
        initalized_ = true;
        applyContrainingVolume();
    }

    /**
     * The main constraint pass. The order is: center, then plane defaults, then up to RAS, then
     * normal, then up, then count, thickness, field of view and rotate direction. Each step reads
     * what the step before it produced; for example, calculateSliceUpVector crosses with the
     * normal, and calculateRotateDirection needs the final up and right vectors.
     */
    private synchronized void applyContrainingVolume()
    {
        if (!initalized_) {
            return;
        }
        int[] dims = this.targetVolume.getVolumeDimensions(null);

        if (useImageDims) {
            setPixelDimension(new Dimension(dims[0], dims[1]));
        }

        // Without a viewport a 3D render style forces 3D mode directly; with a viewport,
        // isPortMode3D and the listeners decide instead.
        if (this.targetViewport == null) {
            if ("VOLUME".equals(this.renderStyle)
                    || "FULLBODY_AVERAGE".equals(this.renderStyle)
                    || "FULLBODY_MINIP".equals(this.renderStyle)
                    || "FULLBODY_MIP".equals(this.renderStyle)) {
                this.rotate3DMode = true;  // 3D render styles require the 3D rotation mode
            }
        }
        if (is3DRotationMode()) {
            applyContrainingVolumeFor3DMode();
            return;
        }
        // The center must end up in RAS. It is reset to volCenter when missing or when a volume
        // flag is set; otherwise display or voxel coordinates are converted.
        if (center == null || getCenterOnVolume() || getFitToVolume()) {
            if (center == null) {
                this.center = new CPoint();
            }
            center.setPoint(volCenter);
        }
        if (center.csystem != 2) {
            convertPointToRAS(center);
        }
        // Conversion leaves the system code unchanged when there is no viewport and no reference
        // plane, or for codes it does not handle; the center then falls back to the volume center.
        if (center.csystem != 2) {
            logger.log(Level.WARNING,"Center Conversion to RAS failed. Setting center to Volume Center.");
            center.setPoint(volCenter);
        }
        // check if constrain.center is in volume
        if (!J3DGeomUtils.isInVolume(center.generateArray(),dims,ras2vox)) {
            if (targetViewport == null) {
                center.setPoint(volCenter);
            } else {
                // set to viewport center
                CPoint vpCenter = new CPoint(targetViewport.getWidth()*0.5, targetViewport.getHeight()*0.5 ,0,
                                             (byte) 1);
                CPoint vpCenterRAS = targetViewport.getT3DComponent().transform(vpCenter,(byte) 2);
                center.setPoint(vpCenterRAS);
            }
        }

        // If no reference or initial plane is set, default to "OB_CORONAL"
        if ((refViewPlane != null && !"".equals(refViewPlane))
            || (this.initialImagePlane != null && !"".equals(this.initialImagePlane))) {
            // initial view plane is set.  Don't do anything.
        } else {
            // if initial up or normal vec is set, then image plane is set indirectly
            if (this.initialNormal == null  && this.initialUpVec == null) {
                this.initialImagePlane = "OB_CORONAL";
            } else if (this.initialNormal == null || this.initialUpVec == null) {
                this.refViewPlane = "OB_CORONAL"; // the stored vector is used
            }
        }

        // Display vectors may have any length, and conversion can scale them, so the vector is
        // normalized both before and after converting.
        if (this.initialUpVec != null && this.initialUpVec.csystem != 2) {
            this.initialUpVec.normalize();
            convertVectorToRAS(this.initialUpVec);
            this.initialUpVec.normalize();
        }
        // A missing normal is rebuilt from the up vector when one exists, or else from the plane
        // name; with no plane it keeps the default CPoint value.
        if (this.initialNormal == null) {
            this.initialNormal = new CPoint();
            if (this.initialUpVec != null) {
                calculateInitialNormalFromInitialUp();
            } else {
                double[] initialNorm = calculateInitialNormal();
                if (initialNorm != null) {
                    this.initialNormal.setPoint(initialNorm[0],initialNorm[1],initialNorm[2], (byte) 2);
                }
            }
        }
        this.initialNormal.normalize();
        if (this.initialNormal.csystem != 2) {
            this.initialNormal.normalize();
            convertVectorToRAS(this.initialNormal);
        }
        this.initialNormal.normalize();
        // The up vector is derived only when missing, using the normal built above and a reference
        // direction.
        if (this.initialUpVec == null) {
           calculateSliceUpVector();
         }
        this.initialUpVec.normalize();

        // With the default angle of 18 the count becomes 10, and the cap ceil(180 / 18 - 1e-6) is
        // also 10. At 50 degrees, floor gives 3 and the cap is 4, so 3 stays.
        if (this.numImages == 0) {
            this.numImages = (int) Math.floor(180.0 / angle);
        }
        this.numImages = (int) Math.min(Math.max(this.numImages, 2), Math.ceil(Math.abs(180.0 / angle) - 1e-6));

        // Thickness is clamped against the current normal and center, so this must follow the
        // normal and center steps.
        this.thickness = checkThickness(this.thickness);

        double[] eye = new double[] {center.x + initialNormal.x,
                                 center.y + initialNormal.y,
                                 center.z + initialNormal.z};
        double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume,
                                                           this.center.toArray(),
                                                           this.initialUpVec.toArray(),
                                                           eye);
        // A non-positive field of view, or one that differs from the best fit while a fit flag is
        // on, is replaced by the larger of the two best-fit extents.
        if (fov <= 0.0 || ((getFitFovToVolume() || getFitToVolume()) && fov != Math.max(dfov[0], dfov[1]))) {
            fov = Math.max(dfov[0], dfov[1]);
        }

        // The direction and axis come last because they cross the final normal with the final up
        // or right vector.
        calculateRotateDirection();
        renderStyle  = checkRenderStyle(renderStyle);
        pcs.firePropertyChange("BATCHMODEL_UPDATED_PROPERTY",false,true);
    }
    /**
     * Clamps between the thinnest slice along the normal and the thickest slab through the center.
     * With limits 0.6 and 80, a request of 0.2 gives 0.6 and 100 gives 80.
     */
    private double checkThickness(double thk)
    {
        // clamp to the min and max slice thickness
        double minThk = J3DGeomUtils.getMinSliceThickness(targetVolume,initialNormal);
        double maxThk = J3DGeomUtils.getMaxSliceThickness(targetVolume,new JnVector3d(this.center.toArray()),new JnVector3d(this.initialNormal.toArray()));

        if (thk < minThk) {
            return minThk;
        } else if (thk > maxThk) {
            return maxThk;
        } else {
            return thk;
        }
    }

    /**
     * Needs the center, up and normal produced by a constraint pass; it prints the eye, look and
     * up of every image using the same methods renderers call.
     */
    public void printBatchParams()
    {
        System.out.println(" Ref View plane " + this.refViewPlane);
        System.out.println(" initial View plane " + this.initialImagePlane);
        System.out.println(" num images  " + numImages);
        System.out.println(" center " + center.x + " " + center.y + " " + center.z);
        System.out.println(" Rotation angle and dir " + getRotateDirection() + " angle " + angle);
        System.out.println(" Render style " + renderStyle);
        System.out.println(" Up vector " + this.initialUpVec.x + " " + initialUpVec.y + " " + initialUpVec.z);
        System.out.println(" Normal vector " + this.initialNormal.x + " " + this.initialNormal.y + " " + this.initialNormal.z);
        System.out.println(" thickness " + this.thickness);
        System.out.println(" dfov " + this.fov);
        double[] eye = null, look = null, up = null;
        for (int i = 0; i < this.numImages; i++) {
            eye = new double[3];
            getSliceEyePoint(i, eye);
            System.out.println(" eye for slice : " + i + " " + eye[0] + " " + eye[1] + " " + eye[2]);
            look = new double[3];
            getSliceLookPoint(i, look);
            System.out.println(" look for slice : " + i + " " + look[0] + " " + look[1] + " " + look[2]);
            up = new double[3];
            getSliceUp(i, up);
            System.out.println(" up for slice : " + i + " " + up[0] + " " + up[1] + " " + up[2]);
        }
    }

    /**
     * With a 3D viewport the frame follows the camera: the center is the look point, the normal is
     * eye minus look, the up vector comes from the viewport, and right is up x normal. Without one
     * the frame is rebuilt around the volume center from the initial plane, OB_CORONAL by default.
     * Thickness is forced to zero in both branches.
     */
    private synchronized void applyContrainingVolumeFor3DMode()
    {
        if (this.isPortMode3D()) {
            if (this.center == null) {
                this.center = new CPoint();
            }
            double[] eye = this.targetViewport.getEyePoint(null);
            double[] look = this.targetViewport.getLookPoint(null);
            this.center.setPoint(look[0],look[1],look[2],(byte) 2);
            if (this.initialNormal == null) {
                this.initialNormal = new CPoint();
            }
            JnVector3d normalVect = new JnVector3d();
            normalVect.set(eye[0]-look[0], eye[1]-look[1], eye[2]-look[2]);
            this.initialNormal.set(normalVect);
            this.initialNormal.csystem = 2;
            this.initialNormal.normalize();
            if (this.initialUpVec == null) {
                this.initialUpVec = new CPoint();
            }
            double[] upvect = new double[3];
            this.targetViewport.getUp(upvect);
            this.initialUpVec.set(upvect);
            this.initialUpVec.csystem = 2;
            this.initialUpVec.normalize();
            // right = up x normal
            JnVector3d.cross(this.initialUpVec, this.initialNormal,this.rightVec);
            this.rightVec.normalize();

            this.thickness = 0.0;
            if (this.numImages == 0) {
                this.numImages = (int) Math.floor(180.0 / angle);
            }
            // The count is clamped to [2, ceil(180 / angle - 1e-6)], e.g. 18 degrees allows 10
            // images.
            this.numImages = (int) Math.min(Math.max(this.numImages, 2), Math.ceil(Math.abs(180.0 / angle) - 1e-6));

            // Only a non-positive field of view is replaced by the viewport's view height; a
            // positive one is kept.
            if (this.fov <= 0.0) {
                this.fov = this.targetViewport.getViewHeight();
            }
        } else {
            // Initial Center & normal needs to be on volume if this method has been called
            if (this.center == null) {
                this.center = new CPoint();
            }
            this.center.setPoint(this.volCenter);
            // set initial ref view to coronal
            if (this.initialImagePlane == null || "".equals(this.initialImagePlane)) {
                this.initialImagePlane = "OB_CORONAL";
            }
            // Clearing these discards any camera-derived frame, so the normal is rebuilt from the
            // plane name and the up vector from that normal.
            this.refViewPlane = null;
            this.initialUpVec = null;
            this.initialNormal = null;

            if (initialNormal == null) {
                this.initialNormal = new CPoint();

                // if initial up is set, then use that to calculate normal
                if (this.initialUpVec != null) {
                    calculateInitialNormalFromInitialUp();
                } else {
                    double[] initialNorm = calculateInitialNormal();
                    if (initialNorm != null) {
                        this.initialNormal.setPoint(initialNorm[0],initialNorm[1],initialNorm[2], (byte) 2);
                    }
                }
            }
            this.initialNormal.normalize();
            if (this.initialUpVec == null) {
                calculateSliceUpVector();
            }
            if (this.numImages == 0) {
                this.numImages = (int)Math.floor(180.0 / this.angle);
            }
            // This clamp has no ceil: at 7 degrees, 180 / 7 is about 25.7, and the int cast leaves
            // at most 25 images.
            this.numImages = (int) Math.min(Math.max(this.numImages, 2), Math.abs(180.0 / this.angle));

            if (this.thickness != 0.0) {  // in 3d mode, thickness should be zero.
                this.thickness = 0.0;
            }
            double[] eye = new double[] {center.x + initialNormal.x,
                                     center.y + initialNormal.y,
                                     center.z + initialNormal.z};
            double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume,
                                                               this.center.toArray(),
                                                               this.initialUpVec.toArray(),
                                                               eye);

            // The field of view is capped at the best fit: a field of view of 400 against a best
            // fit of 300 becomes 300.
            if (this.fov <= 0.0 || this.fov > Math.max(dfov[0], dfov[1])) {
                this.fov = Math.max(dfov[0], dfov[1]);
            }
        }
        calculateRotateDirection();
        this.renderStyle  = checkRenderStyle(this.renderStyle);
        pcs.firePropertyChange("BATCHMODEL_UPDATED_PROPERTY",false,true);
    }

    /**
     * A reference direction goes into rightVec: the viewport's view direction (eye minus look),
     * the normal of refViewPlane, or the right vector of initialImagePlane. If none applies,
     * rightVec keeps its earlier value. up = normal x reference and right = up x normal then give
     * an orthogonal frame. Example for CORONAL: normal (0,1,0) and reference (-1,0,0) give up
     * (0,0,1).
     */
    private void calculateSliceUpVector()
    {
        if (this.initialUpVec == null) {
            this.initialUpVec = new CPoint((byte) 2);
        }
        if (targetViewport != null) {
            double[] eye = this.targetViewport.getEyePoint(null);
            double[] look = this.targetViewport.getLookPoint(null);
            rightVec.set(eye[0]-look[0], eye[1]-look[1],eye[2]-look[2]);
        } else if (this.refViewPlane != null) {
            CPoint normal = new CPoint((byte) 2);
            CPoint up = new CPoint((byte) 2);
            CPoint right = new CPoint((byte) 2);
            calculateSliceXYZVectors(this.refViewPlane, normal,up,right);
            rightVec.set(normal);
        } else if (this.initialImagePlane != null) {
            CPoint normal = new CPoint((byte) 2);
            CPoint up = new CPoint((byte) 2);
            CPoint right = new CPoint((byte) 2);
            calculateSliceXYZVectors(this.initialImagePlane, normal,up,right);
            rightVec.set(right);
        }
        this.rightVec.normalize();
        JnVector3d.cross(this.initialNormal,this.rightVec,this.initialUpVec); // up = normal x right
        JnVector3d.cross(this.initialUpVec,this.initialNormal, this.rightVec); // vright = up x normal
        this.rightVec.normalize();
        this.initialNormal.normalize();
        this.initialUpVec.normalize();

    }

    /**
     * Mirrors calculateSliceUpVector but keeps the up vector: normal = reference x up, then right
     * = up x normal. Example: reference (-1,0,0) and up (0,0,1) give normal (0,1,0). The up vector
     * is converted to RAS first so both operands share one frame.
     */
    private void calculateInitialNormalFromInitialUp()
    {
        this.initialUpVec.normalize();
        if (this.initialUpVec.csystem != 2) {
            convertVectorToRAS(this.initialUpVec);
        }
        this.initialUpVec.normalize();
        if (targetViewport != null) {
            double[] eye = this.targetViewport.getEyePoint(null);
            double[] look = this.targetViewport.getLookPoint(null);
            rightVec.set(eye[0]-look[0], eye[1]-look[1],eye[2]-look[2]);
        } else if (this.refViewPlane != null) {
            CPoint normal = new CPoint((byte) 2);
            CPoint up = new CPoint((byte) 2);
            CPoint right = new CPoint((byte) 2);
            calculateSliceXYZVectors(this.refViewPlane, normal,up,right);
            rightVec.set(normal);
        } else if (this.initialImagePlane != null) {
            CPoint normal = new CPoint((byte) 2);
            CPoint up = new CPoint((byte) 2);
            CPoint right = new CPoint((byte) 2);
            calculateSliceXYZVectors(this.initialImagePlane, normal,up,right);
            rightVec.set(right);
        }
        this.rightVec.normalize();
        JnVector3d.cross(this.rightVec,this.initialUpVec,this.initialNormal); // normal = right x up
        JnVector3d.cross(this.initialUpVec,this.initialNormal, this.rightVec); // vright = up x normal
        this.initialUpVec.normalize();
        this.initialNormal.normalize();
        this.rightVec.normalize();
    }

    /**
     * Fan mode turns "left" and "right" into "up" through setRotateDirection, which re-runs the
     * constraint pass; that pass comes back here with "up", so the re-entry goes only one level
     * deep.
     */
    private void calculateRotateDirection()
    {
        // Set up direction
        String rotateDir = getRotateDirection();

        if (!is3DRotationMode() && ("left".equals(rotateDir) || "right".equals(rotateDir))) {
            setRotateDirection("up");
        }

        rotateDir = getRotateDirection();
        if ("up".equals(rotateDir)) {
            this.rotateDirectionVec.set(this.initialUpVec);
        }
        else if ("down".equals(rotateDir)) {
            this.rotateDirectionVec.set(this.initialUpVec);
            this.rotateDirectionVec.multiplyBy(-1);
        }
        else if ("right".equals(rotateDir)) {
            this.rotateDirectionVec.set(this.rightVec);
        }
        else if ("left".equals(rotateDir)) {
            this.rotateDirectionVec.set(this.rightVec);
            this.rotateDirectionVec.multiplyBy(-1);
        }
        else {
            // An unknown direction is replaced by the mode's default, "right" in 3D and "up" in
            // fan mode, through the same re-entrant setter.
            if (is3DRotationMode()) {
                logger.log(Level.WARNING,"Invalid rotateDirection property.  Found: \""
                           + rotateDir + "\". Setting rotateDir to ROTATE_DIRECTION_RIGHT.");
                setRotateDirection("right");
                this.rotateDirectionVec.set(this.rightVec);
            } else {
                logger.log(Level.WARNING,"Invalid rotateDirection property.  Found: \""
                           + rotateDir + "\". Setting rotateDir to ROTATE_DIRECTION_UP.");
                setRotateDirection("up");
                this.rotateDirectionVec.set(this.initialUpVec);
            }
        }

        // The axis is perpendicular to both the normal and the direction, so the slice quaternions
        // turn the normal within the plane those two vectors span.
        JnVector3d.cross(this.initialNormal,this.rotateDirectionVec,this.rotateAxisVec);
        this.rotateDirectionVec.normalize();
        this.rotateAxisVec.normalize();
    }
    /**
     * On a 3D viewport the center moves to the look point, the normal is eye minus look, and the
     * camera listener is removed before adding it so it is registered only once. Otherwise the
     * normal comes from the plane table, e.g. OB_AXIAL gives -sside. It returns null when no plane
     * is set.
     */
    private double[] calculateInitialNormal()
    {
        double[] normal = null;
        if (isPortMode3D()) {
            double[] look = this.targetViewport.getLookPoint(null);
            double[] eye = this.targetViewport.getEyePoint(null);
            setCenter(new CPoint(look, (byte) 2));
            normal = new CPoint(eye[0]-look[0], eye[1]-look[1],eye[2]-look[2], (byte) 2).toArray();

            this.targetViewport.removePropertyChangeListener("camera", this.cameraListener);
            this.targetViewport.addPropertyChangeListener("camera", this.cameraListener);
        } else {
            // Get the initial normal
            String initialPlane = initialImagePlane;

            if (initialPlane != null && !initialPlane.equals("")) {
                CPoint normal_ = new CPoint(0, 0, 0, (byte) 2);

                // Plain AXIAL, CORONAL and SAGITTAL use patient RAS axes and clear
                // alignedToVolume, so getSliceUp later uses patient axes instead of volume axes;
                // OB_ planes set it again.
                alignedToVolume = true;
                if (initialPlane.equals("AXIAL")) {
                  alignedToVolume = false;
                  normal_.set(0.0, 0.0, -1.0);
                } else if (initialPlane.equals("CORONAL")) {
                  alignedToVolume = false;
                  normal_.set(0.0, 1.0, 0.0);
                } else if (initialPlane.equals("SAGITTAL")) {
                  alignedToVolume = false;
                  normal_.set(-1.0, 0.0, 0.0);
                } else if (initialPlane.equals("OB_AXIAL")) {
                  normal_.set(sside);
                  normal_.scale(-1);
                } else if (initialPlane.equals("OB_CORONAL")) {
                  normal_.set(aside);
                } else if (initialPlane.equals("OB_SAGITTAL")) {
                  normal_.set(rside);
                  normal_.scale(-1);
                } else {
                  logger.log(Level.WARNING,"Invalid initialImagePlane property.  Found: \""
                             + initialPlane + "\". Setting initialImagePlane to IMAGE_PLANE_OB_CORONAL.");
                  normal_.set(aside);
                }
                normal =  normal_.toArray();
            }
        }
        return normal;
    }
    /**
     * Acts only for a J3DViewport whose view type is "3D", ignoring case. It moves the center to
     * the look point and sets the normal to eye minus look; setInitialNormal then clears the up
     * vector and re-runs the constraints.
     */
    PropertyChangeListener cameraListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (!(targetViewport instanceof J3DViewport) || !(((J3DViewport) targetViewport).getViewType().equalsIgnoreCase("3D"))) {
                return;
            }
            double[] look = VavRotateBatchModel.this.targetViewport.getLookPoint(null);
            double[] eye = targetViewport.getEyePoint(null);
            VavRotateBatchModel.this.setCenter(new CPoint(look, (byte) 2));
            VavRotateBatchModel.this.setInitialNormal(new CPoint(eye[0]-look[0], eye[1]-look[1],eye[2]-look[2], (byte) 2));
        }
    };

    /**
     * With a viewport, code 3 fractions are scaled by its size, e.g. (0.5, 0.25) on 800 by 600
     * becomes pixel (400, 150), before the viewport transform to RAS. Without one, voxel points
     * use vox2ras and display points use the 512 reference display. Any other case leaves the
     * point as it was, and callers check csystem afterwards.
     */
    private void convertPointToRAS(CPoint point)
    {
        if (!isTargetSet()) {
            return;
        }
        if (point.csystem != 2) {
            if (this.targetViewport != null) {
                if (point.csystem == 3) {
                    point.x *= this.targetViewport.getWidth();
                    point.y *= this.targetViewport.getHeight();
                    point.z = 0;
                    point.csystem = 1;
                }
                CPoint newPoint = targetViewport.getT3DComponent().transform(point,(byte) 2);
                point.setPoint(newPoint);
                point.csystem = 2;
            } else if (this.refViewPlane != null) {
                if (5 == point.csystem) {
                    CPoint pointras = new CPoint((byte) 2);
                    vox2ras.transform(point, pointras);
                    point.setPoint(pointras);
                } else if (1 == point.csystem || 3 == point.csystem) {
                    if (point.csystem == 3) {
                        point.x *= 512;
                        point.y *= 512;
                        point.z = 0;
                        point.csystem = 1;
                    }
                    CTransform disp2ras = getDispToRASTransform();
                    disp2ras.transform(point);
                    point.csystem = 2;
                }
            }
        }
    }

    /**
     * A vector is converted as the difference of two converted points so the translation drops
     * out. With a viewport it is anchored at the viewport's middle pixel, expressed in the
     * vector's own system, then mapped back to RAS. Voxel vectors subtract the transformed origin.
     * Display vectors are anchored at (256, 256), the middle of the 512 reference display, and
     * come out normalized.
     */
    private void convertVectorToRAS(CPoint vector)
    {
        if (!isTargetSet()) {
            return;
        }
        if (vector.csystem != 2) {
            if (targetViewport != null) {
                System.err.println(">>>>>>>>>>>>>>>>> " + Math.toDegrees(Math.atan2(vector.y, vector.x)));
                CPoint c = new CPoint( (double) targetViewport.getWidth() * 0.5, (double) targetViewport.getHeight() *
                                      0.5, 0.0, (byte) 1);
                CPoint cras = targetViewport.getT3DComponent().transform(c, (byte) 2);

                CPoint cvec = targetViewport.getT3DComponent().transform(c, vector.csystem);
                cvec.add(vector);
                CPoint cras2 = targetViewport.getT3DComponent().transform(cvec, (byte) 2);
                vector.setPoint(cras2);
                vector.sub(cras);
                vector.csystem = 2;
            } else if (5 == vector.csystem) {
                CPoint o = new CPoint(0.0, 0.0, 0.0, (byte) 5);
                vox2ras.transform(o);
                vox2ras.transform(vector);
                vector.sub(o);
                vector.csystem = 2;
            } else if ((1 == vector.csystem || 3 == vector.csystem) &&
                       refViewPlane != null) {
                CTransform disp2ras = getDispToRASTransform();
                CPoint c = new CPoint(256,256,0,(byte) 1);
                CPoint v = new CPoint(vector.x, vector.y, 0.0, (byte) 1);
                v.add(c);
                disp2ras.transform(v);
                disp2ras.transform(c);
                v.sub(c);
                v.normalize();
                vector.set(v);
                vector.csystem = 2;
            }
        }
    }
    /**
     * Builds the 512 by 512 reference display for refViewPlane, centered on volCenter and sized to
     * the best-fit field of view. The view direction is -normal and the screen's downward axis is
     * -up; the right vector is recomputed as down x view to match that screen orientation.
     */
    private CTransform getDispToRASTransform()
    {
        CPoint normal = new CPoint((byte) 2);
        CPoint up = new CPoint((byte) 2);
        CPoint right = new CPoint((byte) 2);
        calculateSliceXYZVectors(refViewPlane, normal,up,right);
        JnVector3d view = new JnVector3d(-normal.x,-normal.y,-normal.z);  // since it is from image to eye
        double refViewFov = Double.NaN;
        double[] eye = new double[] { volCenter.x + normal.x,
                                 volCenter.y + normal.y,
                                 volCenter.z + normal.z };
        double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume,this.volCenter.toArray(),up.toArray(),eye);
        refViewFov = Math.max(dfov[0], dfov[1]);
        JnVector3d down = new JnVector3d(-up.x,-up.y,-up.z);
        JnVector3d.cross(down, view, right);

        // reference display is 512 by 512
        CTransform disp2ras = J3DGeomUtils.calculateDispToRASTransform( this.targetVolume,volCenter.toArray(),
                view,
                down,
                right,
                refViewFov,512, 512, ras2vox);
        return disp2ras;
    }
    /**
     * Null outputs make this a no-op, and an unknown plane name leaves normal and up as passed in.
     * Right = up x normal and then up = normal x right make up exactly perpendicular to the normal
     * even for oblique volume axes.
     */
    private void calculateSliceXYZVectors(String refViewPlane, CPoint normal, CPoint up, CPoint right)
    {
        if ((normal == null) || (up == null) || (right == null)) {
            return;
        }
        if ("AXIAL".equals(refViewPlane)) {
            normal.set(0.0,0.0,-1.0);
            up.set(0.0,1.0,0.0);
        } else if ("OB_AXIAL".equals(refViewPlane)) {
            normal.set(-sside.x,-sside.y,-sside.z);
            up.set(aside.x,aside.y,aside.z);
        } else if ("CORONAL".equals(refViewPlane)) {
            normal.set(0.0,1.0,0.0);
            up.set(0.0,0.0,1.0);
        } else if ("OB_CORONAL".equals(refViewPlane)) {
            normal.set(aside.x,aside.y,aside.z);
            up.set(sside.x,sside.y,sside.z);
        } else if ("SAGITTAL".equals(refViewPlane)) {
            normal.set(-1.0,0.0,0.0);
            up.set(0.0,0.0,1.0);
        } else if ("OB_SAGITTAL".equals(refViewPlane)) {
            normal.set( - rside.x, - rside.y, - rside.z);
            up.set(sside.x, sside.y, sside.z);
        }
        normal.normalize();
        JnVector3d.cross(up, normal,right);  // vright = up x normal
        JnVector3d.cross(normal,right, up);  // up = normal x right

        up.normalize();
        right.normalize();
    }

    @Override
    public synchronized double getFov()
    {
        return super.getFov();
    }

    /**
     * Scratch vector shared by getSliceEyePoint and getSliceUp; both are synchronized, so calls do
     * not overlap on it.
     */
    private CPoint normalVec = new CPoint();
    /**
     * Returns null for an index outside 0..numImages-1. The eye is the center plus the unit normal
     * turned by angle*i about the rotation axis, so image 0 sits on the initial normal, and image
     * 5 at 18 degrees is turned 90 degrees.
     */
    @Override
    public synchronized double[] getSliceEyePoint(int i, double[] eye_pt)
    {
        if (i < 0 || i >= this.getNumImages()) {
            return null;
        }
        eye_pt = getSliceLookPoint(i, eye_pt);
        rotateQuat.set(rotateAxisVec, Math.toRadians(angle * i));
        rotateQuat.build3dRotationMatrix().transform(this.initialNormal,normalVec);
        eye_pt[0] += normalVec.x;
        eye_pt[1] += normalVec.y;
        eye_pt[2] += normalVec.z;
        return eye_pt;
    }

    /**
     * Every image looks at the same center; a null array is allocated, and a supplied array is
     * filled and returned.
     */
    @Override
    public synchronized double[] getSliceLookPoint(int i, double[] look_pt)
    {
        if (i < 0 || i >= this.getNumImages()) {
            return null;
        }
        if (look_pt == null) {
            look_pt = new double[3];
        }
        look_pt[0] = this.center.x;
        look_pt[1] = this.center.y;
        look_pt[2] = this.center.z;
        return look_pt;
    }

    /**
     * Scratch output for getSliceUp; it also carries over as the reference direction when a plane
     * code matches neither group.
     */
    private JnVector3d upVec = new JnVector3d();
    /**
     * In 3D mode the initial up vector gets the same rotation as the normal. In fan mode the
     * rotated normal is classified by getPlaneType, a volume or patient axis is picked as the
     * reference up, and the result is made perpendicular to the normal. This overwrites the shared
     * rightVec.
     */
    @Override
    public synchronized double[] getSliceUp(int i, double[] up_vect)
    {
        short rfmtPlane;

        if (i < 0 || i >= this.getNumImages()) {
            return null;
        }
        if (up_vect == null) {
            up_vect = new double[3];
        }
        if (is3DRotationMode()) {
            rotateQuat.set(rotateAxisVec,Math.toRadians(angle * i));
            rotateQuat.build3dRotationMatrix().transform(this.initialUpVec,upVec);
        } else {
            rotateQuat.set(rotateAxisVec,Math.toRadians(angle * i));
            rotateQuat.build3dRotationMatrix().transform(this.initialNormal,normalVec);
            normalVec.normalize();
            rfmtPlane = J3DGeomUtils.getPlaneType(normalVec);
            if ((rfmtPlane == 8) || (rfmtPlane == 4) || (rfmtPlane == 24) || (rfmtPlane == 20)) {
                if (alignedToVolume) {
                    upVec.set(sside); //RAS direction s axis of volume
                } else {
                    upVec.set(0.0,0.0,1.0); //RAS superior direction
                }
            } else if ((rfmtPlane == 2) || (rfmtPlane == 18)) {
                if (alignedToVolume) {
                    upVec.set(aside); //RAS direction a axis of volume
                } else {
                    upVec.set(0.0,1.0,0.0); //RAS anterior direction
                }
            }
            JnVector3d.cross(upVec,normalVec,rightVec);
            JnVector3d.cross(normalVec,rightVec,upVec);
            upVec.normalize();
            rightVec.normalize();
        }
        up_vect[0] = upVec.x;
        up_vect[1] = upVec.y;
        up_vect[2] = upVec.z;
        return up_vect;
    }
    /**
     * True only when a viewport is attached and shows one of the four full-body or volume render
     * styles.
     */
    private boolean isPortMode3D()
    {
        if (this.targetViewport != null) {
            String rstyle = this.targetViewport.getRenderStyle();
            return ("FULLBODY_MIP".equals(rstyle) || "FULLBODY_MINIP".equals(rstyle)
                    || "FULLBODY_AVERAGE".equals(rstyle) || "VOLUME".equals(rstyle));
        }
        return false;
    }

    /**
     * 3D mode ignores the request so thickness stays zero; once a target is set, fan-mode values
     * are clamped by checkThickness before being stored.
     */
    @Override
    public synchronized void setThickness(double thickness)
    {
        if (is3DRotationMode()) {
            return;  //thickness will stay 0 in 3D mode
        }
        if (initalized_) {
            thickness = this.checkThickness(thickness);
        }
        super.setThickness(thickness);
    }
}
