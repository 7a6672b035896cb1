package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.base.ROIUtils;
import com.ge.med.cse.cvf.idc.XjVolumeCapable;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.roi.CvRectangularRoi;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.Capable;
import com.ge.med.idc.T3DCapable;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.RoiActor;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.FrameOwner;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Used for retrieving the points for Circle ROI.
 * 
 */
public class XpCircleROIAction extends BaseAction
{

	/** The Constant SEVEN. */
	private static final int SEVEN = 7;

	/** The Constant SIX. */
	private static final int SIX = 6;

	/** The Constant FIVE. */
	private static final int FIVE = 5;

	/** The Constant THREE. */
	private static final int THREE = 3;

	/** The Constant TWO. */
	private static final int TWO = 2;

	/** The Constant ONE. */
	private static final int ONE = 1;

	/** The Constant ZERO. */
	private static final int ZERO = 0;

	/** The Constant FOUR. */
	private static final int FOUR = 4;

	/** The Constant EIGHT. */
	private static final int EIGHT = 8;
	
	/** The logger for this class. */
	private static final Logger logger = Logger.getLogger(XpCircleROIAction.class.getName());
	
	/** flag used to determine if the image calibration check is needed */
	private static final boolean imageCalibration = Boolean.parseBoolean(CvPropertiesManager.getProperty("cvf.imageCalibration", "false"));
	
	/** Flag to determine if the loaded image has the calibration needed */
	private boolean calibrated = true;

	/**
	 * Sets the capable (base implementation used for setting the port).
	 * 
	 * @param cap the new capable
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#setCapable(com.ge.med.idc.Capable) setCapable
	 */
	@Override
	public void setCapable(Capable cap)
	{
		super.setCapable(cap);
	}

	/**
	 * Gets the name. A necessary implementation, as all actions must have a name.
	 * 
	 * @return the name
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#getName() getName Method
	 */
	@Override
	protected String getName()
	{
		return "XP_CIRCLE_ROI";
	}

	/**
	 * Action. Adds the circle ROI.
	 * 
	 * @param e the e
	 * 
	 * @see com.ge.med.cse.cvf.base.BaseAction#actionPerformed(java.awt.event.ActionEvent)
	 *      actionPerformed
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		logger.log(Level.INFO, "XpCircleROIAction.actionPerformed()");
		// Volume capables skip the frame measurement check. Other capables need a frame whose
		// measurements are valid.
		XjVolumeCapable volCap = (XjVolumeCapable) getCapable().getCapable(XjVolumeCapable.class.getName());
		FrameCapable frameCapable = (FrameCapable)getCapable().getCapable(FrameCapable.class.getName());
		if(volCap == null)
		{
			// first check measurement validity
			if(frameCapable == null || frameCapable != null && !CvUtils.measurementsValid(frameCapable.getFrame()))
			{
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
				return;
			}
		}

		// The calibration check runs only when the cvf.imageCalibration property is true, and
		// never for 3D ports.
		if (imageCalibration)
		{
			JComponent port = getSelectedViewport();
			if( (port != null) && !(port instanceof T3DCapable) && (port instanceof FrameOwner))
			{
				XpImage img = ((FrameOwner) port).getFrame();
				if (img instanceof XpDicomObject)
				{
					XpDicomObject dicomObj = (XpDicomObject) img;
					// The calibration flag is an instance field and is not reset, so a false
					// result from an earlier image stays in effect while the selected port is not
					// a DICOM frame.
					calibrated = !CvUtils.needCalibration(dicomObj);
				}
			}
		}

		if (imageCalibration && !calibrated)
		{
			// show error if the image is not calibrated
			String message = CvUtils.getResourceBundle().getString("ROI_NOT_SUPPORTED");	
			JComponent comp = getSelectedMainViewport();
			JOptionPane.showMessageDialog(comp, message);
		}
		else
		{
			Shape roiShape = null;
	
			String[] params = getParams();
			try
			{
				if (params != null && params.length > ZERO)
				{
					// Parameters are used once and then cleared. If parsing fails it returns null,
					// which leads to the null-shape warning.
					roiShape = parseParams(params);
					setParams(null);
				}
				else
				{
					roiShape = CvUtils.getROIUtils().getROIPosition(getROICapable(), getROIType());
				}
			
				if (roiShape != null)
				{
					getROICapable().add(createROI(roiShape));
				}
				else
				{
					getLogger().log(Level.WARNING, "Circle Shape returned NULL." );
				}
	
			}
			catch (Exception exp)
			{
				getLogger().log(Level.WARNING, "Exception during the circle roi add", exp);
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
			}
		}
	}

	/**
	 * Parses string parameters and calculates circle roi shape.
	 * 
	 * @param st string params given to cmd-line/macro
	 * 
	 * @return the shape
	 */
	private Shape parseParams(String[] st)
	{
		Shape s = null;
		Point2D[] pts = null;
		// Exactly eight numbers are required, as four x,y pairs. Any other count is reported and
		// gives a null shape.
		if(st.length != EIGHT)
		{
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// You
																																		// provided
																																		// invalid
																																		// parameter
		}
		else
		{
			try
			{
				Double[] dpts = new Double[8];
				for(int i = ZERO; i < st.length; i++)
				{
					dpts[i] = Double.parseDouble(st[i]);
				}
				pts = new Point2D[FOUR];
				pts[0] = new Point2D.Double(dpts[0], dpts[ONE]);
				pts[ONE] = new Point2D.Double(dpts[TWO], dpts[THREE]);
				pts[TWO] = new Point2D.Double(dpts[FOUR], dpts[FIVE]);
				pts[THREE] = new Point2D.Double(dpts[SIX], dpts[SEVEN]);
				// if out of range points, then truncate these to be valid
				pts[0] = CvUtils.getValidImagePoint(pts[0], getROICapable());
				pts[ONE] = CvUtils.getValidImagePoint(pts[ONE], getROICapable());
				pts[TWO] = CvUtils.getValidImagePoint(pts[TWO], getROICapable());
				pts[THREE] = CvUtils.getValidImagePoint(pts[THREE], getROICapable());

				double minX = pts[0].getX();
				double maxX = pts[0].getX();
				double minY = pts[0].getY();
				double maxY = pts[0].getY();
				for(int i = ONE; i < FOUR; i++)
				{
					if(minX > pts[i].getX())
					{
						minX = pts[i].getX();
					}
					if(maxX < pts[i].getX())
					{
						maxX = pts[i].getX();
					}

					if(minY > pts[i].getY())
					{
						minY = pts[i].getY();
					}
					if(maxY < pts[i].getY())
					{
						maxY = pts[i].getY();
					}
				}
				// Width and height are cut to whole numbers, while the origin keeps its fraction.
				// For example, x values 1.5 and 4.2 give origin 1.5 and width 2.
				int width = Math.abs((int) (maxX - minX));
				int height = Math.abs((int) (maxY - minY));
				s = createShape(minX, minY, (double) width, (double) height);
			}
			catch(Exception e)
			{
				getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));// You
																																			// provided
																																			// invalid
																																			// parameter
				getLogger().log(Level.WARNING, "Invalid Circle ROI arguments", e);
			}
		}
		return s;
	}

	/** The ROI type whose default position a new ROI takes. */
	protected ROIUtils.ROITYPE getROIType()
	{
		return ROIUtils.ROITYPE.CIRCLE;
	}

	/** The ROI added for the shape. */
	protected RoiActor createROI(Shape shape)
	{
		return new CvRectangularRoi.Circle((Ellipse2D) shape);
	}

	/** The shape of the ROI in the given bounds, from command-line parameters. */
	protected Shape createShape(double x, double y, double width, double height)
	{
		return new Ellipse2D.Double(x, y, width, height);
	}
}
