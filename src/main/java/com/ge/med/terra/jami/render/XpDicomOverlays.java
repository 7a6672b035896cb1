/*
 * Builds a per-pixel mask that marks where the image's DICOM overlay bit planes are set, and can
 * merge that mask into a color overlay. The constructor probes each overlay group, keeps the ones
 * with nonzero rows and columns, and records the image size from the slice. combineOverlays
 * unpacks each kept overlay's bits into a width-by-height byte mask. getColorOverlay either caches
 * a plain one-color overlay built from that mask, or appends a color to a caller's overlay and
 * stamps the mask into a copy of it.
 */
package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility Class to create a list of active DicomOverlays.
 *
 */
public class XpDicomOverlays {
	/**
	 * Sixteen even groups from 0x6000 to 0x601e, used by the one-argument constructor and factory.
	 */
	public static final int[] dicomOverlayGroups = {
		0x6000,
		0x6002,
		0x6004,
		0x6006,
		0x6008,
		0x600a,
		0x600c,
		0x600e,
		0x6010,
		0x6012,
		0x6014,
		0x6016,
		0x6018,
		0x601a,
		0x601c,
		0x601e };

	public static final byte TRANSPARENT_VAL = -1;	// ALL ONES
	
	/**
	 * Copied from the slice in the constructor; width is also the row stride of every mask built
	 * below.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private XpDicomOverlay[] overlays = null;
	/**
	 * Cached result of getColorOverlay(null); each call with a non-null argument replaces it.
	 */
	private XpColorOverlay colorOverlay = null;
	
	public XpDicomOverlays(XpMedicalImage img) {
		this(img, dicomOverlayGroups);
	}
	
	/**
	 * Overlays whose rows or columns read as zero are dropped. If none remain, overlays stays
	 * null, and combineOverlays(null) returns a fully transparent mask.
	 */
	public XpDicomOverlays(XpMedicalImage img, int[] groups) {
		List<XpDicomOverlay> overlaylist = new ArrayList<XpDicomOverlay>();
		for(int group : groups) {
			// Each group is probed, and overlays with zero rows or columns are dropped.
			XpDicomOverlay ov = new XpDicomOverlay(img, group);
			if(ov.getRows() != 0 && ov.getCols() != 0) {
				overlaylist.add(ov);
			}
		}
		
		int ovcount = overlaylist.size();
		if(ovcount > 0) {
			overlays = new XpDicomOverlay[ovcount];
			for(int i = 0; i < ovcount; i++) {
				overlays[i] = overlaylist.get(i);
			}
		}

		imageWidth = img.getSlice().width;
		imageHeight = img.getSlice().height;
	}
	
	public static XpDicomOverlays createDicomOverlays(XpMedicalImage img) {
		return createDicomOverlays(img, dicomOverlayGroups);
	}
	
	/**
	 * Returns null when no group passes the probe; otherwise the constructor probes the same
	 * groups again to pick the overlays.
	 */
	public static XpDicomOverlays createDicomOverlays(XpMedicalImage img, int[] groups) {
		for(int group : groups) {
			// element 0x0010 of an overlay group holds the overlay rows
			XpDicomElement dcm = new XpDicomElement(group, 16);
			// Both tests must hold, and the first group that passes is enough.
			if(img.getValue(dcm) == 0 && dcm.value instanceof Number) {
				return new XpDicomOverlays(img, groups);
			}
		}
		return null;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}
	
	/* indexes holds the indexes into the XpDicomOverlay[] that are valid.
	 * If indexes is null then  all entries are valid.
	 */
	public byte[] combineOverlays(int[] indexes) {
		// A null array selects every kept overlay, or none when overlays is null.
		int[] selectedIndexes = indexes;
		if(selectedIndexes == null) {
			selectedIndexes = new int[overlays == null ? 0 : overlays.length];
			for(int i = 0; i < selectedIndexes.length; i++) {
				selectedIndexes[i] = i;
			}
		}
		
		byte[] combinedOverlayMask = new byte[imageWidth*imageHeight];
		byte bval = 0;
		
		// Start with every pixel transparent; overlay pixels are set to 0 below.
		Arrays.fill(combinedOverlayMask, TRANSPARENT_VAL);
		
		// build the combined overlay mask
		short sval;
		int minRow, minCol, maxRow, maxCol, row, col;
		int packedBitsSize = 16; // 16bits per short
		int i, j;
		
		for(int idx: selectedIndexes) {
			// Out-of-range indexes are skipped, and a repeated index only sets the same pixels
			// again.
			if(idx < 0 || idx >= overlays.length) {
				continue;
			}
			
			XpDicomOverlay ov = overlays[idx];
			if(ov.getOverlayData() == null) {
				continue;
			}
				
			// The origin is 1-based and becomes 0-based here; the end row and column are clipped
			// to the image.
			minRow = ov.getOriginRow() - 1;
			minCol = ov.getOriginCol() - 1;
			maxRow = minRow + ov.getRows();
			maxRow = (maxRow > imageHeight) ? imageHeight: maxRow;
			maxCol = minCol + ov.getCols();
			maxCol = (maxCol > imageWidth) ? imageWidth: maxCol;
			
			Object overlayData = ov.getOverlayData();
			
			if(overlayData instanceof byte[] ) {
				byte[] byteOverlay = (byte[])overlayData;
				
				for(i = 0; i < byteOverlay.length; i++) {
					// Each byte holds eight overlay bits; it is masked so the sign is not
					// extended into bits 8-15.
					sval = (short)(byteOverlay[i] & 0xFF);
					
					if(sval == 0) continue;						// skip
					
					for(j = 0; j < 8; j++) {
						bval = (byte)((sval>>j) & 1);
						if(bval != 0) {
							// calc row and col.
							row = (i*8+j)/ov.getCols() + minRow;
							col = (i*8+j)%ov.getCols() + minCol;
							
							// Drops bits that fall outside the image, whether above or left of it
							// or past the clipped end.
							if(row <= -1 || row >= maxRow) continue;
							if(col <= -1 || col >= maxCol) continue;
							
							combinedOverlayMask[row*imageWidth + col] = 0;
						}
					}
				}				
			
			}
			else {
				short[] shortOverlay = (short[])overlayData;
				
				// Bit j is read with shift and mask, so a negative short still yields its own
				// bits; with 10 columns, short 1 bit 4 is bit 20, giving row 2 and column 0 before
				// the origin offset.
				for(i = 0; i < shortOverlay.length; i++) {
					sval = shortOverlay[i];
					
					if(sval == 0) continue;						// skip
					
					for(j = 0; j < packedBitsSize; j++) {
						bval = (byte)((sval>>j) & 1);
						if(bval != 0) {
							// calc row and col.
							row = (i*packedBitsSize+j)/ov.getCols() + minRow;
							col = (i*packedBitsSize+j)%ov.getCols() + minCol;
							
							if(row <= -1 || row >= maxRow) continue;
							if(col <= -1 || col >= maxCol) continue;
							
							combinedOverlayMask[row*imageWidth + col] = 0;
						}
					}
				}
			
			}
		}
		
		return combinedOverlayMask;
	}
	
	public XpDicomOverlay[] getOverlays() {
		return overlays;
	}
	
	public XpColorOverlay getColorOverlay(XpColorOverlay co) {
		
		// With no argument, the mask is 0 on overlay pixels and TRANSPARENT_VAL elsewhere, paired
		// with a one-entry color map; it is built once and then reused.
		if(null == co) {
			
			if(null == colorOverlay) {
				byte[] overlayMask = combineOverlays(null);
				int[] colorMap = { 0xFFFFFFFF };
			
				colorOverlay = new XpColorOverlay(overlayMask, colorMap,
				                   imageWidth, imageHeight);
			}
		
		} else {
			
			int[] colorMap = co.getColorMap();
			
			// Append one more color to the color map for the dicom overlay pixels
			int[] combinedColorMap = new int[colorMap.length + 1];
			System.arraycopy(colorMap, 0, combinedColorMap, 0, colorMap.length);
			combinedColorMap[colorMap.length] = 0xFFFFFFFF;
			
			byte[] dicomOverlayMask = combineOverlays(null);
			
			Object colorOverlayMask = co.getOverlay();
			if(colorOverlayMask instanceof byte[]) {
				byte[] colorMask = (byte[])colorOverlayMask;
				// A length mismatch is only logged, and the merge still goes on.
				if(colorMask.length != dicomOverlayMask.length) {
					XpLog.severe("Color Overlay (length="+colorMask.length+") does not match Dicom Overlay(length=" + dicomOverlayMask.length +"). Image dimensions=("+imageWidth+","+imageHeight+")");
				}
				// Overlay pixels get one more than the largest existing mask value; for example, a
				// largest value of 3 gives overlay pixels the value 4.
				byte maxval = colorMask[0];
				for(int i = 1; i < colorMask.length; i++) {
					if(maxval < colorMask[i]) {
						maxval = colorMask[i];
					}
				}
				maxval++;
				if(maxval < 255) {	// keep in byte array format
					
					// The merge writes into a copy, so the caller's mask is left unchanged.
					byte[] combinedMask = Arrays.copyOf(colorMask, colorMask.length);
					
					for(int i = 0; i < dicomOverlayMask.length; i++) {
						if(dicomOverlayMask[i] != TRANSPARENT_VAL) {
							combinedMask[i] = maxval;
						}
					}
					colorOverlay = new XpColorOverlay(combinedMask, combinedColorMap, imageWidth, imageHeight);
					
				} else {	// shortify overlay
					
					// This branch widens the byte values into a short array before stamping the
					// overlay pixels.
					short[] combinedMask = new short[colorMask.length];
					System.arraycopy(colorMask, 0, combinedMask, 0, colorMask.length);
					
					for(int i = 0; i < dicomOverlayMask.length; i++) {
						if(dicomOverlayMask[i] != TRANSPARENT_VAL) {
							combinedMask[i] = (short)maxval;
						}
					}
					colorOverlay = new XpColorOverlay(combinedMask, combinedColorMap, imageWidth, imageHeight);
				}
			} else {
				// Same merge as the byte case, using short values throughout.
				short[] colorMask = (short[])colorOverlayMask;
				short[] combinedMask = new short[colorMask.length];
				
				if(colorMask.length != dicomOverlayMask.length) {
					XpLog.severe("Color Overlay (length="+colorMask.length+") does not match Dicom Overlay(length=" + dicomOverlayMask.length +"). Image dimensions=("+imageWidth+","+imageHeight+")");
				}
				short maxval = colorMask[0];
				for(int i = 1; i < colorMask.length; i++) {
					if(maxval < colorMask[i]) {
						maxval = colorMask[i];
					}
				}
				maxval++;
				System.arraycopy(colorMask, 0, combinedMask, 0, colorMask.length);
				for(int i = 0; i < dicomOverlayMask.length; i++) {
					if(dicomOverlayMask[i] != TRANSPARENT_VAL) {
						combinedMask[i] = maxval;
					}
				}
				colorOverlay = new XpColorOverlay(combinedMask, combinedColorMap, imageWidth, imageHeight);
			}
			
		}
	
		return colorOverlay;
	}	
}
