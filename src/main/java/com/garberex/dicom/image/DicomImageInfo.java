/*
 * Reads the attributes needed to interpret pixel data from a DicomObject once, in the constructor,
 * and exposes them through getters. The constructor resolves the transfer syntax from the file
 * meta information and requires the basic image attributes through checkNull. It then fills only
 * the fields that apply to the photometric interpretation: 256-entry palettes for palette color,
 * and rescale and window values for the two monochrome kinds. Fields for the other cases keep
 * their Java defaults, null arrays and zero floats. initPalette reads bitsAllocated, so that field
 * must be set before the palette branch runs.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.log.JdtLogger;

/**
 * Contains common info that is needed to interpret the pixel data of a DICOM
 * object
 */

public class DicomImageInfo {

	/**
	 * Codes stored in photometricInterpretation; initPhotometricIntepretation maps each exact
	 * string value to one of them.
	 */
	public static final int MONOCHROME1 = 0;
	public static final int MONOCHROME2 = 1;
	public static final int PALETTE_COLOR = 2;
	public static final int RGB = 3;

	public static final int HSV = 4;
	public static final int ARGB = 5;
	public static final int CMYK = 6;

	public static final int YBR_FULL = 7;
	public static final int YBR_FULL_422 = 8;
	public static final int YBR_PARTIAL_422 = 9;
	public static final int YBR_PARTIAL_420 = 10;
	public static final int YBR_ICT = 11;

	/**
	 * The only accepted values of planarConfiguration when a pixel has more than one sample.
	 */
	public static final int COLOR_BY_PIXEL = 0;
	public static final int COLOR_BY_PLANE = 1;

	/**
	 * Values compared against pixelRepresentation; ImageIO uses PR_TWOSCOMPLEMENT to choose its
	 * signed 16-bit decoding.
	 */
	public static final int PR_UNSIGNEDINT = 0;
	public static final int PR_TWOSCOMPLEMENT = 1;

	protected int photometricInterpretation;
	protected int bitsStored;
	protected int bitsAllocated;
	protected int highBit;
	protected int samplesPerPixel;
	protected int planarConfiguration;
	protected int pixelRepresentation;
	protected byte[] palette_red;
	protected byte[] palette_green;
	protected byte[] palette_blue;
	protected float[] windowWidths;
	protected float[] windowCenters;
	protected float rescaleSlope;
	protected float rescaleIntercept;
	protected int width;
	protected int height;
	protected int frames;
	protected boolean hasRescale = false;

	/**
	 * UID constant of the transfer syntax, or 8193 when the meta information is absent or does not
	 * hold exactly one value for tag 31.
	 */
	protected int ts;

	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			DicomImageInfo.class);

	public DicomImageInfo(DicomObject dcm) throws IllegalValueException {

		DicomObject fmi = dcm.getFileMetaInformation();
		if (fmi != null && fmi.getSize(31) == 1)
		// metaheader present
		{
			try {
				// An unknown UID is rethrown as IllegalValueException with the original kept as
				// cause, so callers only see the declared exception type.
				ts = UID.getUIDEntry((String) fmi.get(31))
						.getConstant();
			} catch (UnknownUIDException ex) {
				IllegalValueException ivex = new IllegalValueException(ex + "");
				ivex.initCause(ex);
				throw ivex;
			}
		} else
			ts = 8193;

		String pi = (String) checkNull(dcm, 462);
		// Must run before the branch further down that tests photometricInterpretation.
		initPhotometricIntepretation(pi);

		samplesPerPixel = ((Integer) checkNull(dcm, 461))
				.intValue();
		bitsAllocated = ((Integer) checkNull(dcm, 475))
				.intValue();
		bitsStored = ((Integer) checkNull(dcm, 476)).intValue();
		highBit = ((Integer) checkNull(dcm, 477)).intValue();
		width = ((Integer) checkNull(dcm, 467)).intValue();
		height = ((Integer) checkNull(dcm, 466)).intValue();
		// A missing frame count means a single frame rather than an error.
		if (dcm.getSize(464) < 1)
			frames = 1;
		else
			frames = ((Integer) dcm.get(464)).intValue();

		pixelRepresentation = ((Integer) checkNull(dcm,
				478)).intValue();

		// Planar configuration is only required and read for multi-sample pixels; with one sample
		// it stays 0, which equals COLOR_BY_PIXEL.
		if (samplesPerPixel > 1) {
			planarConfiguration = ((Integer) checkNull(dcm,
					463)).intValue();
			if (!(planarConfiguration == COLOR_BY_PIXEL || planarConfiguration == COLOR_BY_PLANE))
				throw new IllegalValueException(
						"Illegal Value for Planar Configuration: "
								+ planarConfiguration);
		}

		if (photometricInterpretation == PALETTE_COLOR) {
			palette_red = initPalette(dcm, 498, 494);
			palette_green = initPalette(dcm, 499, 495);
			palette_blue = initPalette(dcm, 500, 496);
		} else if (photometricInterpretation == MONOCHROME1
				|| photometricInterpretation == MONOCHROME2) {

			// Modality LUT
			if (dcm.getSize(490) > 0
					&& dcm.getSize(489) > 0) {
				
				// If either getS call fails the error is only logged and that field stays 0, and a
				// slope of 0 becomes 1 below. A string that Float.parseFloat cannot parse throws
				// NumberFormatException out of the constructor.
				try {
					rescaleSlope = Float.parseFloat(dcm.getS(490));
					rescaleIntercept = Float.parseFloat(dcm
							.getS(489));
				} catch (DicomException ex) {
					log.warn(
							"DicomException while obtaining rescaleSlope and rescaleIntercept from DicomObject",
							ex);
				}

				// paranoia, it should not be zero
				if (rescaleSlope == 0)
					rescaleSlope = 1;
				// Set even when reading failed above, in which case slope and intercept fall back
				// to 1 and 0.
				hasRescale = true;
			} else
				// no rescale ops to be executed.
				{
				rescaleSlope = 1;
				rescaleIntercept = 0;
				hasRescale = false;
			}

			int size_wc = dcm.getSize(487);
			int size_ww = dcm.getSize(488);

			if (size_wc > 0 && size_ww > 0) {

				// Both arrays take the larger count, so the shorter list leaves trailing zeros:
				// two centers and one width give windowWidths of length 2 with windowWidths[1] =
				// 0. A value that fails to read is logged and stays 0.
				windowWidths = new float[Math.max(size_wc, size_ww)];
				windowCenters = new float[Math.max(size_wc, size_ww)];

				for (int i = 0; i < size_wc; i++) {
					try {
						windowCenters[i] = Float.parseFloat(dcm
								.getS(487, i));
					} catch (DicomException ex) {
						log.error("", ex);
					}
				}
				for (int i = 0; i < size_ww; i++) {
					try {
						windowWidths[i] = Float.parseFloat(dcm.getS(
								488, i));
					} catch (DicomException ex) {
						log.error("", ex);
					}
				}
			} else
				// no luts to be executed
				{
				// Empty arrays instead of null, so monochrome callers can test the length;
				// non-monochrome images keep both arrays null.
				windowWidths = new float[0];
				windowCenters = new float[0];
			}
		}
	}

	public int getPhotometricInterpretation() {
		return photometricInterpretation;
	}

	public int getPlanarConfiguration() {
		return planarConfiguration;
	}

	public int getPixelRepresentation() {
		return pixelRepresentation;
	}

	public int getBitsAllocated() {
		return bitsAllocated;
	}

	public int getBitsStored() {
		return bitsStored;
	}

	public int getHighBit() {
		return highBit;
	}

	public int getSamplesPerPixel() {
		return samplesPerPixel;
	}

	/**
	 * Null unless the image is palette color; the same holds for the green and blue getters.
	 */
	public byte[] getPaletteRed() {
		return palette_red;
	}

	public byte[] getPaletteGreen() {
		return palette_green;
	}

	public byte[] getPaletteBlue() {
		return palette_blue;
	}

	/**
	 * Null for images that are neither monochrome kind; the same holds for getWindowWidths.
	 */
	public float[] getWindowCenters() {
		return windowCenters;
	}

	public float[] getWindowWidths() {
		return windowWidths;
	}

	/**
	 * Stays 0 for non-monochrome images; for monochrome images it is never 0.
	 */
	public float getRescaleSlope() {
		return rescaleSlope;
	}

	public float getRescaleIntercept() {
		return rescaleIntercept;
	}

	public boolean hasRescale() {
		return hasRescale;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrames() {
		return frames;
	}

	public int getTransferSyntax() {
		return ts;
	}

	private Object checkNull(DicomObject dcm, int tag)
			throws IllegalValueException {
		return checkNull(dcm, tag, 0);
	}

	/**
	 * Throws unless the attribute has more than idx values and the value at idx is non-null, so a
	 * missing required attribute fails early with the tag description in the message.
	 */
	private Object checkNull(DicomObject dcm, int tag, int idx)
			throws IllegalValueException {
		if (dcm.getSize(tag) <= idx)
			throw new IllegalValueException("value for "
					+ DDict.getDescription(tag) + "missing");
		Object obj = dcm.get(tag, idx);
		if (obj == null)
			throw new IllegalValueException("value for "
					+ DDict.getDescription(tag) + "missing");
		else
			return obj;

	}

	private void initPhotometricIntepretation(String s)
			throws IllegalValueException {
		// Matching is exact and case-sensitive, with no trimming; any other string, including a
		// padded one, raises IllegalValueException.
		if (s.equals("MONOCHROME1"))
			photometricInterpretation = MONOCHROME1;
		else if (s.equals("MONOCHROME2"))
			photometricInterpretation = MONOCHROME2;
		else if (s.equals("PALETTE COLOR"))
			photometricInterpretation = PALETTE_COLOR;
		else if (s.equals("RGB"))
			photometricInterpretation = RGB;
		else if (s.equals("HSV"))
			photometricInterpretation = HSV;
		else if (s.equals("ARGB"))
			photometricInterpretation = ARGB;
		else if (s.equals("CMYK"))
			photometricInterpretation = CMYK;
		else if (s.equals("YBR_FULL"))
			photometricInterpretation = YBR_FULL;
		else if (s.equals("YBR_FULL_422"))
			photometricInterpretation = YBR_FULL_422;
		else if (s.equals("YBR_PARTIAL_422"))
			photometricInterpretation = YBR_PARTIAL_422;
		else if (s.equals("YBR_PARTIAL_420"))
			photometricInterpretation = YBR_PARTIAL_420;
		else if (s.equals("YBR_ICT"))
			photometricInterpretation = YBR_ICT;
		else
			throw new IllegalValueException(
					"Unknown photometric intepretation value: " + s);
	}

	/**
	 * Builds a 256-entry 8-bit lookup table for one color channel. paldesc gives the entry count
	 * at index 0 and the first mapped pixel value at index 1; index 2 must be present but its
	 * value is discarded. paldata is one byte array of 16-bit little-endian words, and only the
	 * high byte of each word is kept.
	 */
	private byte[] initPalette(DicomObject dcm, int paldata, int paldesc)
			throws IllegalValueException {

		int entries = ((Integer) checkNull(dcm, paldesc, 0)).intValue();
		int firstpixel = ((Integer) checkNull(dcm, paldesc, 1)).intValue();
		((Integer) checkNull(dcm, paldesc, 2)).intValue();
		byte[] dicompal = (byte[]) checkNull(dcm, paldata);
		if (dicompal.length < 2)
			throw new IllegalValueException("value for "
					+ DDict.getDescription(paldata) + "missing");
		// The first and last 16-bit words fill the table below firstpixel and after the described
		// entries.
		int firstvalue = ((int) dicompal[0] & 0xff)
				+ (((int) dicompal[1] & 0xff) << 8);
		int lastvalue = (((int) dicompal[dicompal.length - 2] & 0xff) + (((int) dicompal[dicompal.length - 1] & 0xff) << 8));

		// This implementation assumes an 8 bit pixel allocation.
		if (bitsAllocated == 8) {
			// Example: firstpixel 10 and entries 100 give pal[0..9] from the first word,
			// pal[10..109] from the data and pal[110..255] from the last word. Slots in the
			// described range past the end of the data stay 0.
			byte[] pal = new byte[256];

			// firstpixel 256 passes this check and fills the whole table from the first word.
			if (firstpixel < 0 || firstpixel > pal.length)
				throw new IllegalValueException(
						"Illegal first pixel value in palette descriptor: "
								+ firstpixel);

			for (int j = 0; j < firstpixel; j++)
				pal[j] = (byte) (firstvalue >> 8);
			for (int j = 0; j < entries && firstpixel + j < pal.length
					&& 2 * j + 1 < dicompal.length; j++) {
				int palentry = ((int) dicompal[2 * j] & 0xff)
						+ (((int) dicompal[2 * j + 1] & 0xff) << 8);
				pal[firstpixel + j] = (byte) (palentry >> 8);
			}
			for (int j = firstpixel + entries; j < pal.length; j++)
				pal[j] = (byte) (lastvalue >> 8);
			return pal;

		} else
			throw new IllegalValueException(
					"Unsupported Bits Allocated value for palette color image: "
							+ bitsAllocated);
	}

}
