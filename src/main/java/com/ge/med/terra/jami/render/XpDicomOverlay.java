package com.ge.med.terra.jami.render;

import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;

/**
 * The XpDicomOverlay is a representation of Dicom Overlay data.
 * It is constructed from existing Dicom data.
 *
 */
public class XpDicomOverlay {
	
	// Overlay Type: G=Graphics or R=ROI
	public enum DicomOverlayType {
		GRAPHICS, ROI
	}
	
	private int rows = 0;
	private int cols = 0;
	private int originRow = Integer.MIN_VALUE;
	private int originCol = Integer.MIN_VALUE;
	private DicomOverlayType type = null;
	private String description = null;
	private String subtype = null;
	private String label = null;
	private int roiArea = Integer.MIN_VALUE;
	private double roiMean = -2147483648.0D;
	private double roiStd = -2147483648.0D;
	private short[] overlayShortData = null;
	private byte[] overlayByteData = null;
	
	/**
	 * Creates an overlay object from a Dicom object.  
	 * @param img the Dicom image from which to construct the overlay object.
	 * @param group the Dicom group from which to construct the overlay object.
	 */
	public XpDicomOverlay(XpMedicalImage img, int group) {
		// Elements within the overlay group: 0010 rows, 0011 columns, 0050 origin, 0040 type, 3000
		// data.
		Object rowval = getVal(img, group, 0x0010);
		if (null != rowval) {
			if (rowval instanceof Number) {
				rows = ((Number)rowval).intValue();
			} else {
				try {
					rows = Integer.parseInt(rowval.toString());
				} catch (NumberFormatException e) {
					// A rows or columns value that doesn't parse as an integer makes the
					// constructor fail instead of defaulting to zero.
					throw new RuntimeException("XpDicomOverlay: Cannot parse string "+rowval+" to integer.", e);
				}
			}
		}
		
		Object colval = getVal(img, group, 0x0011);
		if (null != colval) {
			if (colval instanceof Number) {
				cols = ((Number)colval).intValue();
			} else {
				try {
					cols = Integer.parseInt(colval.toString());
				} catch (NumberFormatException e) {
					throw new RuntimeException("XpDicomOverlay: Cannot parse string "+colval+" to integer.", e);
				}
			}
		}
		
		Object originval = getVal(img, group, 0x0050);
		// The origin is taken only when it arrives as a Number array holding row first and then
		// column; otherwise both stay at Integer.MIN_VALUE.
		if (originval instanceof Number[]) {
			Number[] originStr = (Number[]) originval;
			originRow = originStr[0].intValue();
			originCol = originStr[1].intValue();
		}
		
		Object typeval = getVal(img, group, 0x0040);
		if (typeval != null) {
			if ("G".equals(typeval)) {
				type = DicomOverlayType.GRAPHICS;
			} else if ("R".equals(typeval)) {
				type = DicomOverlayType.ROI;
			}
		}
		
		Object descval = getVal(img, group, 0x0022);
		if (descval != null){
			// Assumes the value is a String; any other type throws ClassCastException.
			description = (String)descval;
		}
		
		Object subtypeval = getVal(img, group, 0x0045);
		if (subtypeval != null) {
			subtype = (String)subtypeval;
		}
		
		Object labelval = getVal(img, group, 0x1500);
		if (labelval != null) {
			label = (String)labelval;
		}
		
		Object areaval = getVal(img, group, 0x1301);
		if (areaval instanceof Number) {
			roiArea = ((Number)areaval).intValue();
		}
		
		Object meanval = getVal(img, group, 0x1302);
		if (meanval instanceof Number) {
			roiMean = ((Number)meanval).doubleValue();
		}
		
		Object stdval = getVal(img, group, 0x1303);
		if (stdval instanceof Number) {
			roiStd = ((Number)stdval).doubleValue();
		}
		
		// Explicit overlay data takes priority; only when there is none is the overlay pulled from
		// a bit plane of the pixel data.
		Object dataval = getVal(img, group, 0x3000);
		if (dataval instanceof byte[]) {
			overlayByteData = (byte[])dataval;
		} else {
			if (dataval instanceof short[]) {
			overlayShortData = (short[])dataval;
			} else {
				// data not supplied directly, extract from pixel data bits
				Object bitPositionVal = getVal(img, group, 0x0102);
				if (bitPositionVal instanceof Number) {
					int bitPosition = ((Number)bitPositionVal).intValue();	

					// Pull required resources from containing image object
					int bitsAllocated = 0;
					Object bitsAllocatedVal = getVal(img, group, 0x0100);
					if (bitsAllocatedVal instanceof Number) {
						bitsAllocated = ((Number)bitsAllocatedVal).intValue();	
					}
					
					// Set non-zero Pixel Representation for signed values
					int pixelRepresentation = 0;
					// Pixel Representation is read from the image group 0028, not from the overlay
					// group, because it selects the signed or unsigned buffer type.
					Object pixelRepresentationVal = getVal(img, 0x0028, 0x0103);
					if (pixelRepresentationVal instanceof Number) {
						pixelRepresentation = ((Number)pixelRepresentationVal).intValue();
					}
					
					// Sampling block size is altered by Bits Allocated
					if (bitsAllocated > 8) {
						short[] sdata = null;
						if (pixelRepresentation == 0) {
							// The cast fails unless the image's buffer type matches the pixel
							// representation.
							DataBufferUShort dataBuf = ((DataBufferUShort)img.getPixelData().getData().getDataBuffer());
							sdata = dataBuf.getData();
						} else {
			                DataBufferShort dataBuf = ((DataBufferShort)img.getPixelData().getData().getDataBuffer());
			                sdata = dataBuf.getData();						
						}
					    // Bit position within 16-bit block arrays  
						int bitsPerVal = 16;                                             
						// Sixteen pixels are packed into one short, with pixel j going to bit j,
						// e.g. 512x512 pixels give 16384 shorts. The integer division happens
						// before Math.round, and the inner loop reads in blocks of 16; a final
						// partial block leaves its missing bits at zero.
						overlayShortData = new short[Math.round((sdata.length + bitsPerVal - 1) / bitsPerVal)];
						for (int i=0; i < sdata.length; i+=bitsPerVal) {
						    short val = 0; 
						    for (int j=0; j < bitsPerVal && i+j < sdata.length; j++) {
							    // Takes the overlay bit at bitPosition from each stored pixel.
							    byte bval = (byte) ((sdata[i+j] >> bitPosition) & 0x01);
							    if (bval != 0)  {
			    			        val |= 1 << j;
							    }
						    }
						    overlayShortData[i/bitsPerVal] = val;
						}
					} else {
						DataBufferByte dataBuf = ((DataBufferByte)img.getPixelData().getData().getDataBuffer());
						byte[] bdata = dataBuf.getData();
					    // Bit position within 8-bit data 
						int bitsPerVal = 8;                    			
						// Eight pixels go into each byte; a final partial block leaves its missing bits at zero.
						overlayByteData = new byte[Math.round((bdata.length + bitsPerVal - 1) / bitsPerVal)];
						for (int i=0; i < bdata.length; i+=bitsPerVal) {
						    byte val = 0; 
						    for (int j=0; j < bitsPerVal && i+j < bdata.length; j++) {
							    byte bval = (byte) ((bdata[i+j] >> bitPosition) & 0x01);
							    if (bval != 0)  {
			    			        val |= 1 << j;
							    }
						    }
				            overlayByteData[i/bitsPerVal] = val;					
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Reads the value of a Dicom element from the image.  
	 * @param img the Dicom image to read from.
	 * @param group the Dicom group of the element.
	 * @param element the Dicom element number.
	 * @return the element value, or null if not present.
	 */
	private Object getVal(XpMedicalImage img, int group, int element) {
		XpDicomElement tag = new XpDicomElement(group, element);
		img.getValue(tag);
		return tag.value;
	}
	
	/**
	 * Returns the number of rows in the overlay bitmap.
	 * @return The number of rows in the overlay bitmap.
	 */
	public int getRows(){
		return rows;	
	}
	
	/**
	 * Returns the number of columns in the overlay bitmap.
	 * @return The number of columns in the overlay bitmap.
	 */	
	public int getCols(){
		return cols;		
	}

	/**
	 * Returns the y-axis coordinate of the top left corner of the overlay bitmap,
	 * where the top left corner of the image is 1,1.
	 * @return The y-axis coordinate of the top left corner of the overlay bitmap,
	 * where the top left corner of the image is 1,1.
	 */	
	public int getOriginRow(){
		return originRow;
	}
	
	/**
	 * Returns the x-axis coordinate of the top left corner of the overlay bitmap,
	 * where the top left corner of the image is 1,1.
	 * @return The x-axis coordinate of the top left corner of the overlay bitmap,
	 * where the top left corner of the image is 1,1.
	 */	
	public int getOriginCol(){
		return originCol;
	}
	
	/**
	 * Returns the type of this overlay, or null if the type of this overlay is unknown.  
	 * @return The type of this overlay, or null if the type of this overlay is unknown.
	 */
	public DicomOverlayType getType(){
		return type; 
	}
	
	/**
	 * Returns the bitmap data stored in this XpDicomOverlay object.  The type of this data
	 * will be either short[] or byte[], or null if no data exists.
	 * @return The bitmap data stored in this XpDicomOverlay object.  The type of this data
	 * will be either short[] or byte[], or null if no data exists.
	 */
	public Object getOverlayData(){
		// Short data takes priority when both are set.
		if(overlayShortData != null)
			return overlayShortData;
		return overlayByteData; 
	}
	
	/**
	 * Returns a descriptive label for this overlay, or null if no description exists.
	 * @return A descriptive label for this overlay, or null if no description exists.
	 */
	public String getDescription(){
		return description; 
	}
	
	/**
	 * Returns the subtype of this overlay, or null if the subtype of this overlay is unknown.
	 * @return The subtype of this overlay, or null if the subtype of this overlay is unknown.
	 */
	public String getSubtype(){
		return subtype;
	}
	
	/**
	 * Returns the label of this overlay, or null if the label of this overlay is unknown.
	 * @return The label of this overlay, or null if the label of this overlay is unknown.
	 */	
	public String getLabel(){
		return label;
	}
	
	/**
	 * Returns the area of the ROI represented by this overlay, if this overlay represents
	 * an ROI and this data exists, or Integer.MIN_VALUE otherwise.
	 * @return The area of the ROI represented by this overlay, if this overlay represents
	 * an ROI and this data exists, or Integer.MIN_VALUE otherwise.
	 */
	public int getRoiArea(){
		return roiArea;
	}
	
	/**
	 * Returns the mean value of the data within this overlay bitmap, if this overlay represents
	 * an ROI and this data exists, or -2147483648.0D otherwise.
	 * @return The mean value of the data within this overlay bitmap, if this overlay represents
	 * an ROI and this data exists, or -2147483648.0D otherwise.
	 */
	public double getRoiMean(){
		return roiMean;
	}
	
	/**
	 * Returns the standard deviation of the data within this overlay bitmap, if this overlay represents
	 * an ROI and this data exists, or -2147483648.0D otherwise.
	 * @return The standard deviation of the data within this overlay bitmap, if this overlay represents
	 * an ROI and this data exists, or -2147483648.0D otherwise.
	 */	
	public double getRoiStd(){
		return roiStd;
	}
	
	public void print(){
		System.out.print("===XpDicomOverlay Object===");
		System.out.print(" Rows="+rows+" Cols="+cols+" Origin=("+originRow+","+originCol+")");
		int myLength = 0;
		if(overlayShortData != null)
			myLength = overlayShortData.length;
		else if(overlayByteData != null)
			myLength = overlayByteData.length;
		System.out.println(" Type="+(type != null ? type : "Unknown")+" DataLength="+myLength);
	}
}
