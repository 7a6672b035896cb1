/*
 * Turns the pixel data of a DicomImage into AWT ImageProducer objects, one per frame. The
 * constructor reads size, bit depth, sample layout and photometric interpretation into fields that
 * the other methods share, and it maps the transfer syntax to an encoding. getImageProducer either
 * hands a frame to the AWT toolkit or gets it from getPixels, which decompresses it or slices and
 * converts the raw bytes. The result is then paired with a ColorModel chosen by photometric
 * interpretation. setImageProducer pushes an existing producer into a DICOMImageConsumer and
 * blocks until that consumer is ready.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;
import com.garberex.log.JdtLogger;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Vector;

public class ImageIO {

	protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			ImageIO.class);

	DicomImage dcm;

	/**
	 * Width, height, bits allocated, bits stored, frame count, largest pixel value (0 until
	 * known), planar configuration, mask (1 << bs) - 1 and pixel representation, all set in the
	 * constructor.
	 */
	int w, h, ba, bs, f, max, pc, mask, pr;

	String pi;

	boolean decode = false;

	/**
	 * 0 means raw pixel data; any other value is a transfer syntax constant that is handed to
	 * Compression.
	 */
	int encoding;

	/**
	 * Transfer syntaxes 8193, 8194 and 8195 are read as raw data, as is 0 from a missing syntax;
	 * every other value is kept for decompression.
	 */
	void setEncoding(int ts) {
		switch (ts) {
		// these transfer syntaxes are read without decompression
		case 8193:
		case 8194:
		case 8195:
			encoding = 0;
			break;

		default:
			encoding = ts;
			break;
		}
	}

	Object getPixels(int j) {
		if (encoding != 0) {
			try {
				// Compressed frames come from item j + 1 of tag 1184, so item 0 is never read
				// here. A DicomException is logged and an IOException is not; both return null,
				// which getImageProducer turns into a DicomException.
				return Compression.decompressFrame(encoding,
						(byte[]) dcm.get(1184, j + 1), w, h);
			} catch (DicomException e) {
				log.error("", e);
				return null;
			} catch (IOException e) {
				return null;
			}
		} else {
			byte[] b_pix;

			// A single frame uses the whole value as is; otherwise frame j is copied out of the
			// concatenated data. Example: 512 x 512 pixels at 16 bits allocated give 524288 bytes
			// per frame, so frame 2 starts at byte 1048576.
			if (f == 1)
				b_pix = (byte[]) dcm.get(1184);
			else {
				if (ba > 8) {
					b_pix = new byte[w * h * ba / 8];
					System.arraycopy(dcm.get(1184), w * h * j * ba
							/ 8, b_pix, 0, w * h * ba / 8);
				} else if (pi.equals("RGB")) {
					b_pix = new byte[w * h * 3];
					System.arraycopy(dcm.get(1184), w * h * j * 3,
							b_pix, 0, w * h * 3);
				} else {
					b_pix = new byte[w * h];
					System.arraycopy(dcm.get(1184), w * h * j, b_pix,
							0, w * h);
				}
			}
			// Java bytes are signed, the code below converts them to
			// unsigned ints. Monochrome images with more than 8 bits
			// allocated and RGB images are converted to int arrays.
            if (pi.equals("PALETTE COLOR"))
                return b_pix;
            // Multi-byte samples are read little-endian and masked to bits stored. Unsupported
            // depths log an error and fall through to the final null.
            if (pi.startsWith("MONOCHROME")) {                        
                if (ba == 8)
                    return b_pix;
                else  if (ba == 16) {
                    int[] i_pix = new int[w * h];
                    // The high byte is left signed, so adding 32768 shifts the signed range onto
                    // 0..65535 before masking: -32768 becomes 0, -1 (bytes FF FF) gives 255 - 256
                    // + 32768 = 32767, and 0 becomes 32768.
                    if (pr == DicomImageInfo.PR_TWOSCOMPLEMENT) {
                        for (int i = 0; i < w * h; i++) {
                            i_pix[i] = ImageUtils.unsign(b_pix[2*i]);
                            i_pix[i] += (b_pix[2*i+1] << 8) + 32768;
                            i_pix[i] &= mask;
                        }
                    } else {
                        for (int i = 0; i < w * h; i++) {
                            i_pix[i] = ImageUtils.unsign(b_pix[2*i]);
                            i_pix[i] += ImageUtils.unsign(b_pix[2*i+1]) << 8;
                            i_pix[i] &= mask;
                        }
                    }
                    return i_pix;
                } else if (ba == 24) {
                    int[] i_pix = new int[w * h];
                    for (int i = 0; i < w * h; i++) {
                        i_pix[i] = ImageUtils.unsign(b_pix[3*i]);
                        i_pix[i] += ImageUtils.unsign(b_pix[3*i+1]) << 8;
                        i_pix[i] += ImageUtils.unsign(b_pix[3*i+2]) << 16;
                        i_pix[i] &= mask;
                    }
                    return i_pix;
                } else if (ba == 32) {
                    int[] i_pix = new int[w * h];
                    for (int i = 0; i < w * h; i++) {
                        i_pix[i] = ImageUtils.unsign(b_pix[4*i]);
                        i_pix[i] += ImageUtils.unsign(b_pix[4*i+1]) << 8;
                        i_pix[i] += ImageUtils.unsign(b_pix[4*i+2]) << 16;
                        i_pix[i] += ImageUtils.unsign(b_pix[4*i+3]) << 24;
                        i_pix[i] &= mask;
                    }
                    return i_pix;
                }
                else
                    log.error("unhandled bits allocated: " + ba);
            }

			if (pi.equals("RGB")) {
				int[] i_pix = new int[w * h];
				// Pixels are packed as 0xRRGGBB to match the DirectColorModel masks in
				// getImageProducer. By pixel, the bytes are interleaved R, G, B triples; by plane,
				// they are three consecutive planes of w * h bytes each.
				if (pc == DicomImageInfo.COLOR_BY_PIXEL) {
					for (int i = 0; i < w * h; i++) {
						i_pix[i] = (ImageUtils.unsign(b_pix[3 * i])) << 16;
						i_pix[i] += (ImageUtils.unsign(b_pix[3 * i + 1])) << 8;
						i_pix[i] += ImageUtils.unsign(b_pix[3 * i + 2]);
					}
				} else {
					for (int i = 0; i < w * h; i++) {
						i_pix[i] = (ImageUtils.unsign(b_pix[i])) << 16;
						i_pix[i] += ImageUtils.unsign(b_pix[w * h + i]) << 8;
						i_pix[i] += ImageUtils.unsign(b_pix[2 * w * h + i]);
					}
				}
				return i_pix;
			}
		}
		return null;
	}

	/**
	 * Builds a 256-entry table for one channel from the descriptor (entry count at index 0, first
	 * pixel at index 1) and the palette data, keeping the high byte of each 16-bit entry. Indices
	 * below firstpixel take the first entry, and indices after the described entries stay 0.
	 */
	byte[] getPalette(int paldata, int paldesc) throws DicomException {

		int i, j;
		int nentries = dcm.getI(paldesc, 0);
		int firstpixel = dcm.getI(paldesc, 1);

		byte[] pal = new byte[256];
		if (firstpixel < 0 || firstpixel > pal.length)
			throw new DicomException(
					"Illegal first pixel value in palette descriptor: "
							+ firstpixel);
		// A single value holds all entries as one little-endian byte array; otherwise each entry
		// is a separate integer value.
		if ((i = dcm.getSize(paldata)) == 1) { // palette data as one byte array
			byte[] dicompal = (byte[]) dcm.get(paldata);
			if (dicompal == null || dicompal.length < 2)
				throw new DicomException("Palette data too short");

			int palentry = ImageUtils.unsign(dicompal[0]);
			palentry += ImageUtils.unsign(dicompal[1]) << 8;
			for (i = 0; i < firstpixel; i++)
				pal[i] = (byte) (palentry >> 8);

			for (j = 0; j < nentries && j + firstpixel < pal.length
					&& 2 * j + 1 < dicompal.length; j++) {
				palentry = ImageUtils.unsign(dicompal[2 * j]);
				palentry += ImageUtils.unsign(dicompal[2 * j + 1]) << 8;
				pal[j + firstpixel] = (byte) (palentry >> 8);
			}
		} else { // palette data as separate values
			int palentry = dcm.getI(paldata, 0);
			for (i = 0; i < firstpixel; i++)
				pal[i] = (byte) (palentry >> 8);

			for (j = 0; j < nentries && j + firstpixel < pal.length; j++) {
				palentry = dcm.getI(paldata, j);
				pal[j + firstpixel] = (byte) (palentry >> 8);
			}
		}
		return pal;
	}

	/**
	 * Largest masked value in the converted pixels, or 0 for an empty array.
	 */
	int calcMax(int[] pix) {
		int m = 0;
		for (int i = 0; i < pix.length; i++) {
			if ((pix[i] & mask) > m) {
				m = pix[i] & mask;
			}
		}
		return m;
	}

	/**
	 * Works on raw little-endian bytes; 8 bits allocated returns 255 without scanning, and depths
	 * other than 8, 16 and 32 return 0.
	 */
	int calcMax(byte[] pix) {
		int m = 0;

		if (ba == 8) {
			m = 255;
		} else if (ba == 16) {
			int pixel = 0;
			for (int i = 0; i < pix.length / 2; i++) {
				pixel = ImageUtils.unsign(pix[2 * i])
						+ (ImageUtils.unsign(pix[2 * i + 1]) << 8);
				if ((pixel & mask) > m) {
					m = pixel & mask;
				}
			}
		} else if (ba == 32) {
			int pixel = 0;
			for (int i = 0; i < pix.length / 4; i++) {
				pixel = ImageUtils.unsign(pix[4 * i])
						+ (ImageUtils.unsign(pix[4 * i + 1]) << 8)
						+ (ImageUtils.unsign(pix[4 * i + 2]) << 16)
						+ (ImageUtils.unsign(pix[4 * i + 3]) << 24);
				if ((pixel & mask) > m) {
					m = pixel & mask;
				}
			}
		}
		return m;

	}

	/* Public Methods */
	public ImageIO(DicomImage d) throws DicomException {

		dcm = d;

		w = dcm.getI(467);
		h = dcm.getI(466);
		ba = dcm.getI(475);
		bs = dcm.getI(476);
		pr = dcm.getI(478);
		// Used by getPixels and calcMax to drop the bits above bits stored.
		mask = (1 << bs) - 1;
		pc = dcm.getI(463);

		if ((pi = dcm.getS(462)) != null)
			pi = pi.trim();
		// Integer.MAX_VALUE from getI is taken as no value: the frame count then defaults to 1,
		// and max defaults to 0, which means it is computed from the pixels later.
		if ((f = dcm.getI(464)) == Integer.MAX_VALUE)
			f = 1;

		if ((max = dcm.getI(480)) == Integer.MAX_VALUE)
			max = 0;

		// decide if we can decompress the image
		try {
			String transyn = null;
			// try getting the transfer syntax
			try {
				// Any failure here, such as missing meta information, leaves transyn null, and the
				// image is then treated as raw data.
				transyn = dcm.getFileMetaInformation().getS(31);
			} catch (Exception e) {
				transyn = null;
			}

			int ts = 0;

			if (transyn != null)
				ts = UID.getUIDEntry(transyn).getConstant();

			setEncoding(ts);

		} catch (UnknownUIDException e) {
			// Only an unknown transfer syntax UID aborts construction.
			throw new DicomException("ImageIO not possible: " + e.getMessage());
		}

	}

	public ImageProducer getImageProducer() throws DicomException {
		return getImageProducer(0);
	}

	public ImageProducer getImageProducer(int i) throws DicomException {
		// Frames are indexed from 0 to f - 1.
		if (i >= f)
			throw new DicomException("Index exceeds number of frames");

		Object pixels;

		// this encoding is decoded by the AWT toolkit
		if (encoding == 8196) {
			// Encoding 8196 bypasses getPixels: item i + 1 of tag 1184 goes to the toolkit for
			// decoding.
			return Toolkit.getDefaultToolkit().createImage(
					(byte[]) dcm.get(1184, i + 1)).getSource();
		} else
			pixels = getPixels(i);

		if (pixels == null) {
			throw new DicomException("Error ocurred building ImageProducer "
					+ i);
		} else if (pi.trim().equals("MONOCHROME1")) {
			if (ba == 8) {
				ColorModel cm = new GrayColorModel(8);
				return new MemoryImageSource(w, h, cm, (byte[]) pixels, 0, w);
			} else {
				// max is computed from this frame only when the image supplied none, and the value
				// is then reused for every later frame.
				if (max == 0) {
					max = calcMax((int[]) pixels);
				}
                ColorModel cm = new GrayColorModel(ba, max);
				return new MemoryImageSource(w, h, cm, (int[]) pixels, 0, w);
			}
		} else if (pi.trim().equals("MONOCHROME2")) {
			if (ba == 8) {
				byte[] r = new byte[256];
				byte[] g = new byte[256];
				byte[] b = new byte[256];
				byte b1;

				// Identity ramp: index j maps to gray level j in all three channels, with no
				// transparent index.
				for (int j = 0; j < 256; j++) {
					b1 = (byte) j;
					b[j] = b1;
					g[j] = b1;
					r[j] = b1;
				}

				IndexColorModel icm = new IndexColorModel(8, 256, r, g, b, -1);
				return new MemoryImageSource(w, h, icm, (byte[]) pixels, 0, w);
			} else {

				if (max == 0) {
					max = calcMax((int[]) pixels);
				}

                ColorModel cm = new GrayColorModel(ba, max);
				return new MemoryImageSource(w, h, cm, (int[]) pixels, 0, w);
			}
		} else if (pi.trim().equals("PALETTE COLOR")) {
			// The three palettes are rebuilt on every call.
			byte[] red = getPalette(498, 494);
			byte[] green = getPalette(499, 495);
			byte[] blue = getPalette(500, 496);

			ColorModel cm = new IndexColorModel(8, 256, red, green, blue);
			return new MemoryImageSource(w, h, cm, (byte[]) pixels, 0, w);
		} else if (pi.equals("RGB")) {
			ColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
			return new MemoryImageSource(w, h, cm, (int[]) pixels, 0, w);
		}
		// Other photometric interpretations give null rather than an exception.
		return null;
	}

	public Vector getImageProducers() throws DicomException {
		// Builds producers for the frames in order; a failure on any frame throws, and no list is
		// returned.
		Vector ips = new Vector(f);
		for (int i = 0; i < f; i++) {
			ips.addElement(getImageProducer(i));
		}
		return ips;
	}

	public synchronized void setImageProducer(ImageProducer ip) {
		DICOMImageConsumer dic = new DICOMImageConsumer(this);
		ip.startProduction(dic);

		// Waits on this instance only while the consumer is not yet ready. wait() releases the
		// monitor, and the consumer is detached from the producer afterwards.
		if (!dic.ready) {
			try {
				wait();
			} catch (InterruptedException e) {
				log.error("", e);
			}
		}
		ip.removeConsumer(dic);
	}

	/**
	 * Return the number of image frames that are in the source DicomImage
	 */
	public int size() {
		return f;
	}

	public DicomImage getSource() {
		return dcm;
	}

	boolean isDecoded() {
		return decode;
	}
}
