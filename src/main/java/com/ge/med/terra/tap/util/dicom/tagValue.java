package com.ge.med.terra.tap.util.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One DICOM element: tag, value representation, value and where it was found in its file.
 * A parser fills instances in place. Values are String for text VRs (trailing padding removed,
 * multiple values kept joined by backslashes), Integer/Long/Float/Double for one binary number
 * (arrays of them for several), byte[] for OB/UN, short[] for OW and Object[] of items (each a
 * tagValue[]) for SQ. Instances order by tag.
 */
public class tagValue implements Comparable<tagValue> {
  public int group;
  public int element;
  /** The VR as its two characters packed big-endian, e.g. 'U' << 8 | 'S'; 0 when unknown. */
  public int vrep;
  public Object value;
  /** Value length in bytes; -1 for undefined length. */
  public int len;
  /** Offset of the element's tag in its file or buffer; -1 when not read. */
  public long fileOffset = -1;
  public boolean explicitVR;
  public boolean littleEndian = true;
  /** When false a parser notes the offset but does not read the value (used for pixel data). */
  protected boolean fillValue = true;

  public tagValue(int group, int element) {
    this.group = group;
    this.element = element;
  }

  public tagValue(int group, int element, String vr, Object value) {
    this(group, element);
    this.vrep = vrCode(vr);
    this.value = value;
  }

  /**
   * The value is copied by reference, so arrays and item lists are shared between the copy and t.
   */
  public tagValue(tagValue t) {
    this(t.group, t.element);
    copyFillData(t, this);
    this.fillValue = t.fillValue;
  }

  public long getOffset() {
    return fileOffset;
  }

  public boolean isLittleEndian() {
    return littleEndian;
  }

  public void setFillValue(boolean fill) {
    fillValue = fill;
  }

  public String vrString() {
    return vrToString(vrep);
  }

  /** Copies what a parser fills (VR, value, length, offset, encoding) from one element to another. */
  public static void copyFillData(tagValue from, tagValue to) {
    to.vrep = from.vrep;
    to.value = from.value;
    to.len = from.len;
    to.fileOffset = from.fileOffset;
    to.explicitVR = from.explicitVR;
    to.littleEndian = from.littleEndian;
  }

  /** "(gggg,eeee)" in hex. */
  public static String atToString(int group, int element) {
    // Masking keeps four digits for sign-extended values, so group -2 prints as FFFE.
    return String.format("(%04X,%04X)", group & 0xffff, element & 0xffff);
  }

  public static int vrCode(String vr) {
    if (vr == null || vr.length() < 2) {
      return 0;
    }
    // Packs the first two characters, e.g. "US" gives 0x55 << 8 | 0x53 = 0x5553. A null or shorter
    // string gives 0.
    return (vr.charAt(0) << 8) | vr.charAt(1);
  }

  public static String vrToString(int vrep) {
    if (vrep == 0) {
      return "";
    }
    // Only the low 16 bits are read. 0 gives an empty string rather than two NULs.
    return "" + (char) ((vrep >> 8) & 0xff) + (char) (vrep & 0xff);
  }

  /** VRs whose explicit encoding has two reserved bytes and a 4-byte length. */
  public static boolean isLongVR(int vrep) {
    switch (vrToString(vrep)) {
      case "OB": case "OW": case "OF": case "OD": case "OL": case "OV": case "SQ": case "UT":
      case "UN": case "UC": case "UR": case "SV": case "UV":
        return true;
      default:
        return false;
    }
  }

  /**
   * Reads a value of len bytes at the buffer's position in the buffer's byte order, leaving the
   * position after it.
   */
  protected static Object decodeValue(int vrep, ByteBuffer bb, int len, DicomCharSet[] cs) {
    // All len bytes are taken from bb first, so its position always moves by len even when a VR
    // uses fewer. US with len 5 gives two values and drops the last byte. Wrapping keeps bb's byte
    // order.
    String vr = vrToString(vrep);
    byte[] raw = new byte[len];
    bb.get(raw);
    ByteBuffer b = ByteBuffer.wrap(raw).order(bb.order());
    switch (vr) {
      case "US": {
        // One value returns a scalar, none returns null and more return an array. US masks to
        // unsigned, so 0xFFFF reads 65535 where SS reads -1.
        int n = len / 2;
        if (n == 1) {
          return Integer.valueOf(b.getShort() & 0xffff);
        }
        Integer[] a = new Integer[n];
        for (int i = 0; i < n; i++) {
          a[i] = Integer.valueOf(b.getShort() & 0xffff);
        }
        return n == 0 ? null : a;
      }
      case "SS": {
        int n = len / 2;
        if (n == 1) {
          return Integer.valueOf(b.getShort());
        }
        Integer[] a = new Integer[n];
        for (int i = 0; i < n; i++) {
          a[i] = Integer.valueOf(b.getShort());
        }
        return n == 0 ? null : a;
      }
      case "UL": {
        int n = len / 4;
        if (n == 1) {
          // Masked into a long so that 0xFFFFFFFF reads 4294967295 instead of -1.
          return Long.valueOf(b.getInt() & 0xffffffffL);
        }
        Long[] a = new Long[n];
        for (int i = 0; i < n; i++) {
          a[i] = Long.valueOf(b.getInt() & 0xffffffffL);
        }
        return n == 0 ? null : a;
      }
      case "SL": {
        int n = len / 4;
        if (n == 1) {
          return Integer.valueOf(b.getInt());
        }
        Integer[] a = new Integer[n];
        for (int i = 0; i < n; i++) {
          a[i] = Integer.valueOf(b.getInt());
        }
        return n == 0 ? null : a;
      }
      case "AT": {
        int n = len / 4;
        if (n == 1) {
          // The group goes in the high half and the element in the low half, so (0028,0010)
          // becomes 0x00280010.
          return Integer.valueOf(((b.getShort() & 0xffff) << 16) | (b.getShort() & 0xffff));
        }
        Integer[] a = new Integer[n];
        for (int i = 0; i < n; i++) {
          a[i] = Integer.valueOf(((b.getShort() & 0xffff) << 16) | (b.getShort() & 0xffff));
        }
        return n == 0 ? null : a;
      }
      case "FL": {
        int n = len / 4;
        if (n == 1) {
          return Float.valueOf(b.getFloat());
        }
        Float[] a = new Float[n];
        for (int i = 0; i < n; i++) {
          a[i] = Float.valueOf(b.getFloat());
        }
        return n == 0 ? null : a;
      }
      case "FD": {
        int n = len / 8;
        if (n == 1) {
          return Double.valueOf(b.getDouble());
        }
        Double[] a = new Double[n];
        for (int i = 0; i < n; i++) {
          a[i] = Double.valueOf(b.getDouble());
        }
        return n == 0 ? null : a;
      }
      case "OW": {
        // The O* VRs always return a primitive array, empty rather than null when len is 0.
        short[] s = new short[len / 2];
        b.asShortBuffer().get(s);
        return s;
      }
      case "OF": {
        float[] f = new float[len / 4];
        b.asFloatBuffer().get(f);
        return f;
      }
      case "OD": {
        double[] d = new double[len / 8];
        b.asDoubleBuffer().get(d);
        return d;
      }
      case "OB": case "UN": case "OL": case "OV": case "SV": case "UV":
        return raw;
      default:
        // With no VR, bytes holding control characters stay raw; anything else is decoded as text.
        if (vrep == 0 && !looksLikeText(raw)) {
          return raw;
        }
        return trimText(DicomCharSet.decode(raw, 0, len, cs), vr);
    }
  }

  private static boolean looksLikeText(byte[] raw) {
    for (byte x : raw) {
      int c = x & 0xff;
      // NUL padding, ESC from ISO 2022 code extensions and whitespace controls still count as
      // text.
      if (c < 0x20 && c != 0 && c != 0x1b && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
        return false;
      }
    }
    return true;
  }

  /** Removes the padding of a text value: trailing spaces and NULs, and leading spaces where allowed. */
  protected static String trimText(String s, String vr) {
    int end = s.length();
    // A trailing NUL is removed as well as a space, because UI values are padded with NUL.
    while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
      end--;
    }
    s = s.substring(0, end);
    // LT, ST and UT keep leading spaces as part of their value. For other VRs " ABC \0" becomes
    // "ABC".
    if (!"LT".equals(vr) && !"ST".equals(vr) && !"UT".equals(vr)) {
      int st = 0;
      while (st < s.length() && s.charAt(st) == ' ') {
        st++;
      }
      s = s.substring(st);
    }
    return s;
  }

  /** Encodes a value for writing, padded to even length (text with space, UI and binary with NUL). */
  protected static byte[] encodeValue(int vrep, Object value, boolean littleEndian, DicomCharSet[] cs) {
    // A null value encodes as zero bytes.
    if (value == null) {
      return new byte[0];
    }
    String vr = vrToString(vrep);
    ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    if (value instanceof String) {
      byte[] b = DicomCharSet.encode((String) value, cs);
      if ((b.length & 1) != 0) {
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        // Example: UI "1.2.3" is five bytes and gets a NUL to reach six, while CS "ABC" gets a
        // space.
        p[b.length] = (byte) ("UI".equals(vr) || "OB".equals(vr) ? 0 : ' ');
        b = p;
      }
      return b;
    }
    if (value instanceof byte[]) {
      byte[] b = (byte[]) value;
      if ((b.length & 1) != 0) {
        // The new array's extra byte is already 0, so binary values are padded with NUL.
        byte[] p = new byte[b.length + 1];
        System.arraycopy(b, 0, p, 0, b.length);
        b = p;
      }
      return b;
    }
    if (value instanceof short[]) {
      short[] s = (short[]) value;
      ByteBuffer bb = ByteBuffer.allocate(s.length * 2).order(order);
      bb.asShortBuffer().put(s);
      return bb.array();
    }
    if (value instanceof float[]) {
      float[] f = (float[]) value;
      ByteBuffer bb = ByteBuffer.allocate(f.length * 4).order(order);
      bb.asFloatBuffer().put(f);
      return bb.array();
    }
    if (value instanceof double[]) {
      double[] d = (double[]) value;
      ByteBuffer bb = ByteBuffer.allocate(d.length * 8).order(order);
      bb.asDoubleBuffer().put(d);
      return bb.array();
    }
    // A single Number is treated as a one-value array. Elements must be Number, or the cast below
    // throws ClassCastException.
    Object[] vals = value instanceof Object[] ? (Object[]) value : new Object[] {value};
    // 8 bytes for FD, 2 for US and SS, and 4 for everything else (UL, SL, FL, AT).
    int size = "FD".equals(vr) ? 8 : ("US".equals(vr) || "SS".equals(vr)) ? 2 : 4;
    ByteBuffer bb = ByteBuffer.allocate(vals.length * size).order(order);
    for (Object o : vals) {
      Number n = (Number) o;
      switch (vr) {
        case "US": case "SS":
          bb.putShort((short) n.intValue());
          break;
        case "FL":
          bb.putFloat(n.floatValue());
          break;
        case "FD":
          bb.putDouble(n.doubleValue());
          break;
        case "AT":
          bb.putShort((short) (n.intValue() >> 16));
          bb.putShort((short) n.intValue());
          break;
        default:
          // UL goes through longValue, so 4294967295L writes FFFFFFFF.
          bb.putInt((int) n.longValue());
      }
    }
    return bb.array();
  }

  public int compareTo(tagValue o) {
    if (group != o.group) {
      // Tags compare as unsigned 16-bit values, so group FFFE sorts after 7FE0 even when stored
      // negative. Equal tags compare 0 whatever their VR or value.
      return (group & 0xffff) < (o.group & 0xffff) ? -1 : 1;
    }
    if (element != o.element) {
      return (element & 0xffff) < (o.element & 0xffff) ? -1 : 1;
    }
    return 0;
  }

  public String toString() {
    String v;
    if (value instanceof Object[] && !(value instanceof tagValue[])) {
      v = java.util.Arrays.toString((Object[]) value);
    } else if (value instanceof byte[]) {
      v = "byte[" + ((byte[]) value).length + "]";
    } else if (value instanceof short[]) {
      v = "short[" + ((short[]) value).length + "]";
    } else {
      v = String.valueOf(value);
    }
    return atToString(group, element) + " " + vrString() + " " + v;
  }
}
