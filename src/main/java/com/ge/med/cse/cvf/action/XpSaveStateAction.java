/*
 * Saves the presentation state of the selected viewport as a GSPS object and reports the outcome
 * to the user as a resource-bundle message. actionPerformed rejects oversized series, then
 * doSaveState parses any command params into mode and imgRange, finds the image's DMObject in the
 * local database, builds override DICOM elements, and asks CPIUtils for a GSPS stream covering one
 * frame, the whole series or a frame range. The stream is then either installed into the local
 * database or written to a file, depending on enable_gsps, and vignette files are created. mode,
 * imgRange and seriesDescription are instance state that persists between calls and can also be
 * set through the public setters.
 */
package com.ge.med.cse.cvf.action;

import com.ge.med.cse.cvf.base.BaseAction;
import com.ge.med.cse.cvf.log.UserMessageLevel;
import com.ge.med.cse.cvf.saveimage.XpSaveUtil;
import com.ge.med.cse.cvf.util.CPIUtils;
import com.ge.med.cse.cvf.util.CvPropertiesManager;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.idc.FramePositioningCapable;
import com.ge.med.idc.SelectionCapable;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.jami.capable.FrameCapable;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.xpv.cuiPanels.TransactionLogName;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * This action class is resposible for saving the Dicom State/Keyword State onto
 * the underlying dicom server. Based on the user action input, whole series or
 * only current image/selected image is saved onto the repositroy.
 */
public class XpSaveStateAction extends BaseAction {

	/**
	 * Stays null until setSeriesDescription is called; it becomes the value of the (0070,0080)
	 * element in the GSPS overrides.
	 */
	private String seriesDescription = null;
	/**
	 * Values for mode, chosen by parseParams from the "all", "s" and "i" arguments or passed
	 * directly to setMode.
	 */
	private static final int ALL_IMAGE_MODE = 0;
	private static final int ONLY_SEL_IMAGE_MODE = 1;
	private static final int SEL_IMAGES_MODE = 2;
	private static final int IMAGE_RANGE_MODE = 3;

	/**
	 * Starts as whole-series mode and keeps whatever value the last parseParams or setMode call
	 * gave it, so a call without params reuses the previous mode.
	 */
	private int mode = ALL_IMAGE_MODE;

	/**
	 * Indices into dcm for the study ID, study instance UID and SOP instance UID elements read
	 * from the reference image.
	 */
	private static final int EXAMID = 0;
	private static final int EXAMUID = 1;
	private static final int IMGUID = 2;

	/**
	 * Allocated again on every doSaveState call and filled by refImage.getValues.
	 */
	private XpDicomElement[] dcm = null;
	/**
	 * Holds the "from" and "to" frame numbers, 1-based and inclusive, as checked in the
	 * IMAGE_RANGE_MODE branch of doSaveState.
	 */
	private int[] imgRange = new int[2];

	private static final boolean enable_gsps;
	static {
		// The ENABLE_GSPS environment variable overrides the property
		String gsps_env = System.getenv("ENABLE_GSPS");
		if (gsps_env != null)
			CvPropertiesManager.setProperty("cvf.enable_gsps", gsps_env.trim());
		// Read once at class load; it defaults to true when neither the environment variable nor
		// the property is set.
		enable_gsps = CvPropertiesManager.getBoolean("cvf.enable_gsps", true);
	}

	/**
	 * Return the action name enum
	 * 
	 * @return return the action name
	 */
	protected String getName() {
		return "XP_SAVE_STATE";
	}

	/**
	 * Demultiplexes and calls the save state action based on the user input
	 * parameters
	 * 
	 * @param e
	 *            the action event
	 */
	public void actionPerformed(ActionEvent e) {

		// Tags the begin and end log lines so that both belong to one transaction.
		TransactionLogName tln = new TransactionLogName(
				"TID=CV_saveStateAction");
		getLogger().log(Level.INFO, "{0} begin", tln);
		// With no FrameCapable viewport selected, the method ends after the begin log and gives
		// the user no message.
		FrameCapable fcap = (FrameCapable) findSelectedViewportByClass(FrameCapable.class);
		if (fcap != null) {
			// This size guard runs before doSaveState parses the params, so it checks the mode
			// left by the previous call. For example, with 600 frames and a large-series size of
			// 500 the user gets the too-large message and no end log is written.
			if (mode == ALL_IMAGE_MODE && (fcap != null)
					&& (fcap.getNumFrames() > com.ge.med.cse.cvf.util.CvUtils.getLargeSeriesSize())) {
				getLogger().log(UserMessageLevel.USER_MSG,
						com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString("XP_SERIES_TOO_LAREG_FOR_CMD"));
				getLogger().log(Level.WARNING,
						"Save State not supported for series size > " + com.ge.med.cse.cvf.util.CvUtils.getLargeSeriesSize());
				return;
			}

			String status = "SST_FAIL";

			if (fcap != null) {
				XpMedicalImage dmImage = (XpMedicalImage) fcap.getFrame();
				status = doSaveState(dmImage);
			}

			// status is a resource-bundle key (SST_DONE, SST_FAIL, INV_PARAM or
			// XP_SERIES_TOO_LAREG_FOR_CMD), and it is turned into the text shown to the user.
			getLogger().log(UserMessageLevel.USER_MSG,
					com.ge.med.cse.cvf.util.CvUtils.getResourceBundle().getString(status));
			getLogger().log(Level.INFO, "{0} end", tln);
		}
	}

	/**
	 * Performs the save state action on the selected viewport based on the
	 * requested num of images.
	 * 
	 * @param refImage
	 *            the reference image
	 * @return returns the status text
	 */
	private String doSaveState(XpMedicalImage refImage) {

		// Params are used once: they are cleared whether or not they parse, so a later call
		// without params keeps the mode set here.
		String[] params = getParams();
		if ((params != null) && (params.length > 0)) {
			boolean validarg = parseParams(params);
			setParams(null);
			if (!validarg) {
				return "INV_PARAM";
			}
		}
		DMObject dmObject = null;
		// The three elements are study ID (0020,0010), study instance UID (0020,000D) and SOP
		// instance UID (0008,0018). Their values are used to locate the image's record.
		dcm = new XpDicomElement[3];
		dcm[EXAMID] = new XpDicomElement(0x0020, 0x0010);
		dcm[EXAMUID] = new XpDicomElement(0x0020, 0x000D);
		dcm[IMGUID] = new XpDicomElement(0x0008, 0x0018);
		refImage.getValues(dcm);

		String query = "(0x0020, 0x000D) = "
				+ dcm[EXAMUID].getStringValue();

		String eid = dcm[EXAMID].getStringValue();
		if ((eid != null) && (eid.trim().length() > 0)) {
			query += " AND (0x0020, 0x0010) = " + eid;
		}

		query += " AND (0x0008, 0x0018) = "
				+ dcm[IMGUID].getStringValue();
		DMObject[] dmo = com.ge.med.cse.cvf.util.CvUtils.getDMSystem()
				.getLocalDB()
				.getRelated("image", new DMQuery (query));
		// The first matching record is used; when there is no match, the system's representative
		// object is used instead.
		if ((dmo != null) && (dmo.length > 0)) {
			dmObject = dmo[0];
		} else {
			dmObject = com.ge.med.cse.cvf.util.CvUtils.getDMSystem()
					.getRepresentativeDMObjet();
		}

		if (dmObject == null) {
			getLogger().log(Level.WARNING, "Representative DMObject is NULL !!!");
			return "SST_FAIL";
		}

		// The series number and series UID of the GSPS come from CPIUtils, based on the source
		// image's record.
		int gspsSeriesNo = CPIUtils
				.getGSPSSeriesNo(dmObject);
		XpDicomElement descTag = new XpDicomElement(0x0070,
				0x0080, seriesDescription);
		XpDicomElement serNoTag = new XpDicomElement(0x0020,
				0x0011, gspsSeriesNo);
		InputStream gspsInputStream = null;
		XpDicomElement[] overrideDicomElements = null;
		XpDicomElement seUIDTag = null;
		// override default description and series number
		boolean gspsAuxFlag = CvPropertiesManager.getBoolean(
				"GSPS_AUX_TAG", false);
		// A new SOP instance UID is made for every save; it also forms the "UID:" auxiliary tag
		// value further down.
		String gspsObjUID = XpSaveUtil.newInstanceUid();
		XpDicomElement gspsUID = new XpDicomElement(0x0008,
				0x0018, gspsObjUID);
		String gspsSeriesUID = CPIUtils
				.getGSPSSeriesUID(dmObject);
		seUIDTag = new XpDicomElement(0x0020, 0x000e,
				gspsSeriesUID);
		// These elements override the defaults in the generated GSPS. They include the study ID
		// element read from the source image.
		overrideDicomElements = new XpDicomElement[] { descTag, serNoTag,
				dcm[EXAMID], seUIDTag, gspsUID };
		XpViewport cpiViewport = null;
		// This CPICapable viewport is looked up separately from the FrameCapable one used in
		// actionPerformed, and the GSPS is generated from it.
		cpiViewport = findSelectedViewportByClass(CPICapable.class);
		if (cpiViewport == null) {
			getLogger().log(Level.WARNING, "Selected port not found or not CPICapable");
			return "SST_FAIL";
		}

		switch (mode) {
		case ONLY_SEL_IMAGE_MODE:
			// The saved frame is the current frame index plus the component selection, when there
			// is one. For example, frame index 10 with selection 2 gives 12, and a selection of -1
			// adds nothing.
			int imageIndex = 0;
			if (cpiViewport instanceof FramePositioningCapable) {
				imageIndex = ((FramePositioningCapable) cpiViewport)
						.getFrameIndex();
			}
			if ((cpiViewport instanceof SelectionCapable)
					&& (((SelectionCapable) cpiViewport)
							.getComponentSelection() != -1)) {
				imageIndex = imageIndex
						+ ((SelectionCapable) cpiViewport)
								.getComponentSelection();
			}
			// generate one gsps file for selected image
			gspsInputStream = CPIUtils.doSaveState(cpiViewport,
					imageIndex, dmObject, overrideDicomElements);
			break;

		case ALL_IMAGE_MODE:
			// generate one gsps for the whole series
			gspsInputStream = CPIUtils.doSaveState(cpiViewport,
					dmObject, overrideDicomElements);
			break;

		// The range must satisfy 1 <= from <= to <= frame count. For example, 3-7 on a 10-frame
		// series passes and covers 7-3+1 = 5 frames, which is then compared with the large-series
		// size.
		case IMAGE_RANGE_MODE:
			// generate one gsps file for the image range
			if (imgRange[0] <= 0
					|| imgRange[1] > getFrameCapable().getNumFrames()
					|| !(imgRange[0] <= imgRange[1])) {
				getLogger().log(Level.WARNING, "Invalid image range params");
				return "INV_PARAM";
			}

			if (Math.abs((imgRange[1] - imgRange[0]) + 1) > com.ge.med.cse.cvf.util.CvUtils
					.getLargeSeriesSize()) {
				getLogger().log(Level.WARNING,
					"Save State not supported for series size > " + com.ge.med.cse.cvf.util.CvUtils.
						getLargeSeriesSize());
				return "XP_SERIES_TOO_LAREG_FOR_CMD";
			}

			gspsInputStream = CPIUtils.doSaveState(cpiViewport,
					imgRange[0], imgRange[1], dmObject, overrideDicomElements);
			break;
		}

		// A null stream skips installation and vignette creation, so the result is SST_FAIL.
		if (gspsInputStream != null) {

			try {
				if (enable_gsps) {
					String enable_gspsObjUID = "UID:" + gspsObjUID;
					if (com.ge.med.cse.cvf.util.CvUtils.getDMSystem().getSystemName()
							.equalsIgnoreCase("nuevo") && gspsAuxFlag) {
						CPIUtils.setAuxTag(dmObject, enable_gspsObjUID);
					}
					// installing gsps file
					com.ge.med.cse.cvf.util.CvUtils.getDMSystem().getLocalDB().install(
							gspsInputStream);
				} else {
					String gspsFilePath = CPIUtils
							.saveGSPSToFile(gspsInputStream, dmObject);
					String filePath = "PATH:" + gspsFilePath;
					if (com.ge.med.cse.cvf.util.CvUtils.getDMSystem().getSystemName()
							.equalsIgnoreCase("nuevo") && gspsAuxFlag) {
						CPIUtils.setAuxTag(dmObject, filePath);
					}
				}

				// Overall success also depends on the vignette files, so the GSPS may already be
				// installed or saved even when SST_FAIL is returned here.
				boolean status = CPIUtils.saveVignetteFiles(cpiViewport);
				if (status) {
					getLogger().log(Level.INFO, "Vignette files are created successfully");
					getLogger().log(Level.INFO, "GSPS Creation Successful");
					return "SST_DONE";
				} else {
					getLogger().log(Level.INFO, "Fail to create Vignette files");
					return "SST_FAIL";
				}
			} catch (Exception exp) {
				// After an exception the finally block runs and the method falls through to
				// SST_FAIL.
				getLogger().log(Level.WARNING,
						"Exception during GSPS creation", new Object[] { exp });
				exp.printStackTrace();
			} finally {
				// This block closes the stream on every path out of the try, including the early
				// returns of SST_DONE and SST_FAIL.
				try {
					if (gspsInputStream != null) {
						gspsInputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "SST_FAIL";
	}

	/**
	 * Parses the command arguments / params.
	 * 
	 * @param args
	 *            the command arguments string array.
	 * @return true if the arguments passed is valid else returns false.
	 */
	private boolean parseParams(String[] args) {
		// "all" and "s" are matched case-insensitively and accepted whatever follows them. "i"
		// needs exactly two arguments, the second in "a-b" form.
		if (args[0].toLowerCase().equals("all")) {
			this.mode = ALL_IMAGE_MODE;
			return true;
		} else if (args[0].toLowerCase().equals("s")) {
			this.mode = ONLY_SEL_IMAGE_MODE;
			return true;
		}
		if (args.length == 2 && args[0].toLowerCase().equals("i")) {
			try {
				int length = args[1].length();
				int hyphenidx = args[1].indexOf("-");
				// A missing hyphen, or a hyphen at the first or last position, leaves one side
				// empty, so the argument is rejected.
				if (hyphenidx == -1 || hyphenidx == 0
						|| hyphenidx == length - 1) {
					getLogger().log(Level.WARNING, "Invalid command argument");
					return false; // expected "a-b"
				}

				// Both sides are trimmed before parsing, so "3 - 7" gives from=3 and to=7. A
				// non-numeric side throws and is caught below, which returns false.
				int from = Integer.parseInt(args[1].substring(0,
						hyphenidx).toLowerCase().trim());
				int to = Integer.parseInt(args[1].substring(
						hyphenidx + 1, length).toLowerCase().trim());
				// imgRange and mode change only after both numbers have parsed, so a failed parse
				// leaves the earlier range and mode as they were.
				imgRange[0] = from;
				imgRange[1] = to;
				mode = IMAGE_RANGE_MODE;
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "Argument parsing error", e);
				return false;
			}
		} else {
			getLogger().log(Level.WARNING, "Invalid save state command arguments");
			return false;
		}

		return true;
	}

	/**
	 * No check is made here; the range is validated only when doSaveState runs in range mode.
	 */
	public void setImageRange(int from, int to) {
		imgRange[0] = from;
		imgRange[1] = to;
	}

	/**
	 * A null or empty label falls back to "JAMI_GSPS".
	 */
	public void setSeriesDescription(String presenLabelString) {
		if (presenLabelString != null && presenLabelString.length() > 0)
			seriesDescription = presenLabelString;
		else
			seriesDescription = "JAMI_GSPS";
	}

	/**
	 * Any int is stored as given; only the values handled in doSaveState's switch produce a GSPS
	 * stream.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
