package com.ge.med.cse.cvf.util;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.cse.cvf.dataloader.DatasetLoaderUtils;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.util.dicom.UidGenerator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Saved display states (grayscale softcopy presentation states, GSPS): finding the states saved
 * for a series and the images a state refers to, and writing a state for the images of a port.
 */
public final class CPIUtils {

	private static final Logger logger = Logger.getLogger(CPIUtils.class.getName());
	public static final String GSPS_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";
	private static final DMTag SOP_CLASS = new DMTag(0x08, 0x16);
	private static final DMTag REF_SERIES_SEQ = new DMTag(0x08, 0x1115);
	private static final DMTag REF_IMAGE_SEQ = new DMTag(0x08, 0x1140);
	private static final DMTag REF_SOP_INSTANCE = new DMTag(0x08, 0x1155);
	private static final DMTag SERIES_UID = new DMTag(0x20, 0x0e);
	/** Latest state per series UID: "PATH:file" or the state's SOP instance UID. */
	private static final ConcurrentHashMap<String, String> auxTags = new ConcurrentHashMap<String, String>();

	private CPIUtils() {
	}

	/** True for a presentation state object or series (modality PR or the GSPS SOP class). */
	public static boolean isGSPS(DMTagValueInterface dmo) {
		if (dmo == null) {
			return false;
		}
		if (dmo instanceof DMObject && DatasetLoaderUtils.isPRSeries((DMObject) dmo)) {
			return true;
		}
		Object sop = dmo.getValue(SOP_CLASS);
		// The SOP class value is trimmed, since it may carry padding.
		return sop != null && GSPS_SOP_CLASS.equals(sop.toString().trim());
	}

	/** Series number of the viewer's saved states (cvf.gsps.seriesno, default 999). */
	public static int getGSPSSeriesNo(DMObject dmo) {
		// A property value that is not a whole number throws NumberFormatException.
		return Integer.parseInt(CvPropertiesManager.getProperty("cvf.gsps.seriesno", "999").trim());
	}

	/**
	 * UID of the study's series of saved states: the PR series with the viewer's series number
	 * when there is one, else a new UID.
	 */
	public static String getGSPSSeriesUID(DMObject dmo) {
		String no = Integer.toString(getGSPSSeriesNo(dmo));
		for (DMObject s : studySeries(dmo)) {
			// The series number (0020,0011) is compared as text after trimming, so "999" matches
			// but "0999" does not.
			Object n = s.getValue(0x20, 0x11);
			if (isGSPS(s) && n != null && no.equals(n.toString().trim())) {
				Object uid = s.getValue(0x20, 0x0e);
				if (uid != null) {
					return uid.toString().trim();
				}
			}
		}
		// With no matching series, every call gives a different new UID.
		return UidGenerator.newInstanceUID();
	}

	/** The newest state (by creation date and time) that refers to the series; null when none. */
	public static Object getLatestRelatedGSPSObject(DMObject series) {
		String serUid = str(series.getValue(0x20, 0x0e));
		DMObject latest = null;
		String latestTime = "";
		for (DMObject s : studySeries(series)) {
			if (!isGSPS(s)) {
				continue;
			}
			DMObject[] states = s.getRelated("image");
			for (int i = 0; states != null && i < states.length; i++) {
				// A state counts when one item of its referenced series sequence (0008,1115) names
				// this series' UID.
				if (referencedSeries(states[i]).contains(serUid)) {
					// The date (0070,0082) and time (0070,0083) are joined as fixed-width digit
					// strings, which sort as text in time order. A state with neither loses to any
					// dated one. On a tie the first state found is kept.
					String t = str(states[i].getValue(0x70, 0x82)) + str(states[i].getValue(0x70, 0x83));
					if (latest == null || t.compareTo(latestTime) > 0) {
						latest = states[i];
						latestTime = t;
					}
				}
			}
		}
		return latest;
	}

	/**
	 * The state last recorded for the series: a file path, or the state object found by its
	 * UID; null when none was recorded.
	 */
	public static Object getLatestRelatedGSPSObjectFromAuxTag(DMObject series) {
		String v = auxTags.get(str(series.getValue(0x20, 0x0e)));
		if (v == null) {
			return null;
		}
		// A "PATH:" entry returns the bare file path as a String. Any other entry is looked up as
		// a SOP instance UID (0008,0018).
		if (v.startsWith("PATH:")) {
			return v.substring(5);
		}
		DMObject[] objs = session(series).getRelated("image", new DMQuery("(0x0008,0x0018) = " + v));
		return (objs != null && objs.length > 0) ? objs[0] : null;
	}

	/** Records the state object as the latest of the series. */
	public static void setLatestRelatedGSPSObjectToAuxTag(DMObject series, Object gsps) {
		if (gsps instanceof DMObject) {
			// The state is recorded by its SOP instance UID (0008,0018). Objects of other types
			// record nothing.
			setAuxTag(series, str(((DMObject) gsps).getValue(0x08, 0x18)));
		} else if (gsps instanceof String) {
			setAuxTag(series, "PATH:" + gsps);
		}
	}

	/** Records a state (its UID, or "PATH:" and its file) as the latest of the object's series. */
	public static void setAuxTag(DMObject dmo, String value) {
		String serUid = str(dmo.getValue(0x20, 0x0e));
		// An object without a series UID, or a null value, records nothing. Records live only in
		// this static map, for as long as the process runs.
		if (!serUid.isEmpty() && value != null) {
			auxTags.put(serUid, value);
		}
	}

	/**
	 * The images the state refers to; all images of each referenced series when it names no
	 * single images.
	 */
	public static DMObject[] getRefDMObjects(DMComposite gsps) {
		ArrayList<DMObject> out = new ArrayList<DMObject>();
		DMSession sess = (gsps.getSession() != null) ? gsps.getSession() : CvUtils.getDMSystem().getLocalDB();
		Object seq = gsps.getValue(REF_SERIES_SEQ);
		if (!(seq instanceof DMSequence) || sess == null) {
			return new DMObject[0];
		}
		DMSequence series = (DMSequence) seq;
		for (int i = 0; i < series.getNumberOfItems(); i++) {
			String serUid = str(series.getValue(i, SERIES_UID));
			Object imgs = series.getValue(i, REF_IMAGE_SEQ);
			// Named images win. An absent or empty image sequence falls back to every image of the
			// referenced series.
			if (imgs instanceof DMSequence && ((DMSequence) imgs).getNumberOfItems() > 0) {
				DMSequence is = (DMSequence) imgs;
				for (int j = 0; j < is.getNumberOfItems(); j++) {
					String uid = str(is.getValue(j, REF_SOP_INSTANCE));
					// Each UID is queried on its own. UIDs not found in the session are skipped
					// without error.
					DMObject[] found = sess.getRelated("image", new DMQuery("(0x0008,0x0018) = " + uid));
					for (int k = 0; found != null && k < found.length; k++) {
						out.add(found[k]);
					}
				}
			} else if (!serUid.isEmpty()) {
				DMObject[] ser = sess.getRelated("series", new DMQuery("(0x0020,0x000E) = " + serUid));
				if (ser != null && ser.length > 0) {
					DMObject[] all = ser[0].getRelated("image");
					for (int k = 0; all != null && k < all.length; k++) {
						out.add(all[k]);
					}
				}
			}
		}
		return out.toArray(new DMObject[out.size()]);
	}

	/** A state for the image at index (0-based) of the port. */
	public static InputStream doSaveState(XpViewport port, int imageIndex, DMObject image, XpDicomElement[] override) {
		// The 0-based index becomes a 1-based range of one image: index 4 gives images 5 to 5.
		return doSaveState(port, imageIndex + 1, imageIndex + 1, image, override);
	}

	/** A state for all images of the port. */
	public static InputStream doSaveState(XpViewport port, DMObject image, XpDicomElement[] override) {
		// Integer.MAX_VALUE stands for "through the last image".
		return doSaveState(port, 1, Integer.MAX_VALUE, image, override);
	}

	/**
	 * A state for the images from..to (1-based, inclusive) of the port: what the port's getGSPS
	 * gives for them (null when the port has none).
	 */
	public static InputStream doSaveState(XpViewport port, int from, int to, DMObject image, XpDicomElement[] override) {
		if (!(port instanceof CvSeriesDisplayer)) {
			return null;
		}
		return ((CvSeriesDisplayer) port).getGSPS(from, to, override);
	}

	/**
	 * Writes the state into the folder cvf.gsps.dir (default MediaViewer/GSPS in the temporary
	 * folder) and returns the file's path; null when writing fails.
	 */
	public static String saveGSPSToFile(InputStream gsps, DMObject dmo) {
		// The name comes from the millisecond clock, so two saves in the same millisecond write
		// the same file, and the second replaces the first.
		File f = new File(getStateDir(), "GSPS_" + System.currentTimeMillis() + ".dcm");
		try (OutputStream out = new FileOutputStream(f)) {
			byte[] buf = new byte[8192];
			int n;
			// The caller's stream is read to its end but not closed here.
			while ((n = gsps.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return f.getAbsolutePath();
		} catch (IOException e) {
			logger.log(Level.WARNING, "cannot write " + f, e);
			return null;
		}
	}

	/** Writes a PNG picture (vignette) of the port beside the saved states. */
	public static boolean saveVignetteFiles(XpViewport port) {
		// An empty size is rejected first, since BufferedImage throws for a zero width or height.
		if (port == null || port.getWidth() <= 0 || port.getHeight() <= 0) {
			return false;
		}
		BufferedImage img = new BufferedImage(port.getWidth(), port.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		port.paint(g);
		g.dispose();
		try {
			return ImageIO.write(img, "png", new File(getStateDir(), "GSPS_" + System.currentTimeMillis() + ".png"));
		} catch (IOException e) {
			logger.log(Level.WARNING, "cannot write vignette", e);
			return false;
		}
	}

	private static File getStateDir() {
		File dir = new File(CvPropertiesManager.getProperty("cvf.gsps.dir", System.getProperty("java.io.tmpdir")
				+ File.separator + "MediaViewer" + File.separator + "GSPS"));
		// The result of mkdirs is ignored. A folder that cannot be made shows up as a write
		// failure.
		dir.mkdirs();
		return dir;
	}

	private static LinkedHashSet<String> referencedSeries(DMObject state) {
		LinkedHashSet<String> uids = new LinkedHashSet<String>();
		Object seq = state.getValue(REF_SERIES_SEQ);
		if (seq instanceof DMSequence) {
			DMSequence s = (DMSequence) seq;
			for (int i = 0; i < s.getNumberOfItems(); i++) {
				uids.add(str(s.getValue(i, SERIES_UID)));
			}
		}
		return uids;
	}

	private static DMObject[] studySeries(DMObject dmo) {
		// A study object is used as it is. Otherwise the first related study is used, and none
		// gives no series.
		DMObject[] study = "study".equalsIgnoreCase(dmo.getType()) ? new DMObject[] { dmo } : dmo.getRelated("study");
		if (study == null || study.length == 0) {
			return new DMObject[0];
		}
		DMObject[] s = study[0].getRelated("series");
		return (s == null) ? new DMObject[0] : s;
	}

	private static DMSession session(DMObject dmo) {
		DMSession s = dmo.getSession();
		return (s != null) ? s : CvUtils.getDMSystem().getLocalDB();
	}

	private static String str(Object v) {
		return (v == null) ? "" : v.toString().trim();
	}
}
