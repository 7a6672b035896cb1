/*
 * Accepts a selection only when its first entry has a supported modality or an SSAVE image type,
 * and its image type is neither 3DMOD nor SR. Each refusal is logged as a warning and also as a
 * user message.
 */
package com.ge.med.cse.cvf.base;

import com.ge.med.cse.cvf.idc.ImageValidator;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultImageValidator implements ImageValidator {

	private static final Logger logger = Logger.getLogger(ImageValidator.class.getName());
	
	public DefaultImageValidator() {
		
	}

	public boolean isValid(DMTagValueInterface[] sel) {
		if ((sel != null) && (sel.length > 0)) {
			boolean supported = false;
			// Only the first entry is checked, so the rest of the selection has no effect on the
			// result.
			String modality = DicomUtils.getModality(sel[0]);
			supported = CvUtils.checkForSupportedModality(modality);
			String imageType = DicomUtils.getImageType(sel[0],false);
		// An SSAVE image passes even with an unsupported modality, e.g. modality "XX" with type
		// "SSAVE" goes on to the image type check.
		if (!supported && !"SSAVE".equalsIgnoreCase(imageType)) {
	            logger.log(Level.WARNING, "{0} Unsupported modality " + modality);
	            logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("SE_NOT_SUPPORTED")+" "+modality);
	            return false;
	        }
		 	// A null image type skips this check and returns true.
		 	if((imageType != null) && ((imageType.equalsIgnoreCase("3DMOD")) || (imageType.equalsIgnoreCase("SR")))){
	            	logger.log(Level.WARNING, "{0} Unsupported image type " + imageType);
	            	logger.log(UserMessageLevel.USER_MSG,CvUtils.getResourceBundle().getString("SE_NOT_SUPPORTED") + " " + imageType);
	            	return false;
		           }
		        	return true;
	     }else {
	        logger.log(Level.WARNING, "Selection is null/ or empty");
	        return false;
	    }
	}
}
