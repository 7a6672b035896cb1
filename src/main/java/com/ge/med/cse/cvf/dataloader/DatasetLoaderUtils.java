package com.ge.med.cse.cvf.dataloader;

import com.ge.med.cse.cvf.dataloader.adv.CvDMObject;
import com.ge.med.cse.cvf.util.CvImageFusionUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.cse.cvf.util.DicomUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers shared by the dataset loaders: the tags to read, PR detection, image ordering and the
 * CT/PT fusion checks.
 */
public final class DatasetLoaderUtils {

	/** Application whose data context the loaders use. */
	public static final String APP_ID = System.getProperty("APP_IDENTIFIER", "MediaViewer");

	private DatasetLoaderUtils() {
	}

	/** The tags the annotations and the modality need, read when the images are fetched. */
	public static DMTag[] getNeededTags(DMTagValueInterface dmo) {
		return CvUtils.getNeededTags(DicomUtils.getModality(dmo), DicomUtils.getImageType(dmo, false));
	}

	/** True for a presentation state (PR) series or image. */
	public static boolean isPRSeries(DMObject dmo) {
		if (dmo == null) {
			return false;
		}
		String modality = DicomUtils.getModality(dmo);
		// Trimmed and compared case-insensitively, so a padded "pr " also counts.
		return modality != null && "PR".equalsIgnoreCase(modality.trim());
	}

	/**
	 * Sorts the images in place by instance number (0020,0013) and returns them wrapped, in that
	 * order. Images without a number go last.
	 */
	public static ArrayList<CvDMObject> sortImagesWithImageNumber(DMObject[] images) {
		ArrayList<CvDMObject> list = new ArrayList<CvDMObject>();
		if (images == null) {
			return list;
		}
		// Reorders the caller's array. Integer.compare is used because subtraction would overflow
		// against MAX_VALUE. The sort is stable, so equal numbers keep their input order.
		Arrays.sort(images, new Comparator<DMObject>() {
			@Override
			public int compare(DMObject o1, DMObject o2) {
				return Integer.compare(imageNumber(o1), imageNumber(o2));
			}
		});
		for (DMObject dmo : images) {
			list.add(new CvDMObject(dmo));
		}
		return list;
	}

	private static int imageNumber(DMObject dmo) {
		Object v = (dmo == null) ? null : dmo.getValue(0x20, 0x13);
		if (v == null) {
			// Missing or unparsable numbers sort last.
			return Integer.MAX_VALUE;
		}
		try {
			// Text values are parsed after trimming, for example " 12 " gives 12.
			return (v instanceof Number) ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * A CT and a PT series can be fused when they belong to the same patient and study, share the
	 * frame of reference when both carry one, and their slice ranges overlap.
	 */
	public static boolean isFusionValid(DMObject ct, DMObject pt) {
		if (ct == null || pt == null) {
			return false;
		}
		if (!"CT".equalsIgnoreCase(DicomUtils.getModality(ct)) || !"PT".equalsIgnoreCase(DicomUtils.getModality(pt))) {
			return false;
		}
		// Patient ID (0010,0020) and Study Instance UID (0020,000D) must match. Both missing
		// counts as a match.
		if (!same(value(ct, 0x10, 0x20), value(pt, 0x10, 0x20)) || !same(value(ct, 0x20, 0x0d), value(pt, 0x20, 0x0d))) {
			return false;
		}
		Object forCT = value(ct, 0x20, 0x52);
		Object forPT = value(pt, 0x20, 0x52);
		// Frame of Reference UID (0020,0052) is compared only when both series carry one.
		if (forCT != null && forPT != null && !same(forCT, forPT)) {
			return false;
		}
		return CvImageFusionUtils.isValidFusionCombination(ct, pt);
	}

	/**
	 * Pairs each CT slice with the PT slice nearest to it along the stack, within half the PT
	 * spacing. Row 0 holds the CT slices and row 1 the PT slice at the same index; null when no
	 * slice matches.
	 */
	public static DMObject[][] filterMatchingSlieces(DMObject ct, DMObject pt) {
		// ct and pt must not be null; they are dereferenced at once.
		DMObject[] ctImgs = ct.getRelated("image");
		DMObject[] ptImgs = pt.getRelated("image");
		if (ctImgs == null || ptImgs == null || ctImgs.length == 0 || ptImgs.length == 0) {
			return null;
		}
		CvImageFusionUtils.sortImagesByLocation(ctImgs);
		CvImageFusionUtils.sortImagesByLocation(ptImgs);
		// The first PT slice's normal measures both stacks, so the locations are comparable.
		double[] normal = CvImageFusionUtils.getSliceNormal(ptImgs[0]);
		double[] ptLoc = new double[ptImgs.length];
		for (int i = 0; i < ptImgs.length; i++) {
			ptLoc[i] = CvImageFusionUtils.getSliceLocation(ptImgs[i], normal);
		}
		// Example: a PT spacing of 3.27 gives a tolerance of 1.636. A single PT slice gives 0.501.
		double tol = 0.5 * ((ptImgs.length > 1) ? Math.abs(ptLoc[1] - ptLoc[0]) : 1.0) + 1e-3;
		ArrayList<DMObject> ctOut = new ArrayList<DMObject>();
		ArrayList<DMObject> ptOut = new ArrayList<DMObject>();
		for (DMObject c : ctImgs) {
			double loc = CvImageFusionUtils.getSliceLocation(c, normal);
			int best = -1;
			double bestD = Double.MAX_VALUE;
			for (int i = 0; i < ptLoc.length; i++) {
				double d = Math.abs(ptLoc[i] - loc);
				// Strict comparison keeps the earlier PT slice on a tie.
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
			// CT slices without a match are dropped. One PT slice may pair with several CT slices.
			if (best >= 0 && bestD <= tol) {
				ctOut.add(c);
				ptOut.add(ptImgs[best]);
			}
		}
		if (ctOut.isEmpty()) {
			return null;
		}
		return new DMObject[][] { ctOut.toArray(new DMObject[ctOut.size()]), ptOut.toArray(new DMObject[ptOut.size()]) };
	}

	private static Object value(DMObject dmo, int g, int e) {
		return CvImageFusionUtils.getDMTagValue(dmo, new DMTag(g, e));
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			// True only when both are null.
			return a == b;
		}
		// Compared as trimmed text, so a number and its string form can match.
		return a.toString().trim().equals(b.toString().trim());
	}
}
