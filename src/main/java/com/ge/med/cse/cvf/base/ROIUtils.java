package com.ge.med.cse.cvf.base;

import com.ge.med.terra.jami.CPoint;
import com.ge.med.terra.jami.capable.ROICapable;
import com.ge.med.terra.jami.capable.UserAnnoCapable;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Contract for extracting geometry from ROI and user-annotation capables; every method may refuse
 * a shape by throwing UnsupportedOperationException.
 */
public interface ROIUtils {

	/**
	 * Shape kinds a caller passes to pick how geometry is read; an implementation need not support
	 * every kind for every method.
	 */
	public enum ROITYPE {
		RECTANGLE, ELLIPSE, CIRCLE, LINE, ANGLE, POINT, RECTMATTE, ELLIPSEMATTE, USERANNO
	};

	/**
	 * Get the geometric shape specific to the specified RoiType
	 * 
	 * @param roi
	 *            - roi configured in ROICapable Object
	 * @param rType
	 *            Type of ROI rectangle,ellipse,etc
	 * @return the geometric descriptionoj the shape
	 * @throws UnsupportedOperationException
	 *             if the operation is not supported for the specified shape.
	 */
	public Shape getROIPosition(ROICapable roi, ROITYPE rType) throws UnsupportedOperationException;

	/**
	 * Get the coordinates for the specified roi type. The coordinates for the
	 * specified roi shape are given in order TopLeft, BottomLeft,TopRight and
	 * BottomRight /respectively,
	 * 
	 * @param roi,
	 *            roi configured in ROICapable Object
	 * @param rType
	 *            the specified roi shape
	 * @return the coordinates of the specified shape
	 * @throws UnsupportedOperationException,
	 *             if the operation is not supported for the specified shape.
	 */
	public Point2D[] getROICoordinates(ROICapable roi, ROITYPE rType) throws UnsupportedOperationException;

	/**
	 * Get the annotation coordinates for the specified user annotation.
	 * 
	 * @param annoCap
	 *            the user annotation from which the coordinates will be
	 *            extracted.
	 * @return the annotation coordinates of the annotation.The format of
	 *         the returned array is as follows. <br>
	 *         The zeroth location of the array describes the type of the
	 *         annotation.(0- text annototation,1-arrow,2-dynamic angle). <br>
	 *         From the first location onwards the corrdinates of the first array
	 *         element are filled.
	 * @throws UnsupportedOperationException
	 *             if the operation is not supported for that shape.
	 */
	public CPoint[] getUserAnnotationCoordinates(UserAnnoCapable annoCap) throws UnsupportedOperationException;

}
