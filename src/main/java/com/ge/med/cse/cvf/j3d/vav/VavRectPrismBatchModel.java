package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.jnu.geom.GeomUtils;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.CTransform;
import com.ge.med.terra.jami.j3d.T3DViewport;
import com.ge.med.terra.jami.j3d.XjVolumeUtils;

import java.awt.Dimension;
import java.util.Locale;
import java.util.logging.Level;

/** *
 * Thie class represents a models a batch of rectangular prism(or slabs) based
 * on parameters. The parameters can be a center point, a normal vector, and
 * spacing or a starting point, an end point, and spacing.
 *
 *
 */
public class VavRectPrismBatchModel extends VavBatchModel {

    public static final String CENTER_POINT_PROPERTY = "CENTER_POINT_PROPERTY";
    public static final String SPACING_PROPERTY = "SPACING_PROPERTY";
    public static final String NORMAL_VEC_PROPERTY = "NORMAL_VEC_PROPERTY";
    /**
     * The view constaining point and reformat direction have to be provided.
     */
    public static final String REFORMAT_DIRECTION_I_TO_S = "I_TO_S";
    public static final String REFORMAT_DIRECTION_S_TO_I = "S_TO_I";
    public static final String REFORMAT_DIRECTION_P_TO_A = "P_TO_A";
    public static final String REFORMAT_DIRECTION_A_TO_P = "A_TO_P";
    public static final String REFORMAT_DIRECTION_L_TO_R = "L_TO_R";
    public static final String REFORMAT_DIRECTION_R_TO_L = "R_TO_L";
    /**
     * volume, viewport or volumeModel. These are mutually exclusive. If
     * targetViewport is set, then this class will be in lock step with various
     * view properties including click and drag interaction.
     */
    protected XjVolumeGeometry targetVolume = null;
    protected XjVolumeModel targetVolumeModel = null;
    protected T3DViewport targetViewport = null;
    /**
     * Various variables needed to render slices in the viewport.
     */
    protected boolean initalized_ = false;
    protected JnVector3d rasOrig = new JnVector3d();
    protected JnVector3d rside = new JnVector3d();
    protected JnVector3d aside = new JnVector3d();
    protected JnVector3d sside = new JnVector3d();
    protected CPoint volCenter = new CPoint((byte) 2);
    protected CTransform vox2ras = new CTransform();
    protected CTransform ras2vox = new CTransform();
    protected double tilt = 0.0;
    protected boolean zinterpolation = true;
    protected boolean alignedToZ = false;
    /**
     * True if reformat view is aligned to the volume, e.g. axial, coroanl etc.
     */
    protected boolean alignedToVolume = true;
    /**
     * Various parameters used to construct models. We have two modes: 1- Given
     * center, normal and spacing, construct the model 2- Given start point and
     * end point and spacing, construct the model Depending on what is set last,
     * such as normal or start-end, the other set automatically gets updated.
     */
    protected double spacing = 0.0;
    protected int numImages = 0;
    /**
     * StartEnd and CenterNormal are two sets of input modes to define model.
     * These should NOT be exposed outside. These are used to keep a handle on
     * start-end of the model so up and down arrow keys can be used to increase
     * or decrease number of slices(images) within start end. Use the VavModel
     * interface get/set  to get/set start,end values.
     */
    protected CPoint center = null;
    protected CPoint normalVec = null;
    protected CPoint start = null;
    protected CPoint end = null;
    protected JnVector3d upVec = null;
    protected String reformatPlane = null;
    protected String reformatDirection = null;
    protected String refViewPlane = null;
    private final boolean useImageDims = CvPropertiesManager.getBoolean("vav.pixeldim.useinputimagedim", false);
    private VVBatchProtocol cachedProtocol = null;

    /**
     * Default constructor.
     */
    public VavRectPrismBatchModel() {
        super();
    }

    /**
     * Given a start and end center point, forms a Model.
     *
     * @param start
     * @param end
     * @param fov
     * @param spacing
     * @param numImages
     */
    public VavRectPrismBatchModel(CPoint start, CPoint end, double fov, double spacing, int numImages) {

        if (fov < 0) {
            String msg = "Attempting to set invalid fov (" + fov
                    + "). FOV must be greater than zero. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            fov = -fov;
        }
        this.fov = fov;

        if (spacing < 0) {
            String msg = "Attempting to set invalid spacing (" + spacing
                    + "). Spacing must be greater than zero. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            spacing = -spacing;
        }
        this.spacing = spacing;

        if (numImages < -1) {
            String msg = "Attempting to set invalid number of images (" + numImages
                    + "). Number of images must be greater than one. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            numImages = -numImages;
        }
        this.numImages = numImages;

        this.start = new CPoint(start);
        this.end = new CPoint(end);

        // Calculate center point
        this.center = new CPoint(this.start);
        this.center.add(this.end);
        this.center.scale(0.5);

        // Calculate normal vector
        this.normalVec = new CPoint(start);
        this.normalVec.sub(end);
        this.normalVec.normalize();
    }

    /**
     * Given the center and normal form a model.
     *
     * @param center
     * @param fov
     * @param spacing
     * @param numImages
     * @param normal
     */
    public VavRectPrismBatchModel(CPoint center, double fov, double spacing, int numImages, CPoint normal) {

        if (fov < 0) {
            String msg = "Attempting to set invalid fov (" + fov
                    + "). FOV must be greater than zero. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            fov = -fov;
        }
        this.fov = fov;

        if (spacing < 0) {
            String msg = "Attempting to set invalid spacing (" + spacing
                    + "). Spacing must be greater than zero. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            spacing = -spacing;
        }
        this.spacing = spacing;

        if (numImages < -1) {
            String msg = "Attempting to set invalid number of images (" + numImages
                    + "). Number of images must be greater than one. Converting to a positive value.";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            numImages = -numImages;
        }
        this.numImages = numImages;

        this.center = new CPoint(center);
        this.normalVec = new CPoint(normal);
        this.normalVec.normalize();

    }

    public VavRectPrismBatchModel(VVBatchProtocol protocol) {
        this();
        this.loadFromProtocol(protocol);
    }

    @Override
    public String getBatchType() {
        return "RectPrism";
    }

    @Override
    public void loadFromProtocol(VVBatchProtocol protocol) {

        // this model only handles Oblique models
        if (!protocol.model.equals("Oblique")) {
            String msg = "Constructing an oblique model with a protocol of type " + protocol.model + ".";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
        }

        if (protocol.viewName == null && this.targetViewport == null) {
            String msg = "Constructing an oblique model without any reference view ";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
        }

        this.seriesDescription = protocol.name;
        // Protocol FOV is in cm and the model stores mm, so 25 becomes 250. saveToProtocol divides
        // by 10 again.
        this.fov = protocol.fieldOfView * 10.0; // protocol values are in cm
        if (this.fov < 0) {
            this.fov = -this.fov;
        }

        this.spacing = protocol.spacing;
        if (this.spacing < 0) {
            this.spacing = -this.spacing;
        }

        this.thickness = protocol.thickness;
        if (this.thickness < 0) {
            this.thickness = -this.thickness;
        }
        // A positive voxel size means the protocol thickness is given in voxels, so 3 at 0.7 gives
        // 2.1 mm; saveToProtocol writes 1.0 so that a saved thickness is read back unchanged.
        if (protocol.voxelSize > 0.0) {
            this.thickness *= protocol.voxelSize;
        }

        this.numImages = protocol.numberOfViews;
        if (this.numImages < 0) {
            this.numImages = -this.numImages;
        }

        // convert values to enum
        this.renderStyle = protocol.getT3DRenderStyle();

        if (protocol.autoFilming != null && protocol.autoFilming.equalsIgnoreCase("On")
                || protocol.autoFilming == null || protocol.autoFilming.equalsIgnoreCase("Off")) {
        }

        // Set various planes from the protocol if given
        if (this.center == null) {
            this.center = new CPoint();
        }
        // The protocol center is in normalized screen units (csystem 3) and the normal in screen
        // units (csystem 1); applyContrainingVolume converts both to RAS. The sign flip matches
        // the negation in saveToProtocol.
        this.center.setPoint(protocol.centerX, protocol.centerY, 0.0, (byte) 3);

        if (this.normalVec == null) {
            this.normalVec = new CPoint();
        }
        this.normalVec.setPoint(-protocol.vectorX, -protocol.vectorY, 0.0, (byte) 1);

        if (this.targetViewport == null) {
            if (protocol.viewName != null &&
                    protocol.viewName.toLowerCase(Locale.ENGLISH).contains(("Coronal").toLowerCase(Locale.ENGLISH))) {
                this.refViewPlane = "OB_CORONAL";
            } else if (protocol.viewName != null &&
                    protocol.viewName.toLowerCase(Locale.ENGLISH).contains(("Sagittal").toLowerCase(Locale.ENGLISH))) {
                this.refViewPlane = "OB_SAGITTAL";
            } else if (protocol.viewName != null &&
                    protocol.viewName.toLowerCase(Locale.ENGLISH).contains(("Axial").toLowerCase(Locale.ENGLISH))) {
                this.refViewPlane = "OB_AXIAL";
            }
        }

        // Clearing start, end and the cache forces start and end to be rebuilt from the new center
        // and normal, and stops setTarget from reapplying this protocol a second time.
        this.start = null;
        this.end = null;
        this.cachedProtocol = null;

        applyContrainingVolume();
        adjustStartEnd(true);

        System.err.println("Protocol loaded with vaules\n"
                + "Description: " + protocol.name + "\n"
                + "View Name: " + protocol.viewName + "\n"
                + "Model: " + protocol.model + "\n"
                + "Rotation: " + protocol.rotation + "\n"
                + "NumberOfViews: " + protocol.numberOfViews + "\n"
                + "FieldOfView: " + protocol.fieldOfView + "\n"
                + "spacing: " + protocol.spacing + "\n"
                + "thickness: " + protocol.thickness + "\n"
                + "CenterX: " + protocol.centerX + "\n"
                + "centerY: " + protocol.centerY + "\n"
                + "vectorX: " + protocol.vectorX + "\n"
                + "vectorY: " + protocol.vectorY + "\n"
                + "voxelSize: " + protocol.voxelSize + "\n"
                + "renderMode: " + protocol.renderMode + "\n"
                + "End of Protocol");
    }

    @Override
    public void saveToProtocol(VVBatchProtocol protocol) {
        protocol.model = "Oblique";
        protocol.numberOfViews = getNumImages();
        protocol.spacing = getSpacing();
        protocol.thickness = getThickness();
        protocol.voxelSize = 1.0;
        protocol.fieldOfView = getFov() / 10.0;
        protocol.name = getSeriesDescription();
        protocol.renderMode = getProtocolRenderStyle();

        protocol.viewName = "";
        if (this.targetViewport != null) {
            ViewTypeCapable vtcap = (ViewTypeCapable) targetViewport.getCapable(ViewTypeCapable.class.getName());

            if (vtcap != null) {
                String vname = vtcap.getViewType();
                if ("AXIAL".equals(vname)) {
                    protocol.viewName = "Axial";
                } else if ("CORONAL".equals(vname)) {
                    protocol.viewName = "Coronal";
                } else if ("SAGITTAL".equals(vname)) {
                    protocol.viewName = "Sagittal";
                }
            }
            CPoint center = getCenter();
            CPoint normal = getNormal();
            // The normal is carried as a point one unit from the center, so both can be mapped to
            // the screen and subtracted to get the on-screen direction.
            normal.add(center);
            // convert points from RAS coordinate to screen coordinate
            targetViewport.getT3DComponent().getTransform((byte) 2, (byte) 1).transform(normal);
            targetViewport.getT3DComponent().getTransform((byte) 2, (byte) 1).transform(center);

            normal.sub(center);
            normal.normalize();

            protocol.vectorX = -normal.x;
            protocol.vectorY = -normal.y;
            // The center is divided by the viewport size to give normalized coordinates;
            // convertPointToRAS multiplies them back.
            protocol.centerX = center.x / targetViewport.getWidth();
            protocol.centerY = center.y / targetViewport.getHeight();
        } else if (this.refViewPlane != null && this.targetVolume != null) {
            // Compute display transform
            CTransform disp2ras = getDispToRASTransform();
            CTransform ras2Disp = disp2ras.inverse();

            String vname = this.refViewPlane;
            if (vname != null) {
                if (vname.contains("AXIAL")) {
                    protocol.viewName = "Axial";
                } else if (vname.contains("CORONAL")) {
                    protocol.viewName = "Coronal";
                } else if (vname.contains("SAGITTAL")) {
                    protocol.viewName = "Sagittal";
                }
            }

            CPoint center = getCenter();
            CPoint normal = getNormal();
            normal.add(center);
            // convert points from RAS coordinate to screen coordinate
            ras2Disp.transform(normal);
            ras2Disp.transform(center);

            normal.sub(center);
            normal.normalize();

            protocol.vectorX = -normal.x;
            protocol.vectorY = -normal.y;
            // Without a viewport a fixed 512x512 display is assumed, the same size used by
            // getDispToRASTransform and convertPointToRAS.
            protocol.centerX = center.x / 512;
            protocol.centerY = center.y / 512;
        }

        System.err.println("VavRectPrismBatchModel.SaveToProtocol. Protocol Saved with vaules\n"
                + "Description: " + protocol.name + "\n"
                + "View Name: " + protocol.viewName + "\n"
                + "Model: " + protocol.model + "\n"
                + "Rotation: " + protocol.rotation + "\n"
                + "NumberOfViews: " + protocol.numberOfViews + "\n"
                + "FieldOfView: " + protocol.fieldOfView + "\n"
                + "spacing: " + protocol.spacing + "\n"
                + "thickness: " + protocol.thickness + "\n"
                + "CenterX: " + protocol.centerX + "\n"
                + "centerY: " + protocol.centerY + "\n"
                + "vectorX: " + protocol.vectorX + "\n"
                + "vectorY: " + protocol.vectorY + "\n"
                + "voxelSize: " + protocol.voxelSize + "\n"
                + "renderMode: " + protocol.renderMode + "\n"
                + "End of Protocol");
    }

    /**
     * Computes the transformation matrix from display device coordinates to
     * RAS.
     *
     *
     * @return
     */
    private CTransform getDispToRASTransform() {
        CPoint normal = new CPoint((byte) 2);
        CPoint up = new CPoint((byte) 2);
        CPoint right = new CPoint((byte) 2);

        calculateSliceXYZVectors(this.refViewPlane, normal, up, right);

        JnVector3d view = new JnVector3d(-normal.x, -normal.y, -normal.z);
        // The eye is placed one unit along the normal from the volume center, which is enough to
        // fix the view direction for the best-fit FOV.
        double[] eye = {this.volCenter.x + normal.x,
                this.volCenter.y + normal.y,
                this.volCenter.z + normal.z};
        double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume, this.volCenter.toArray(), up.toArray(), eye);
        double refViewFov = Math.max(dfov[0], dfov[1]);

        JnVector3d down = new JnVector3d(-up.x, -up.y, -up.z);

        // calculate the right vector
        JnVector3d.cross(down, view, right);

        CTransform disp2ras = J3DGeomUtils.calculateDispToRASTransform(this.targetVolume,
                this.volCenter.toArray(),
                view,
                down,
                right,
                refViewFov,
                512,
                512,
                this.ras2vox);

        return disp2ras;
    }

    public void printBatchParams() {
        System.out.println(" Ref View plane " + this.refViewPlane);
        System.out.println(" Reformat View plane " + this.reformatPlane);
        System.out.println(" num images  " + this.numImages);
        System.out.println(" center " + this.center.x + " " + this.center.y + " " + this.center.z);
        System.out.println(" Spacing between Images " + getSpacing());
        System.out.println(" Render style " + this.renderStyle);
        System.out.println(" Up vector " + this.upVec.x + " " + this.upVec.y + " " + this.upVec.z);
        System.out.println(" Normal vector " + this.normalVec.x + " " + this.normalVec.y + " " + this.normalVec.z);
        System.out.println(" thickness " + this.thickness);
        System.out.println(" dfov " + this.fov);

        double[] eye = null;
        double[] look = null;
        double[] up = null;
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
     * Returns true the model has been initialized with a target,
     *
     * @return
     */
    @Override
    public boolean isTargetSet() {
        return this.initalized_;
    }

    /**
     * This method sets the target Volume. If the target volume is different
     * than the previously set volume, internal values are reset.
     *
     * @param volume
     */
    @Override
    public void setTarget(XjVolumeGeometry volume) {
        // State is saved before the target is switched so that the geometry can be restored
        // against the new target through loadFromProtocol.
        if (this.initalized_) {
            if (cachedProtocol == null) {
                cachedProtocol = new VVBatchProtocol();
            }
            this.saveToProtocol(cachedProtocol);
        }

        if (volume != this.targetVolume) {
            // Set the volume changed, so store the new volume and reset model variables.
            this.targetVolume = volume;
            this.targetVolumeModel = null;
            this.targetViewport = null;
            this.rasOrig.set(0.0, 0.0, 0.0);
            this.rside.set(0.0, 0.0, 0.0);
            this.aside.set(0.0, 0.0, 0.0);
            this.sside.set(0.0, 0.0, 0.0);
            this.volCenter.set(0d, 0d, 0d);
            this.vox2ras.loadIdentity();
            this.ras2vox.loadIdentity();
            this.boundingBox = null;

            this.initalized_ = false;

            // Initialize the model if null volume was not set.
            if (this.targetVolume != null) {
                init();
                this.initalized_ = true;
                // The cached protocol holds screen-relative values, so it is reapplied after init
                // rather than copying the RAS state.
                if (cachedProtocol != null) {
                    loadFromProtocol(cachedProtocol);
                } else {
                    applyContrainingVolume();
                }
            }
        }
    }

    /**
     * This method sets the target Viewport. If the target Viewport is different
     * than the previously set viewport, internal values are reset.
     *
     * @param port
     */
    @Override
    public void setTarget(T3DViewport port) {
        if (this.initalized_) {
            if (cachedProtocol == null) {
                cachedProtocol = new VVBatchProtocol();
            }
            this.saveToProtocol(cachedProtocol);
        }

        // accept null argument to unset the target viewport
        if (port == null) {
            this.targetViewport = null;
            this.targetVolume = null;
            this.targetVolumeModel = null;
            this.initalized_ = false;
            return;
        }

        if (port.getVolume() != this.targetVolume) {
            // Set the volume changed, so store the new volume and reset model variables.
            this.targetViewport = port;
            this.targetVolume = port.getVolume();
            this.targetVolumeModel = port.getVolumeModel();
            this.rasOrig.set(0.0, 0.0, 0.0);
            this.rside.set(0.0, 0.0, 0.0);
            this.aside.set(0.0, 0.0, 0.0);
            this.sside.set(0.0, 0.0, 0.0);

            this.rasOrig.set(0.0, 0.0, 0.0);
            this.vox2ras.loadIdentity();
            this.ras2vox.loadIdentity();

            this.boundingBox = null;

            init();
            this.initalized_ = true;
            // refViewPlane is cleared because a viewport supplies its own screen transform; a
            // non-null refViewPlane would otherwise select the fixed 512 display path.
            this.refViewPlane = null;
            if (cachedProtocol != null) {
                loadFromProtocol(cachedProtocol);
            } else {
                applyContrainingVolume();
            }
        } else if (port != targetViewport) {
            // Volume hasn't been changed, but viewport has changed.
            this.targetViewport = port;
            this.targetVolume = port.getVolume();
            this.targetVolumeModel = port.getVolumeModel();
            this.initalized_ = true;
            this.refViewPlane = null;
            if (cachedProtocol != null) {
                loadFromProtocol(cachedProtocol);
            } else {
                applyContrainingVolume();
            }
        }
    }

    /**
     * This method returns the target Viewport for for this model. Null is
     * returned if no target Viewport is set for this model.
     *
     * @return T3DViewport the target Viewport for this model
     */
    @Override
    public T3DViewport getTargetPort() {
        return this.targetViewport;
    }

    /**
     * This method returns the target Volume for for this model. Null is
     * returned if no target Volume is set for this model.
     *
     * @return XjVolumeGeometry the target Volume for this model
     */
    @Override
    public XjVolumeGeometry getTargetVolume() {
        return this.targetVolume;
    }

    /**
     * This method sets the target Volume Model. If the target volume model is
     * different than the previously set volume, internal values are reset.
     *
     * @param volumeModel
     */
    @Override
    public void setTarget(XjVolumeModel volumeModel) {
        if (this.initalized_) {
            if (cachedProtocol == null) {
                cachedProtocol = new VVBatchProtocol();
            }
            this.saveToProtocol(cachedProtocol);
        }

        // accept null argument to unset the target viewport
        if (volumeModel == null) {
            this.targetViewport = null;
            this.targetVolume = null;
            this.targetVolumeModel = null;
            this.initalized_ = false;
            return;
        }

        if (volumeModel != this.targetVolumeModel) {
            this.targetVolumeModel = volumeModel;
            this.targetVolume = volumeModel.getVolume();
            this.targetViewport = null;

            this.rasOrig.set(0.0, 0.0, 0.0);
            this.rside.set(0.0, 0.0, 0.0);
            this.aside.set(0.0, 0.0, 0.0);
            this.sside.set(0.0, 0.0, 0.0);
            this.volCenter.set(0d, 0d, 0d);
            this.vox2ras.loadIdentity();
            this.ras2vox.loadIdentity();
            this.boundingBox = null;

            init();
            this.initalized_ = true;
            if (cachedProtocol != null) {
                loadFromProtocol(cachedProtocol);
            } else {
                applyContrainingVolume();
            }
        }
    }

    /**
     * This method returns the target volumeModel for for this model. Null is
     * returned if no target volumeModel is set for this model.
     *
     * @return XjVolumeModel the target volumeModel for this model
     */
    @Override
    public XjVolumeModel getTargetVolumeModel() {
        return this.targetVolumeModel;
    }

    public synchronized void setTarget(JnVector3d parallelepipedOrigin,
            JnVector3d parallelepipedVector0,
            JnVector3d parallelepipedVector1,
            JnVector3d parallelepipedVector2) {
        // Initialize dummy volume
        this.targetVolume = new J3DGeomUtils.dummyVolume(parallelepipedOrigin.toArray(),
                parallelepipedVector0.toArray(),
                parallelepipedVector1.toArray(),
                parallelepipedVector2.toArray());
        this.targetViewport = null;
        this.targetVolumeModel = null;

        // Initialize the model
        init();

        this.initalized_ = true;

        // constraint the model to the volume
        applyContrainingVolume();
    }

    /**
     * Given the target v, initilaize various enncessary variables. This
     * includes origin, spacing etc,
     */
    private void init() {
        // The volume takes precedence; the viewport and volume model are used only when no volume
        // is set directly.
        XjVolumeGeometry constraint =
                (this.targetVolume != null) ? this.targetVolume
                : (this.targetViewport != null) ? this.targetViewport.getVolume()
                : (this.targetVolumeModel != null) ? this.targetVolumeModel.getVolume()
                : null;

        if (constraint != null) {
            // Calcualte the RAS and origin and voxel dimensions etc,
            J3DGeomUtils.calculateVoxelRASTransforms(constraint, this.vox2ras, this.ras2vox);
            J3DGeomUtils.alignVolumeToRAS(constraint, this.rasOrig, this.rside, this.aside, this.sside);
            //Calculating the tilt angle.
            this.tilt = XjVolumeUtils.calculateTilt(constraint);

            // Calcualte volume center
            double[] center = XjVolumeUtils.getVolumeCenterRAS(constraint.getRASOfOrigin(null),
                    constraint.getXDirectionRAS(null),
                    constraint.getYDirectionRAS(null),
                    constraint.getZDirectionRAS(null),
                    constraint.getVolumeDimensions(null), null);
            this.volCenter.set(center);
        }
    }

    /*
     * Resolves the center, normal, thickness, spacing, up vector and fov against
     * the constraining volume, then recalculates start and end.
     *
     * If the center point is NOT contained in the volume, it is moved to the
     * volume center or to the viewport center.
     */

    private synchronized void applyContrainingVolume() {
        // Every later step dereferences targetVolume and the derived transforms, so nothing runs
        // until a target is set.
        if (!initalized_) {
            return;
        }

        int[] dims = this.targetVolume.getVolumeDimensions(null);
        if (useImageDims) {
            this.setPixelDimension(new Dimension(dims[0], dims[1]));
        }

        // If not set, then assume it is the volume center or fit to volume mode
        if ((this.center == null) || (this.getCenterOnVolume()) || (this.getFitToVolume())) {
            if (center == null) {
                this.center = new CPoint();
            }
            this.center.setPoint(this.volCenter);
        }

        // A center from a protocol or the screen is converted to RAS before the in-volume test,
        // which works in RAS.
        if (this.center.csystem != 2) {
            convertPointToRAS(this.center);
        }

        // Check if the center point is inside the volume
        if (!J3DGeomUtils.isInVolume(this.center.generateArray(), dims, this.ras2vox)) {
            if (targetViewport == null) {
                this.center.setPoint(this.volCenter);
            } else {
                // With a viewport the fallback is the point under the viewport center, not the
                // volume center.
                CPoint vpCenter = new CPoint(targetViewport.getWidth() * .5, targetViewport.getHeight() * .5, 0.0, (byte) 1);
                CPoint vpCenterRAS = targetViewport.getT3DComponent().transform(vpCenter, (byte) 2);
                this.center.setPoint(vpCenterRAS);
            }
        }

        // If reformat plane is set, then calculate normal. If both planes are not set, default to axial.
        if ((((this.reformatPlane == null) || ("".equals(this.reformatPlane)))) && (this.normalVec == null)) {
            this.reformatPlane = "OB_AXIAL";
            this.alignedToVolume = true;
        }

        if (this.normalVec == null) {
            double[] norm = calculateNormal();

            this.normalVec = new CPoint();
            if (norm != null) {
                this.normalVec.setPoint(norm[0], norm[1], norm[2], (byte) 2);
            }
        }

        // Screen and voxel normals are converted to RAS; the normalize after the conversion is
        // needed because the conversion can change the length.
        if (this.normalVec.csystem != 2) {
            this.normalVec.normalize();
            convertVectorToRAS(this.normalVec);
        }

        this.normalVec.normalize();

        this.alignedToZ = false;
        // A cross product near zero means the normal is parallel to the volume Z direction; this
        // enables Z snapping of the look points.
        if (JnVector3d.cross(this.targetVolume.getZDirectionRAS(null), this.normalVec.toArray()).magnitude() <= .001) {
            this.alignedToZ = true;
        }

        this.thickness = checkThickness(this.thickness);
        // A zero spacing falls back to the clamped thickness, so slabs sit edge to edge.
        if (this.spacing == 0) {
            this.spacing = this.thickness;
        }

        calculateSliceUpVector();

        // Now check for field of view, is so, calculate it.
        double[] eye = {this.center.x + normalVec.x,
                this.center.y + normalVec.y,
                this.center.z + normalVec.z};
        double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume, this.center.toArray(), upVec.toArray(), eye);
        // The FOV is refit when it is unset, or when a fit mode is on and it differs from the best
        // fit.
        if ((this.fov <= 0) || ((getFitFovToVolume() || this.getFitToVolume()) && (fov != Math.max(dfov[0], dfov[1])))) {
            this.fov = Math.max(dfov[0], dfov[1]);
        }

        adjustStartEnd(this.getFitToVolume());
        pcs.firePropertyChange("BATCHMODEL_UPDATED_PROPERTY", false, true);
    }

    public double getFitToVolumeFOV() {
        if (!initalized_) {
            return 0.0;
        }

        double[] eye = {this.center.x + normalVec.x,
                this.center.y + normalVec.y,
                this.center.z + normalVec.z};
        double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume, this.center.toArray(), upVec.toArray(), eye);
        double fov = Math.max(dfov[0], dfov[1]);

        return fov;
    }

    /**
     * The thickness is clamped into [min, max] for this normal; for example 0.1 with a minimum of
     * 0.6 gives 0.6.
     */
    private double checkThickness(double thk) {
        double minThk = J3DGeomUtils.getMinSliceThickness(this.targetVolume, normalVec.toArray(), false);
        double maxThk = J3DGeomUtils.getMaxSliceThickness(this.targetVolume,
                new JnVector3d(this.center.toArray()),
                new JnVector3d(this.normalVec.toArray()));

        if (thk < minThk) {
            return minThk;
        } else if (thk > maxThk) {
            return maxThk;
        } else {
            return thk;
        }
    }

    /*
     * Function that calculates the normal based on the reformatPlane and
     * reformatDirection.
     */
    private double[] calculateNormal() {
        double[] normal = null;
        if ((this.reformatPlane != null) && !("".equals(this.reformatPlane))) {
            double[] direction = null;

            // Find out the normal direction based on reformat direction and reformat plane
            if ("AXIAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_S_TO_I.equals(this.reformatDirection)) {
                    direction = new double[]{0.0, 0.0, -1.0};
                } else {
                    direction = new double[]{0.0, 0.0, 1.0};
                }
            } else if ("CORONAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_P_TO_A.equals(this.reformatDirection)) {
                    direction = new double[]{0.0, 1.0, 0.0};
                } else {
                    direction = new double[]{0.0, -1.0, 0.0};
                }
            } else if ("SAGITTAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_R_TO_L.equals(this.reformatDirection)) {
                    direction = new double[]{-1.0, 0.0, 0.0};
                } else {
                    direction = new double[]{1.0, 0.0, 0.0};
                }
            } else if ("OB_AXIAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_S_TO_I.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_P_TO_A.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_R_TO_L.equals(this.reformatDirection)) {
                    direction = new double[]{-this.sside.x, -this.sside.y, -this.sside.z};
                } else {
                    direction = new double[]{this.sside.x, this.sside.y, this.sside.z};
                }
            } else if ("OB_CORONAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_S_TO_I.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_P_TO_A.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_R_TO_L.equals(this.reformatDirection)) {
                    direction = new double[]{this.aside.x, this.aside.y, this.aside.z};
                } else {
                    direction = new double[]{-this.aside.x, -this.aside.y, -this.aside.z};
                }
            } else if ("OB_SAGITTAL".equals(this.reformatPlane)) {
                if (REFORMAT_DIRECTION_S_TO_I.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_P_TO_A.equals(this.reformatDirection) ||
                        REFORMAT_DIRECTION_R_TO_L.equals(this.reformatDirection)) {
                    direction = new double[]{-this.rside.x, -this.rside.y, -this.rside.z};
                } else {
                    direction = new double[]{this.rside.x, this.rside.y, this.rside.z};
                }
            }

            // The result points against the chosen reformat direction; the direction is null for
            // an unrecognised plane name, so such names fail here.
            normal = new double[]{-direction[0], -direction[1], -direction[2]};
            JnVector3d.normalize(normal);
        }
        return normal;
    }

    /*
     * Calculates the up vector for the slice.
     */
    private void calculateSliceUpVector() {
        if (this.upVec == null) {
            this.upVec = new JnVector3d();
        }

        //find normal vector alignment
        // get the actual vector
        short rfmtPlane = J3DGeomUtils.getPlaneType(this.normalVec);
        // The plane type codes decide whether the up vector follows the anterior or the superior
        // axis; other codes keep the previous upVec.
        if ((rfmtPlane == 2) || (rfmtPlane == 18)) {
            if (this.alignedToVolume) {
                this.upVec.set(this.aside);
            } else {
                this.upVec.set(0.0, 1.0, 0.0);
            }
        } else if ((rfmtPlane == 8) || (rfmtPlane == 4) || (rfmtPlane == 24) || (rfmtPlane == 20)) {
            if (this.alignedToVolume) {
                this.upVec.set(this.sside);
            } else {
                this.upVec.set(0.0, 0.0, 1.0);
            }
        }

        // Now calculate the right vector
        JnVector3d rightVec = new JnVector3d();
        // The two cross products make up orthogonal to the normal while keeping it in the plane of
        // the chosen axis and the normal.
        JnVector3d.cross(this.upVec, this.normalVec, rightVec);

        // Now calculate the adjusted up vector
        JnVector3d.cross(this.normalVec, rightVec, this.upVec);

        this.upVec.normalize();
    }

    /*
     * Given a point on the normal and a vector, calculates the start and end point for the model.
     */
    private void calculateStartEnd(boolean constraintToVolume) {
        if (!initalized_) {
            return;
        }

        if (this.start == null) {
            this.start = new CPoint((byte) 2);
        }

        if (this.end == null) {
            this.end = new CPoint((byte) 2);
        }

        if (this.numImages > 1) {
            this.start.setPoint(this.center);
            // Start lies half the stack length along +normal from the center and end the same
            // distance along -normal. With 5 images at 2 mm spacing, each is 4 mm from the center.
            this.start.scaleAdd(0.5 * (double) (this.numImages - 1) * this.spacing, this.normalVec);

            this.end.setPoint(this.center);
            this.end.scaleAdd(-0.5 * (double) (this.numImages - 1) * this.spacing, this.normalVec);
        } else {
            // If volume is infinite, do something else. Here find the volume diagonal.
            JnVector3d temp = new JnVector3d();
            // With fewer than two images there is no stack length, so the line is stretched to
            // twice the origin-to-center distance on each side and then always clipped to the
            // volume.
            double diagonal = (temp.sub(this.volCenter, this.rasOrig)).magnitude() * 2.0;

            this.start.setPoint(this.center);
            this.end.setPoint(this.center);
            this.start.scaleAdd(diagonal, this.normalVec);
            this.end.scaleAdd(-diagonal, this.normalVec);

            // The clip is forced here because the stretched line always runs past the volume.
            constraintToVolume = true;
        }

        // Check to see if caller wants to snap to volume
        if (constraintToVolume == true) {
            constraintStartEnd();
        }
    }
    private CTransform vox2ras_ae = new CTransform();
    private CTransform ras2vox_ae = new CTransform();

    /*
     * Given the start and end point, constrain them to the volume.
     */
    private void constraintStartEnd() {
        // Force the model to fit in a volume. So calcualte the intersection with the volume and snap.
        JnVector3d axisVec = new JnVector3d();
        axisVec.sub(end, start);

        // Slap the intersection parameter with the volume box
        boolean autoedge = isAutoEdgeEnabled() && (this.boundingBox != null);
        // Auto-edge clips against the bounding box and uses its own voxel transforms, but the axis
        // alignment test below still uses the target volume's ras2vox.
        XjVolumeGeometry vol = (autoedge) ? this.boundingBox : this.targetVolume;

        CTransform v2ras = this.vox2ras, ras2v = this.ras2vox;
        if (autoedge) {
            J3DGeomUtils.calculateVoxelRASTransforms(vol, this.vox2ras_ae, this.ras2vox_ae);
            v2ras = this.vox2ras_ae;
            ras2v = this.ras2vox_ae;
        }

        JnVector3d ulc = new JnVector3d();
        JnVector3d xside = new JnVector3d();
        JnVector3d yside = new JnVector3d();
        JnVector3d zside = new JnVector3d();
        J3DGeomUtils.getWorldBounds(vol, ulc, xside, yside, zside);

        /**
         * If the axis vector is aligned with any volume directions, then adjust
         * the volume along the direction so we get good intersection
         */
        int axis = J3DGeomUtils.alignedToVolumeXYZ(this.ras2vox, axisVec);
        // When the axis runs along a volume axis and the slab is thicker than one voxel step, the
        // box is shrunk by half the thickness on each face so that no slab runs past the data.
        if (axis != -1) {
            double thk = getThickness();
            double[] dx = this.targetVolume.getXDirectionRAS(null);
            double[] dy = this.targetVolume.getYDirectionRAS(null);
            double[] dz = this.targetVolume.getZDirectionRAS(null);
            if ((axis == 0) && (thk > JnVector3d.length(dx))) {
                double s = thk / JnVector3d.length(dx);
                ulc.scaleAdd(s * 0.5, dx);
                xside.scaleAdd(-s, dx);
            } else if ((axis == 1) && (thk > JnVector3d.length(dy))) {
                double s = thk / JnVector3d.length(dy);
                ulc.scaleAdd(s * 0.5, dy);
                yside.scaleAdd(-s, dy);
            } else if ((axis == 2) && (thk > JnVector3d.length(dz))) {
                double s = thk / JnVector3d.length(dz);
                // On the Z axis the corner is first pulled back half a voxel before the
                // half-thickness shift; the X and Y branches do not do this.
                ulc.scaleAdd(-0.5, dz);
                ulc.scaleAdd(s * .5, dz);
                zside.scaleAdd(-s, dz);
            }
        }

        /**
         * Calculate the intersection with the volume.
         */
        double[] intersectionTValues = GeomUtils.lineParallelepipedIntersection(this.start,
                axisVec,
                ulc,
                xside,
                yside,
                zside);

        // If we do not get any intersection for some reason, just ignore the intersection.
        if ((intersectionTValues != null) &&
                (!((intersectionTValues[0] < 0) && (intersectionTValues[1] < 0))) &&
                (!((intersectionTValues[0] > 1) && (intersectionTValues[1] > 1)))) {
            // Calculate the intersection points in terms of RAS points

            // recalculate axis vector
            axisVec.sub(end, start);
            CPoint newStart = new CPoint(this.start);
            CPoint newEnd = new CPoint(this.end);

            // Start moves in only when both hits lie ahead of it, for example t = 0.2 and 0.8
            // moves start to 0.2.
            if ((intersectionTValues[0] > 0) && (intersectionTValues[1] > 0)) {
                // Translate the start accordingly
                double minT = (intersectionTValues[0] < intersectionTValues[1]) ? intersectionTValues[0] : intersectionTValues[1];
                newStart.scaleAdd(minT, axisVec);
            }

            // End moves only when both hits lie before it, and it is measured from the original
            // start, not from newStart.
            if ((intersectionTValues[0] < 1) && (intersectionTValues[1] < 1)) {
                // Translate the end accordingly
                double maxT = (intersectionTValues[0] > intersectionTValues[1]) ? intersectionTValues[0] : intersectionTValues[1];
                newEnd.set(this.start);
                newEnd.scaleAdd(maxT, axisVec);
            }

            this.start.setPoint(newStart);
            this.end.setPoint(newEnd);


            // Clamp the start and end points to the voxel bounds of the constraining volume.
            int[] dims = vol.getVolumeDimensions(null);

            // convert start point to voxel from RAS
            CPoint voxpt = new CPoint((byte) 5);
            ras2v.transform(this.start, voxpt);
            // Clamping to [0, dims-1] voxel indices keeps the end points inside the voxel grid
            // even after the parallelepiped hit is rounded.
            voxpt.x = (voxpt.x < 0) ? 0 : (voxpt.x > dims[0] - 1) ? (dims[0] - 1) : voxpt.x;
            voxpt.y = (voxpt.y < 0) ? 0 : (voxpt.y > dims[1] - 1) ? (dims[1] - 1) : voxpt.y;
            voxpt.z = (voxpt.z < 0) ? 0 : (voxpt.z > dims[2] - 1) ? (dims[2] - 1) : voxpt.z;
            v2ras.transform(voxpt, this.start);

            // convert endpoint from RAS to Voxel
            ras2v.transform(this.end, voxpt);
            voxpt.x = (voxpt.x < 0) ? 0 : (voxpt.x > dims[0] - 1) ? (dims[0] - 1) : voxpt.x;
            voxpt.y = (voxpt.y < 0) ? 0 : (voxpt.y > dims[1] - 1) ? (dims[1] - 1) : voxpt.y;
            voxpt.z = (voxpt.z < 0) ? 0 : (voxpt.z > dims[2] - 1) ? (dims[2] - 1) : voxpt.z;
            v2ras.transform(voxpt, this.end);
        } else {
            String msg = "Could not find intersection with constraining volume. Moving it to center of the constraining volume"
                    + "\n\tVolume Origin = " + ulc
                    + "\n\tVolume Edge 0 = " + xside
                    + "\n\tVolume Edge 1 = " + yside
                    + "\n\tVolume Edge 2 = " + zside
                    + "\n\tModel start = " + this.start
                    + "\n\tModel end = " + this.end;
            logger.log(Level.WARNING, msg);
            // Just move the model inside
            CPoint center = new CPoint(this.volCenter);
            if (autoedge) {
                // Check if current center is contained in the autoedge or not. If not, reset the center.
                int[] dims = vol.getVolumeDimensions(null);
                // The auto-edge box can be smaller than the full volume, so its own center is used
                // when the full-volume center lies outside it.
                if (!J3DGeomUtils.isInVolume(center.generateArray(), dims, ras2v)) {
                    double[] c = XjVolumeUtils.getVolumeCenterRAS(vol.getRASOfOrigin(null),
                            vol.getXDirectionRAS(null),
                            vol.getYDirectionRAS(null),
                            vol.getZDirectionRAS(null),
                            dims, null);
                    center.set(c);
                }
            }
            // setCenter may call adjustStartEnd, which can come back here; the center it sets lies
            // inside the volume, so the next intersection is expected to succeed.
            setCenter(center);
        }
    }

    /**
     * Given the center point, normal vector and spacing, set the start and end
     * points. Also set the upVec
     */
    private void adjustStartEnd(boolean constraintToVolume) {
        if (this.initalized_) {
            int oldnumimgs = this.numImages;
            CPoint oldcenter = getCenter();

            // Calculate the start and end points from center and normal
            calculateStartEnd(constraintToVolume || getFitToVolume());

            // With center-on-volume or fit-to-volume on, the center stays pinned to the volume
            // center, so it is not moved to the midpoint of the clipped line.
            if (!getCenterOnVolume() && !getFitToVolume()) // if the center is not set to volume and fit to volume center, redo the center.
            {
                this.center.setPoint(this.start);
                this.center.add(this.end);
                this.center.scale(0.5);
            }

            double centerLineMag = CPoint.distance(this.start.toArray(), this.end.toArray());
            // Slice count covers both ends of the start-end line: a 40 mm line at 2 mm spacing
            // gives 1 + rint(20) = 21 images, and the result is never below 2.
            int num = 1 + (int) Math.rint(centerLineMag / getSpacing());
            if (num <= 1) {
                num = 2;
            }
            this.numImages = num;

            // Runs a second time, without constraining, so start and end are rebuilt symmetrically
            // about the final center from the rounded image count; the first pass may have clipped
            // them unevenly.
            calculateStartEnd(false);
            pcs.firePropertyChange("NUM_IMAGES_PROPERTY", oldnumimgs, this.numImages);
            pcs.firePropertyChange(CENTER_POINT_PROPERTY, oldcenter, new CPoint(this.center));
        }
    }

    @Override
    public synchronized double getFov() {
        return super.getFov();
    }

    /**
     * Tries to automatically snap the fov to the volume.
     *
     * param fov
     */
    @Override
    public synchronized void setFov(double fov) {
        if (this.initalized_) {
            // Snapping is needed
            if ((fov <= 0) || (getFitFovToVolume() || this.getFitToVolume())) {
                double[] eye = {this.center.x + normalVec.x,
                        this.center.y + normalVec.y,
                        this.center.z + normalVec.z};
                double[] dfov = J3DGeomUtils.getBestFitDfov(this.targetVolume, this.center.toArray(), upVec.toArray(), eye);
                if ((fov <= 0) || (fov != Math.max(dfov[0], dfov[1]))) {
                    fov = Math.max(dfov[0], dfov[1]);
                }
            }
        }

        super.setFov(fov);
    }

    /**
     * Based on the interpolation property and volume, sets the fov so that the
     * slice is fully constraint in the volume.
     */
    @Override
    public synchronized void setFitFovToVolume(boolean fitFov) {
        super.setFitFovToVolume(fitFov);
        if (getFitFovToVolume()) {
            setFov(getFov());
        }
    }

    /**
     * Gets the center
     *
     * @return
     */
    public synchronized CPoint getCenter() {
        return new CPoint(center);
    }

    public synchronized void setCenter(CPoint center) {
        // The old value is copied so that the change test and the event compare against an
        // independent snapshot.
        CPoint oldcenter = (this.center == null) ? null : new CPoint(this.center);

        if (this.center == null) {
            this.center = new CPoint();
        }

        // If center on volume or fit to volume is on, then set it to volume center
        if (initalized_ && (this.getCenterOnVolume() || this.getFitToVolume())) {
            this.center.setPoint(this.volCenter);
        } else {
            this.center.setPoint(center);
            if (initalized_ && (this.center.csystem != 2)) {
                convertPointToRAS(this.center);
            }
        }

        if (initalized_) {
            int[] dims = this.targetVolume.getVolumeDimensions(null);
            // An outside center falls back to the previous center, or to the volume center on the
            // first call.
            if (!J3DGeomUtils.isInVolume(this.center.generateArray(), dims, this.ras2vox)) {
                CPoint newCenter = (oldcenter == null) ? this.volCenter : oldcenter;
                this.center.setPoint(newCenter);
            }
        }

        if (!this.center.equals(oldcenter)) {
            if (initalized_) {
                adjustStartEnd(getFitToVolume());
            } else {
                pcs.firePropertyChange(CENTER_POINT_PROPERTY, oldcenter, new CPoint(this.center));
            }
        }
    }

    public boolean checkPointIsInVolume(CPoint pt) {
        int[] dims = this.targetVolume.getVolumeDimensions(null);
        boolean inside = J3DGeomUtils.isInVolume(pt.generateArray(), dims, this.ras2vox);
        return inside;
    }

    /**
     * Auto correct the bad center if requested.
     *
     * @param center
     */
    @Override
    public synchronized void setCenterOnVolume(boolean center) {
        super.setCenterOnVolume(center);
        if (getCenterOnVolume()) {
            setCenter(getCenter());
        }
    }

    /**
     * Set the model by specifing two end points.
     *
     * @param start RAS/screen coordinates of start point
     * @param end RAS/screen coordinates of end point
     */
    public synchronized void setCenterLine(CPoint start, CPoint end) {
        // A zero-length line has no direction, so only the center is updated.
        if (start.equals(end)) {
            String msg = "Attempting to set the center line with start == end.  "
                    + "Ignoring new start and end, but setting center to ("
                    + start.x + "," + start.y + "," + start.z + ")";
            logger.log(Level.INFO, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            setCenter(start);
            return;
        }

        CPoint newPt = new CPoint(start);
        newPt.add(end);
        newPt.scale(0.5);

        // The normal points from end to start; slices are then laid out from start toward end.
        this.normalVec = new CPoint(start);
        this.normalVec.sub(end);
        this.normalVec.normalize();

        if ((this.start != null) && (this.end != null)) {
            int oldnumimgs = this.numImages;
            double centerLineMag = CPoint.distance(start.toArray(), end.toArray());
            int num = 1 + (int) Math.rint(centerLineMag / getSpacing());
            if (num <= 1) {
                num = 2;
            }
            this.numImages = num;
            pcs.firePropertyChange("NUM_IMAGES_PROPERTY", oldnumimgs, this.numImages);
        }

        setCenter(newPt);

        applyContrainingVolume();
    }

    @Override
    public synchronized void setFitToVolume(boolean fit2vol) {
        super.setFitToVolume(fit2vol);

        logger.log(Level.INFO, " VavRectPrismBatchModel....FIT TO VOLUME CALLED " + fit2vol);
        if (this.getFitToVolume()) {
            setCenter(getCenter());
            setFov(getFov());
            // A count of 0 makes calculateStartEnd span the whole volume, and adjustStartEnd then
            // derives the count from that length.
            this.numImages = 0;
            adjustStartEnd(true);
        }
    }

    public synchronized double getSpacing() {
        return this.spacing;
    }

    /**
     * If you want to change both spacing and number of slices, make sure to
     * change spacing first.
     *
     * @param spacing
     */
    public synchronized void setSpacing(double spacing) {
        setSpacing(spacing, true);
    }

    public synchronized void setSpacing(double spacing, boolean updateNumImages) {
        double oldSpacing = getSpacing();
        if (getSpacing() != spacing) {
            if (spacing < 0) {
                String msg = "Attempting to set invalid spacing (" + spacing
                        + "). Spacing must be greater than zero. Converting to a positive value.";
                logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
                spacing = -spacing;
            }
            this.spacing = spacing;

            // A zero spacing falls back to the slice thickness.
            if (this.spacing <= 0.0) {
                // Covers a spacing of exactly 0; negative input has already been flipped above.
                this.spacing = this.thickness;
            }

            // Update num images as well
            if (updateNumImages && (this.start != null) && (this.end != null)) {
                int oldnumimgs = this.numImages;
                double centerLineMag = CPoint.distance(start.toArray(), end.toArray());
                int num = 1 + (int) Math.rint(centerLineMag / getSpacing());
                if (num <= 1) {
                    num = 2;
                }
                this.numImages = num;
                pcs.firePropertyChange("NUM_IMAGES_PROPERTY", oldnumimgs, this.numImages);
            }

            // re set the start and end points for the current spacing
            calculateStartEnd(false);

            // Fire the property change event to update the treeview
            pcs.firePropertyChange(SPACING_PROPERTY, oldSpacing, this.spacing);
        }
    }

    /**
     * Gets the number of images
     *
     * @return
     */
    @Override
    public synchronized int getNumImages() {
        return this.numImages;
    }

    /**
     * Sets the number of images. This will change the spacing. To change both,
     * spacing and numImages, change spacing first and then numImages.
     *
     * @param numImages
     */
    public synchronized void setNumImages(int numImages) {
        setNumImages(numImages, true);
    }

    public synchronized void setNumImages(int numImages, boolean updateSpacing) {
        int oldNumImages = this.numImages;
        if (oldNumImages != numImages) {
            // check if the numImages is constant or non zero
            if (numImages < -1) {
                String msg = "Attempting to set invalid number of images (" + numImages
                        + "). Number of images must be greater than one. Converting to a positive value.";
                logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
                numImages = -numImages;
            } else if (numImages <= 1) {
                String msg = "Attempting to set invalid number of images (" + numImages
                        + "). Number of images must be greater than one. Reverting to previous number of images ("
                        + this.numImages + ").";
                logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
                numImages = this.numImages;
            }
            this.numImages = numImages;

            // update spacing as well
            if (updateSpacing && (this.start != null) && (this.end != null)) {
                double oldspc = this.spacing;
                double centerLineMag = CPoint.distance(start.toArray(), end.toArray());
                // Spacing is spread so that the images fill the existing line: 20 mm with 11
                // images gives 2 mm.
                double spc = centerLineMag / (double) (this.numImages - 1);
                this.spacing = spc;
                pcs.firePropertyChange(SPACING_PROPERTY, oldspc, this.spacing);
            }

            // re set the start and end points for the number of images and spacing
            adjustStartEnd(getFitToVolume());

            // Fire the property change event to update the treeview
            pcs.firePropertyChange("NUM_IMAGES_PROPERTY", oldNumImages, this.numImages);
        }
    }

    public synchronized CPoint getNormal() {
        return new CPoint(this.normalVec);
    }

    public synchronized void setNormal(CPoint normal) {
        if ((normal != null) && !normal.equals(this.normalVec)) {
            if (this.normalVec == null) {
                this.normalVec = new CPoint();
            }

            this.normalVec.setPoint(normal);
            // An empty plane marks a free normal, so applyContrainingVolume keeps this normal
            // instead of deriving one.
            this.reformatPlane = "";

            applyContrainingVolume();

            pcs.firePropertyChange(NORMAL_VEC_PROPERTY, null, this.normalVec.toArray());
        }
    }

    public synchronized String getReformatPlane() {
        return this.reformatPlane;
    }

    public synchronized void setReformatPlane(String reformatPlane) {
        if ((reformatPlane != null) && !("".equals(reformatPlane))) {
            this.reformatPlane = reformatPlane;

            if ("AXIAL".equals(this.reformatPlane) ||
                    "CORONAL".equals(this.reformatPlane) ||
                    "SAGITTAL".equals(this.reformatPlane)) {
                // Plain plane names use patient axes for up; OB_ names keep the volume-aligned
                // axes.
                this.alignedToVolume = false;
            } else {
                this.alignedToVolume = true;
            }

            // Nulling the normal, start and end makes applyContrainingVolume derive the normal
            // from the plane again.
            this.normalVec = null;
            this.start = null;
            this.end = null;
            applyContrainingVolume();
        }
    }

    public synchronized void setReformatDirection(String reformatDirection) {
        if (reformatDirection != null) {
            this.reformatDirection = reformatDirection;
            applyContrainingVolume();
        }
    }

    /**
     * Turns on/offZ interpolation
     */
    public synchronized void setZInterpolation(boolean zinterpolation) {
        // Only read by getSliceLookPoint: when the normal is aligned to the volume Z axis and this
        // is false, look points snap to whole Z voxel positions.
        this.zinterpolation = zinterpolation;
    }

    public synchronized boolean getZInterpolation() {
        return zinterpolation;
    }

    @Override
    public double[] getSliceEyePoint(int i, double[] eye_pt) {
        if ((i >= 0) && (i < getNumImages())) {
            eye_pt = getSliceLookPoint(i, eye_pt);

            boolean flip = false;

            // Check the normal vector component for which we find the eye point.
            int majorComp = majorVectorComponent(this.normalVec);
            // The sign rule keeps the eye on a fixed side for each major axis, so that opposite
            // normals give the same viewing side.
            if ((majorComp == 0) && (this.normalVec.x > 0)) {
                flip = true;
            } else if ((majorComp == 1) && (this.normalVec.y < 0)) {
                flip = true;
            } else if ((majorComp == 2) && (this.normalVec.z > 0)) {
                flip = true;
            }

            if (flip) {
                eye_pt[0] -= this.normalVec.x;
                eye_pt[1] -= this.normalVec.y;
                eye_pt[2] -= this.normalVec.z;
            } else {
                eye_pt[0] += this.normalVec.x;
                eye_pt[1] += this.normalVec.y;
                eye_pt[2] += this.normalVec.z;
            }
            return eye_pt;
        }
        return null;
    }

    private synchronized boolean isAlignedToZ() {
        return alignedToZ;
    }

    @Override
    public double[] getSliceLookPoint(int i, double[] look_pt) {
        look_pt = getActualSliceLookPoint(i, look_pt);
        if ((look_pt != null) && isAlignedToZ() && !getZInterpolation()) {
            JnVector3d tmp = new JnVector3d(look_pt);

            // convert RAS to Voxel
            this.ras2vox.transform(tmp);

            // Rount the Z component to nearest Int
            tmp.z = Math.rint(tmp.z);

            // convert it back to RAs
            this.vox2ras.transform(tmp);

            look_pt[0] = tmp.x;
            look_pt[1] = tmp.y;
            look_pt[2] = tmp.z;
        }
        return look_pt;
    }

    public synchronized double[] getActualSliceLookPoint(int i, double[] look_pt) {
        if ((i >= 0) && (i < getNumImages())) {
            if (look_pt == null) {
                look_pt = new double[3];
            }
            this.normalVec.normalize();

            // Slice i lies i*spacing from start toward end, that is against the normal.
            look_pt[0] = this.start.x - this.normalVec.x * i * spacing;
            look_pt[1] = this.start.y - this.normalVec.y * i * spacing;
            look_pt[2] = this.start.z - this.normalVec.z * i * spacing;
            return look_pt;
        }
        return null;
    }

    @Override
    public double[] getSliceUp(int i, double[] up_vect) {
        if ((i >= 0) && (i < getNumImages())) {
            if (up_vect == null) {
                up_vect = new double[3];
            }

            up_vect[0] = this.upVec.x;
            up_vect[1] = this.upVec.y;
            up_vect[2] = this.upVec.z;
            return up_vect;
        }
        return null;
    }

    @Override
    public void setBoundingBox(XjVolumeGeometry boundingBox) {
        if ((boundingBox != null) && this.initalized_) {
            JnVector3d bvecx = new JnVector3d(boundingBox.getXDirectionRAS(null));
            JnVector3d vvecx = new JnVector3d(this.targetVolume.getXDirectionRAS(null));
            JnVector3d bvecy = new JnVector3d(boundingBox.getYDirectionRAS(null));
            JnVector3d vvecy = new JnVector3d(this.targetVolume.getYDirectionRAS(null));
            JnVector3d bvecz = new JnVector3d(boundingBox.getZDirectionRAS(null));
            JnVector3d vvecz = new JnVector3d(this.targetVolume.getZDirectionRAS(null));

            // A bounding box is accepted only if it shares the volume's axis directions and has no
            // empty dimension.
            if (bvecx.equals(vvecx) && bvecy.equals(vvecy) && bvecz.equals(vvecz)) {
                int[] dims = boundingBox.getVolumeDimensions(null);
                if ((dims[0] > 0) && (dims[1] > 0) && (dims[2] > 0)) {
                    super.setBoundingBox(boundingBox);
                    if (isAutoEdgeEnabled() && (this.boundingBox != null)) {
                        // Set the volume center and apply the constraining constraints
                        double[] c = XjVolumeUtils.getVolumeCenterRAS(boundingBox.getRASOfOrigin(null),
                                boundingBox.getXDirectionRAS(null),
                                boundingBox.getYDirectionRAS(null),
                                boundingBox.getZDirectionRAS(null),
                                dims, null);
                        this.volCenter.set(c);
                        applyContrainingVolume();
                    }
                } else {
                    String msg = "One or more of the bounding box dimensions are zero, so ignoring it"
                            + "\n\tBBox X dimension = " + dims[0]
                            + "\n\tBBox Y dimension = " + dims[1]
                            + "\n\tBBox Z dimension = " + dims[2];
                    logger.log(Level.WARNING, "{0} Sev6 " + msg, "TID=VAV_BATCH_PROTOCOL");
                }
            } else {
                String msg = "Bounding box direction vectors not same as target volume, so ignoring it"
                        + "\n\tBBox X direction vector = " + bvecx
                        + "\n\tBBox Y direction vector = " + bvecy
                        + "\n\tBBox Z direction vector = " + bvecz
                        + "\n\tVolume X direction vector = " + vvecx
                        + "\n\tVolume Y direction vector = " + vvecy
                        + "\n\tVolume Z direction vector = " + vvecz;
                logger.log(Level.WARNING, "{0} Sev6 " + msg, "TID=VAV_BATCH_PROTOCOL");
            }
        } else {
            logger.log(Level.INFO, "{0} Model not initialized yet with the constrainign volume", "TID=VAV_BATCH_PROTOCOL");
        }
    }

    @Override
    public void enableAutoEdge(boolean doAutoEdge) {
        logger.log(Level.INFO, " VavRectPrismBatchModel....ENABLE AUTO EDGE " + doAutoEdge);
        super.enableAutoEdge(doAutoEdge);
        if (isAutoEdgeEnabled() && this.initalized_ && (this.boundingBox != null)) {
            int[] dims = this.boundingBox.getVolumeDimensions(null);
            double[] c = XjVolumeUtils.getVolumeCenterRAS(this.boundingBox.getRASOfOrigin(null),
                    this.boundingBox.getXDirectionRAS(null),
                    this.boundingBox.getYDirectionRAS(null),
                    this.boundingBox.getZDirectionRAS(null),
                    dims, null);
            this.volCenter.set(c);
            applyContrainingVolume();
        }
    }

    /**
     * Given a point in terms of voxel, RAS or screen(viewport), convert it to
     * RAS.
     *
     * @param point This input point is modifed to be in RAS with new values
     * of x,y,z.
     */
    private void convertPointToRAS(CPoint point) {
        if (!isTargetSet()) {
            return;
        }

        if (point.csystem != 2) {
            if (this.targetViewport != null) {
                // normalized screen coordinates are scaled to the viewport size
                if (point.csystem == 3) {
                    point.x *= (double) (targetViewport.getWidth());
                    point.y *= (double) (targetViewport.getHeight());
                    point.z = 0.0;
                    point.csystem = 1;
                }
                CPoint newPoint = targetViewport.getT3DComponent().transform(point, (byte) 2);
                point.setPoint(newPoint);
                point.csystem = 2;
            } else if (this.refViewPlane != null) {
                if (5 == point.csystem) {
                    // Get the pixel voxel matrix using the model vol parameters and use it to calculate.
                    CPoint pointras = new CPoint((byte) 2);
                    this.vox2ras.transform(point, pointras);
                    point.setPoint(pointras);
                    point.csystem = 2;
                } else if (1 == point.csystem || 3 == point.csystem) {
                    if (point.csystem == 3) {
                        point.x *= 512.0;
                        point.y *= 512.0;
                        point.z = 0.0;
                        point.csystem = 1;
                    }
                    // Compute display transform
                    CTransform disp2ras = getDispToRASTransform();
                    disp2ras.transform(point);
                    point.csystem = 2;
                }
            }
        }
    }

    /**
     * Given a vector in terms of voxel, RAS or screen(viewport), convert it to
     * RAS.
     *
     * @param vector This input vector is modifed to be in RAS with new values of
     * x,y,z.
     */
    private void convertVectorToRAS(CPoint vector) {
        if (!isTargetSet()) {
            return;
        }
        if (vector.csystem != 2) {
            if (targetViewport != null) {
                System.err.println(">>>>>>>>>>>>>>>>> " + Math.toDegrees(Math.atan2(vector.y, vector.x)));
                // take difference between view center and point to form a vector
                CPoint c = new CPoint(targetViewport.getWidth() * 0.5, targetViewport.getHeight() * 0.5, 0.0, (byte) 1);
                CPoint cras = targetViewport.getT3DComponent().transform(c, (byte) 2);

                // The viewport center is expressed in the vector's own coordinate system before
                // the offset is added and mapped to RAS.
                CPoint cvec = targetViewport.getT3DComponent().transform(c, vector.csystem);
                cvec.add(vector);
                CPoint cras2 = targetViewport.getT3DComponent().transform(cvec, (byte) 2);

                vector.setPoint(cras2);
                vector.sub(cras);
                vector.csystem = 2;
            } else if (5 == vector.csystem) {
                CPoint o = new CPoint(0.0, 0.0, 0.0, (byte) 5);
                this.vox2ras.transform(o);
                this.vox2ras.transform(vector);
                vector.sub(o);
                vector.csystem = 2;
            } else if ((1 == vector.csystem || 3 == vector.csystem) && (this.refViewPlane != null)) {
                CTransform disp2ras = getDispToRASTransform();
                // The direction is added to the center of the assumed 512 display, and both are
                // mapped, so only the direction is carried to RAS.
                CPoint c = new CPoint(256, 256, 0, (byte) 1);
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

    private void calculateSliceXYZVectors(String refViewPlane,
            CPoint normal,
            CPoint up,
            CPoint right) {
        if ((normal != null) && (up != null) && (right != null)) {
            if ("AXIAL".equals(refViewPlane)) {
                normal.set(0.0, 0.0, -1.0);
                up.set(0.0, 1.0, 0.0);
            } else if ("OB_AXIAL".equals(refViewPlane)) {
                normal.set(-this.sside.x, -this.sside.y, -this.sside.z);
                up.set(this.aside.x, this.aside.y, this.aside.z);
            } else if ("CORONAL".equals(refViewPlane)) {
                normal.set(0.0, 1.0, 0.0);
                up.set(0.0, 0.0, 1.0);
            } else if ("OB_CORONAL".equals(refViewPlane)) {
                normal.set(this.aside.x, this.aside.y, this.aside.z);
                up.set(this.sside.x, this.sside.y, this.sside.z);
            } else if ("SAGITTAL".equals(refViewPlane)) {
                normal.set(-1.0, 0.0, 0.0);
                up.set(0.0, 0.0, 1.0);
            } else if ("OB_SAGITTAL".equals(refViewPlane)) {
                normal.set(-this.rside.x, -this.rside.y, -this.rside.z);
                up.set(this.sside.x, this.sside.y, this.sside.z);
            }

            normal.normalize();
            JnVector3d.cross(up, normal, right);
            JnVector3d.cross(normal, right, up);
            up.normalize();
            right.normalize();
        }
    }

    protected int majorVectorComponent(JnVector3d vec) {
        // Ties favor Z, then X.
        if ((Math.abs(vec.z) >= Math.abs(vec.x)) && (Math.abs(vec.z) >= Math.abs(vec.y))) {
            return 2;
        }
        if (Math.abs(vec.x) >= Math.abs(vec.y)) {
            return 0;
        }
        return 1;
    }

    /**
     * Copies the model parameters of this model into the given model.
     *
     * @param newModel
     */
    protected void copyModelParams(VavRectPrismBatchModel newModel) {
        if (!this.initalized_) {
            logger.log(Level.WARNING, " saveModelParams: Model not initialized ");
        }
        VavRectPrismBatchModel batchModel = newModel;
        batchModel.fov = this.getFov();
        batchModel.numImages = this.getNumImages();
        batchModel.spacing = this.getSpacing();
        batchModel.thickness = this.getThickness();
        batchModel.seriesDescription = getSeriesDescription();
        batchModel.renderStyle = getRenderStyle();
        CPoint newCenter = new CPoint(getCenter());
        batchModel.center = newCenter;
        CPoint newNormal = new CPoint(getNormal());
        // setNormal runs applyContrainingVolume on the copy, so the copied center and the values
        // above may be adjusted against the copy's own target.
        batchModel.setNormal(newNormal);
        batchModel.inverted = this.isInverted();
        batchModel.reformatPlane = this.getReformatPlane();
        batchModel.refViewPlane = this.refViewPlane;
        batchModel.setPixelDimension(this.getPixelDimension());
        batchModel.setWindowing(this.getWindowWidth(), this.getWindowLevel());
        batchModel.setFitToVolume(this.getFitToVolume());
        batchModel.enableAutoEdge(this.isAutoEdgeEnabled());
        batchModel.setCenterOnVolume(this.getCenterOnVolume());
        batchModel.setFitFovToVolume(this.getFitFovToVolume());
        batchModel.setAutoRun(this.isAutoRun());
        batchModel.setSaving(this.isSaving());
        batchModel.setBoundingBox(this.getBoundingBox());

        logger.log(Level.INFO, "VavRectPrismBatchModel.saveModelParams() ....  : Model values are \n"
                + "Description: " + batchModel.getSeriesDescription() + "\n"
                + "Fit to Volume " + batchModel.getFitToVolume() + "\n"
                + "Auto Edge : " + batchModel.isAutoEdgeEnabled() + "\n"
                + "\n"
                + "NumberOfViews: " + batchModel.getNumImages() + "\n"
                + "FieldOfView: " + batchModel.getFov() + "\n"
                + "spacing: " + batchModel.getSpacing() + "\n"
                + "thickness: " + batchModel.getThickness() + "\n"
                + "Center : " + batchModel.getCenter() + "\n"
                + "\n"
                + "vectorX: " + batchModel.getNormal() + "\n"
                + "renderMode: " + batchModel.getRenderStyle() + "\n"
                + "\n"
                + "WW: " + batchModel.getWindowWidth() + "\n"
                + "WL: " + batchModel.getWindowLevel() + "\n"
                + ".....................");
    }

    @Override
    public synchronized void setThickness(double thickness) {
        if (this.initalized_) {
            thickness = checkThickness(thickness);
        }
        super.setThickness(thickness);
    }

    public CPoint getStart() {
        return new CPoint(this.start);
    }

    public CPoint getEnd() {
        return new CPoint(this.end);
    }
}
