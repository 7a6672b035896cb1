/*
 * Computes a loop of slices with a FixedPointViewCalculator. The frame count, stride and angle
 * step are set on the calculator, which then gives eye, look and up values for each frame index.
 * Targeting a viewport passes the viewport and its volume to the calculator. Thickness, FOV and
 * render style fall back to viewport values while unset. The loop's ends come from setStart/setEnd
 * or from the first and last frames of the viewport's own view calculator.
 */
package com.ge.med.cse.cvf.j3d.vav;

import com.ge.med.cse.cvf.idc.ViewTypeCapable;
import com.ge.med.cse.cvf.j3d.ViewCalculator;
import com.ge.med.idc.XjVolumeGeometry;
import com.ge.med.idc.XjVolumeInfo;
import com.ge.med.idc.XjVolumeModel;
import com.ge.med.jnu.JnVector3d;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpSlice;
import com.ge.med.terra.jami.j3d.T3DViewport;

public class VavLoopModel extends VavBatchModel {

	/**
	 * Built with null and given its volume and viewport later by the setTarget methods, so frame
	 * queries before that depend on the calculator's defaults.
	 */
	private FixedPointViewCalculator vc = new FixedPointViewCalculator(null);
	/**
	 * Scratch buffers shared by getSlice and the three getSlice* accessors; every getView call
	 * overwrites them, so a caller keeping a returned buffer must copy it before the next call.
	 */
	private double eye_pt[] = new double[3];
	private double look_pt[] = new double[3];
	private double up_vect[] = new double[3];
	
	protected JnVector3d rightVec = null;
	protected JnVector3d upVec = null;

	private boolean initalized_ = false;

	private XjVolumeInfo targetVolume = null;
	private T3DViewport targetViewport = null;

	public static final String SPACING_PROPERTY = "SPACING_PROPERTY";
	public static final String ANGLE_BETWEEN_VIEWS_PROPERTY = "ANGLE_BETWEEN_VIEWS_PROPERTY";
	
	private LoopMode mode = LoopMode.NONE;
	
	public String getBatchType() {
		return "Loop";
	}

	public VavLoopModel() {
	}

	public void setNumImages(int num) {
		vc.setNumberOfImages(num);
		// The old value is null, so PropertyChangeSupport fires even when the count is unchanged;
		// the new value is read back from the calculator rather than taken from num.
		pcs.firePropertyChange(NUM_IMAGES_PROPERTY, null, vc.getNumFrames());
	}

	public int getNumImages() {
		return vc.getNumFrames();
	}

	public void setSpacing(double spacing) {
		vc.setStrideMM(spacing);
		pcs.firePropertyChange(SPACING_PROPERTY, null, new Double(vc.getStrideMM()));
	}

	public double getSpacing() {
		return vc.getStrideMM();
	}

	public void setAngleBetweenViews(double angle) {
		vc.setAngleStepDegrees(angle);
		pcs.firePropertyChange(ANGLE_BETWEEN_VIEWS_PROPERTY, null, new Double(vc.getAngleStepDegrees()));
	}

	public double getAngleBetweenViews() {
		return vc.getAngleStepDegrees();
	}

	/**
	 * Reused on every getSlice call instead of being allocated per slice.
	 */
	private CPoint ul = new CPoint((byte) 2);
	private CPoint ur = new CPoint((byte) 2);
	private CPoint br = new CPoint((byte) 2);
	
	public XpSlice getSlice(int i) {
		vc.getView(i, eye_pt, look_pt, up_vect);
		double tmpview[] = new double[3];
		
		JnVector3d.sub(look_pt, eye_pt, tmpview);
		JnVector3d viewV = new JnVector3d(tmpview);

		rightVec  = new JnVector3d();
		upVec     = new JnVector3d(up_vect);

		// The right axis is view × up; both axes are normalized so that spx and spy alone set the
		// step along them.
		JnVector3d.cross(viewV, upVec, rightVec);
		upVec.normalize();
		rightVec.normalize();

		int pw = getPixelWidth();
		int ph = getPixelHeight();
		double view_height = getFov();
		
		int lookIndex = i;
		// Recomputes frame i and returns the shared look_pt buffer, giving the same point that the
		// getView call above filled.
		double[] lookPoint = getSliceLookPoint(lookIndex, null);
		
		double aratio = (double) pw / ph;
		double view_width = view_height * aratio;
		// The spacing in millimetres per pixel. For example, an FOV of 200 with 512×512 pixels
		// gives spx = spy ≈ 0.39, so each corner lies 255.5 × 0.39 ≈ 99.8 mm from the look point
		// along the right axis and along the up axis.
		double spx = view_width / pw;
		double spy = view_height / ph;

		// corners of the slice plane centred on the look point: upper left, upper right, bottom right
		ul.x = lookPoint[0] - (pw-1) * .5 * rightVec.x * spx + (ph-1) * .5 * upVec.x * spy;
		ul.y = lookPoint[1] - (pw-1) * .5 * rightVec.y * spx + (ph-1) * .5 * upVec.y * spy;
		ul.z = lookPoint[2] - (pw-1) * .5 * rightVec.z * spx + (ph-1) * .5 * upVec.z * spy;

		ur.x = lookPoint[0] + (pw-1) * .5 * rightVec.x * spx + (ph-1) * .5 * upVec.x * spy;
		ur.y = lookPoint[1] + (pw-1) * .5 * rightVec.y * spx + (ph-1) * .5 * upVec.y * spy;
		ur.z = lookPoint[2] + (pw-1) * .5 * rightVec.z * spx + (ph-1) * .5 * upVec.z * spy;

		br.x = lookPoint[0] + (pw-1) * .5 * rightVec.x * spx - (ph-1) * .5 * upVec.x * spy;
		br.y = lookPoint[1] + (pw-1) * .5 * rightVec.y * spx - (ph-1) * .5 * upVec.y * spy;
		br.z = lookPoint[2] + (pw-1) * .5 * rightVec.z * spx - (ph-1) * .5 * upVec.z * spy;

		return new XpSlice(ul, ur, br, pw, ph);
	}

	/**
	 * Gets the eye_pt at the time of the i'th image
	 */
	public double[] getSliceEyePoint(int i, double[] eye_pt) {
		// Null picks the internal buffer, and the other two outputs always go to the internal
		// buffers, so every call also overwrites them.
		if (eye_pt == null)
			eye_pt = this.eye_pt;
		vc.getView(i, eye_pt, look_pt, up_vect);
		return eye_pt;
	}

	public double[] getSliceLookPoint(int i, double[] look_pt) {
		if (look_pt == null)
			look_pt = this.look_pt;
		vc.getView(i, eye_pt, look_pt, up_vect);
		return look_pt;
	}

	public double[] getSliceUp(int i, double[] up_vect) {
		if (up_vect == null)
			up_vect = this.up_vect;
		vc.getView(i, eye_pt, look_pt, up_vect);
		return up_vect;
	}

	public T3DViewport getTargetPort() {
		return targetViewport;
	}

    public void setTarget(XjVolumeModel volumeModel) {
    }
    
    @Override
    public XjVolumeModel getTargetVolumeModel() {
        return null;
    }    
    
	@Override
    public void setTarget(XjVolumeGeometry volume) {
    }
    
    @Override
	public XjVolumeInfo getTargetVolume() {
		return targetVolume;
	}

	public boolean isTargetSet() {
		return initalized_;
	}

	public void setTarget(XjVolumeInfo volume) {
		// Compared by reference, so passing the current volume again changes nothing.
		if (volume != targetVolume) {
			targetVolume = volume;
			initalized_ = true;
			vc.setVolume(volume);
		}
	}

	public void setTarget(T3DViewport port) {
		// A null port is ignored. Otherwise the port's volume is also passed on through setTarget.
		if (port != null) {
			targetViewport = port;
			initalized_ = true;
			vc.setT3DCapable(port);
			setTarget(port.getVolume());
		}
	}

	public void loadFromProtocol(VVBatchProtocol protocol) {
	}

	public void saveToProtocol(VVBatchProtocol protocol) {
	}

	/**
	 * Falls back to the clip range of the target viewport when no thickness is set.
	 */
	public double getThickness() {
		// A stored thickness of zero means unset, so the distance between the viewport's clip
		// planes is used instead; for example, a clip of [-5, 5] gives 10.
		if (targetViewport != null && super.getThickness() == 0)
		{
			double[] viewClip = new double[2];
			targetViewport.getViewClip(viewClip);
			return Math.abs(viewClip[0]-viewClip[1]);
		}
		else
			return super.getThickness();
	}

	/**
	 * Falls back to the view height of the target viewport when no FOV is set.
	 */
	public double getFov() {
		// A stored FOV of zero, which setFov allows, is replaced by the viewport's view height,
		// and getSlice picks this up through getFov.
		if (targetViewport != null && super.getFov() == 0)
			return targetViewport.getViewHeight();
		else
			return super.getFov();
	}

	/**
	 * Falls back to the render style of the target viewport when an average style is set.
	 */
	public String getRenderStyle() {
		// The styles are compared with ==, so this branch runs only when the stored string is the
		// same instance as one of these literals.
		if (targetViewport != null && (super.getRenderStyle() == "MAJOR_AXIS_AVERAGE"
				|| super.getRenderStyle() == "AVERAGE"))
			return targetViewport.getRenderStyle();
		else
			return super.getRenderStyle();
	}

	public void setStart() {
		vc.setStart();
	}

	public void setEnd() {
        vc.setEnd();
	}
	
	/**
	 * Stored here for getMode and also passed on to the calculator.
	 */
	public void setMode(LoopMode mode) {
		this.mode = mode;
		vc.setMode(mode);
	}
	
	public LoopMode getMode() {
		return mode;
	}
	
	public void startFromFirstSlice() {
		// Acts only for ViewTypeCapable viewports. It takes frame 0 from the calculator of the
		// viewport's current view type as the loop start.
		if( targetViewport instanceof ViewTypeCapable )
		{
			final ViewTypeCapable.ViewTypeActor vtActor = ((ViewTypeCapable)targetViewport).getViewType(((ViewTypeCapable)targetViewport).getViewType());
			final ViewCalculator viewCalc = vtActor.getViewCalculator();
			double[] eyept = new double[3];
			double[] lookpt = new double[3];
			double[] up = new double[3];
			viewCalc.getView(  0, eyept, lookpt, up);
			vc.startFromSlice(eyept, lookpt, up);
		}
	}

    public void endToLastSlice() {
        if( targetViewport instanceof ViewTypeCapable )
        {
            final ViewTypeCapable.ViewTypeActor vtActor = ((ViewTypeCapable)targetViewport).getViewType(((ViewTypeCapable)targetViewport).getViewType());
            final ViewCalculator viewCalc = vtActor.getViewCalculator();
            double[] eyept = new double[3];
            double[] lookpt = new double[3];
            double[] up = new double[3];
            // Uses the last frame, numFrames - 1, of the viewport's current view calculator as the
            // loop end.
            viewCalc.getView(viewCalc.getNumFrames()-1, eyept, lookpt, up);
            vc.endToSlice(eyept, lookpt, up);
        }
    }

}
