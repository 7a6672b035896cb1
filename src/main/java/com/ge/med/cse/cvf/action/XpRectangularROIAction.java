/*
 * Reuses XpCircleROIAction's flow for a rectangle, overriding only the name, the ROI type and the
 * two factory steps. createShape builds a Rectangle2D from the position and size, and createROI
 * wraps that shape in a rectangular ROI.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.terra.jami.RoiActor;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Adds a rectangular ROI: the circle ROI's checks and parameters, with a rectangle.
 */
public class XpRectangularROIAction extends XpCircleROIAction
{
	@Override
	protected String getName()
	{
		return "XP_RECTANGULAR_ROI";
	}

	@Override
	protected ROIUtils.ROITYPE getROIType()
	{
		return ROIUtils.ROITYPE.RECTANGLE;
	}

	@Override
	protected RoiActor createROI(Shape shape)
	{
		// The cast holds only because createShape here returns a Rectangle2D; a change to
		// createShape must keep that type.
		return new CvRectangularRoi.Rectangle((Rectangle2D) shape);
	}

	@Override
	protected Shape createShape(double x, double y, double width, double height)
	{
		return new Rectangle2D.Double(x, y, width, height);
	}
}
