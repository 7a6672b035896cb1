package com.ge.med.cse.cvf.roi;

import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.j3d.J3DViewport;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.PanZoomCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.XpCompositePort;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpFrameVisualizer;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.XpSingularPort;
import com.ge.med.terra.jami.XpVisualComponent;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;
import com.ge.med.terra.jami.j3d.T3DComponent;
import com.ge.med.terra.jami.j3d.T3DViewport;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Keeps the image size (width, height) and the last computed ROI box (x, y, w, h) as fields shared
 * by all calls, so an instance is not safe for concurrent use and its results depend on the order
 * of calls.
 */
public class DefaultROIUtils  implements ROIUtils {
	int width, height;
	double x, y, w, h;
	
	/**
	 * isValidImage must run first: it refreshes width and height from the current frame, and every
	 * branch below clamps or scales against them.
	 */
	public Point2D[] getROICoordinates(ROICapable roic, ROITYPE roiType) throws UnsupportedOperationException{
		isValidImage(roic);
		XpVisualComponent imagevc = getImageVc(roic);
		if ( imagevc == null) {
			throw new UnsupportedOperationException("Image VC is null");
		}

		switch (roiType) {
		case POINT:
			Point2D [] pt = new Point2D[1];
			// These locals hide the w and h fields; a 30x30 box centred on a 640x480 image puts
			// the point at (305, 225).
			double w = 30;
			double h = 30;
			x = (width*0.5) - w/2;
			y = (height*0.5) - h/2;		
			pt[0] = new Point2D.Double(x,y);
			return pt;
		case LINE:
			return getLineRoiPoints(imagevc);
		case ANGLE:
			return getAngleRoiPoints(imagevc);
		}
		// Any other ROITYPE gives null instead of throwing.
		return null;
	}

	public Shape getROIPosition(ROICapable roic, ROITYPE roiType) throws UnsupportedOperationException {
		isValidImage(roic);

		Rectangle2D r;
	  switch (roiType) {
		case RECTANGLE:
			return getRectangularRoiBound(roic);
		case ELLIPSE:
			r = getRectangularRoiBound(roic);
			return new Ellipse2D.Double(r.getX(),r.getY(), r.getWidth(),r.getHeight());
		case CIRCLE:
			Rectangle2D c = getRectangularRoiBound(roic);
			// Both extents use the width, so the circle follows the box width and ignores its
			// height.
			return new Ellipse2D.Double(c.getX(),c.getY(), c.getWidth(),c.getWidth());
		case RECTMATTE:
			return getMatteRoiBound(roic);
		case ELLIPSEMATTE:
			r = getMatteRoiBound(roic);
			return new Ellipse2D.Double(r.getX(),r.getY(), r.getWidth(),r.getHeight());
		}
		// Any other ROITYPE gives null instead of throwing.
		return null;
	}


	protected Rectangle2D getRectangularRoiBound(ROICapable roic) {
		// A zoom of zero makes w and h infinite below.
		double zo = ((PanZoomCapable)roic).getZoom();

		XpVisualComponent imagevc = getImageVc(roic);

		if ( imagevc == null) {
			throw new UnsupportedOperationException("Image VC is null");
		}

		Dimension d = imagevc.getSize();

		// The box starts at 40% of the display size, so with a 10% size it sits around the centre
		// of the view.
		Point2D dpt = new Point2D.Double(d.getWidth()*0.4,d.getHeight()*0.4);
		Point2D ipt = new Point2D.Double();
		
		imagevc.transformDisplayToImage(dpt,ipt);
		x = ipt.getX();
		if(x<0) x= 0;

		y = ipt.getY();
		if(y<0) y= 0;

		//if zoomed less than 1, the height occupied by the ROI should be smaller.
		w = d.getWidth() * 0.1 / zo;
		h = d.getHeight() * 0.1 / zo;

		//convert width & height from display pixels to image pixels.
		w *= (width / d.getWidth());
		h *= (height / d.getHeight());

		//boundary check
		if(x+w>width){ //x+w is larger than image width
			double dx = x - width + w;
			x -= dx;
		}

		if(y+h>height){ //y+h is larger than image height
			double dy = y - height + h;
			y -= dy;
		}

		return new Rectangle2D.Double(x,y,w,h);
	}
	
	protected Rectangle2D getMatteRoiBound(ROICapable roic){
		XpVisualComponent vc = getImageVc(roic);
		if ( vc == null) {
			throw new UnsupportedOperationException("Image VC is null");
		}
		
		// Insets the area by 10% on each side, so the matte covers the middle 80% of the view.
		double x = vc.getX() + vc.getWidth()*0.2/2;
		double y= vc.getY() + vc.getHeight()*0.2/2;

		Point2D in1 = new Point2D.Double(x,y);
		Point2D in2 = new Point2D.Double(x+vc.getWidth()*0.8,y+vc.getHeight()*0.8);
		Point2D out1 = new Point2D.Double();
		Point2D out2 = new Point2D.Double();

		vc.transformDisplayToImage(in1,out1);
		vc.transformDisplayToImage(in2,out2);
		
		x = out1.getX();
		y = out1.getY();

		double w = out2.getX() - out1.getX();
		// A flipped or rotated view can map the corners in reverse order. This moves the origin to
		// the smaller corner, and abs() below gives a positive size.
		if (w<0){
			x += w;
		}

		double h = out2.getY() - out1.getY();
		if(h<0){
			y += h;
		}

		return new Rectangle2D.Double(x,y,Math.abs(w),Math.abs(h));
	}

	protected Point2D[] getLineRoiPoints(XpVisualComponent vc){
		Dimension d = vc.getSize();

		Point2D [] dpts = new Point2D[2];
		dpts[0] = new Point2D.Double(d.getWidth()*0.45,d.getHeight()*0.45);
		dpts[1] = new Point2D.Double(d.getWidth()*0.55,d.getHeight()*0.55);

		//boundary checking
		Point2D ipt = new Point2D.Double();

		// Only the first point is clamped at 0 and only the second at width-1 or height-1, because
		// at 45% and 55% each point is expected to leave the image on that side only.
		vc.transformDisplayToImage(dpts[0],ipt);
		
		double x = ipt.getX();
		if(x<0) x= 0;

		double y = ipt.getY();
		if(y<0) y= 0;

		dpts[0] = new Point2D.Double(x,y);

		ipt = new Point2D.Double();
		vc.transformDisplayToImage(dpts[1],ipt);
		
		x = ipt.getX();
		if(x>=width) x= width-1;

		y = ipt.getY();
		if(y>=height) y= height-1;

		dpts[1] = new Point2D.Double(x,y);

		return dpts;
	}

	protected Point2D[] getAngleRoiPoints(XpVisualComponent vc){
		Dimension d = vc.getSize();

		Point2D [] dpts = new Point2D[3];
		dpts[0] = new Point2D.Double(d.getWidth()*0.6,d.getHeight()*0.45);
		dpts[1] = new Point2D.Double(d.getWidth()*0.4,d.getHeight()*0.55);
		dpts[2] = new Point2D.Double(d.getWidth()*0.6,d.getHeight()*0.65);

		//boundary checking
		Point2D [] ipts = new Point2D[3];

		for (int i=0; i<3; i++){
			ipts[i] = new Point2D.Double();
			vc.transformDisplayToImage(dpts[i], ipts[i]);
			double x = ipts[i].getX();
			double y = ipts[i].getY();
			if(x<0) x= 0;
			if(y<0) y= 0;

			// Only values above width are clamped, so x equal to width stays as it is. The line
			// ROI instead clamps values equal to the limit as well.
			if(x>width) x= width -1;
			if(y>height) y= height -1;

			dpts[i] = new Point2D.Double(x,y);
		}

		return dpts;
	}

	/**
	 * Default positions of the user annotation text anchor and arrow target, placed
	 * around the centre of the image.
	 */
	public CPoint[] getUserAnnotationCoordinates(UserAnnoCapable unnocap) throws UnsupportedOperationException {
		CPoint[] cpt = new CPoint[2];
		
		// width and height come from the frame only for a FrameCapable. Otherwise the values left
		// by an earlier call are used.
		if (unnocap instanceof FrameCapable) {
			FrameCapable fc = (FrameCapable) unnocap;
			if (fc.getFrame() == null) {
				return null;
			} else {
				width = fc.getFrame().getSlice().width;
				height = fc.getFrame().getSlice().height;
			}
		}

		double hw = width*0.5;
		double hh = height*0.5;

		XpVisualComponent imagevc = getImageVc(unnocap);

		if ( imagevc == null) {
			throw new UnsupportedOperationException("Image VC is null");
		}

		CPoint textAnchor = null;
		CPoint target = null;

		// For a 3D component, the points are given to transform with flags 1 and 5. The text
		// anchor is the same point moved by 30 in x and in y.
		if(imagevc instanceof T3DComponent){ 
			// project the centre point as target, and the same point shifted by 30 up and left as text anchor
			CPoint dpt = new CPoint(hw,hh,0,(byte) 1);
			textAnchor = new CPoint();
			target = new CPoint();
			imagevc.transform(dpt,target,(byte) 5);
			dpt.y -= 30;
			dpt.x -= 30;
			imagevc.transform(dpt,textAnchor,(byte) 5);
		} else {
			// take a point 10% to the left of the image centre
			CPoint ipt = new CPoint(
					hw-hw*0.1, // x
					hh,     // y
					0, // z
					(byte) 0  //flag
			);

			// textAnchor is the lower left corner of the annotation
			// target is the point which the arrow lines point to.

			CPoint dpt = new CPoint();
			// The point is taken to display space and then back with flag 3. The text anchor is
			// therefore the result of that round trip.
			imagevc.transform(ipt,dpt,(byte) 1);

			textAnchor = new CPoint();
			imagevc.transform(dpt,textAnchor, (byte) 3);

			// The target is 10% above the centre, in the same space as ipt.
			target = new CPoint(
					hw,
					hh-hh*0.1,
					0,
					(byte) 0 //flag
			);
		}

		cpt[0] = textAnchor;
		cpt[1] = target;
		return cpt;
	}
	
	/**
	 * Throws instead of returning false, so the result is always true. Callers rely on the
	 * exception and on the width and height this method sets.
	 */
	protected boolean isValidImage(Capable cap){		
		if (cap instanceof FrameCapable) {
			XpImage img = ((FrameCapable)cap).getFrame();
			if(!CvUtils.measurementsValid(img)){
				throw new UnsupportedOperationException("Image type unsupported for measurement");
			}
			width = img.getSlice().width;
			height = img.getSlice().height;
		}
		return true;
	}

	/**
	 * Retrieve image VisualComponent if c is an instance of Capable
	 */
	private static XpVisualComponent getImageVc(Capable c){
		if(c==null) return null;
		// When true, a composite viewport with no selected port gives no VC, so no ROI is dropped.
		// When false, port 0 is used.
		boolean onSelection = CvPropertiesManager.getBoolean("cvf.roi.dropOnSelection",true);

		if(c instanceof XpSingularPort){ //if it is an XpViewport.
			return ((XpSingularPort)c).getMedicalImageVc().getImageVc();

		}else if (c instanceof XpCompositePort){ //if it is CompositeViewport
			XpFrameVisualizer fv = ((XpCompositePort)c).getSelectedPort();
			if(fv != null){
				return fv.getMedicalImageVc().getImageVc();
			}else if(!onSelection){
				return ((XpCompositePort)c).getPort(0).getMedicalImageVc().getImageVc();
			}else { //fv == null && onSelection& measurements to be dropped only if composite viewport is selected
				return null;
			}
		}else if(c instanceof T3DViewport){
			return ((T3DViewport)c).getT3DComponent();
		}
		//if it is uncommon viewport but implements selection capable interface, 
		//we should try and retrieve the selected VC
		JComponent comp = null;
		// Follows nested selections down to the innermost selected component. c becomes null once
		// a component that is not SelectionCapable is reached.
		while(c instanceof SelectionCapable){
			comp=((SelectionCapable)c).getViewportComponent(((SelectionCapable)c).getComponentSelection());
			c = (comp instanceof SelectionCapable)?((SelectionCapable)comp):null; 
		}
		
		if(comp instanceof XpSingularPort){ //if it is an XpViewport.
			return ((XpSingularPort)comp).getMedicalImageVc().getImageVc();

		}else if (comp instanceof XpCompositePort){ //if it is CompositeViewport
			XpFrameVisualizer fv = ((XpCompositePort)comp).getSelectedPort();
			if(fv != null){
				return fv.getMedicalImageVc().getImageVc();
			}else if(!onSelection){
				return ((XpCompositePort)comp).getPort(0).getMedicalImageVc().getImageVc();
			}else { //fv == null && onSelection& measurements to be dropped only if composite viewport is selected
				return null;
			}
		}else if(comp instanceof T3DViewport){
			// The test and the cast are both on T3DViewport.
			return ((T3DViewport)comp).getT3DComponent();
		}
		
		return null;

	}


	
	public static boolean configureROIStat(XpImage img){
		
		String modality = null;
		boolean calibrated = false;
		if (img instanceof XpDicomObject) {
			// Modality is lower-cased, so property keys look like "cvf.roi.distance.suffix.ct".
			// With no modality the base key with no suffix is set.
			modality = (DicomUtils.getModality((XpDicomObject)img)==null)? null:DicomUtils.getModality((XpDicomObject)img).toLowerCase();

			calibrated = !CvUtils.needCalibration((XpDicomObject)img);

		}
		
		//e.g ".mr", ".ct", ".cr", etc
		String modSuffix = ((modality==null)?"":"." + modality.toLowerCase()); 
		
		// Uncalibrated images report in pixels, and calibrated ones in millimetres.
		if(!calibrated){
			CvPropertiesManager.setProperty("cvf.roi.distance.suffix" +modSuffix, " pix");
			CvPropertiesManager.setProperty("cvf.roi.area.suffix" +modSuffix, " pix2");
			
			return false;
		}
		CvPropertiesManager.setProperty("cvf.roi.distance.suffix" +modSuffix, " mm");
		CvPropertiesManager.setProperty("cvf.roi.area.suffix" +modSuffix, " mm2");	
		
		return true;
	}

	/**
	 * Return the stroke used for ROI shapes, its width read from the
	 * <code>cvf.roi.strokeThickness</code> property.
	 * @return the ROI stroke
	 */
	public static BasicStroke getRoiStroke(){
		// A value that is not a number makes parseFloat throw NumberFormatException.
		float st = Float.parseFloat(CvPropertiesManager.getProperty("cvf.roi.strokeThickness","1.0"));
		return new BasicStroke(st, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, null, 1.0f);
	}

}
