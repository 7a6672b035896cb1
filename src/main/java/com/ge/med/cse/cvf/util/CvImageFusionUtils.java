package com.ge.med.cse.cvf.util;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * PET series types and phases, slice positions and the checks for CT/PT fusion.
 */
public final class CvImageFusionUtils {

	/**
	 * Gated PET series are split into phases by this tag; all other PET series by the one below.
	 */
	public static final DMTag TRIGGER_TIME_DMTAG = new DMTag(0x18, 0x1060);
	public static final DMTag FRAME_REFERENCE_TIME_DMTAG = new DMTag(0x54, 0x1300);
	/** Nominal percentage of the cardiac phase. */
	public static final DMTag FRAME_PHASE_PERCENT = new DMTag(0x20, 0x9241);
	private static final DMTag SERIES_TYPE = new DMTag(0x54, 0x1000);
	private static final DMTag FRAMING_TYPE = new DMTag(0x18, 0x1064);
	private static final DMTag POSITION = new DMTag(0x20, 0x32);
	private static final DMTag ORIENTATION = new DMTag(0x20, 0x37);
	private static final DMTag SLICE_LOCATION = new DMTag(0x20, 0x1041);

	private CvImageFusionUtils() {
	}

	/**
	 * The value of the tag on the object; for a series without it, the value on its first image.
	 */
	public static Object getDMTagValue(DMObject dmo, DMTag tag) {
		if (dmo == null) {
			return null;
		}
		Object v = dmo.getValue(tag);
		// Only a series falls back, and only to its first image, so a value that differs on later
		// images is not seen.
		if (v == null && "series".equalsIgnoreCase(dmo.getType())) {
			DMObject[] imgs = dmo.getRelated("image");
			if (imgs != null && imgs.length > 0) {
				v = imgs[0].getValue(tag);
			}
		}
		return v;
	}

	public static boolean isPETSeries(DMObject dmo) {
		String m = DicomUtils.getModality(dmo);
		// The modality is trimmed and compared without case, so " pt" counts as PET.
		return m != null && "PT".equalsIgnoreCase(m.trim());
	}

	private static boolean seriesTypeIs(DMObject dmo, String type) {
		// A series that is not PET never has a PET type, whatever the tag holds.
		if (!isPETSeries(dmo)) {
			return false;
		}
		Object v = getDMTagValue(dmo, SERIES_TYPE);
		// Upper-cased and stripped of spaces, so "Whole Body" matches WHOLEBODY. Only the start is
		// compared, so further backslash values do not matter.
		return v != null && v.toString().toUpperCase().replace(" ", "").startsWith(type);
	}

	public static boolean isPETSeriesTypeGATED(DMObject dmo) {
		return seriesTypeIs(dmo, "GATED");
	}

	public static boolean isPETSeriesTypeDYNAMIC(DMObject dmo) {
		return seriesTypeIs(dmo, "DYNAMIC");
	}

	public static boolean isPETSeriesTypeWHOLEBODY(DMObject dmo) {
		return seriesTypeIs(dmo, "WHOLEBODY");
	}

	/** Framing type (0018,1064): 1112 forward, 1113 backward, 1114 percentage, 0 unknown. */
	public static int getFramingType(DMObject dmo) {
		Object v = getDMTagValue(dmo, FRAMING_TYPE);
		// A missing value becomes the empty string, which matches no prefix and gives 0.
		String s = (v == null) ? "" : v.toString().trim().toUpperCase();
		if (s.startsWith("FORW")) {
			return 1112;
		} else if (s.startsWith("BACK")) {
			return 1113;
		} else if (s.startsWith("PCT")) {
			return 1114;
		}
		return 0;
	}

	/**
	 * Splits a PET series into its phases: gated series by trigger time, others by frame
	 * reference time. Phases come in ascending order, each sorted by slice location.
	 */
	public static DMObject[][] sortPETseries(DMObject series) {
		DMObject[] imgs = series.getRelated("image");
		if (imgs == null || imgs.length == 0) {
			return new DMObject[0][];
		}
		// Whole body and dynamic series are split by frame reference time as well.
		DMTag key = isPETSeriesTypeGATED(series) ? TRIGGER_TIME_DMTAG : FRAME_REFERENCE_TIME_DMTAG;
		// The TreeMap keeps the phases in ascending time order.
		TreeMap<Double, ArrayList<DMObject>> phases = new TreeMap<Double, ArrayList<DMObject>>();
		for (DMObject img : imgs) {
			// Images without a readable time all land in phase 0. Equal times share a phase, so
			// trigger times 0, 0, 400, 400 give two phases of two images.
			double k = toDouble(img.getValue(key), 0);
			ArrayList<DMObject> l = phases.get(k);
			if (l == null) {
				l = new ArrayList<DMObject>();
				phases.put(k, l);
			}
			l.add(img);
		}
		DMObject[][] out = new DMObject[phases.size()][];
		int i = 0;
		for (Map.Entry<Double, ArrayList<DMObject>> e : phases.entrySet()) {
			out[i] = e.getValue().toArray(new DMObject[e.getValue().size()]);
			sortImagesByLocation(out[i]);
			i++;
		}
		return out;
	}

	/**
	 * CT and PT can be combined when both have images and their ranges along the stack
	 * overlap.
	 */
	public static boolean isValidFusionCombination(DMObject ct, DMObject pt) {
		DMObject[] c = ct.getRelated("image");
		DMObject[] p = pt.getRelated("image");
		if (c == null || p == null || c.length == 0 || p.length == 0) {
			return false;
		}
		// Both ranges use the PT normal, so the two series are measured along the same axis.
		double[] n = getSliceNormal(p[0]);
		double[] rc = range(c, n);
		double[] rp = range(p, n);
		// Ranges that touch within 0.001 still count as overlapping, e.g. CT 0 to 100 with PT
		// 100.0005 to 200.
		return rc[0] <= rp[1] + 1e-3 && rp[0] <= rc[1] + 1e-3;
	}

	private static double[] range(DMObject[] imgs, double[] n) {
		// The only caller passes at least one image, so these start values are never returned.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (DMObject o : imgs) {
			double l = getSliceLocation(o, n);
			min = Math.min(min, l);
			max = Math.max(max, l);
		}
		return new double[] { min, max };
	}

	/** Sorts the images in place by ascending position along the slice normal. */
	public static void sortImagesByLocation(DMTagValueInterface[] imgs) {
		if (imgs == null || imgs.length < 2) {
			return;
		}
		// The normal of the first image is used for all images, so every image is measured along
		// one axis.
		final double[] n = getSliceNormal(imgs[0]);
		// Arrays.sort on objects is stable, so images at the same location keep their order.
		Arrays.sort(imgs, new Comparator<DMTagValueInterface>() {
			@Override
			public int compare(DMTagValueInterface a, DMTagValueInterface b) {
				return Double.compare(getSliceLocation(a, n), getSliceLocation(b, n));
			}
		});
	}

	/** Unit normal from the image orientation (0020,0037); the z axis when absent. */
	public static double[] getSliceNormal(DMTagValueInterface img) {
		double[] o = toDoubles(img.getValue(ORIENTATION));
		if (o == null || o.length < 6) {
			return new double[] { 0, 0, 1 };
		}
		// This is the cross product of the row (first three) and column (last three) direction
		// cosines; 1\0\0\0\1\0 gives (0, 0, 1).
		double[] n = { o[1] * o[5] - o[2] * o[4], o[2] * o[3] - o[0] * o[5], o[0] * o[4] - o[1] * o[3] };
		double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		// Parallel or zero direction vectors give no normal, so the z axis is used.
		if (len == 0) {
			return new double[] { 0, 0, 1 };
		}
		return new double[] { n[0] / len, n[1] / len, n[2] / len };
	}

	/**
	 * Position of the image along the normal: the image position projected on it, else the slice
	 * location (0020,1041), else 0.
	 */
	public static double getSliceLocation(DMTagValueInterface img, double[] normal) {
		double[] p = toDoubles(img.getValue(POSITION));
		// All three coordinates are needed; position (10, 20, -30) on normal (0, 0, 1) gives -30.
		if (p != null && p.length >= 3) {
			return p[0] * normal[0] + p[1] * normal[1] + p[2] * normal[2];
		}
		// The slice location is taken as it is, not projected on the normal.
		return toDouble(img.getValue(SLICE_LOCATION), 0);
	}

	static double toDouble(Object v, double def) {
		double[] d = toDoubles(v);
		// Only the first number is used; def covers missing and unparsable values.
		return (d == null || d.length == 0) ? def : d[0];
	}

	/** Numbers of a value given as a number, an array or a backslash separated string. */
	public static double[] toDoubles(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof double[]) {
			// The array itself is returned, not a copy.
			return (double[]) v;
		}
		if (v instanceof float[]) {
			float[] f = (float[]) v;
			double[] d = new double[f.length];
			for (int i = 0; i < f.length; i++) {
				d[i] = f[i];
			}
			return d;
		}
		if (v instanceof Number) {
			return new double[] { ((Number) v).doubleValue() };
		}
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			double[] d = new double[a.length];
			for (int i = 0; i < a.length; i++) {
				// Each element counts by its first number, or 0 when it has none.
				d[i] = toDouble(a[i], 0);
			}
			return d;
		}
		// DICOM multi-values are separated by backslashes, so "1\0\0" gives three numbers.
		String[] parts = v.toString().trim().split("\\\\");
		double[] d = new double[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				d[i] = Double.parseDouble(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			// One bad part discards the whole value, and an empty string also gives null.
			return null;
		}
		return d;
	}
}
