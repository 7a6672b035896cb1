package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.util.dicom.DicomCharSet;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An element of a DICOMDIR: read from, or written into, the mapped DICOMDIR buffer. Records are
 * always explicit VR; the byte order is the buffer's. A template element (made from another
 * element with a DICOM attribute type) carries only its tag and VR and is filled per composite.
 */
public class DicomdirTagValue extends tagValue {
  /**
   * VRs are packed as two ASCII bytes with the first byte high, e.g. "SQ" is 0x5351.
   */
  private static final int SQ = vrCode("SQ");
  /**
   * The all-ones length, which is -1 as an int.
   */
  private static final int UNDEFINED = 0xFFFFFFFF;

  /** Reads the element whose tag was just read: the buffer is positioned at its VR. */
  public DicomdirTagValue(int group, int element, ByteBuffer mb, DicomCharSet[] cs) {
    super(group, element);
    // Group and element (4 bytes) were already read, so the offset points at the tag itself.
    fileOffset = mb.position() - 4;
    explicitVR = true;
    littleEndian = mb.order() == ByteOrder.LITTLE_ENDIAN;
    // Read byte by byte, so the first VR byte is high whatever the buffer's byte order.
    vrep = ((mb.get() & 0xff) << 8) | (mb.get() & 0xff);
    if (isLongVR(vrep)) {
      // Long VRs have 2 reserved bytes, then a 4-byte length. Short VRs have a 2-byte unsigned
      // length.
      mb.getShort();
      len = mb.getInt();
    } else {
      len = mb.getShort() & 0xffff;
    }
    // Only a long-VR length can equal UNDEFINED.
    if (len == UNDEFINED) {
      // an undefined-length sequence inside a record: skip to its delimiter
      skipUndefined(mb);
      value = null;
    } else if (vrep == SQ) {
      // A defined-length sequence is skipped whole, and its items are not kept.
      mb.position(mb.position() + len);
      value = null;
    } else {
      value = decodeValue(vrep, mb, len, cs);
    }
  }

  /** An element with a binary value (UL as Long, US as Integer, OB as byte[]). */
  public DicomdirTagValue(int group, int element, String vr, Object value) {
    super(group, element, vr, value);
  }

  /** An element with a text value. */
  public DicomdirTagValue(int group, int element, String vr, String value, DicomCharSet[] cs) {
    super(group, element, vr, value);
  }

  /** An undefined-length sequence header (used for the Directory Record Sequence). */
  public DicomdirTagValue(int group, int element, String vr) {
    super(group, element, vr, null);
  }

  /** A template element of a record type: the tag and VR of t, its value copied only if asked. */
  public DicomdirTagValue(tagValue t, int attributeType, boolean copyValue) {
    super(t.group, t.element);
    this.vrep = t.vrep;
    if (copyValue) {
      this.value = t.value;
    }
  }

  private static void skipUndefined(ByteBuffer mb) {
    // depth counts undefined-length elements opened inside the sequence. Only the delimiter at
    // depth 0 ends it, leaving the buffer just past it.
    int depth = 0;
    // Stops when fewer than 8 bytes remain, the size of a tag and length.
    while (mb.remaining() >= 8) {
      int g = mb.getShort() & 0xffff;
      int e = mb.getShort() & 0xffff;
      if (g == 0xFFFE) {
        int l = mb.getInt();
        if (e == 0xE0DD) {
          if (depth == 0) {
            return;
          }
          depth--;
        } else if (e == 0xE000 && l != UNDEFINED) {
          mb.position(mb.position() + l);
        }
        continue;
      }
      int vr = ((mb.get() & 0xff) << 8) | (mb.get() & 0xff);
      int l;
      if (isLongVR(vr)) {
        mb.getShort();
        l = mb.getInt();
      } else {
        l = mb.getShort() & 0xffff;
      }
      if (l == UNDEFINED) {
        depth++;
      } else {
        mb.position(mb.position() + l);
      }
    }
  }

  /**
   * Writes the element at the buffer position and returns the number of bytes written. len is set
   * to the value's length; a sequence is written with undefined length and no items.
   */
  public int write(ByteBuffer mb, boolean explicit, boolean little, DicomCharSet[] cs) {
    // The byte order is switched for this element and restored in finally, even when the buffer
    // overflows.
    ByteOrder saved = mb.order();
    mb.order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    int start = mb.position();
    try {
      fileOffset = start;
      explicitVR = explicit;
      littleEndian = little;
      mb.putShort((short) group);
      mb.putShort((short) element);
      if (vrep == SQ) {
        if (explicit) {
          // Explicit form is 'SQ', 2 reserved bytes, then the length: 12 bytes in all, or 8 when
          // implicit.
          mb.put((byte) 'S').put((byte) 'Q').putShort((short) 0);
        }
        mb.putInt(UNDEFINED);
        len = UNDEFINED;
        return mb.position() - start;
      }
      byte[] b = encodeValue(vrep, value, little, cs);
      len = b.length;
      // Header sizes are 8 bytes for an explicit short VR, 12 for an explicit long VR, and 8 for
      // implicit.
      if (explicit) {
        mb.put((byte) (vrep >> 8)).put((byte) vrep);
        if (isLongVR(vrep)) {
          mb.putShort((short) 0);
          mb.putInt(len);
        } else {
          mb.putShort((short) len);
        }
      } else {
        mb.putInt(len);
      }
      mb.put(b);
      return mb.position() - start;
    } finally {
      mb.order(saved);
    }
  }

  private static void writeDelimiter(ByteBuffer mb, int element, int length) {
    // Written in the buffer's current order, which callers set.
    mb.putShort((short) 0xFFFE);
    mb.putShort((short) element);
    mb.putInt(length);
  }

  /** Item (FFFE,E000) of undefined length. */
  public static void writeItemBegin(ByteBuffer mb) {
    // Undefined length, so every item needs writeItemEnd after its elements.
    writeDelimiter(mb, 0xE000, UNDEFINED);
  }

  /** Item delimitation (FFFE,E00D). */
  public static void writeItemEnd(ByteBuffer mb) {
    writeDelimiter(mb, 0xE00D, 0);
  }

  /** Sequence delimitation (FFFE,E0DD). */
  public static void writeSeqEnd(ByteBuffer mb) {
    writeDelimiter(mb, 0xE0DD, 0);
  }
}
