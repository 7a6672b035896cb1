/*
 * Builds DICOM data sets byte by byte with Bytes, wraps them as Part 10 files with part10, and
 * passes them to dicomParser, whose fill sets the given tagValue objects in place. The tests cover
 * explicit and implicit VR, both byte orders, a bare data set, element offsets, sequences and
 * character sets. They also cover PersonName display formatting and a DicomComposite cycle of
 * read, change, write and reread.
 */
package com.ge.med.terra.tap.util.dicom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Rules of the tap DICOM parser: encodings, value types, offsets, sequences, character sets. */
public class DicomParserTest {

  /** Builds a data set element by element. */
  private static final class Bytes {
    /**
     * Holds the bytes written so far. The two flags set the byte order of every number and whether
     * el writes a VR.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final boolean little;
    final boolean explicit;

    Bytes(boolean explicit, boolean little) {
      this.explicit = explicit;
      this.little = little;
    }

    /**
     * ByteArrayOutputStream.write keeps only the low eight bits, so this writes the low 16 bits of
     * v in the chosen order. For example, 0x0102 becomes 02 01 when little is true.
     */
    Bytes u16(int v) {
      if (little) {
        out.write(v);
        out.write(v >> 8);
      } else {
        out.write(v >> 8);
        out.write(v);
      }
      return this;
    }

    Bytes u32(int v) {
      // Splits v into two halves written in the chosen order. For example, 0x12345678 in little
      // endian becomes 78 56 34 12.
      return little ? u16(v & 0xffff).u16(v >>> 16) : u16(v >>> 16).u16(v & 0xffff);
    }

    /**
     * Explicit long VRs, as tagValue.isLongVR decides, get the tag, the VR, two zero bytes and a
     * 4-byte length, 12 header bytes. Other explicit VRs get a 2-byte length, 8 bytes in all.
     * Implicit elements get a 4-byte length, also 8 bytes. The value is copied unpadded, so
     * callers supply even lengths.
     */
    Bytes el(int g, int e, String vr, byte[] value) {
      u16(g).u16(e);
      if (explicit) {
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (tagValue.isLongVR(tagValue.vrCode(vr))) {
          u16(0).u32(value.length);
        } else {
          u16(value.length);
        }
      } else {
        u32(value.length);
      }
      out.write(value, 0, value.length);
      return this;
    }

    Bytes text(int g, int e, String vr, String s) {
      // Writes text as ISO-8859-1, one byte per character.
      return el(g, e, vr, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    Bytes us(int g, int e, int... v) {
      // A scratch builder encodes the numbers in the same byte order. Its explicit flag does not
      // matter because only u16 is called on it.
      Bytes b = new Bytes(false, little);
      for (int x : v) {
        b.u16(x);
      }
      return el(g, e, "US", b.out.toByteArray());
    }

    byte[] bytes() {
      return out.toByteArray();
    }
  }

  /** Part 10 file: preamble, DICM, meta group with the transfer syntax, then the data set. */
  private static byte[] part10(String ts, byte[] dataSet) {
    // Pads the UID with a NUL to an even length: "1.2.840.10008.1.2" has 17 characters and becomes
    // 18 bytes. The meta group is always explicit little endian, whatever the data set uses.
    Bytes meta = new Bytes(true, true).text(0x0002, 0x0010, "UI", ts.length() % 2 == 0 ? ts : ts + "\0");
    Bytes f = new Bytes(true, true);
    f.out.write(new byte[128], 0, 128);
    f.out.write(new byte[] {'D', 'I', 'C', 'M'}, 0, 4);
    byte[] m = meta.bytes();
    // The group length (0002,0000) holds the byte count of the meta elements that follow it, which
    // is why those elements are built first.
    f.el(0x0002, 0x0000, "UL", new Bytes(false, true).u32(m.length).bytes());
    f.out.write(m, 0, m.length);
    f.out.write(dataSet, 0, dataSet.length);
    return f.bytes();
  }

  private static tagValue[] fill(byte[] file, tagValue... tags) {
    dicomParser p = new dicomParser();
    p.setFile(new ByteArrayInputStream(file));
    try {
      p.fill(tags);
    } finally {
      // clearFile runs even when fill throws, so the stream is released in either case.
      p.clearFile();
    }
    return tags;
  }

  private static byte[] sample(boolean explicit, boolean little) {
    // The values carry leading and trailing spaces to test trimming. The last pixel word, 0xFFFF,
    // reads back as the short -1.
    return new Bytes(explicit, little)
        .text(0x0008, 0x0060, "CS", "CT")
        .text(0x0010, 0x0010, "PN", "DOE^JOHN ")
        .text(0x0020, 0x0013, "IS", " 12 ")
        .text(0x0020, 0x0032, "DS", "-1\\2.5\\3 ")
        .us(0x0028, 0x0010, 2)
        .us(0x0028, 0x0011, 3)
        .us(0x0028, 0x0100, 16)
        .el(0x7FE0, 0x0010, "OW", new Bytes(false, little).u16(1).u16(2).u16(3).u16(4).u16(5).u16(0xFFFF).bytes())
        .bytes();
  }

  @Test
  public void explicitLittleEndianValues() {
    byte[] f = part10("1.2.840.10008.1.2.1", sample(true, true));
    tagValue name = new tagValue(0x0010, 0x0010);
    tagValue inst = new tagValue(0x0020, 0x0013);
    tagValue pos = new tagValue(0x0020, 0x0032);
    tagValue rows = new tagValue(0x0028, 0x0010);
    tagValue pix = new tagValue(0x7FE0, 0x0010);
    tagValue absent = new tagValue(0x0008, 0x103E);
    // The absent tag is listed first, so the tags need not follow stream order, and it stays null.
    fill(f, absent, name, inst, pos, rows, pix);
    assertEquals("DOE^JOHN", name.value);
    assertEquals("12", inst.value);
    assertEquals("-1\\2.5\\3", pos.value);
    assertEquals(Integer.valueOf(2), rows.value);
    assertNull(absent.value);
    assertEquals("OW", pix.vrString());
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, -1}, (short[]) pix.value);
    assertTrue(pix.isLittleEndian());
    assertTrue(pix.explicitVR);
    // the offset points at the element's tag: 12 bytes of header before the value
    assertEquals(0x7FE0, ((f[(int) pix.getOffset()] & 0xff) | (f[(int) pix.getOffset() + 1] & 0xff) << 8));
    assertEquals(1, f[(int) pix.getOffset() + 12]);
  }

  @Test
  public void implicitVRUsesTheDictionary() {
    byte[] f = part10("1.2.840.10008.1.2", sample(false, true));
    tagValue rows = new tagValue(0x0028, 0x0011);
    tagValue pix = new tagValue(0x7FE0, 0x0010);
    // With fill-value turned off, the pixel value stays null, but its offset is still recorded.
    pix.setFillValue(false);
    dicomParser p = new dicomParser();
    p.setFile(new ByteArrayInputStream(f));
    p.fill(new tagValue[] {rows, pix});
    assertFalse(p.isExplicitVR());
    p.clearFile();
    // The byte order is still answered after clearFile.
    assertTrue(p.isFileLittleEndian());
    assertEquals(Integer.valueOf(3), rows.value);
    assertEquals("US", rows.vrString());
    assertNull(pix.value);
    assertEquals(12, f[(int) pix.getOffset() + 4]); // the 4-byte length follows the tag
  }

  @Test
  public void explicitBigEndianAndBareDataSet() {
    // The meta group stays little endian while the data set is big endian, and the pixel words
    // still decode to the same numbers.
    byte[] big = part10("1.2.840.10008.1.2.2", sample(true, false));
    tagValue pix = new tagValue(0x7FE0, 0x0010);
    tagValue cols = new tagValue(0x0028, 0x0011);
    fill(big, cols, pix);
    assertEquals(Integer.valueOf(3), cols.value);
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, -1}, (short[]) pix.value);
    assertFalse(pix.isLittleEndian());

    // no preamble and no meta information: the encoding is guessed
    tagValue mod = new tagValue(0x0008, 0x0060);
    fill(sample(false, true), mod);
    assertEquals("CT", mod.value);
  }

  @Test
  public void sequencesBecomeItemsOfElements() {
    Bytes item = new Bytes(true, true).text(0x0008, 0x1150, "UI", "1.2\0").text(0x0008, 0x1155, "UI", "1.2.3.4\0");
    byte[] it = item.bytes();
    Bytes ds = new Bytes(true, true);
    ds.u16(0x0008).u16(0x1140);
    ds.out.write('S');
    ds.out.write('Q');
    // Gives the sequence an undefined length, 0xFFFFFFFF. The item below has an explicit length,
    // and a delimitation item of length 0 ends the sequence.
    ds.u16(0).u32(0xFFFFFFFF);
    ds.u16(0xFFFE).u16(0xE000).u32(it.length);
    ds.out.write(it, 0, it.length);
    ds.u16(0xFFFE).u16(0xE0DD).u32(0);
    ds.text(0x0010, 0x0010, "PN", "X^Y ");
    tagValue seq = new tagValue(0x0008, 0x1140);
    tagValue name = new tagValue(0x0010, 0x0010);
    fill(part10("1.2.840.10008.1.2.1", ds.bytes()), seq, name);
    assertEquals("SQ", seq.vrString());
    // Each item becomes a tagValue array in stream order, so elems[1] is the item's second
    // element, with its NUL padding dropped. The name after the delimiter is still found, so
    // parsing resumes at the top level.
    Object[] items = (Object[]) seq.value;
    assertEquals(1, items.length);
    tagValue[] elems = (tagValue[]) items[0];
    assertEquals("1.2.3.4", elems[1].value);
    assertEquals("X^Y", name.value);
  }

  @Test
  public void specificCharacterSetDecodesText() throws Exception {
    // The specific character set ISO_IR 192 makes the parser decode the name as UTF-8.
    byte[] ds = new Bytes(true, true)
        .text(0x0008, 0x0005, "CS", "ISO_IR 192")
        .el(0x0010, 0x0010, "PN", "M\u00fcller^J".getBytes(StandardCharsets.UTF_8))
        .bytes();
    File f = File.createTempFile("charset", ".dcm");
    f.deleteOnExit();
    FileOutputStream o = new FileOutputStream(f);
    o.write(part10("1.2.840.10008.1.2.1", ds));
    o.close();
    dicomParser p = new dicomParser();
    tagValue name = new tagValue(0x0010, 0x0010);
    // This test reads from a file path rather than from a stream.
    p.setFile(f.getPath());
    p.fill(new tagValue[] {name});
    p.clearFile();
    assertEquals("M\u00fcller^J", name.value);
    assertEquals("UTF-8", p.getDicomCharsets()[0].getJavaCharsetName());
  }

  @Test
  public void personNamesFormatForDisplay() {
    // The components are family^given^middle^prefix^suffix, shown as "prefix family, given middle,
    // suffix". A value without carets is only trimmed, and the text after = is dropped.
    assertEquals("DOE, JOHN Q", PersonName.toFormattedString("DOE^JOHN^Q"));
    assertEquals("Dr. DOE, JOHN, Jr", PersonName.toFormattedString("DOE^JOHN^^Dr.^Jr"));
    assertEquals("12", PersonName.toFormattedString(" 12 "));
    assertEquals("YAMADA, TARO", PersonName.toFormattedString("YAMADA^TARO=\u5c71\u7530^\u592a\u90ce"));
  }

  @Test
  public void compositeWritesWhatItRead() {
    DicomComposite c = new DicomComposite();
    c.read(new ByteArrayInputStream(part10("1.2.840.10008.1.2", sample(false, true))));
    c.setValue(0x0008, 0x103E, "CHANGED");
    DicomComposite back = new DicomComposite();
    // Writes the changed composite as explicit big endian and reads it back. The transfer syntax
    // in the meta group, the changed text, the bits value and the pixel words all come back
    // intact.
    back.read(c.getInputStream(true, "1.2.840.10008.1.2.2"));
    assertEquals("CHANGED", back.getValue(0x0008, 0x103E));
    assertEquals("1.2.840.10008.1.2.2", back.getString(0x0002, 0x0010));
    assertEquals(Integer.valueOf(16), back.getValue(0x0028, 0x0100));
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, -1}, (short[]) back.getValue(0x7FE0, 0x0010));
  }
}
