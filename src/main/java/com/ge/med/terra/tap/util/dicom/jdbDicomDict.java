/*
 * Maps each DICOM tag, packed into one int by key, to its value representation, so that a reader
 * of implicit-VR data can learn how to decode an element. The constructor loads every row of BASE
 * through addTag, and addTag can add or replace entries later. getVR looks up the packed tag. For
 * a tag not stored, it falls back to UL for group-length elements and LO for private-creator
 * elements, and returns 0 otherwise. Both methods lock the instance, so entries added at run time
 * are seen by lookups on other threads.
 */
package com.ge.med.terra.tap.util.dicom;

import java.util.HashMap;
import java.util.Map;

/**
 * DICOM data dictionary used to find the VR of elements in implicit VR files. It holds the
 * elements the viewer reads; more can be added at run time with addTag.
 */
public class jdbDicomDict {

  /** One dictionary entry. */
  private static class Entry {
    /**
     * The VR packed as two characters by tagValue.vrCode, e.g. 0x5553 for US. It is 0 for rows
     * whose VR column is empty, such as the item and delimiter tags.
     */
    final int vr;

    Entry(int vr) {
      this.vr = vr;
    }
  }

  /**
   * Keyed by key(group, element). A HashMap is not safe for concurrent use on its own, so every
   * access goes through the synchronized addTag and getVR.
   */
  private final Map<Integer, Entry> entries = new HashMap<Integer, Entry>();

  /**
   * Rows of group, element, VR and description, in the column order the constructor relies on when
   * it casts each cell. The FFFE rows have an empty VR, so they store 0, the same code getVR
   * returns for an unknown tag. If two rows shared a tag, the later row would win, since addTag
   * replaces.
   */
  private static final Object[][] BASE = {
    {0x0002, 0x0000, "UL", "File Meta Information Group Length"},
    {0x0002, 0x0001, "OB", "File Meta Information Version"},
    {0x0002, 0x0002, "UI", "Media Storage SOP Class UID"},
    {0x0002, 0x0003, "UI", "Media Storage SOP Instance UID"},
    {0x0002, 0x0010, "UI", "Transfer Syntax UID"},
    {0x0002, 0x0012, "UI", "Implementation Class UID"},
    {0x0002, 0x0013, "SH", "Implementation Version Name"},
    {0x0002, 0x0016, "AE", "Source Application Entity Title"},
    {0x0004, 0x1130, "CS", "File-set ID"},
    {0x0004, 0x1200, "UL", "Offset of the First Directory Record of the Root Directory Entity"},
    {0x0004, 0x1202, "UL", "Offset of the Last Directory Record of the Root Directory Entity"},
    {0x0004, 0x1212, "US", "File-set Consistency Flag"},
    {0x0004, 0x1220, "SQ", "Directory Record Sequence"},
    {0x0004, 0x1400, "UL", "Offset of the Next Directory Record"},
    {0x0004, 0x1410, "US", "Record In-use Flag"},
    {0x0004, 0x1420, "UL", "Offset of Referenced Lower-Level Directory Entity"},
    {0x0004, 0x1430, "CS", "Directory Record Type"},
    {0x0004, 0x1500, "CS", "Referenced File ID"},
    {0x0004, 0x1510, "UI", "Referenced SOP Class UID in File"},
    {0x0004, 0x1511, "UI", "Referenced SOP Instance UID in File"},
    {0x0004, 0x1512, "UI", "Referenced Transfer Syntax UID in File"},
    {0x0008, 0x0005, "CS", "Specific Character Set"},
    {0x0008, 0x0008, "CS", "Image Type"},
    {0x0008, 0x0012, "DA", "Instance Creation Date"},
    {0x0008, 0x0013, "TM", "Instance Creation Time"},
    {0x0008, 0x0016, "UI", "SOP Class UID"},
    {0x0008, 0x0018, "UI", "SOP Instance UID"},
    {0x0008, 0x0020, "DA", "Study Date"},
    {0x0008, 0x0021, "DA", "Series Date"},
    {0x0008, 0x0022, "DA", "Acquisition Date"},
    {0x0008, 0x0023, "DA", "Content Date"},
    {0x0008, 0x002A, "DT", "Acquisition DateTime"},
    {0x0008, 0x0030, "TM", "Study Time"},
    {0x0008, 0x0031, "TM", "Series Time"},
    {0x0008, 0x0032, "TM", "Acquisition Time"},
    {0x0008, 0x0033, "TM", "Content Time"},
    {0x0008, 0x0050, "SH", "Accession Number"},
    {0x0008, 0x0060, "CS", "Modality"},
    {0x0008, 0x0064, "CS", "Conversion Type"},
    {0x0008, 0x0070, "LO", "Manufacturer"},
    {0x0008, 0x0080, "LO", "Institution Name"},
    {0x0008, 0x0090, "PN", "Referring Physician's Name"},
    {0x0008, 0x0100, "SH", "Code Value"},
    {0x0008, 0x0102, "SH", "Coding Scheme Designator"},
    {0x0008, 0x0104, "LO", "Code Meaning"},
    {0x0008, 0x1010, "SH", "Station Name"},
    {0x0008, 0x1030, "LO", "Study Description"},
    {0x0008, 0x103E, "LO", "Series Description"},
    {0x0008, 0x1090, "LO", "Manufacturer's Model Name"},
    {0x0008, 0x1110, "SQ", "Referenced Study Sequence"},
    {0x0008, 0x1115, "SQ", "Referenced Series Sequence"},
    {0x0008, 0x1140, "SQ", "Referenced Image Sequence"},
    {0x0008, 0x1150, "UI", "Referenced SOP Class UID"},
    {0x0008, 0x1155, "UI", "Referenced SOP Instance UID"},
    {0x0008, 0x2112, "SQ", "Source Image Sequence"},
    {0x0008, 0x2218, "SQ", "Anatomic Region Sequence"},
    {0x0008, 0x9007, "CS", "Frame Type"},
    {0x0010, 0x0010, "PN", "Patient's Name"},
    {0x0010, 0x0020, "LO", "Patient ID"},
    {0x0010, 0x0030, "DA", "Patient's Birth Date"},
    {0x0010, 0x0040, "CS", "Patient's Sex"},
    {0x0010, 0x1010, "AS", "Patient's Age"},
    {0x0010, 0x1020, "DS", "Patient's Size"},
    {0x0010, 0x1030, "DS", "Patient's Weight"},
    {0x0018, 0x0010, "LO", "Contrast/Bolus Agent"},
    {0x0018, 0x0015, "CS", "Body Part Examined"},
    {0x0018, 0x0020, "CS", "Scanning Sequence"},
    {0x0018, 0x0022, "CS", "Scan Options"},
    {0x0018, 0x0050, "DS", "Slice Thickness"},
    {0x0018, 0x0060, "DS", "KVP"},
    {0x0018, 0x0080, "DS", "Repetition Time"},
    {0x0018, 0x0081, "DS", "Echo Time"},
    {0x0018, 0x0082, "DS", "Inversion Time"},
    {0x0018, 0x0083, "DS", "Number of Averages"},
    {0x0018, 0x0087, "DS", "Magnetic Field Strength"},
    {0x0018, 0x0088, "DS", "Spacing Between Slices"},
    {0x0018, 0x0091, "IS", "Echo Train Length"},
    {0x0018, 0x1020, "LO", "Software Versions"},
    {0x0018, 0x1030, "LO", "Protocol Name"},
    {0x0018, 0x1063, "DS", "Frame Time"},
    {0x0018, 0x1100, "DS", "Reconstruction Diameter"},
    {0x0018, 0x1110, "DS", "Distance Source to Detector"},
    {0x0018, 0x1111, "DS", "Distance Source to Patient"},
    {0x0018, 0x1114, "DS", "Estimated Radiographic Magnification Factor"},
    {0x0018, 0x1120, "DS", "Gantry/Detector Tilt"},
    {0x0018, 0x1150, "IS", "Exposure Time"},
    {0x0018, 0x1151, "IS", "X-Ray Tube Current"},
    {0x0018, 0x1152, "IS", "Exposure"},
    {0x0018, 0x1164, "DS", "Imager Pixel Spacing"},
    {0x0018, 0x1191, "CS", "Anode Target Material"},
    {0x0018, 0x11A0, "DS", "Body Part Thickness"},
    {0x0018, 0x11A2, "DS", "Compression Force"},
    {0x0018, 0x1210, "SH", "Convolution Kernel"},
    {0x0018, 0x1242, "IS", "Actual Frame Duration"},
    {0x0018, 0x1250, "SH", "Receive Coil Name"},
    {0x0018, 0x1314, "DS", "Flip Angle"},
    {0x0018, 0x5100, "CS", "Patient Position"},
    {0x0018, 0x700A, "SH", "Detector ID"},
    {0x0018, 0x700C, "DA", "Date of Last Detector Calibration"},
    {0x0018, 0x7050, "CS", "Filter Material"},
    {0x0018, 0x7060, "CS", "Exposure Control Mode"},
    {0x0018, 0x9328, "FD", "Exposure Time in ms"},
    {0x0018, 0x9332, "FD", "Exposure in mAs"},
    {0x0018, 0x9507, "SQ", "X-Ray 3D Acquisition Sequence"},
    {0x0018, 0x9516, "DT", "Start Acquisition DateTime"},
    {0x0018, 0x9510, "CS", "Exposure Control Mode"},
    {0x0020, 0x000D, "UI", "Study Instance UID"},
    {0x0020, 0x000E, "UI", "Series Instance UID"},
    {0x0020, 0x0010, "SH", "Study ID"},
    {0x0020, 0x0011, "IS", "Series Number"},
    {0x0020, 0x0012, "IS", "Acquisition Number"},
    {0x0020, 0x0013, "IS", "Instance Number"},
    {0x0020, 0x0020, "CS", "Patient Orientation"},
    {0x0020, 0x0032, "DS", "Image Position (Patient)"},
    {0x0020, 0x0037, "DS", "Image Orientation (Patient)"},
    {0x0020, 0x0052, "UI", "Frame of Reference UID"},
    {0x0020, 0x0060, "CS", "Laterality"},
    {0x0020, 0x0062, "CS", "Image Laterality"},
    {0x0020, 0x0100, "IS", "Temporal Position Identifier"},
    {0x0020, 0x0105, "IS", "Number of Temporal Positions"},
    {0x0020, 0x1002, "IS", "Images in Acquisition"},
    {0x0020, 0x1040, "LO", "Position Reference Indicator"},
    {0x0020, 0x1041, "DS", "Slice Location"},
    {0x0020, 0x4000, "LT", "Image Comments"},
    {0x0020, 0x9071, "SQ", "Frame Anatomy Sequence"},
    {0x0020, 0x9072, "CS", "Frame Laterality"},
    {0x0028, 0x0002, "US", "Samples per Pixel"},
    {0x0028, 0x0004, "CS", "Photometric Interpretation"},
    {0x0028, 0x0006, "US", "Planar Configuration"},
    {0x0028, 0x0008, "IS", "Number of Frames"},
    {0x0028, 0x0009, "AT", "Frame Increment Pointer"},
    {0x0028, 0x0010, "US", "Rows"},
    {0x0028, 0x0011, "US", "Columns"},
    {0x0028, 0x0030, "DS", "Pixel Spacing"},
    {0x0028, 0x0034, "IS", "Pixel Aspect Ratio"},
    {0x0028, 0x0100, "US", "Bits Allocated"},
    {0x0028, 0x0101, "US", "Bits Stored"},
    {0x0028, 0x0102, "US", "High Bit"},
    {0x0028, 0x0103, "US", "Pixel Representation"},
    {0x0028, 0x0106, "US", "Smallest Image Pixel Value"},
    {0x0028, 0x0107, "US", "Largest Image Pixel Value"},
    {0x0028, 0x0120, "US", "Pixel Padding Value"},
    {0x0028, 0x1050, "DS", "Window Center"},
    {0x0028, 0x1051, "DS", "Window Width"},
    {0x0028, 0x1052, "DS", "Rescale Intercept"},
    {0x0028, 0x1053, "DS", "Rescale Slope"},
    {0x0028, 0x1054, "LO", "Rescale Type"},
    {0x0028, 0x1055, "LO", "Window Center & Width Explanation"},
    {0x0028, 0x1101, "US", "Red Palette Color Lookup Table Descriptor"},
    {0x0028, 0x1102, "US", "Green Palette Color Lookup Table Descriptor"},
    {0x0028, 0x1103, "US", "Blue Palette Color Lookup Table Descriptor"},
    {0x0028, 0x1201, "OW", "Red Palette Color Lookup Table Data"},
    {0x0028, 0x1202, "OW", "Green Palette Color Lookup Table Data"},
    {0x0028, 0x1203, "OW", "Blue Palette Color Lookup Table Data"},
    {0x0028, 0x2110, "CS", "Lossy Image Compression"},
    {0x0028, 0x3000, "SQ", "Modality LUT Sequence"},
    {0x0028, 0x3002, "US", "LUT Descriptor"},
    {0x0028, 0x3006, "US", "LUT Data"},
    {0x0028, 0x3010, "SQ", "VOI LUT Sequence"},
    {0x0028, 0x3110, "SQ", "Softcopy VOI LUT Sequence"},
    {0x0040, 0x0316, "DS", "Organ Dose"},
    {0x0040, 0xA730, "SQ", "Content Sequence"},
    {0x0054, 0x0016, "SQ", "Radiopharmaceutical Information Sequence"},
    {0x0054, 0x0081, "US", "Number of Slices"},
    {0x0054, 0x0101, "US", "Number of Time Slices"},
    {0x0054, 0x1000, "CS", "Series Type"},
    {0x0054, 0x1001, "CS", "Units"},
    {0x0054, 0x1102, "CS", "Decay Correction"},
    {0x0054, 0x1300, "DS", "Frame Reference Time"},
    {0x0054, 0x1330, "US", "Image Index"},
    {0x0070, 0x0001, "SQ", "Graphic Annotation Sequence"},
    {0x0070, 0x0002, "CS", "Graphic Layer"},
    {0x0070, 0x0003, "CS", "Bounding Box Annotation Units"},
    {0x0070, 0x0005, "CS", "Graphic Annotation Units"},
    {0x0070, 0x0006, "ST", "Unformatted Text Value"},
    {0x0070, 0x0008, "SQ", "Text Object Sequence"},
    {0x0070, 0x0009, "SQ", "Graphic Object Sequence"},
    {0x0070, 0x0010, "FL", "Bounding Box Top Left Hand Corner"},
    {0x0070, 0x0011, "FL", "Bounding Box Bottom Right Hand Corner"},
    {0x0070, 0x0012, "CS", "Bounding Box Text Horizontal Justification"},
    {0x0070, 0x0020, "US", "Graphic Dimensions"},
    {0x0070, 0x0021, "US", "Number of Graphic Points"},
    {0x0070, 0x0022, "FL", "Graphic Data"},
    {0x0070, 0x0023, "CS", "Graphic Type"},
    {0x0070, 0x0024, "CS", "Graphic Filled"},
    {0x0070, 0x0041, "CS", "Image Horizontal Flip"},
    {0x0070, 0x0042, "US", "Image Rotation"},
    {0x0070, 0x0052, "SL", "Displayed Area Top Left Hand Corner"},
    {0x0070, 0x0053, "SL", "Displayed Area Bottom Right Hand Corner"},
    {0x0070, 0x005A, "SQ", "Displayed Area Selection Sequence"},
    {0x0070, 0x0080, "CS", "Content Label"},
    {0x0070, 0x0081, "LO", "Content Description"},
    {0x0070, 0x0082, "DA", "Presentation Creation Date"},
    {0x0070, 0x0083, "TM", "Presentation Creation Time"},
    {0x0070, 0x0084, "PN", "Content Creator's Name"},
    {0x0070, 0x0100, "CS", "Presentation Size Mode"},
    {0x0070, 0x0103, "FL", "Presentation Pixel Magnification Ratio"},
    {0x2050, 0x0020, "CS", "Presentation LUT Shape"},
    {0x5200, 0x9229, "SQ", "Shared Functional Groups Sequence"},
    {0x5200, 0x9230, "SQ", "Per-frame Functional Groups Sequence"},
    {0x7FE0, 0x0010, "OW", "Pixel Data"},
    {0xFFFE, 0xE000, "", "Item"},
    {0xFFFE, 0xE00D, "", "Item Delimitation Item"},
    {0xFFFE, 0xE0DD, "", "Sequence Delimitation Item"},
  };

  /**
   * Fills the map from BASE in table order, giving each entry a value multiplicity of "1".
   */
  public jdbDicomDict() {
    for (Object[] e : BASE) {
      // The int literals in the table are autoboxed, so the Integer casts unbox them; a cell of
      // the wrong type would throw ClassCastException here and leave the dictionary unbuilt.
      // Column 2, the VR text, is turned into its packed code before it is stored.
      addTag((Integer) e[0], (Integer) e[1], (String) e[3], tagValue.vrCode((String) e[2]), "1");
    }
  }

  /**
   * Puts the 16-bit group in the high half and the 16-bit element in the low half, e.g. (0x0028,
   * 0x0010) gives 0x00280010.
   */
  private static int key(int group, int element) {
    // Masking to 16 bits first means a group or element passed sign-extended from a Java short,
    // such as -2 for 0xFFFE, gives the same key as the unsigned value.
    return ((group & 0xffff) << 16) | (element & 0xffff);
  }

  /**
   * Stores a new Entry with the VR under the packed tag. A later call for the same group and
   * element replaces the earlier entry, so a caller can override a VR loaded from BASE.
   */
  public synchronized void addTag(int group, int element, String description, int vr, String vm) {
    entries.put(key(group, element), new Entry(vr));
  }

  /**
   * The VR packed as two characters, or 0 when the element is unknown. Group lengths are UL and
   * private creators LO.
   */
  public synchronized int getVR(int group, int element) {
    // Stored entries are checked first, so a tag listed in BASE, such as (0x0002, 0x0000), keeps
    // its table VR even where a fallback below would also match.
    Entry e = entries.get(key(group, element));
    if (e != null) {
      return e.vr;
    }
    // Element 0000 of any group not in the map is treated as a group length, e.g. (0x0009, 0x0000)
    // gives UL.
    if ((element & 0xffff) == 0) {
      return tagValue.vrCode("UL");
    }
    // An odd group holds private elements, and its elements 0x10 to 0xFF name the creators of the
    // reserved blocks. For example, (0x0029, 0x0010) gives LO, while (0x0029, 0x1010) falls
    // through to 0.
    if ((group & 1) != 0 && element >= 0x10 && element <= 0xff) {
      return tagValue.vrCode("LO");
    }
    // 0 tells the caller the VR is unknown; tagValue.vrToString turns it into an empty string.
    return 0;
  }
}
