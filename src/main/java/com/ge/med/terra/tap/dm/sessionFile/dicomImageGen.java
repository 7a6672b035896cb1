package com.ge.med.terra.tap.dm.sessionFile;

import com.garberex.dicom.codec.Compression;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMUtils;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.PersonName;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Turns the pixel data of a DICOM file into BufferedImages, one per frame. Each image gets its own
 * copy of a property table keyed "group,element" in decimal. The 1-based frame number is stored
 * under "0,1" and the formatted patient name under "16,16", which is (0010,0010).
 */
public class dicomImageGen {

	/**
	 * File reading utility
	 */
	private static dicomParser dp = new dicomParser();

	/*
	 * Tags to read in
	 */

	private static final int tags[][] = {
			{ 0x0002, 0x0010 }, // 	Transfer syntax UID

			{ 0x0010, 0x0010 }, // 	Patient Name

			{ 0x0028, 0x0002 }, // 	Samples per Pixel
			{ 0x0028, 0x0004 }, // 	Photometric Interpretation
			{ 0x0028, 0x0006 }, // 	Planar Configuration
			{ 0x0028, 0x0008 }, // 	Number of frames
			{ 0x0028, 0x0010 }, // 	Number of rows
			{ 0x0028, 0x0011 }, // 	Number of columns
			{ 0x0028, 0x0100 }, // 	Bits allocated
			{ 0x0028, 0x0101 }, //  Bits stored
			{ 0x0028, 0x0102 }, //  High bit
			{ 0x0028, 0x0103 }, // 	Pixel Rep

			{ 0x7fe0, 0x0010 }, // 	Data
	};

	/*
	 * Supported image types
	 */
	private static final Set<String> supportedImageTypes = new HashSet<String>() {
		{
			add("MONOCHROME1");
			add("MONOCHROME2");
			add("PALETTE COLOR");
			add("RGB");
		}
	};

	/**
	 * Linear search, so the first match wins. Returns null when the tag was not read, and callers
	 * that cast and unbox the result then throw.
	 */
	public static Object get(tagValue[] tags, int group, int element) {
		for (int k = 0; k < tags.length; k++) {
			if (tags[k].group == group && tags[k].element == element)
				return tags[k].value;
		} // done

		return null;
	} // end get

	private static int getVR(tagValue[] tags, int group, int element) {
		for (int k = 0; k < tags.length; k++) {
			if (tags[k].group == group && tags[k].element == element)
				return tags[k].vrep;
		} // done

		// -1 never equals the OB or OW codes, so a missing pixel tag takes the conversion branch
		// in getImages.
		return -1;
	} // end getVR

	/**
	 * Decodes one encapsulated frame and wraps it as an image. Every failure, including an
	 * unsupported syntax or image type, leaves as a DMException.
	 */
	private static BufferedImage uncompress2BufferedImage(int frameNo, byte[] compressedFrame, String transferSyntax,
			boolean littleEndian, String imgType, int bits, int w, int h, Hashtable prop) {
		try {
			byte[] uncompressedFrame;
			// indexOf means the syntax only has to contain the UID, so trailing padding after it
			// still matches.
			if (transferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1) {
				// JPG

				uncompressedFrame = Compression.decompressFrame(8197, compressedFrame, w, h);
			} else if (transferSyntax.indexOf(DMUtils.TS_RLELossless) != -1) {
				// RLE
				uncompressedFrame = Compression.decompressFrame(8198, compressedFrame, w, h);
			} else if (transferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1) {
				// JPG Baseline
				uncompressedFrame = Compression.decompressFrame(8196, compressedFrame, w, h);
			} else {
				throw new RuntimeException("Unsupported transfer syntax : " + transferSyntax);
			}

			/*
			 * Monochrome, 8 or 16 bit
			 */
			if (imgType.equals("MONOCHROME2") || imgType.equals("MONOCHROME1")) {
				// bits is bits allocated; any value other than 16 is built as 8-bit grayscale.
				if (bits == 16) {
					ByteBuffer bff = ByteBuffer.wrap(uncompressedFrame);

					if (littleEndian) {
						bff.order(ByteOrder.LITTLE_ENDIAN); // setting
															// the
															// byte
															// order
					} else {
						bff.order(ByteOrder.BIG_ENDIAN); // setting the byte
															// order
					}// end if/else

					ShortBuffer shortView = bff.asShortBuffer();
					// An odd trailing byte in the decoded frame is dropped by the halving.
					short[] sbuffer = new short[uncompressedFrame.length / 2];
					shortView.get(sbuffer);
					// prop is changed in place and then cloned, so each image keeps its own frame
					// number. The caller's table ends up holding the last frame's number.
					prop.put("0,1", new Integer(1 + frameNo));
					return build16bitImage(w, h, sbuffer, 0, 0, (Hashtable) prop.clone());
				} else {
					prop.put("0,1", new Integer(1 + frameNo));
					return build8bitImage(w, h, uncompressedFrame, 0, (Hashtable) prop.clone());
				}
			}
			/*
			 * RGB
			 */
			else if (imgType.equals("RGB")) {
				prop.put("0,1", new Integer(1 + frameNo));
				return buildRGBImage(w, h, uncompressedFrame, 0, (Hashtable) prop.clone());
			}
			/*
			 * Unsupported image type
			 */
			else {
				throw new RuntimeException("Unsupported image type \"" + imgType + "\"");
			} // end if
		} catch (Exception ex) {
			throw new DMException(ex);
		}
	}

	/**
	 * Returns an empty array when the first tag after the pixel header is not an item tag, since
	 * no branch handles that case.
	 */
	private static BufferedImage[] getCompressedImages(FileInputStream fis, long pixOffset, int numFrames, int dimx,
			int dimy, String imgType, int bits, boolean littleEndian, String transferSyntax, Hashtable prop) {
		List<BufferedImage> buffImgList = new ArrayList<BufferedImage>();

		try {
			// The encapsulated pixel data is a sequence of items
			// (FFFE,E000)-LL-LL-LL-LL, each followed by its data.
			// The first item is the basic offset table. If its length is not
			// positive there is no table, and the frames follow as
			// consecutive items until a tag that is not an item (usually the
			// sequence delimiter (FFFE,E0DD)). Otherwise the table holds one
			// offset per frame, counted from the end of the table.

			int sizeOfGroupElemVrLen = 12;

			// Skip past the header of the pixel data element.
			long offset = pixOffset + sizeOfGroupElemVrLen;
			// The whole file is mapped from position 0 so that pixOffset and the offsets read
			// later are absolute file positions.
			MappedByteBuffer mappedBuffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
					fis.getChannel().size());

			// The order applies to every tag and length read below, so it has to be set before the
			// first getShort.
			if (littleEndian) {
				mappedBuffer.order(ByteOrder.LITTLE_ENDIAN); // setting the byte
																// order
			} else {
				mappedBuffer.order(ByteOrder.BIG_ENDIAN); // setting the byte
															// order
			} // end if/else

			// The int cast and the whole-file mapping limit this to files under 2 GB; map throws
			// for a larger size.
			mappedBuffer.position((int) offset);

			// getShort is signed, so 0xFFFE comes back as -2. Without the mask it would never
			// equal 0xFFFE.
			int group = ((int) mappedBuffer.getShort()) & 0xFFFF;
			int elem = ((int) mappedBuffer.getShort()) & 0xFFFF;

			// FFFE, E000 -- the basic offset table item
			if (group == 0xFFFE && elem == 0xE000) {
				// Length of the offset table. If it is not positive there is
				// no table of offsets.
				int len = mappedBuffer.getInt();

				// If there is no table specified
				if (len <= 0) {
					// i counts frames from 0. Running out of bytes before a non-item tag throws
					// BufferUnderflowException, which ends as a DMException.
					for (int i = 0;; i++) {
						group = ((int) mappedBuffer.getShort()) & 0xFFFF;
						elem = ((int) mappedBuffer.getShort()) & 0xFFFF;

						// Stop at the first tag that is not an item.
						if (!(group == 0xFFFE && elem == 0xE000)) {
							// Only the four tag bytes of the terminating element are consumed;
							// nothing after it is read.
							break;
						} // end if

						// The length of the compressed data for this particular
						// frame is present here.
						byte[] compressedFrame = readItemData(mappedBuffer);

						// prop is shared across frames; uncompress2BufferedImage sets "0,1" and
						// hands each image a clone.
						buffImgList.add(uncompress2BufferedImage(i, compressedFrame, transferSyntax, littleEndian,
								imgType, bits, dimx, dimy, prop));
					}
				} else {
					// Checked before allocating, so a corrupt length cannot size the array beyond
					// the file.
					if (len > mappedBuffer.remaining()) {
						throw new IOException("Offset table length " + len + " exceeds the remaining "
								+ mappedBuffer.remaining() + " bytes");
					} // end if
					// Each offset is four bytes: a table of length 12 gives 3 frames. A remainder
					// of 1 to 3 bytes is ignored.
					int[] tableValues = new int[len / 4];
					for (int i = 0; i < tableValues.length; i++) {
						tableValues[i] = mappedBuffer.getInt();
					} // end for

					// The offsets count from here, the first byte after the table. An offset of 0
					// is the first frame's item tag.
					int startingPos = mappedBuffer.position();
					// Frames are read in table order, whatever their order in the file. An offset
					// past the end makes position throw.
					for (int i = 0; i < tableValues.length; i++) {
						// Each offset points at the item tag; skip its four
						// bytes to reach the item length.
						mappedBuffer.position(startingPos + tableValues[i] + 4);

						// The length of the compressed data for this particular
						// frame is present here.
						byte[] compressedFrame = readItemData(mappedBuffer);

						buffImgList.add(uncompress2BufferedImage(i, compressedFrame, transferSyntax, littleEndian,
								imgType, bits, dimx, dimy, prop));
					}
				} // end if/else
			} // end outer if
		} catch (Exception ex) {
			throw new DMException(ex);
		} // end try/catch group

		return buffImgList.toArray(new BufferedImage[buffImgList.size()]);
	}

	/**
	 * Reads the length of an item at the current position of the buffer and
	 * then the item data itself, read in as a big chunk.
	 */
	private static byte[] readItemData(ByteBuffer buffer) throws IOException {
		// An undefined length of 0xFFFFFFFF reads as -1 and is rejected by the negative check.
		int itemLen = buffer.getInt();
		if (itemLen < 0 || itemLen > buffer.remaining()) {
			throw new IOException("Item length " + itemLen + " exceeds the remaining " + buffer.remaining()
					+ " bytes");
		} // end if
		byte[] itemData = new byte[itemLen];
		buffer.get(itemData);
		return itemData;
	}

	/**
	 * Return the bufferedImage for a compressed image section of the
	 * dicom-compliant file.
	 * 
	 * @param imageName
	 *            The image dicom file name.
	 * @param pixOffset
	 * @param numFrames
	 * @param dimx
	 * @param dimy
	 * @param imgType
	 * @param bits
	 * @param littleEndian
	 * @param transferSyntax
	 * @param prop
	 * @return An array of image buffers corresponding to the sequence of frame
	 *         items encoded in the section of the binary file
	 */
	public static BufferedImage[] getCompressedImages(String imageName, long pixOffset, int numFrames, int dimx,
			int dimy, String imgType, int bits, boolean littleEndian, String transferSyntax, Hashtable prop) {
		FileInputStream fis = null;
		BufferedImage[] imgs = new BufferedImage[0];
		try {
			fis = new FileInputStream(new File(imageName));
			imgs = getCompressedImages(fis, pixOffset, numFrames, dimx, dimy, imgType, bits, littleEndian,
					transferSyntax, prop);
		} catch (Exception ex) {
			throw new DMException(ex);
		} finally {
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException ioex) {
					// Ignore
				} // end try/catch
			} // end if
		} // end try/catch/finally
		return imgs;
	}

	/**
	 * <P>
	 * Reads the frames of a dicom file into a set of BufferedImages, one for
	 * each frame. The values of the given extra tags are added to the
	 * properties of each image.
	 * </P>
	 * 
	 * @param imageName
	 *            the dicom file name
	 * @param dmtags
	 *            extra tags whose values are added to the image properties
	 * 
	 * @return An array of buffers with one for each frame.
	 */
	public static BufferedImage[] getImages(String imageName, DMTag[] dmtags) {
		BufferedImage[] imgs = new BufferedImage[0];
		try {
			// All the static methods here share the one parser dp, including the palette builders.
			// It is cleared before use and again in finally, so no file stays attached. Callers
			// must not run them at the same time.
			dp.clearFile();
			dp.setFile(imageName);
			imgs = getImages(dp, dmtags);
		} catch (Exception ex) {
			throw new DMException(ex);
		} finally {
			dp.clearFile();
		} // end try/catch finally
		return imgs;
	}

	public static BufferedImage build16bitPaletteColorImage(InputStream imageStream, int dimx, int dimy, short[] data,
			int offset, int pixRep, Hashtable prop) {
		// Try to check if there is a palette color lookup table
		int RedPaletteColorLookupTableDescriptor = 0;
		int GreenPaletteColorLookupTableDescriptor = 1;
		int BluePaletteColorLookupTableDescriptor = 2;
		int RedPaletteColorLookupTableData = 3;
		int GreenPaletteColorLookupTableData = 4;
		int BluePaletteColorLookupTableData = 5;
		// Index ordering is important.
		// Indices zero through five above need to match the index within
		// paletteTags.
		tagValue[] paletteTags = { new tagValue(0x0028, 0x1101), new tagValue(0x0028, 0x1102),
				new tagValue(0x0028, 0x1103), new tagValue(0x0028, 0x1201), new tagValue(0x0028, 0x1202),
				new tagValue(0x0028, 0x1203), };

		try {
			dp.clearFile();
			dp.setFile(imageStream);
			dp.fill(paletteTags);
		} catch (Exception ex) {
			throw new DMException(ex);
		} finally {
			dp.clearFile();
		} // end try/catch finally

		// If any are null, we can just return the original image- the original
		// data, even though it isn't an appropriate grayscale.
		if (paletteTags[RedPaletteColorLookupTableDescriptor].value == null
				|| paletteTags[GreenPaletteColorLookupTableDescriptor].value == null
				|| paletteTags[BluePaletteColorLookupTableDescriptor].value == null
				|| paletteTags[RedPaletteColorLookupTableData].value == null
				|| paletteTags[GreenPaletteColorLookupTableData].value == null
				|| paletteTags[BluePaletteColorLookupTableData].value == null) {
			// Without all six palette tags the indices are shown as plain grayscale.
			return build16bitImage(dimx, dimy, data, offset, pixRep, prop);
		}

		// If we reach this point, there is a color palette lookup table.
		Integer[] descriptor = (Integer[]) paletteTags[RedPaletteColorLookupTableDescriptor].value;
		// descriptor[0] number of entries in the palette
		// descriptor[1] first value in lut mapped
		// descriptor[2] number of bits for each entry
		int numEntries = descriptor[0];
		// A count of zero stands for 65536 entries.
		if (numEntries == 0) {
			numEntries = 0xFFFF + 1;
		}
		// Only the red descriptor is read; green and blue are indexed with the same count and
		// first value.
		int minVal = descriptor[1];
		int numBits = descriptor[2];
		int len = dimx * dimy;
		// Output is interleaved RGB, 3 bytes per pixel. data must hold offset + dimx * dimy
		// values.
		byte newdata[] = new byte[3 * len];
		// The byte branch needs both an 8-bit descriptor and byte[] tables from the parser.
		// Anything else is cast to short[] tables.
		if (numBits == 8 && paletteTags[RedPaletteColorLookupTableData].value instanceof byte[]) {
			byte[] redPalette = (byte[]) paletteTags[RedPaletteColorLookupTableData].value;
			byte[] greenPalette = (byte[]) paletteTags[GreenPaletteColorLookupTableData].value;
			byte[] bluePalette = (byte[]) paletteTags[BluePaletteColorLookupTableData].value;
			for (int i = offset, j = 0; i < offset + len; i++, j += 3) {
				int idx = data[i] & 0xFF;
				// Shift by the first mapped value and clamp to the table
				int newidx = idx - minVal;
				// Stored values are shifted by the first mapped value and clamped. With minVal
				// 100, a stored 90 maps to entry 0, and anything at or past 100 + numEntries maps
				// to the last entry.
				if (newidx < 0) {
					newidx = 0;
				}
				if (newidx >= numEntries) {
					newidx = numEntries - 1;
				}
				newdata[j] = redPalette[newidx];
				newdata[j + 1] = greenPalette[newidx];
				newdata[j + 2] = bluePalette[newidx];
			}
		} else {
			short[] redPalette = (short[]) paletteTags[RedPaletteColorLookupTableData].value;
			short[] greenPalette = (short[]) paletteTags[GreenPaletteColorLookupTableData].value;
			short[] bluePalette = (short[]) paletteTags[BluePaletteColorLookupTableData].value;
			for (int i = offset, j = 0; i < offset + len; i++, j += 3) {
				int idx = data[i] & 0xFFFF;
				// Shift by the first mapped value and clamp to the table
				int newidx = idx - minVal;
				if (newidx < 0) {
					newidx = 0;
				}
				if (newidx >= numEntries) {
					newidx = numEntries - 1;
				}
				// Only the high byte of each 16-bit entry is kept: 0xABCD becomes 0xAB.
				newdata[j] = (byte) ((redPalette[newidx] >> 8) & 0xFF);
				newdata[j + 1] = (byte) ((greenPalette[newidx] >> 8) & 0xFF);
				newdata[j + 2] = (byte) ((bluePalette[newidx] >> 8) & 0xFF);
			}
		}
		return buildRGBImage(dimx, dimy, newdata, 0, prop);
	}

	public static BufferedImage build8bitPaletteColorImage(InputStream imageStream, int dimx, int dimy, byte[] data,
			int offset, Hashtable prop) {
		// Try to check if there is a palette color lookup table
		int RedPaletteColorLookupTableDescriptor = 0;
		int GreenPaletteColorLookupTableDescriptor = 1;
		int BluePaletteColorLookupTableDescriptor = 2;
		int RedPaletteColorLookupTableData = 3;
		int GreenPaletteColorLookupTableData = 4;
		int BluePaletteColorLookupTableData = 5;
		// Index ordering is important.
		// Indices zero through five above need to match the index within
		// paletteTags.
		tagValue[] paletteTags = { new tagValue(0x0028, 0x1101), new tagValue(0x0028, 0x1102),
				new tagValue(0x0028, 0x1103), new tagValue(0x0028, 0x1201), new tagValue(0x0028, 0x1202),
				new tagValue(0x0028, 0x1203), };

		try {
			dp.clearFile();
			dp.setFile(imageStream);
			dp.fill(paletteTags);
		} catch (Exception ex) {
			throw new DMException(ex);
		} finally {
			dp.clearFile();
		} // end try/catch finally

		// If any are null, we can just return the original image- the original
		// data, even though it isn't an appropriate grayscale.
		if (paletteTags[RedPaletteColorLookupTableDescriptor].value == null
				|| paletteTags[GreenPaletteColorLookupTableDescriptor].value == null
				|| paletteTags[BluePaletteColorLookupTableDescriptor].value == null
				|| paletteTags[RedPaletteColorLookupTableData].value == null
				|| paletteTags[GreenPaletteColorLookupTableData].value == null
				|| paletteTags[BluePaletteColorLookupTableData].value == null) {
			return build8bitImage(dimx, dimy, data, offset, prop);
		}

		// If we reach this point, there is a color palette lookup table.
		Integer[] descriptor = (Integer[]) paletteTags[RedPaletteColorLookupTableDescriptor].value;
		// descriptor[0] number of entries in the palette
		// descriptor[1] first value in lut mapped
		// descriptor[2] number of bits for each entry
		int numEntries = descriptor[0];
		// A count of zero stands for 65536 entries.
		if (numEntries == 0) {
			numEntries = 0xFFFF + 1;
		}
		int minVal = descriptor[1];
		int numBits = descriptor[2];
		int len = dimx * dimy;
		byte newdata[] = new byte[3 * len];
		if (numBits == 8 && paletteTags[RedPaletteColorLookupTableData].value instanceof byte[]) {
			byte[] redPalette = (byte[]) paletteTags[RedPaletteColorLookupTableData].value;
			byte[] greenPalette = (byte[]) paletteTags[GreenPaletteColorLookupTableData].value;
			byte[] bluePalette = (byte[]) paletteTags[BluePaletteColorLookupTableData].value;
			for (int i = offset, j = 0; i < offset + len; i++, j += 3) {
				int idx = data[i] & 0xFF;
				// Shift by the first mapped value and clamp to the table
				int newidx = idx - minVal;
				if (newidx < 0) {
					newidx = 0;
				}
				if (newidx >= numEntries) {
					newidx = numEntries - 1;
				}
				newdata[j] = redPalette[newidx];
				newdata[j + 1] = greenPalette[newidx];
				newdata[j + 2] = bluePalette[newidx];
			}
		} else {
			short[] redPalette = (short[]) paletteTags[RedPaletteColorLookupTableData].value;
			short[] greenPalette = (short[]) paletteTags[GreenPaletteColorLookupTableData].value;
			short[] bluePalette = (short[]) paletteTags[BluePaletteColorLookupTableData].value;
			for (int i = offset, j = 0; i < offset + len; i++, j += 3) {
				int idx = data[i] & 0xFF;
				// Shift by the first mapped value and clamp to the table
				int newidx = idx - minVal;
				if (newidx < 0) {
					newidx = 0;
				}
				if (newidx >= numEntries) {
					newidx = numEntries - 1;
				}
				newdata[j] = (byte) ((redPalette[newidx] >> 8) & 0xFF);
				newdata[j + 1] = (byte) ((greenPalette[newidx] >> 8) & 0xFF);
				newdata[j + 2] = (byte) ((bluePalette[newidx] >> 8) & 0xFF);
			}
		}
		return buildRGBImage(dimx, dimy, newdata, 0, prop);
	}

	/**
	 * <P>
	 * Reads the frames of the file set in the given parser into a set of
	 * BufferedImages, one for each frame. The values of the given extra tags
	 * are added to the properties of each image.
	 * </P>
	 * 
	 * @param dp
	 *            the dicom parser to be used- must already be set
	 * @param dmtags
	 *            extra tags whose values are added to the image properties
	 * 
	 * @return An array of buffers with one for each frame.
	 */
	public static BufferedImage[] getImages(dicomParser dp, DMTag[] dmtags) {
		// dmtags may be null; then only the fixed tags are read.
		int extra = (dmtags != null) ? dmtags.length : 0;

		// Grab the tag values that we need.
		tagValue[] tget = new tagValue[tags.length + extra];
		for (int i = 0; i < tags.length; i++) {
			tget[i] = new tagValue(tags[i][0], tags[i][1]);
		} // end for i

		// Add the additional tags that are given.
		if (dmtags != null) {
			for (int i = 0; i < dmtags.length; i++) {
				tget[tags.length + i] = new tagValue(dmtags[i].getGroup(), dmtags[i].getElement());
			} // end for i
			// tget[tget.length - 1] is later taken as the pixel data item. The fixed list is
			// already ascending with (7FE0,0010) last. Sorting keeps that true only while no extra
			// tag sorts after it.
			Arrays.sort(tget);
		} // end for i

		// Read the tag values from the file.
		dp.fill(tget);

		// The raw values.
		String transferSyntax = (String) get(tget, 0x0002, 0x0010);
		String imgType = (String) get(tget, 0x0028, 0x0004);

		// A missing (0028,0004) is null, which the set never contains, so an empty array is
		// returned.
		if (!supportedImageTypes.contains(imgType)) {
			System.err.println("The Image type in tag (0028,0004) is: " + imgType
					+ ". Returning an empty array of Buffered images.");
			return new BufferedImage[0];
		} // end if

		// Rows, columns and pixel representation are required; a missing one throws here.
		int dimy = ((Integer) get(tget, 0x0028, 0x0010)).intValue();
		int dimx = ((Integer) get(tget, 0x0028, 0x0011)).intValue();
		int pixRep = ((Integer) get(tget, 0x0028, 0x0103)).intValue();

		// Number of frames is read as a string and parsed. Without the tag the image has one
		// frame.
		int frames = get(tget, 0x0028, 0x0008) != null ? Integer.parseInt((String) get(tget, 0x0028, 0x0008)) : 1;

		// Our property hashtable for referencing the extra tag values we've
		// included in the list.
		Hashtable prop = new Hashtable(1 + extra);
		// Add the patient's name to the properties.
		try {
			// The catch also covers a missing name, since trim on null throws.
			prop.put("16,16", PersonName.toFormattedString(((String) get(tget, 0x0010, 0x0010)).trim()));
		} catch (Exception e) {
			// A missing patient's name (0x0010,0x0010) is not fatal; just
			// write a message to the console.
			System.out.println("Patient Name (0x0010,0x0010) not found!");
		} // end try/catch

		// Add additional properties to the hashtable.
		for (int i = 0; i < extra; i++) {
			Object value = get(tget, dmtags[i].getGroup(), dmtags[i].getElement());
			if (value != null) {
				// Only an exact Object[] is wrapped as a sequence. Other arrays, such as String[],
				// are stored as they are.
				if (value.getClass() == Object[].class) {
					// Keys are decimal: (0028,0030) is stored as "40,48".
					prop.put(dmtags[i].getGroup() + "," + dmtags[i].getElement(),
							new DMSequence(new fileSequence((Object[]) value)));
				} else {
					prop.put(dmtags[i].getGroup() + "," + dmtags[i].getElement(), value);
				} // end if/else
			} // end if
		} // end for

		// The pixel data is expected to be the last tag item after sorting;
		// its file offset tells where the compressed data begins.

		BufferedImage[] imgs = null;
		int size = dimx * dimy;

		/*
		 * Compressed data: JPEG or RLE
		 */

		if (null != transferSyntax && (transferSyntax.indexOf(DMUtils.TS_JPEGBaseline) != -1
				|| transferSyntax.indexOf(DMUtils.TS_JPEGLossless) != -1
				|| transferSyntax.indexOf(DMUtils.TS_RLELossless) != -1)) {

			InputStream is = dp.getInputStream();

			// The compressed path maps the file, so it needs the parser's stream to be a
			// FileInputStream.
			if (is instanceof FileInputStream) {
				FileInputStream fis = (FileInputStream) is;

				// The byte order is taken from the pixel data item, not from the transfer syntax.
				return getCompressedImages(fis, tget[tget.length - 1].fileOffset, frames, dimx, dimy, imgType,
						((Integer) get(tget, 0x0028, 0x0100)).intValue(), tget[tget.length - 1].isLittleEndian(),
						transferSyntax, prop);

			} else {
				System.err.println("Could not find file input stream associated with"
						+ " dicom parser. Unable to get buffered images. Returning empty" + " frame(s).");

				// Blank frames keep the length of the result equal to Number of frames. Every
				// pixel is 0.
				imgs = new BufferedImage[frames];

				for (int i = 0; i < frames; i++) {
					byte[] tmpData = new byte[size];
					imgs[i] = build8bitImage(dimx, dimy, tmpData, 0, (Hashtable) prop.clone());
				} // end for i

				return imgs;
			} // end if/else
		}

		/*
		 * Uncompressed data
		 */
		imgs = new BufferedImage[frames];

		int bitsAllocated = ((Integer) get(tget, 0x0028, 0x0100)).intValue();

		// Current type of pixel data. If the file was opened
		// and the actual pixel representation is in short versus byte,
		// this will not equal adjustedVrep.
		int actualVrep = getVR(tget, 0x7fe0, 0x0010);

		// Representation of the data we'll need: OB (20290) for up to 8 bits
		// allocated, otherwise OW (20311).
		int adjustedVrep = (bitsAllocated <= 8) ? 20290 : 20311;

		// Grab the actual data.
		Object pixData = get(tget, 0x7fe0, 0x0010);

		/*
		 * Monochrome and palette color
		 */
		if (imgType.equals("MONOCHROME2") || imgType.equals("MONOCHROME1") || imgType.equals("PALETTE COLOR")) {
			if (adjustedVrep == 20311) {
				// Extract the short values from the bytes, or if it was
				// already a short, just recast it.
				short[] data = null;
				// If it was already read as short data
				if (adjustedVrep == actualVrep) {
					data = (short[]) pixData;
				} else {
					// Reached when the parser stored the pixels in the other width. The byte order
					// is the parser's guess.
					data = SimpleUtilities.bytesToShort((byte[]) pixData, dp.isGuessBigEndian());
				} // end if/else

				for (int i = 0; i < frames; i++) {
					// Copy into a new array.
					short[] tmpData = new short[size];

					// Frame i needs (i + 1) * size values. A 512x512 image with 2 frames needs
					// 524288. A short frame stays all zeros, and so does every later one.
					if (data.length < (i + 1) * size) {
						// The pixel data is shorter than the dimensions would
						// suggest, so the frame is left empty.
						System.err.println("Pixel data too short: " + data.length + " < " + ((i + 1) * size)
								+ ". Returning empty frame.");
					} else {
						System.arraycopy(data, i * size, tmpData, 0, size);
					} // end if/else

					// The frame number goes into the shared table before each clone, so each image
					// gets its own value.
					prop.put("0,1", new Integer(1 + i));
					if (imgType.equals("PALETTE COLOR")) {
						imgs[i] = build16bitPaletteColorImage(dp.getInputStream(), dimx, dimy, tmpData, 0, pixRep,
								(Hashtable) prop.clone());
					} else {
						imgs[i] = build16bitImage(dimx, dimy, tmpData, 0, pixRep, (Hashtable) prop.clone());
					} // end if/else
				} // end for i
			} else {
				// Extract the bytes
				byte[] data = null;
				// If it was already read as byte data
				if (adjustedVrep == actualVrep) {
					data = (byte[]) pixData;
				} else {
					data = SimpleUtilities.shortToByte((short[]) pixData, dp.isGuessBigEndian());
				} // end if/else

				for (int i = 0; i < frames; i++) {
					// We can assume this is 8-bit.
					prop.put("0,1", new Integer(1 + i));

					if (imgType.equals("PALETTE COLOR")) {
						imgs[i] = build8bitPaletteColorImage(dp.getInputStream(), dimx, dimy, data, i * size,
								(Hashtable) prop.clone());
					} else {
						// Each frame in an array of its own (as for RGB below): drawing an image
						// ignores the offset of its data buffer and would show the first frame.
						imgs[i] = build8bitImage(dimx, dimy, Arrays.copyOfRange(data, i * size, (i + 1) * size), 0,
								(Hashtable) prop.clone());
					}
				} // end for i
			} // end if
		} else if (imgType.equals("RGB")) {
			// 8-bit RGB
			if (adjustedVrep == 20290) {
				byte[] data = null;
				// If it was already read as byte data
				if (adjustedVrep == actualVrep) {
					data = (byte[]) pixData;
				} else {
					data = SimpleUtilities.shortToByte((short[]) pixData, dp.isGuessBigEndian());
				} // end if/else

				for (int i = 0; i < frames; i++) {
					// We can assume this is 8-bit.
					prop.put("0,1", new Integer(1 + i));
					// A missing Planar Configuration counts as interleaved; only the value 1
					// selects plane order.
					Object planeConfig = get(tget, 0x0028, 0x0006);
					if (planeConfig != null && ((Number) planeConfig).intValue() == 1) {
						// Color-by-plane: all red, then all green, then all blue.
						imgs[i] = buildPlanarRGBImage(dimx, dimy, data, i * size * 3, (Hashtable) prop.clone());
					} else {
						// An interleaved frame spans size * 3 bytes. For 256x256 that is 196608
						// bytes, starting at i * 196608.
						imgs[i] = buildRGBImage(dimx, dimy, Arrays.copyOfRange(data, i * size * 3, (i + 1) * size * 3), 0,
								(Hashtable) prop.clone());
					}
				} // end for i
			} // end if
		} // end if/else if/else if/else

		// For RGB with more than 8 bits allocated, no branch fills imgs, so every entry stays
		// null.
		return imgs;
	}

	/**
	 * <P>
	 * Creates a buffered image type from RGB data stored plane by plane (all
	 * red samples, then all green, then all blue). Sets its properties if any
	 * are given.
	 * </P>
	 * 
	 * @param dimx
	 *            the x dimension
	 * @param dimy
	 *            the y dimension
	 * @param data
	 *            the image data residing in a single compress frame
	 * @param offset
	 *            the starting point for the displayed data
	 * @param properties
	 *            the hashtable of properties
	 * 
	 * @return a buffered image with the data read in
	 */
	public static BufferedImage buildPlanarRGBImage(int dimx, int dimy, byte[] data, int offset, Hashtable properties) {
		// The planes are read relative to offset. With 4 pixels and offset 0, red is at 0-3, green
		// at 4-7 and blue at 8-11. The output is R0 G0 B0 R1 G1 B1 and so on.
		int len = dimx * dimy;
		byte newdata[] = new byte[3 * len];
		int len2 = 2 * len;
		// The max is just higher than the last index of the red plane.
		int maxlen = len + offset;
		// i indexes newdata
		for (int i = 0, idx = offset; idx < maxlen; idx++) {
			newdata[i] = data[idx];
			newdata[i + 1] = data[len + idx];
			newdata[i + 2] = data[len2 + idx];
			i += 3;
		}
		return buildRGBImage(dimx, dimy, newdata, 0, properties);
	}

	/**
	 * <P>
	 * Creates a buffered image type from an RGB triplet byte stream aligned in
	 * the configuration of RGB, RGB, RGB.... RGB. Sets its properties if
	 * any are given.
	 * </P>
	 * 
	 * @param dimx
	 *            the x dimension
	 * @param dimy
	 *            the y dimension
	 * @param data
	 *            the image data residing in a single compress frame
	 * @param offset
	 *            the starting point for the displayed data
	 * @param properties
	 *            the hashtable of properties
	 * 
	 * @return a buffered image with the data read in
	 */
	public static BufferedImage buildRGBImage(int dimx, int dimy, byte[] data, int offset, Hashtable properties) {
		// data must hold offset + 3 * dimx * dimy bytes. Pixel stride 3 and line stride dimx * 3
		// match RGB, RGB order.
		DataBufferByte dbs = new DataBufferByte(data, dimx * dimy * 3, offset);
		// Three bands for RGB data.
		int bandOffsets[] = new int[] { 0, 1, 2 };
		WritableRaster wr = Raster.createInterleavedRaster(dbs, dimx, dimy, dimx * 3, 3, bandOffsets, null);

		// Not a paletted image. Assume true color.
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		// Eight bits per sample.
		int bits[] = new int[] { 8, 8, 8 };
		// Opaque, no alpha, byte samples.
		ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		// A null table throws here and is ignored. BufferedImage accepts null properties, so the
		// image is still built.
		try {
			// Store the property keys in the table as well.
			properties.put("PROPERTY_HASH", properties.keys());
		} catch (Exception ex) {
		} // end try/catch

		BufferedImage img = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);

		return img;
	}

	/**
	 * <p>
	 * Build a 16-bit grayscale image for the dicom image.
	 * </p>
	 */
	public static BufferedImage build16bitImage(int dimx, int dimy, short[] data, int offset, Hashtable properties) {
		// Pixel representation 0 (unsigned) by default.
		return build16bitImage(dimx, dimy, data, offset, 0, properties);
	}

	/**
	 * <p>
	 * Build a 16-bit grayscale image for the dicom image.
	 * </p>
	 */
	public static BufferedImage build16bitImage(int dimx, int dimy, short[] data, int offset, int pixRep,
			Hashtable properties) {
		// Samples are read as unsigned: a stored short of -1 shows as 65535.
		DataBuffer dbs = new DataBufferUShort(data, dimx * dimy, offset);
		int bandOffsets[] = new int[] { 0 };
		WritableRaster wr = Raster.createInterleavedRaster(dbs, dimx, dimy, dimx, 1, bandOffsets, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		// Sixteen bits per sample.
		int bits[] = new int[] { 16 };

		// Opaque, no alpha, unsigned short samples.
		ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_USHORT);

		try {
			// Store the property keys in the table as well.
			properties.put("PROPERTY_HASH", properties.keys());
		} catch (Exception ex) {
		} // end try/catch

		BufferedImage img = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);

		return img;
	}

	/**
	 * <P>
	 * Build a 8-bit grayscale image for the dicom image.
	 * </P>
	 */
	public static BufferedImage build8bitImage(int dimx, int dimy, byte[] data, int offset, Hashtable properties) {
		DataBufferByte dbs = new DataBufferByte(data, dimx * dimy, offset);
		int bandOffsets[] = new int[] { 0 };
		WritableRaster wr = Raster.createInterleavedRaster(dbs, dimx, dimy, dimx, 1, bandOffsets, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		// Eight bits per sample.
		int bits[] = new int[] { 8 };

		// Opaque, no alpha, byte samples.
		ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		try {
			// Store the property keys in the table as well.
			properties.put("PROPERTY_HASH", properties.keys());
		} catch (Exception ex) {
		} // end try/catch

		BufferedImage img = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);

		return img;
	}

	// Converts interleaved YCbCr data to an RGB image.
	public static BufferedImage build8bitYBRFullImage(int dimx, int dimy, byte[] yuvdata, int offset,
			Hashtable properties) {
		// yuvdata must hold offset + 3 * dimx * dimy bytes, in Y, Cb, Cr order per pixel.
		int len = dimx * dimy;
		byte rgbdata[] = new byte[3 * len];
		// The max is just higher than the last value of the frame.
		int maxlen = 3 * len + offset;
		for (int idx = offset; idx < maxlen; idx += 3) {

			// Get the values for the colors
			int yVal = yuvdata[idx] & 0xFF;
			int cbVal = yuvdata[idx + 1] & 0xFF;
			int crVal = yuvdata[idx + 2] & 0xFF;

			// [R] [1.164 0.0 1.596] [Y - 16]
			// [G] = [1.164 -.391 -.813] [CB - 128]
			// [B] [1.164 2.018 .000] [CR- 128]

			double yVal16 = 1.164 * (yVal - 16);

			// Y 16 with Cb and Cr 128 gives black. Y 235 gives 1.164 * 219 = 254.9 on every
			// channel, stored as 254.
			int cbVal128 = cbVal - 128;
			int crVal128 = crVal - 128;

			double b = yVal16 + (2.018 * cbVal128);
			double g = yVal16 - (0.813 * crVal128) - (0.391 * cbVal128);
			double r = yVal16 + (1.596 * crVal128);

			// Truncate the colors to the be between 0 and 255, inclusive.
			double bval = (b < 0.0) ? 0.0 : (b > 255.0) ? 255.0 : b;
			double gval = (g < 0.0) ? 0.0 : (g > 255.0) ? 255.0 : g;
			double rval = (r < 0.0) ? 0.0 : (r > 255.0) ? 255.0 : r;

			// The clamp runs before the cast, so no channel wraps. Values above 127 become
			// negative bytes, which the byte color model reads back as unsigned.
			rgbdata[idx - offset] = (byte) (int) rval;
			rgbdata[idx - offset + 1] = (byte) (int) gval;
			rgbdata[idx - offset + 2] = (byte) (int) bval;
		} // end for

		return buildRGBImage(dimx, dimy, rgbdata, 0, properties);
	}

	/**
	 * <P>
	 * Build a 32-bit grayscale image for the dicom image.
	 * </P>
	 */
	public static BufferedImage build32bitImage(int dimx, int dimy, int[] data, int offset, Hashtable properties) {
		DataBufferInt dbs = new DataBufferInt(data, dimx * dimy, offset);
		int bandOffsets[] = new int[] { 0 };
		WritableRaster wr = Raster.createInterleavedRaster(dbs, dimx, dimy, dimx, 1, bandOffsets, null);

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		// Thirty-two bits per sample.
		int bits[] = new int[] { 32 };

		ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_INT);

		try {
			// Store the property keys in the table as well.
			properties.put("PROPERTY_HASH", properties.keys());
		} catch (Exception ex) {
		} // end try/catch

		BufferedImage img = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), properties);

		return img;
	}

	/**
	 * <P>
	 * Main method- takes a list of dicom files, loads each one and displays
	 * its frames.
	 * </P>
	 * 
	 * @param args
	 *            The dicom files to be loaded.
	 */
	public static void main(String[] args) {

		// Nothing to do without files
		if (args.length == 0)
			return;

		// The args are our file names
		String[] fileNames = args;

		// Create a new dicom parser
		dicomParser dp = new dicomParser();

		BufferedImage[] imgs = null;

		// For each file
		for (int i = 0; i < fileNames.length; i++) {
			// This parser is local, so the static dp is not involved. It is cleared once the
			// frames are read and before they are displayed.
			try {
				// Open our file
				dp.setFile(fileNames[i]);

				// Read the frames
				imgs = dicomImageGen.getImages(dp, null);

				// Clear our file before reading the next one.
				dp.clearFile();

				// Display the frames
				jport.display(imgs);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} // end try/catch
		} // end for i
	} // end main
}
