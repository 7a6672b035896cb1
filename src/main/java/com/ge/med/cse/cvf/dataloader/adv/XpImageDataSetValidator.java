/*
 * Judges a list of DICOM images by its first image and returns a status string: NO_IMAGE_PRESENT,
 * INVALID_MODALITY, INVALID_IMAGETYPE or SUPPORTED_MODALITY. The modality must be non-blank and
 * supported, with OT accepted only for two SOP classes. The image type must not match an entry in
 * the configured unsupported list.
 */
package com.ge.med.cse.cvf.dataloader.adv;

import com.ge.med.cse.cvf.dataloader.DatasetValidator;
import com.ge.med.cse.cvf.idc.ImageValidator;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XpImageDataSetValidator implements DatasetValidator {
	private static final Logger logger = Logger.getLogger(ImageValidator.class.getName());
	/**
	 * Read once, when the class loads. The default value splits into the two entries "3D" and
	 * "3DMOD".
	 */
	private static final String[] unsupportedImgTypes = CvPropertiesManager.getProperty(
			"cvf.imagetypes.unsupported", "3D,3DMOD").split(",");
	private DMTag sopClassUID = new DMTag(0x08, 0x0016);
	
	public String validateImages(final DMTagValueInterface[] imgs) {
		if(imgs == null || imgs.length == 0) {
			logger.log(Level.INFO, "image list is empty");
			return "NO_IMAGE_PRESENT";
		}
		boolean supported = false;
		// Only imgs[0] is examined, and the rest of the list never affects the result.
		String modality = DicomUtils.getModality(imgs[0]);
		//first check if modality is not null or empty
		if(modality != null && modality.trim().length() > 0) {
			supported = CvUtils.checkForSupportedModality(modality);		
		}
		
		if(supported) {
			// OT passes only when the SOP Class UID equals one of the two values below. A missing
			// UID rejects it.
			if("OT".equalsIgnoreCase(modality)){
				supported = false;
				String sopUID = (String)imgs[0].getValue(sopClassUID);
				if(sopUID != null && 
						("1.2.840.10008.5.1.4.1.1.12.1".equals(sopUID)  //X-Ray Angio. Image 
						|| "1.2.840.10008.5.1.4.1.1.7".equals(sopUID))) { //Secondary Capture 
					supported = true;
				}
			}
		}
		if(!supported) {
			logger.log(Level.INFO, "{0} Unsupported modality " + modality);
			logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("SE_NOT_SUPPORTED") + " " + modality);
			return "INVALID_MODALITY";
		}
		String imageType = DicomUtils.getImageType(imgs[0], false);
		// The flag is reset for the image-type check. A null or blank type passes, and matching is
		// on the whole string ignoring case, so "3dmod" is rejected.
		supported = true;
		//if image type is not empty or null then it is ready for checking for unsupported image types
		if(imageType != null && imageType.trim().length() > 0) {
			//check if imagetype is in the list of unsupported image types
			for(int i=0;i<unsupportedImgTypes.length;i++) {
				if(unsupportedImgTypes[i].equalsIgnoreCase(imageType)) {
					supported = false;
					break;
				}
			}
					
		} 
		if(!supported) {
			logger.log(Level.INFO, "{0} Unsupported image type " + imageType);
			logger.log(UserMessageLevel.USER_MSG, CvUtils.getResourceBundle().getString("SE_NOT_SUPPORTED") + " " + imageType);
			return "INVALID_IMAGETYPE";
		}
		
		return "SUPPORTED_MODALITY";
	}

}
