package com.ge.med.terra.tap.util.dicom;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One DICOM character set (a Specific Character Set (0008,0005) term) and the Java charset that
 * decodes it.
 */
public class DicomCharSet {
  /**
   * Looked up case-insensitively against the trimmed term, and the first match wins. The empty
   * term is the default repertoire, and any term not listed here decodes as Latin-1.
   */
  private static final String[][] TERMS = {
    {"", "ISO-8859-1"}, {"ISO_IR 6", "US-ASCII"}, {"ISO 2022 IR 6", "ISO-8859-1"},
    {"ISO_IR 100", "ISO-8859-1"}, {"ISO 2022 IR 100", "ISO-8859-1"},
    {"ISO_IR 101", "ISO-8859-2"}, {"ISO 2022 IR 101", "ISO-8859-2"},
    {"ISO_IR 109", "ISO-8859-3"}, {"ISO 2022 IR 109", "ISO-8859-3"},
    {"ISO_IR 110", "ISO-8859-4"}, {"ISO 2022 IR 110", "ISO-8859-4"},
    {"ISO_IR 144", "ISO-8859-5"}, {"ISO 2022 IR 144", "ISO-8859-5"},
    {"ISO_IR 127", "ISO-8859-6"}, {"ISO 2022 IR 127", "ISO-8859-6"},
    {"ISO_IR 126", "ISO-8859-7"}, {"ISO 2022 IR 126", "ISO-8859-7"},
    {"ISO_IR 138", "ISO-8859-8"}, {"ISO 2022 IR 138", "ISO-8859-8"},
    {"ISO_IR 148", "ISO-8859-9"}, {"ISO 2022 IR 148", "ISO-8859-9"},
    {"ISO_IR 13", "JIS_X0201"}, {"ISO 2022 IR 13", "JIS_X0201"},
    {"ISO_IR 166", "TIS-620"}, {"ISO 2022 IR 166", "TIS-620"},
    {"ISO 2022 IR 87", "ISO-2022-JP"}, {"ISO 2022 IR 159", "ISO-2022-JP"},
    {"ISO 2022 IR 149", "EUC-KR"}, {"ISO 2022 IR 58", "GB2312"},
    {"ISO_IR 192", "UTF-8"}, {"GB18030", "GB18030"}, {"GBK", "GBK"}};

  private final String dicomName;
  private final String javaName;

  private DicomCharSet(String dicomName, String javaName) {
    this.dicomName = dicomName;
    this.javaName = javaName;
  }

  /** The default repertoire (no Specific Character Set): ISO-IR 6, read as Latin-1. */
  public static DicomCharSet[] getDefaultCharSet() {
    return new DicomCharSet[] {new DicomCharSet("", "ISO-8859-1")};
  }

  /**
   * Parses a Specific Character Set value ("A\B"). An empty first value stands for the default
   * repertoire; unknown terms fall back to Latin-1.
   */
  public static DicomCharSet[] getDicomCharSets(String value) {
    if (value == null) {
      return getDefaultCharSet();
    }
    // The -1 limit keeps empty values, so "\ISO 2022 IR 87" gives two terms, the first empty
    // (default repertoire). Even an empty string gives one term.
    String[] parts = value.split("\\\\", -1);
    List<DicomCharSet> list = new ArrayList<DicomCharSet>();
    for (String p : parts) {
      String term = p.trim();
      String java = "ISO-8859-1";
      for (String[] t : TERMS) {
        if (t[0].equalsIgnoreCase(term)) {
          java = t[1];
          break;
        }
      }
      // Checked here so that Charset.forName in decode and encode only gets names this runtime
      // supports.
      if (!Charset.isSupported(java)) {
        java = "ISO-8859-1";
      }
      list.add(new DicomCharSet(term, java));
    }
    if (list.isEmpty()) {
      return getDefaultCharSet();
    }
    return list.toArray(new DicomCharSet[list.size()]);
  }

  public String getJavaCharsetName() {
    return javaName;
  }

  /** Decodes text with the first character set of the list (the one in force at the start). */
  public static String decode(byte[] b, int off, int len, DicomCharSet[] cs) {
    String name = (cs == null || cs.length == 0) ? "ISO-8859-1" : cs[0].javaName;
    // One escape byte (0x1b) anywhere in the range makes the whole text decode with the second
    // set. There is no switching per segment.
    if (cs != null && cs.length > 1) {
      // code extension: an escape sequence switches the set; prefer the first multi-byte one
      for (int i = off; i < off + len; i++) {
        if (b[i] == 0x1b) {
          name = cs[1].javaName;
          break;
        }
      }
    }
    return new String(b, off, len, Charset.forName(name));
  }

  /**
   * Only the first set is used, and no escape sequences are written.
   */
  public static byte[] encode(String s, DicomCharSet[] cs) {
    String name = (cs == null || cs.length == 0) ? "ISO-8859-1" : cs[0].javaName;
    return s.getBytes(Charset.forName(name));
  }

  public String toString() {
    return dicomName + "(" + javaName + ")";
  }
}
