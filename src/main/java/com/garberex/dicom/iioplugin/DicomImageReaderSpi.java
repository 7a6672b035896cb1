package com.garberex.dicom.iioplugin;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.data.BitTools;
import com.garberex.log.JdtLogger;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Dicom ImageReaderSpi implementation for use as a
 * javax.imageio.spi.ImageReaderSpi or directly.
 */
public class DicomImageReaderSpi extends ImageReaderSpi {

	private static final String VENDOR = "Acme Imaging";
	private static final String VERSION = Jdt.MAJOR_VERSION + "."
			+ Jdt.MINOR_VERSION;
	private static final String[] NAMES = { "DICOM" };
	private static final String[] SUFFIXES = { "dcm", "dic", "dicom", "dicm" };
	private static final String[] MIMETypes = { "application/dicom" };
	private static final String readerClassName = "com.garberex.dicom.iioplugin.DicomImageReader";
	/**
	 * Order and set must match what DicomImageReader.setInput accepts, or decodable inputs would
	 * be refused there.
	 */
	private static final Class[] types = { ImageInputStream.class,
			DicomObject.class, DicomObject[].class };

	private JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(getClass());

	public DicomImageReaderSpi() {
		super(VENDOR, VERSION, NAMES, SUFFIXES, MIMETypes, readerClassName,
				types, null, false, null, null, null, null, false, null, null,
				null, null);
	}

	public String getDescription(Locale locale) {
		return "Acme Imaging Dicom ImageIO Plugin";
	}

	/**
	 * Returns <code>true</code> if the supplied source object appears to contain
	 * dicom image data. <br>
	 * 
	 * Dicom image data can be handled from the following sources:
	 * <ul>
	 * <li>{@link DicomObject}: a complete dicom object representing a dicom image
	 * <li>{@link DicomObject}[2]: an array of dimension two. The first object is
	 * assumed to be a dicom image, the second a dicom presentation state.
	 * <li>{@link ImageInputStream}: a stream whose contents look like dicom
	 * </ul>
	 * 
	 * @param input
	 *            the {@link javax.imageio.stream.ImageInputStream} or other
	 *            {@link Object} to be decoded.
	 * @return <code>true</code> if the supplied source can be decoded.
	 */
	public boolean canDecodeInput(Object input) throws IOException {
		if (input == null) {
			return false;
		}
		if (input instanceof DicomObject) {
			return true;
		}
		if (input instanceof DicomObject[]
				&& ((DicomObject[]) input).length == 2) {
			return true;
		}
		if (input instanceof ImageInputStream) {
			return testDicomContents((ImageInputStream) input);
		}
		return false;
	}

	/**
	 * Checks the first bytes of the stream for dicom contents, leaving the
	 * stream position unchanged.
	 */
	private boolean testDicomContents(ImageInputStream imageInputStream) {
		try {
			// 128-byte preamble plus the four-byte DICM marker; streams shorter than this end in
			// EOFException and are rejected.
			byte[] b = new byte[132]; // we need 132 bytes maximum
			// mark and reset keep the stream position where it was so the reader can parse from
			// the start.
			imageInputStream.mark();
			try {
				imageInputStream.readFully(b);
			} finally {
				imageInputStream.reset();
			}
			if (b[128] == 'D' && b[129] == 'I' && b[130] == 'C'
					&& b[131] == 'M') {
				// we found DICM in the standard meta section
				return true;
			} else {
				// without a preamble, reject if the first tag is not a
				// known data element
				int g = BitTools.toInt(b[1], b[0]);
				int e = BitTools.toInt(b[3], b[2]);
				// Integer.MAX_VALUE is the lookup result for an unknown tag, which rejects the
				// stream.
				if (DDict.lookupDDict(g, e) == Integer.MAX_VALUE) {
					return false;
				}
			}
			return true;
		} catch (EOFException e) {
			return false;
		} catch (IOException e) {
			log.debug("error detecting dicom contents", e);
			return false;
		}
	}

	/**
	 * @see javax.imageio.spi.ImageReaderSpi#createReaderInstance(java.lang.Object)
	 */
	public ImageReader createReaderInstance(Object extension) {
		// The extension argument is ignored; each call yields a new reader with default factories.
		return new DicomImageReader(this);
	}

}
