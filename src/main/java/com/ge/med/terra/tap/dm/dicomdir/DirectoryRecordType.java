package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A kind of directory record (PATIENT, STUDY, SERIES, IMAGE, PRESENTATION, SR DOCUMENT, ...):
 * the level it belongs to and the keys its records carry, which are copied from each composite
 * installed.
 */
public class DirectoryRecordType {
  private static final Map<String, String> TYPE_LEVELS = new HashMap<String, String>();
  /**
   * The first match wins. Entries ending in "." match as prefixes and the others match exactly, so
   * the exact KEY OBJECT DOC entry must stay before the SR DOCUMENT prefix that also covers it.
   */
  private static final String[][] SOP_TYPES = {
    {"1.2.840.10008.5.1.4.1.1.11.", "PRESENTATION"},
    {"1.2.840.10008.5.1.4.1.1.88.59", "KEY OBJECT DOC"},
    {"1.2.840.10008.5.1.4.1.1.88.", "SR DOCUMENT"},
    {"1.2.840.10008.5.1.4.1.1.9.", "WAVEFORM"},
    {"1.2.840.10008.5.1.4.1.1.481.2", "RT DOSE"},
    {"1.2.840.10008.5.1.4.1.1.481.3", "RT STRUCTURE SET"},
    {"1.2.840.10008.5.1.4.1.1.481.4", "RT TREAT RECORD"},
    {"1.2.840.10008.5.1.4.1.1.481.5", "RT PLAN"},
    {"1.2.840.10008.5.1.4.1.1.481.8", "RT PLAN"},
    {"1.2.840.10008.5.1.4.1.1.66.1", "REGISTRATION"},
    {"1.2.840.10008.5.1.4.1.1.66.2", "FIDUCIAL"},
    {"1.2.840.10008.5.1.4.1.1.66", "RAW DATA"},
    {"1.2.840.10008.5.1.4.1.1.4.2", "SPECTROSCOPY"},
    {"1.2.840.10008.5.1.4.1.1.104.", "ENCAP DOC"},
    {"1.2.840.10008.5.1.4.38.", "HANGING PROTOCOL"},
  };

  static {
    // Types not listed have no level, and getLevel gives null for them.
    TYPE_LEVELS.put("PATIENT", Dicomdir.PATIENT_LEVEL);
    TYPE_LEVELS.put("STUDY", Dicomdir.STUDY_LEVEL);
    TYPE_LEVELS.put("SERIES", Dicomdir.SERIES_LEVEL);
    for (String t : new String[] {"IMAGE", "RT DOSE", "RT STRUCTURE SET", "RT PLAN", "RT TREAT RECORD",
        "PRESENTATION", "WAVEFORM", "SR DOCUMENT", "KEY OBJECT DOC", "SPECTROSCOPY", "RAW DATA",
        "REGISTRATION", "FIDUCIAL", "HANGING PROTOCOL", "ENCAP DOC", "HL7 STRUC DOC", "VALUE MAP",
        "STEREOMETRIC", "PALETTE", "IMPLANT", "IMPLANT GROUP", "IMPLANT ASSY", "MEASUREMENT",
        "SURFACE", "SURFACE SCAN", "TRACT", "ASSESSMENT", "RADIOTHERAPY", "ANNOTATION", "PRIVATE"}) {
      // Every type other than PATIENT, STUDY and SERIES sits at the image level.
      TYPE_LEVELS.put(t, Dicomdir.IMAGE_LEVEL);
    }
  }

  /** Keys every record of a type carries (besides the 0004 group), by type. */
  private static final int[][] PATIENT_KEYS = {{0x0008, 0x0005}, {0x0010, 0x0010}, {0x0010, 0x0020},
    {0x0010, 0x0030}, {0x0010, 0x0040}};
  private static final int[][] STUDY_KEYS = {{0x0008, 0x0005}, {0x0008, 0x0020}, {0x0008, 0x0030},
    {0x0008, 0x0050}, {0x0008, 0x1030}, {0x0020, 0x000D}, {0x0020, 0x0010}};
  private static final int[][] SERIES_KEYS = {{0x0008, 0x0005}, {0x0008, 0x0021}, {0x0008, 0x0031},
    {0x0008, 0x0060}, {0x0008, 0x103E}, {0x0020, 0x000E}, {0x0020, 0x0011}};
  private static final int[][] IMAGE_KEYS = {{0x0008, 0x0005}, {0x0008, 0x0008}, {0x0008, 0x0016},
    {0x0008, 0x0018}, {0x0020, 0x0013}, {0x0020, 0x0032}, {0x0020, 0x0037}, {0x0020, 0x0052},
    {0x0028, 0x0008}, {0x0028, 0x0010}, {0x0028, 0x0011}, {0x0028, 0x0030}};

  private final String name;
  /**
   * Kept in a TreeSet, so order and duplicates follow tagValue's comparison.
   */
  private Set<tagValue> tags = new TreeSet<tagValue>();

  public DirectoryRecordType(String name) {
    this.name = name;
    String level = getLevel(name);
    // A type with no known level gets IMAGE_KEYS.
    int[][] keys = Dicomdir.PATIENT_LEVEL.equals(level) ? PATIENT_KEYS
        : Dicomdir.STUDY_LEVEL.equals(level) ? STUDY_KEYS
        : Dicomdir.SERIES_LEVEL.equals(level) ? SERIES_KEYS : IMAGE_KEYS;
    for (int[] k : keys) {
      tagValue t = new tagValue(k[0], k[1]);
      // A template carries only tag and VR, so the VR comes from the dictionary.
      t.vrep = dicomParser.dict.getVR(k[0], k[1]);
      tags.add(new DicomdirTagValue(t, 3, false));
    }
  }

  /** The level a record type belongs to, or null for a type not known. */
  public static String getLevel(String typeName) {
    if (typeName == null) {
      return null;
    }
    return TYPE_LEVELS.get(typeName.trim().toUpperCase(Locale.ENGLISH));
  }

  /** Index of the type's level (0 to 3), or -1. */
  public static int getLevelIndex(String typeName) {
    return DirectoryEntityLevel.getIndex(getLevel(typeName));
  }

  /** The directory record type for a composite of the given SOP class: IMAGE unless known otherwise. */
  public static String getDirectoryRecordTypeName(String sopClassUID) {
    if (sopClassUID != null) {
      String uid = sopClassUID.trim();
      for (String[] s : SOP_TYPES) {
        if (s[0].endsWith(".") ? uid.startsWith(s[0]) : uid.equals(s[0])) {
          return s[1];
        }
      }
    }
    return "IMAGE";
  }

  /**
   * This is the live set, so changes to it affect later getValues calls.
   */
  public Set<tagValue> getTags() {
    return tags;
  }

  public void setTags(Set<tagValue> tags) {
    this.tags = tags;
  }

  /**
   * The keys of this type with the values of the composite file at path; keys the file lacks are
   * left out. The elements returned are DicomdirTagValues ready to be written.
   */
  public Set<tagValue> getValues(String path) {
    // Fresh elements are used, so fill does not write into the templates.
    tagValue[] read = new tagValue[tags.size()];
    int i = 0;
    for (tagValue t : tags) {
      read[i++] = new tagValue(t.group, t.element);
    }
    dicomParser p = new dicomParser();
    try {
      p.setFile(path);
      p.fill(read);
    } catch (FileNotFoundException ex) {
      // Rethrown unchecked, so callers need not declare it.
      throw new IllegalStateException("Unable to read " + path, ex);
    } finally {
      // Runs even when fill throws, so the file is always cleared.
      p.clearFile();
    }
    Set<tagValue> out = new TreeSet<tagValue>();
    for (tagValue t : read) {
      // Sequences and keys the file lacks are left out.
      if (t.value == null || t.vrep == tagValue.vrCode("SQ")) {
        continue;
      }
      // A VR of 0 means the file gave none, so the dictionary supplies it.
      if (t.vrep == 0) {
        t.vrep = dicomParser.dict.getVR(t.group, t.element);
      }
      out.add(new DicomdirTagValue(t, 3, true));
    }
    return out;
  }

  public String toString() {
    return name;
  }
}
