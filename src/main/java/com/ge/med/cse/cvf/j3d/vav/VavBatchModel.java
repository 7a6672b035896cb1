package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class VavBatchModel {
	
	public static final String REFORMAT_PLANE_AXIAL = "AXIAL";
	public static final String REFORMAT_PLANE_SAGITTAL = "SAGITTAL";
	public static final String REFORMAT_PLANE_CORONAL = "CORONAL";
	public static final String REFORMAT_PLANE_OB_AXIAL = "OB_AXIAL";
	public static final String REFORMAT_PLANE_OB_SAGITTAL = "OB_SAGITTAL";
	public static final String REFORMAT_PLANE_OB_CORONAL = "OB_CORONAL";
	
	public static final String BATCH_TYPE_PROPERTY = "BATCH_TYPE_PROPERTY";
	public static final String NUM_IMAGES_PROPERTY = "NUM_IMAGES_PROPERTY";
	public static final String FOV_PROPERTY = "FOV_PROPERTY";
	public static final String THICKNESS_PROPERTY = "THICKNESS_PROPERTY";
	public static final String RENDER_MODE_PROPERTY = "RENDER_MODE_PROPERTY";
	public static final String SERIES_DESCRIPTION_PROPERTY = "SERIES_DESCRIPTION_PROPERTY";
	public static final String BATCHMODEL_UPDATED_PROPERTY = "BATCHMODEL_UPDATED_PROPERTY";
	
	public static final double ZERO = 0.001;
	// true unless vav.isAutoEdgeEnabled is set to false in the properties file
	public static boolean autoEdgeEnabled = CvPropertiesManager.getBoolean("vav.isAutoEdgeEnabled", true);
	
	/**
	 * Create a batchModel from a batchProtocol file.
	 * @param protocolFile - protocol file
	 * @return a batch model or null if an error occurs
	 */
	public static VavBatchModel createBatchModel(String protocolFile) {
		// Any read failure is printed and the method returns null, so callers must handle a null
		// model.
		try {
			VVBatchProtocol vv = VVBatchProtocol.getBatchProtocol(protocolFile);
			return createBatchModel(vv);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static VavBatchModel createBatchModel(VVBatchProtocol protocol) {
		if (protocol == null)
			return null;
		VavBatchModel model = null;
		// Only "Oblique", "fan" and "Rotation" map to a model; any other name returns null. A null
		// protocol.model throws NullPointerException here.
		if (protocol.model.equals("Oblique"))
			model = new VavRectPrismBatchModel(protocol);
		else if (protocol.model.equals("fan")) {
			// "fan" and "Rotation" share one class and differ only in the 3D rotation flag.
			model = new VavRotateBatchModel(protocol);
			((VavRotateBatchModel) model).set3DRotationMode(false);
		}
		else if (protocol.model.equals("Rotation")) {
			model = new VavRotateBatchModel(protocol);
			((VavRotateBatchModel) model).set3DRotationMode(true);
		}
		
		return model;
	}
	
	public abstract void loadFromProtocol(VVBatchProtocol protocol);
	
	public abstract void saveToProtocol(VVBatchProtocol protocol);
	
	public abstract int getNumImages();
	
	public abstract double[] getSliceEyePoint(int i, double[] array);
	
	public abstract double[] getSliceLookPoint(int i, double[] array);
	
	public abstract double[] getSliceUp(int i, double[] array);
	
	/**
	 * Gets a slice model for a given framenumber.
	 * @param i the number frame of the slice wanted
	 * @return an XpSlice
	 */
	public XpSlice getSlice(int i) {
		// Builds the slice from the subclass's eye, look and up for frame i. With the default
		// 512x512 size the aspect ratio is 1.0.
		int pw = getPixelWidth();
		int ph = getPixelHeight();
		double view_height = getFov();
		// Integer division would truncate, so the width is cast first; a pixel height of zero
		// can't occur because setPixelDimension rejects it.
		double aratio = (double) pw / ph;
		
		XpSlice slice = new XpSlice(pw, ph);
		J3DGeomUtils.updateSlice(slice, pw, ph, view_height, aratio, getSliceLookPoint(i, null), getSliceEyePoint(i, null), getSliceUp(i, null));
		
		return slice;
	}
	
	public abstract void  setTarget(XjVolumeModel volumeModel);
	
	public abstract XjVolumeModel getTargetVolumeModel();
	
	public abstract void setTarget(XjVolumeGeometry volume);
	
	public abstract XjVolumeGeometry getTargetVolume();
	
	public abstract void setTarget(T3DViewport port);
	
	public abstract T3DViewport getTargetPort();
	
	public abstract boolean isTargetSet();
	
	public abstract String getBatchType();
	
	/**
	 * Listeners are notified of changes through this; setters below fire only when the value
	 * actually changes.
	 */
	protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	// the thickness of the slices in the volume, in millimeters
    	protected double thickness = 0.0;

	// the field of view of the slice contained in the volume, in millimeters
    	protected double fov = 0.0;

	// the number of pixels in the width of the slices
	protected int pixelWidth = Integer.parseInt(CvPropertiesManager.getProperty("vav.pixelWidth", "512"));

	// the number of pixels in the height of the slices
	protected int pixelHeight = Integer.parseInt(CvPropertiesManager.getProperty("vav.pixelHeight", "512"));

	// the style with which the slices should be rendered in the volume
	protected String renderStyle = VVBatchProtocol.defaultRenderingQuality() == 2 ? "MAJOR_AXIS_AVERAGE" : "AVERAGE";

	/**
	 * the series descriptor string for the volume
	 */
	protected String seriesDescription = "Reformatted";

	/**
	 * The window and level for this VavBatchModel.
	 */
	protected double windowWidth = -1;
	/**
	 * A window width of -1 means no windowing has been set yet.
	 */
	protected double windowLevel = 0;

	protected boolean centerOnVolume = false;
	protected boolean fitFovToVolume = false;
	protected boolean fitToVolume = false;

	/**
	 * the batch model keeps track of if it is inverted or not so that its agents can deal
	 * with their individual needs
	 */
	protected boolean inverted = false;

	protected boolean film = false;
	protected boolean save = true;  // should the slices be saved to disk?


	private boolean autoRun = true;
	protected XjVolumeGeometry boundingBox = null;
	/**
	 * Each instance copies the static default at construction; later changes to autoEdgeEnabled
	 * affect only new models.
	 */
	protected boolean doAutoEdge = autoEdgeEnabled;

    protected final Logger logger = Logger.getLogger("com.ge.med.cse.cvf.j3d.vav");
    
	public double getThickness() {
		return thickness;
	}

	public synchronized void setThickness(double thickness) {
		double oldthk = getThickness();
		// Exact comparison is intended: any different value, even a tiny one, fires a change
		// event.
		if (oldthk != thickness) {
			if (thickness < 0) {
	            String msg = "Attempting to set invalid thickness ("+thickness+" mm). Thickness must " 
	            + "be greater than or equal to zero. Converting to positive value.";
	            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
	            // A negative thickness is made positive rather than rejected, so -2.5 is stored as
	            // 2.5.
	            thickness = -thickness;
			}
			this.thickness = thickness;
			// The event carries the corrected value, not the one that was passed in.
			pcs.firePropertyChange(THICKNESS_PROPERTY, new Double(oldthk), new Double(thickness));
		}
	}

	public double getFov() {
		return fov;
	}

	public synchronized void setFov(double fov) {
		double oldfov = this.fov;
		if (oldfov != fov) {
			if (fov < 0) {
	            String msg = "Attempting to set invalid FOV ("+fov+" mm). FOV must " 
                        + "be greater than zero. Converting to positive value.";
	            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
	            // A negative FOV is made positive, so -300 is stored as 300.
	            fov = -fov;
			}
			else if ( fov == 0.0 ) {
	            String msg = "Attempting to set invalid FOV ("+fov+" mm). FOV must " 
                        + "be greater than zero. This will be reverted to the best fit DFOV for the view " +
                        "based on volume dimensions";
	            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
			}

			// Zero is stored as is, after the warning; subclasses such as VavLoopModel treat zero
			// as "use the viewport's view height".
			this.fov = fov;
			pcs.firePropertyChange(FOV_PROPERTY, new Double(oldfov), new Double(fov));
		}
	}

	/**
	 * Whether the views rendered from this model are inverted. Kept here because the
	 * view type in the view actor can't always be trusted.
	 * @return true if inverted
	 */
	public boolean isInverted() {
		return inverted;
	}

	/**
	 * Set whether the views rendered from this model are inverted.
	 * @param invert true if inverted
	 */
	public void setInverted(boolean invert) {
		inverted = invert;
	}

	public Dimension getPixelDimension() {
		return new Dimension(getPixelWidth(), getPixelHeight());
	}

	public int[] getDimension(int[] dim) {
		// Reuses the caller's array only when it has exactly two elements; otherwise a new one is
		// returned, so callers must use the return value.
		if (dim == null || dim.length != 2)
			dim = new int[2];

		dim[0] = getPixelWidth();
		dim[1] = getPixelHeight();
		return dim;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public void setPixelDimension(Dimension d) {
		// A non-positive size is logged and ignored, which keeps both dimensions above zero. A
		// null Dimension throws NullPointerException.
		if (d.width <= 0 || d.height <= 0) {
            String msg = "Attempting to set invalid pixel dimension ("+d.width+","+d.height
                    +")";
            logger.log(Level.WARNING, "{0} SEV6 " + msg, "TID=VAV_BATCH_PROTOCOL");
			return;
		}

		pixelWidth = d.width;
		pixelHeight = d.height;
	}

	/**
	 * Get the rendering type that is "necessary" to display the slices rendered
	 * from the volume.
	 * @return the render style
	 */
	public String getRenderStyle() {
		return renderStyle;
	}

	/**
	 * Get the rendering type that is described to the in-bound protocol.
	 * The protocol uses flags "max_voxel, min_voxel, and average"
	 * while this module uses flags such as
	 * MIP, MAJOR_AXIS_MIP, MINIP, MAJOR_AXIS_MINIP, AVERAGE, MAJOR_AXIS_AVERAGE
	 * @return the protocol render style, or the render style itself if it has no mapping
	 */
	public String getProtocolRenderStyle() {
		String rStyle = renderStyle;
		// Maps all three variants of each style to one protocol keyword; any other style is passed
		// through unchanged.
		if (rStyle.equals("MAJOR_AXIS_MIP")
				|| rStyle.equals("MIP")
				|| rStyle.equals("FULLBODY_MIP"))
			rStyle = "max_voxel";
		else if (rStyle.equals("MAJOR_AXIS_MINIP")
				|| rStyle.equals("MINIP")
				|| rStyle.equals("FULLBODY_MINIP"))
			rStyle = "min_voxel";
		else if (rStyle.equals("MAJOR_AXIS_AVERAGE")
				|| rStyle.equals("AVERAGE")
				|| rStyle.equals("FULLBODY_AVERAGE"))
			rStyle = "average";
		return rStyle;
	}

	public void setRenderStyle(String renderStyle) {
		String oldrs = getRenderStyle();
		// A null style is ignored, so renderStyle never becomes null through this setter.
		if (renderStyle != null && !renderStyle.equals(oldrs)) {
			this.renderStyle = renderStyle;
			pcs.firePropertyChange(RENDER_MODE_PROPERTY, oldrs, this.renderStyle);
		}
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		String oldsd = getSeriesDescription();
		// A null description is ignored; toString relies on this value.
		if (seriesDescription != null && !seriesDescription.equals(oldsd))
		{
			this.seriesDescription = seriesDescription;
			pcs.firePropertyChange(SERIES_DESCRIPTION_PROPERTY, oldsd, this.seriesDescription);
		}
	}

	/**
	 * No change event is fired for windowing, unlike thickness or FOV.
	 */
	public void setWindowing(double ww, double wl) {
		windowWidth = ww;
		windowLevel = wl;
		logger.info("VavBatchModel :: setWindowing  ww = " + windowWidth + ", wl = " + windowLevel);

	}

	public double getWindowWidth() {
		return windowWidth;
	}

	public double getWindowLevel() {
		return windowLevel;
	}

	public String toString() {
		return getSeriesDescription();
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}

	public void addPropertyChangeListener(String prop, PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(prop, pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(String prop, PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(prop, pcl);
	}

	public synchronized void setCenterOnVolume(boolean center) {
		this.centerOnVolume = center;
	}

	public synchronized boolean getCenterOnVolume() {
		return centerOnVolume;
	}

	public synchronized void setFitFovToVolume(boolean fitFov) {
		this.fitFovToVolume = fitFov;
	}

	public synchronized boolean getFitFovToVolume() {
		return fitFovToVolume;
	}

	public synchronized void setFitToVolume(boolean fit2vol) {
		this.fitToVolume = fit2vol;
	}

	public synchronized boolean getFitToVolume() {
		return fitToVolume;
	}

	public void setSaving(boolean save) {
		this.save = save;
	}

	public boolean isSaving() {
		return save;
	}

	public void setAutoRun(boolean auto) {
		logger.log(Level.INFO,"VavBatchModel ...setAutoRun "+auto);
		this.autoRun = auto;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public XjVolumeGeometry getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(XjVolumeGeometry boundingBox) {
		this.boundingBox = boundingBox;
	}

	public boolean isAutoEdgeEnabled() {
		return doAutoEdge;
	}

	public void enableAutoEdge(boolean doAutoEdge) {
		this.doAutoEdge = doAutoEdge;
	}

	public void setFilming(boolean film) {
		this.film = film;
	}

	public boolean isFilming() {
		return film;
	}
}
