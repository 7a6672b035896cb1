package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.terra.jami.RoiActor;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Adds an ellipse ROI: the circle ROI's checks and parameters, with an ellipse.
 */
public class XpEllipseROIAction extends XpCircleROIAction
{
	@Override
	protected String getName()
	{
		return "XP_ELLIPSE_ROI";
	}

	@Override
	protected ROIUtils.ROITYPE getROIType()
	{
		return ROIUtils.ROITYPE.ELLIPSE;
	}

	@Override
	protected RoiActor createROI(Shape shape)
	{
		// The shape handed in must be an Ellipse2D, or the cast throws.
		return new CvRectangularRoi.Ellipse((Ellipse2D) shape);
	}
}
