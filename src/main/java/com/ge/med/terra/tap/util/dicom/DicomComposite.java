package com.ge.med.terra.tap.util.dicom;

import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A whole DICOM composite (a file) held in memory: read from a stream with the tap parser,
 * queried and changed as a DicomData, and written back as a stream.
 */
public class DicomComposite extends DicomData {
  private static final int SQ = tagValue.vrCode("SQ");
  /**
   * Transfer syntax UIDs: implicit VR little endian, explicit VR little endian and explicit VR big
   * endian.
   */
  private static final String ILE = "1.2.840.10008.1.2";
  private static final String ELE = "1.2.840.10008.1.2.1";
  private static final String EBE = "1.2.840.10008.1.2.2";

  public DicomComposite() {
    super();
  }

  /** Replaces the contents with the composite read from the stream (pixel data included). */
  public void read(InputStream in) {
    // getTags leaves the pixel data value unread, so it is filled separately. Its fileOffset stays
    // -1 when the file has no pixel data.
    dicomParser p = new dicomParser();
    try {
      p.setFile(in);
      tagValue[] all = p.getTags();
      tagValue pix = new tagValue(0x7FE0, 0x0010);
      p.fill(new tagValue[] {pix});
      // Item 0 is cleared only after parsing succeeded, so a failed read leaves the old contents.
      // Adding pixel data afterwards replaces the valueless entry that getTags gave.
      Map<Integer, tagValue> m = items.get(0);
      m.clear();
      for (tagValue t : all) {
        put(m, t);
      }
      if (pix.fileOffset >= 0) {
        put(m, pix);
      }
    } catch (RuntimeException ex) {
      throw new DMException("Unable to read DICOM composite", ex);
    } finally {
      // Releases the calling thread's parser state. A stream passed in is not closed by clearFile.
      p.clearFile();
    }
  }

  public Object getValue(DMTag tag) {
    return getValue(tag.getGroup(), tag.getElement());
  }

  /** The composite as a Part 10 file in explicit VR little endian (or its encapsulated syntax). */
  public InputStream getInputStream() {
    return getInputStream(true, null);
  }

  /**
   * The composite as a stream: with part10 a Part 10 file (preamble and meta information), else
   * the bare data set. The transfer syntax may be implicit or explicit VR little endian or
   * explicit big endian; compressed pixel data keeps its own syntax, and any other request gives
   * explicit little endian.
   */
  public InputStream getInputStream(boolean part10, String transferSyntax) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write(out, part10, transferSyntax == null ? null : transferSyntax.trim());
      return new ByteArrayInputStream(out.toByteArray());
    } catch (IOException ex) {
      throw new DMException(ex);
    }
  }

  private void write(ByteArrayOutputStream out, boolean part10, String ts) throws IOException {
    Map<Integer, tagValue> m = items.get(0);
    DicomCharSet[] cs = DicomCharSet.getDicomCharSets((String) getValue(0x0008, 0x0005));
    Object pix = getValue(0x7FE0, 0x0010);
    // A byte[][] value is encapsulated pixel data, which is not re-encoded, so the syntax stored
    // in (0002,0010) is kept and the requested one is ignored.
    if (pix instanceof byte[][]) {
      ts = (String) getValue(0x0002, 0x0010);
    } else if (!ILE.equals(ts) && !EBE.equals(ts)) {
      ts = ELE;
    }
    boolean explicit = !ILE.equals(ts);
    boolean little = !EBE.equals(ts);
    // The data set is encoded first into its own buffer, without group 0002, and goes out last.
    Writer data = new Writer(explicit, little, cs);
    for (tagValue t : m.values()) {
      if (t.group != 0x0002) {
        data.element(t);
      }
    }
    if (part10) {
      // These setValue calls change this composite's meta information, so the changes remain after
      // the write. A missing File Meta Information Version becomes {0,1}, and missing Media
      // Storage SOP Class and Instance UIDs are taken from (0008,0016) and (0008,0018).
      setValue(0x0002, 0x0010, ts);
      if (getValue(0x0002, 0x0001) == null) {
        setValue(0x0002, 0x0001, new byte[] {0, 1});
      }
      if (getValue(0x0002, 0x0002) == null && getValue(0x0008, 0x0016) != null) {
        setValue(0x0002, 0x0002, getValue(0x0008, 0x0016));
      }
      if (getValue(0x0002, 0x0003) == null && getValue(0x0008, 0x0018) != null) {
        setValue(0x0002, 0x0003, getValue(0x0008, 0x0018));
      }
      // the implementation class UID that the DICOMDIR written by Dicomdir carries
      setValue(0x0002, 0x0012, UidGenerator.DEFAULT_ROOT);
      // Meta information is always explicit VR little endian. Element 0 is skipped because the
      // group length is computed below.
      Writer meta = new Writer(true, true, cs);
      for (tagValue t : m.values()) {
        if (t.group == 0x0002 && t.element != 0) {
          meta.element(t);
        }
      }
      // A 128-byte zero preamble, then the "DICM" prefix.
      out.write(new byte[128]);
      out.write(new byte[] {'D', 'I', 'C', 'M'});
      Writer gl = new Writer(true, true, cs);
      // The group length counts the meta bytes that follow this element. For example, 180 bytes of
      // meta give UL 180, written as an 8-byte header and a 4-byte value.
      gl.element(new tagValue(0x0002, 0x0000, "UL", Long.valueOf(meta.out.size())));
      gl.out.writeTo(out);
      meta.out.writeTo(out);
    }
    data.out.writeTo(out);
  }

  /** Encodes elements in one transfer syntax. */
  private static final class Writer {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final boolean explicit;
    final boolean little;
    final DicomCharSet[] cs;

    Writer(boolean explicit, boolean little, DicomCharSet[] cs) {
      this.explicit = explicit;
      this.little = little;
      this.cs = cs;
    }

    /**
     * Writes the low 16 bits in this writer's byte order.
     */
    void u16(int v) {
      if (little) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
      } else {
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
      }
    }

    /**
     * 0xFFFFFFFF comes out as four 0xFF bytes in either order, which is how undefined lengths are
     * written.
     */
    void u32(int v) {
      if (little) {
        u16(v & 0xffff);
        u16((v >>> 16) & 0xffff);
      } else {
        u16((v >>> 16) & 0xffff);
        u16(v & 0xffff);
      }
    }

    /**
     * The explicit long form is VR, two zero bytes and a 32-bit length (a 12-byte header). The
     * explicit short form has a 16-bit length (8 bytes). Implicit VR has a 32-bit length and no
     * VR.
     */
    void header(int group, int element, int vr, int len, boolean longForm) {
      u16(group);
      u16(element);
      if (explicit) {
        out.write((vr >> 8) & 0xff);
        out.write(vr & 0xff);
        if (longForm) {
          u16(0);
          u32(len);
        } else {
          u16(len);
        }
      } else {
        u32(len);
      }
    }

    void element(tagValue t) throws IOException {
      // VR order: the element's own, then the dictionary's, then LO for strings and UN for
      // anything else.
      int vr = t.vrep == 0 ? dicomParser.dict.getVR(t.group, t.element) : t.vrep;
      if (vr == 0) {
        vr = t.value instanceof String ? tagValue.vrCode("LO") : tagValue.vrCode("UN");
      }
      // Sequences are always written with undefined length. Each item opens with (FFFE,E000) of
      // undefined length and closes with (FFFE,E00D), and (FFFE,E0DD) ends the sequence. An SQ
      // element without a DicomData value becomes an empty sequence.
      if (vr == SQ || t.value instanceof DicomData) {
        header(t.group, t.element, SQ, 0xFFFFFFFF, true);
        if (t.value instanceof DicomData) {
          for (Map<Integer, tagValue> item : ((DicomData) t.value).items) {
            u16(0xFFFE);
            u16(0xE000);
            u32(0xFFFFFFFF);
            for (tagValue c : item.values()) {
              element(c);
            }
            u16(0xFFFE);
            u16(0xE00D);
            u32(0);
          }
        }
        u16(0xFFFE);
        u16(0xE0DD);
        u32(0);
        return;
      }
      if (t.value instanceof byte[][]) {
        // encapsulated pixel data: empty offset table, then the fragments
        header(t.group, t.element, vr, 0xFFFFFFFF, true);
        u16(0xFFFE);
        u16(0xE000);
        u32(0);
        for (byte[] f : (byte[][]) t.value) {
          u16(0xFFFE);
          u16(0xE000);
          u32(f.length);
          out.write(f);
        }
        u16(0xFFFE);
        u16(0xE0DD);
        u32(0);
        return;
      }
      // The value is encoded before the header so that its byte length is known.
      byte[] b = tagValue.encodeValue(vr, t.value, little, cs);
      header(t.group, t.element, vr, b.length, tagValue.isLongVR(vr));
      out.write(b);
    }
  }
}
