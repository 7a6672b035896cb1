/*
 * Runs the volume checks in a fixed order and returns the status of the first one that fails, so
 * data with several problems reports only the earliest. The limits come from CvPropertiesManager,
 * with defaults of 3 images, CT, MR, PT and NM, and 1073741824 bytes. The modality, image type,
 * photometric and size checks read only the first image, while J3DGeomUtils receives the whole
 * array.
 */
package com.ge.med.cse.cvf.dataloader;

import com.ge.med.cse.cvf.j3d.utils.J3DGeomUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

/**
 * Checks that images can be stacked into a volume. Returns "DATA_VALID", or "INVALID_FOR_VOLUME",
 * "INVALID_MODALITY", "INVALID_IMAGETYPE", "INVALID_PHOTOMETRIC_INTERPRETATION", "EXCEEEDS_SIZE",
 * or the geometry error text of J3DGeomUtils (size, orientation, slice spacing).
 */
public class DefaultVolumeDataSetValidator implements DatasetValidator {

	@Override
	public String validateImages(DMTagValueInterface[] imgs) {
		// A property value that is not an integer throws NumberFormatException out of this method.
		int minSlices = Integer.parseInt(CvPropertiesManager.getProperty("cvf.volume.minslices", "3").trim());
		if (imgs == null || imgs.length < minSlices) {
			return "INVALID_FOR_VOLUME";
		}
		String modality = DicomUtils.getModality(imgs[0]);
		String[] modalities = CvPropertiesManager.getProperty("cvf.volume.modalities", "CT,MR,PT,NM").split(",");
		boolean supported = false;
		for (String m : modalities) {
			// A missing modality matches no entry, so the result is INVALID_MODALITY.
			if (modality != null && m.trim().equalsIgnoreCase(modality.trim())) {
				supported = true;
			}
		}
		if (!supported) {
			return "INVALID_MODALITY";
		}
		Object imageType = imgs[0].getValue(new DMTag(0x08, 0x08));
		if (imageType != null && imageType.toString().toUpperCase().contains("LOCALIZER")) {
			return "INVALID_IMAGETYPE";
		}
		Object photo = imgs[0].getValue(new DMTag(0x28, 0x04));
		if (photo != null && !photo.toString().trim().toUpperCase().startsWith("MONOCHROME")) {
			return "INVALID_PHOTOMETRIC_INTERPRETATION";
		}
		long maxBytes = Long.parseLong(CvPropertiesManager.getProperty("cvf.volume.maxbytes", "1073741824").trim());
		long rows = toLong(imgs[0].getValue(new DMTag(0x28, 0x10)));
		long cols = toLong(imgs[0].getValue(new DMTag(0x28, 0x11)));
		// Two bytes per voxel: 512 × 512 × 2 × 100 slices is 52428800 bytes, well under the
		// default limit, which allows 2048 slices of that size. Missing rows or columns read as 0,
		// so the check passes.
		if (rows * cols * 2L * imgs.length > maxBytes) {
			return "EXCEEEDS_SIZE";
		}
		// same size and orientation, evenly spaced along the normal
		int geometry = J3DGeomUtils.validateInputVolume(imgs);
		if (geometry != 0) {
			return J3DGeomUtils.getErrorString(geometry);
		}
		return "DATA_VALID";
	}

	/**
	 * Numbers convert directly and text is parsed; null or unparsable text gives 0.
	 */
	private static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return (v == null) ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
