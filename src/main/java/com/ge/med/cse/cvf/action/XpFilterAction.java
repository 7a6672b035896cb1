/*
 * Applies one named image filter to the selected viewport by replacing its image-operation chain
 * with the matching ImageFilter operation. The chosen name is recorded in the "filter" client
 * property. Frames that fail the measurement or GSE filter checks are refused before any argument
 * is read. parseParams returns null both for "none" and for bad input, so it sets the none field
 * to tell the two apart. actionPerformed reads that field and resets it.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.jami.capable.ImageOpCapable;
import com.ge.med.terra.jami.filter.XpImageOp;
import com.ge.med.terra.xpv.cuiPanels.ImageFilter;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JComponent;

public class XpFilterAction extends BaseAction {

	/**
	 * Holds the last parsed operation. It is overwritten on every run.
	 */
	private XpImageOp iop = null;
	/**
	 * Set only by parseParams for the "none" argument and cleared once the caller has acted on it.
	 */
	private boolean none = false;

	@Override
	protected String getName() {
		return "XP_FILTER";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ImageOpCapable imageOp = getImageOpCapable();
		if (imageOp != null) {
			
			if (imageOp instanceof FrameCapable)
   		 	{
   		 		FrameCapable fc = (FrameCapable)imageOp; 
   		 		// This check runs only when the image-op capable is also frame capable and has a
   		 		// frame. Failing either validity test rejects the command.
   		 		if (fc.getFrame() != null && 
   		 				(!CvUtils.measurementsValid(fc.getFrame())  
   		 				|| !CvUtils.isGSEFilterValid(fc.getFrame())))
   		 		{
   		 			getLogger().log(Level.INFO, "unsupported image type");
        			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("CMD_NOT_SUPPORTED"));
        			return;
   		 		}
   		 	}
			try {
				String[] params = getParams();
				if ( params != null && params.length > 0) {
					iop = parseParams(params);
					if(iop != null) {
						// Clearing first makes a new filter replace the previous one instead of
						// stacking with it.
						imageOp.clearImageOps();
						imageOp.addImageOp(iop);
						//Set the selected option
						((JComponent) getCapable()).putClientProperty("filter", params[0]);
					} else {
						if(none) {
							imageOp.clearImageOps();
							//Set the selected option
							((JComponent) getCapable()).putClientProperty("filter", "None");
							// Resetting the flag keeps a later invalid argument from being
							// mistaken for "none".
							none = false;
						} else {
							getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("INV_PARAM"));
							getLogger().log(Level.WARNING, "Invalid filter argument");
						}
					}
				} else {
					getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("DEFAULT_CMD_FAIL_MSG"));
					getLogger().log(Level.WARNING, "Invalid Filter command.");
				}
				//Clear the consumed params
				setParams(null);
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "", ex);
			}
		} else {
			getLogger().log(Level.INFO, "Viewport is not imageop capable. so this action can not be performed on this viewport");
		}
	}

	/*
	 * Parses the command arguments
	 */
	private XpImageOp parseParams(String[] params)	{
		// A second argument is rejected here. none stays false, so the caller also reports
		// INV_PARAM.
		if ( params.length > 1) {
			getLogger().log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("TOO_MANY_PARAM"));
			getLogger().log(Level.WARNING, "Too many parameters");
			return null;
		}
		// Filter names are matched ignoring case. The first matching branch wins.
		if (params[0].equalsIgnoreCase("none")) {
			none = true;
			return null;
		} else if (params[0].equalsIgnoreCase("e1")) {
			return ImageFilter.E1();
		} else if (params[0].equalsIgnoreCase("e2")) {
			return ImageFilter.E2();
		} else if (params[0].equalsIgnoreCase("e21")) {
			return ImageFilter.E21();
		} else if (params[0].equalsIgnoreCase("e22")) {
			return ImageFilter.E22();
		} else if(params[0].equalsIgnoreCase("e23")) {
			return ImageFilter.E23();
		} else if(params[0].equalsIgnoreCase("e3")) {
			return ImageFilter.E3();
		} else if(params[0].equalsIgnoreCase("s1")){
			return ImageFilter.S1();
		} else if(params[0].equalsIgnoreCase("s11")) {
			return ImageFilter.S11();
		} else if(params[0].equalsIgnoreCase("s2")) {
			return ImageFilter.S2();
		} else if(params[0].equalsIgnoreCase("s21")) {
			return ImageFilter.S21();
		} else if (params[0].equalsIgnoreCase("s3")) {
			return ImageFilter.S3();
		} else if(params[0].equalsIgnoreCase("lung") || params[0].equalsIgnoreCase("lu")) {
			return ImageFilter.lung();
		} 

		// An unknown name returns null with none still false, which the caller reports as invalid.
		return null;
	}
}
