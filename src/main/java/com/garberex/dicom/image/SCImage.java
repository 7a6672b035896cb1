package com.garberex.dicom.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

/**
 *  Subclass of dicom image with methods for Secondary Capture Image Objects.
 */

public class SCImage extends DicomImage {

	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			DicomImageInfo.class);

	/**
	 * Replaces any existing value at 83 with conversionType. Failures are logged, not thrown.
	 */
	public void scEquipmentData(String conversionType) {
		try {
			deleteItem(83);
			set(83, conversionType);
		} catch (DicomException e) {
			log.error(e);
		}
	}

	public void scImageData() {

	}

}
