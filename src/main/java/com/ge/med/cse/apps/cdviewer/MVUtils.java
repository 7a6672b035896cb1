package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMObject;

import java.util.Locale;

/**
 * Checks on the selected series that decide the viewer's modes and tree entries.
 */
public final class MVUtils {

	private MVUtils() {
	}

	/**
	 * Uses English when the default locale's language is not in "mv.supported.languages"
	 * (default "en"), so texts and number formats match the bundled resources.
	 */
	public static void verifyLocale() {
		String[] langs = CvPropertiesManager.getProperty("mv.supported.languages", "en").split(",");
		String lang = Locale.getDefault().getLanguage();
		for (String l : langs) {
			// Entries are trimmed, so "en, de" also matches German.
			if (l.trim().equalsIgnoreCase(lang)) {
				return;
			}
		}
		Locale.setDefault(Locale.US);
		// user.language is set as well as the default locale, for code that reads the property.
		System.setProperty("user.language", "en");
	}

	public static boolean isPRSeries(DMObject dmo) {
		return DatasetLoaderUtils.isPRSeries(dmo);
	}

	public static boolean isSR(DMObject dmo) {
		String m = (dmo == null) ? null : DicomUtils.getModality(dmo);
		return m != null && "SR".equalsIgnoreCase(m.trim());
	}

	/** Each object of the PR or SR series as a group of its own, in image number order. */
	public static DMObject[][] sortPRseries(DMObject series) {
		// A null series throws here. A series without images gives an empty result.
		DMObject[] imgs = series.getRelated("image");
		if (imgs == null) {
			return new DMObject[0][];
		}
		DatasetLoaderUtils.sortImagesWithImageNumber(imgs);
		DMObject[][] out = new DMObject[imgs.length][];
		for (int i = 0; i < imgs.length; i++) {
			out[i] = new DMObject[] { imgs[i] };
		}
		return out;
	}

	/** A scout (localizer) series, by image type (0008,0008) of its first image. */
	public static boolean isScoutImage(DMObject series) {
		if (series == null) {
			return false;
		}
		// The series-level value comes first, then the first image's value.
		Object type = series.getValue(0x08, 0x08);
		if (type == null) {
			DMObject[] imgs = series.getRelated("image");
			if (imgs != null && imgs.length > 0) {
				type = imgs[0].getValue(0x08, 0x08);
			}
		}
		// The value is upper-cased, so any letter case of LOCALIZER matches.
		return type != null && type.toString().toUpperCase().contains("LOCALIZER");
	}

	/** Paging of two compared series is linked when both have the same modality and image count. */
	public static boolean isCompareModePageSynchSupported(DMObject s1, DMObject s2) {
		if (s1 == null || s2 == null) {
			return false;
		}
		String m1 = DicomUtils.getModality(s1);
		String m2 = DicomUtils.getModality(s2);
		// A null second modality fails equalsIgnoreCase, so unknown modalities never link.
		return m1 != null && m1.equalsIgnoreCase(m2) && s1.getNumberOfRelated("image") == s2.getNumberOfRelated("image");
	}

	/**
	 * 3D can be offered for one series of a volume modality (mv.3d.modalities, default
	 * CT,MR,PT) with enough images (cvf.volume.minslices, default 3), or for a CT and PT pair
	 * that can be fused.
	 */
	public static boolean get2D3DToggleStatus(DMObject[] objs) {
		// More than two objects are never offered 3D.
		if (objs == null || objs.length == 0 || objs.length > 2) {
			return false;
		}
		// A value that is not numeric throws NumberFormatException.
		int min = Integer.parseInt(CvPropertiesManager.getProperty("cvf.volume.minslices", "3").trim());
		// The commas around the list and around each modality make only whole entries match. For
		// example, "PT" matches ",CT,MR,PT," but "T" does not.
		String mods = "," + CvPropertiesManager.getProperty("mv.3d.modalities", "CT,MR,PT").toUpperCase() + ",";
		for (DMObject o : objs) {
			String m = DicomUtils.getModality(o);
			if (m == null || !mods.contains("," + m.trim().toUpperCase() + ",") || isScoutImage(o)
					|| !"series".equalsIgnoreCase(o.getType()) || o.getNumberOfRelated("image") < min) {
				return false;
			}
		}
		if (objs.length == 2) {
			String m0 = DicomUtils.getModality(objs[0]);
			// When the first is not CT, the second is passed as CT. isFusionValid decides whether
			// the pair fuses.
			DMObject ct = "CT".equalsIgnoreCase(m0) ? objs[0] : objs[1];
			DMObject pt = (ct == objs[0]) ? objs[1] : objs[0];
			return DatasetLoaderUtils.isFusionValid(ct, pt);
		}
		return true;
	}
}
