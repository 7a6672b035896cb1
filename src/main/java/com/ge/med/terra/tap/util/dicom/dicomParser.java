package com.ge.med.terra.tap.util.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads DICOM files (Part 10 with or without preamble, or bare data sets): finds the transfer
 * syntax, byte order and VR encoding, and fills requested elements with their values and file
 * offsets. The file set with setFile belongs to the calling thread until clearFile, so one parser
 * may be shared by several threads.
 */
public class dicomParser {
  /** The dictionary used to find VRs in implicit VR data sets. */
  public static final jdbDicomDict dict = new jdbDicomDict();

  /**
   * As an int this is -1, which matches a length read with getInt.
   */
  private static final int UNDEFINED = 0xFFFFFFFF;
  private static final int SQ = tagValue.vrCode("SQ");
  private static final int OW = tagValue.vrCode("OW");
  private static final int UN = tagValue.vrCode("UN");

  /** Per-thread state of the file being read. */
  private static class State {
    ByteBuffer buf;
    InputStream is;
    boolean ownStream;
    boolean littleEndian = true;
    boolean explicitVR = true;
    int dataStart;
    String transferSyntax;
    DicomCharSet[] charsets = DicomCharSet.getDefaultCharSet();
  }

  /**
   * Each thread sees only its own file. The State stays set after clearFile; only the buffer and
   * stream are dropped.
   */
  private final ThreadLocal<State> state = new ThreadLocal<State>();

  public dicomParser() {
  }

  /** Opens a file (or an http URL) for reading. */
  public void setFile(String path) throws FileNotFoundException {
    // Closes this thread's previous file first.
    clearFile();
    if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:")) {
      try {
        // URL content is read fully into memory. The stream is kept so that clearFile closes it.
        // Read errors come out as FileNotFoundException with the cause attached.
        InputStream in = new URL(path).openStream();
        State s = new State();
        s.buf = ByteBuffer.wrap(readAll(in));
        s.is = in;
        s.ownStream = true;
        init(s);
        return;
      } catch (IOException ex) {
        FileNotFoundException fe = new FileNotFoundException(path);
        fe.initCause(ex);
        throw fe;
      }
    }
    FileInputStream fis = new FileInputStream(new File(path));
    State s = new State();
    try {
      FileChannel ch = fis.getChannel();
      // Maps the whole file read-only. A mapped buffer stays valid after its channel is closed.
      s.buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
    } catch (IOException ex) {
      try {
        fis.close();
      } catch (IOException e) {
        // ignore
      }
      FileNotFoundException fe = new FileNotFoundException(path + ": " + ex.getMessage());
      fe.initCause(ex);
      throw fe;
    }
    s.is = fis;
    s.ownStream = true;
    init(s);
  }

  /**
   * Reads from a stream. A file stream is read from its file's start; any other stream is read
   * from its current position to its end. The stream is not closed by clearFile.
   */
  public void setFile(InputStream in) {
    clearFile();
    State s = new State();
    try {
      // A FileInputStream is mapped from byte 0 whatever its position, so fileOffset values are
      // file offsets. For other streams, offsets count from the stream's position at this call.
      if (in instanceof FileInputStream) {
        FileChannel ch = ((FileInputStream) in).getChannel();
        s.buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
      } else {
        s.buf = ByteBuffer.wrap(readAll(in));
      }
    } catch (IOException ex) {
      // Read errors surface as unchecked exceptions.
      throw new IllegalStateException("Unable to read DICOM stream", ex);
    }
    s.is = in;
    s.ownStream = false;
    init(s);
  }

  /**
   * Releases the file of the calling thread. What was found about its encoding (byte order, VR
   * encoding, character sets) can still be asked afterwards.
   */
  public void clearFile() {
    State s = state.get();
    if (s == null) {
      return;
    }
    // Only streams opened here are closed. The State itself is kept, so isFileLittleEndian and the
    // other queries still answer.
    if (s.ownStream && s.is != null) {
      try {
        s.is.close();
      } catch (IOException ex) {
        // ignore
      }
    }
    s.buf = null;
    s.is = null;
  }

  public InputStream getInputStream() {
    State s = state.get();
    return s == null ? null : s.is;
  }

  public boolean isFileLittleEndian() {
    return current().littleEndian;
  }

  public boolean isExplicitVR() {
    return current().explicitVR;
  }

  public boolean isGuessBigEndian() {
    return !current().littleEndian;
  }

  /** The character sets of the data set, from its Specific Character Set once that has been read. */
  public DicomCharSet[] getDicomCharsets() {
    State s = state.get();
    return s == null ? DicomCharSet.getDefaultCharSet() : s.charsets;
  }

  private State current() {
    State s = state.get();
    if (s == null) {
      throw new IllegalStateException("No file set");
    }
    return s;
  }

  /**
   * current() needs only a State for the thread. This method also needs its buffer, meaning no
   * clearFile since setFile.
   */
  private State open() {
    State s = current();
    if (s.buf == null) {
      throw new IllegalStateException("No file set");
    }
    return s;
  }

  /**
   * Does not close the stream.
   */
  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[65536];
    for (int n; (n = in.read(b)) > 0;) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  /** Works out where the data set starts and how it is encoded. */
  private void init(State s) {
    ByteBuffer b = s.buf;
    // Little endian first, because the meta group is always little endian. The data set's order is
    // set at the end.
    b.order(ByteOrder.LITTLE_ENDIAN);
    int pos = 0;
    int size = b.limit();
    // A preamble is 128 bytes followed by "DICM". Without it, parsing starts at byte 0.
    if (size >= 132 && b.get(128) == 'D' && b.get(129) == 'I' && b.get(130) == 'C' && b.get(131) == 'M') {
      pos = 132;
    }
    // file meta information: group 0002, always explicit VR little endian
    if (pos + 8 <= size && (b.getShort(pos) & 0xffff) == 0x0002 && isVRChars(b, pos + 4)) {
      while (pos + 8 <= size && (b.getShort(pos) & 0xffff) == 0x0002) {
        int element = b.getShort(pos + 2) & 0xffff;
        int vr = ((b.get(pos + 4) & 0xff) << 8) | (b.get(pos + 5) & 0xff);
        int len;
        int hdr;
        if (tagValue.isLongVR(vr)) {
          len = b.getInt(pos + 8);
          hdr = 12;
        } else {
          len = b.getShort(pos + 6) & 0xffff;
          hdr = 8;
        }
        // The transfer syntax is taken only when its whole value lies inside the buffer.
        if (element == 0x0010 && len > 0 && pos + hdr + len <= size) {
          byte[] raw = new byte[len];
          for (int i = 0; i < len; i++) {
            raw[i] = b.get(pos + hdr + i);
          }
          s.transferSyntax = tagValue.trimText(new String(raw, java.nio.charset.StandardCharsets.ISO_8859_1), "UI");
        }
        pos += hdr + len;
      }
    }
    // The first byte after the meta information, or the start when there is none.
    s.dataStart = pos;
    String ts = s.transferSyntax;
    if (ts != null) {
      // Only explicit big endian gives big endian, and only implicit VR little endian gives
      // implicit VR. Compressed syntaxes count as explicit little endian.
      s.littleEndian = !"1.2.840.10008.1.2.2".equals(ts);
      s.explicitVR = !"1.2.840.10008.1.2".equals(ts);
    }
    if (pos + 6 <= size) {
      if (ts == null) {
        // no meta information: guess the byte order from the first group number
        int gLE = b.getShort(pos) & 0xffff;
        int gBE = ((b.get(pos) & 0xff) << 8) | (b.get(pos + 1) & 0xff);
        s.littleEndian = !(gLE > 0xff && gBE <= 0xff && gBE != 0);
      }
      // the VR characters decide explicit or implicit whatever the transfer syntax says
      s.explicitVR = isVRChars(b, pos + 4);
    }
    // The data set's byte order. walkTop switches to little endian while it is in the meta group.
    b.order(s.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    state.set(s);
  }

  /**
   * True for two ASCII capital letters. False when fewer than two bytes remain.
   */
  private static boolean isVRChars(ByteBuffer b, int p) {
    if (p + 2 > b.limit()) {
      return false;
    }
    int c1 = b.get(p) & 0xff;
    int c2 = b.get(p + 1) & 0xff;
    return c1 >= 'A' && c1 <= 'Z' && c2 >= 'A' && c2 <= 'Z';
  }

  /**
   * Fills the given elements: each found element gets its VR, length, file offset, encoding and
   * (unless its fill flag is off) its value; elements not in the file get a null value. Elements
   * of nested sequences are not matched.
   */
  public void fill(tagValue[] tags) {
    // Requested values are reset first, so tags not in the file end with a null value, fileOffset
    // -1 and len 0.
    State s = open();
    Map<Integer, List<tagValue>> wanted = new HashMap<Integer, List<tagValue>>();
    long max = -1;
    for (tagValue t : tags) {
      if (t == null) {
        continue;
      }
      t.value = null;
      t.fileOffset = -1;
      t.len = 0;
      int k = key(t.group, t.element);
      // Several tagValues may ask for the same tag, and all of them are filled.
      List<tagValue> l = wanted.get(k);
      if (l == null) {
        l = new ArrayList<tagValue>(1);
        wanted.put(k, l);
      }
      l.add(t);
      // Compared unsigned so that groups from 0x8000 up sort after lower ones. The walk stops past
      // the largest wanted tag.
      max = Math.max(max, k & 0xffffffffL);
    }
    // Reset because the walk reads (0008,0005) again from the start.
    s.charsets = DicomCharSet.getDefaultCharSet();
    // meta elements first
    walkTop(s, wanted, max, null);
  }

  /** Returns every top-level element of the file with its value (pixel data is not read). */
  public tagValue[] getTags() {
    State s = open();
    List<tagValue> all = new ArrayList<tagValue>();
    s.charsets = DicomCharSet.getDefaultCharSet();
    // Every tag up to (FFFF,FFFF) is walked. Pixel data's value is left unread (see setFillValue
    // below).
    walkTop(s, null, 0xffffffffL, all);
    return all.toArray(new tagValue[all.size()]);
  }

  private static int key(int group, int element) {
    return ((group & 0xffff) << 16) | (element & 0xffff);
  }

  /** Walks the meta group (explicit little endian) and the data set. */
  private void walkTop(State s, Map<Integer, List<tagValue>> wanted, long max, List<tagValue> all) {
    ByteBuffer b = s.buf;
    int size = b.limit();
    int pos = 0;
    // The walk starts before the meta group, not at dataStart, so meta elements can be matched
    // too.
    if (size >= 132 && b.get(128) == 'D' && b.get(129) == 'I' && b.get(130) == 'C' && b.get(131) == 'M') {
      pos = 132;
    }
    int found = 0;
    int total = 0;
    if (wanted != null) {
      for (List<tagValue> l : wanted.values()) {
        total += l.size();
      }
    }
    boolean meta = pos < s.dataStart;
    while (pos + 8 <= size) {
      // Meta elements are read as explicit VR little endian whatever the data set's syntax.
      boolean explicit = meta ? true : s.explicitVR;
      ByteOrder order = meta ? ByteOrder.LITTLE_ENDIAN : b.order();
      // The buffer's order is restored after each read, since readElement and valueOf use whatever
      // order is set.
      ByteOrder saved = b.order();
      b.order(order);
      Element el;
      try {
        el = readElement(s, b, pos, explicit, size);
      } finally {
        b.order(saved);
      }
      if (el == null) {
        break;
      }
      int k = key(el.group, el.element);
      // Tags are expected in ascending order, and the first one past max ends the walk.
      if ((k & 0xffffffffL) > max) {
        break;
      }
      // The Specific Character Set applies as soon as it is passed, so only elements after it
      // decode with it. It is itself read with the sets in force before it.
      if (el.group == 0x0008 && el.element == 0x0005 && el.valueLen > 0) {
        b.order(order);
        b.position(el.valueStart);
        Object cs = tagValue.decodeValue(el.vr, b, el.valueLen, s.charsets);
        b.order(saved);
        if (cs instanceof String) {
          s.charsets = DicomCharSet.getDicomCharSets((String) cs);
        }
      }
      List<tagValue> targets = wanted == null ? null : wanted.get(k);
      // In getTags mode every element gets a new tagValue and wanted is ignored.
      if (all != null) {
        tagValue t = new tagValue(el.group, el.element);
        // Pixel data is never decoded here; only its position and length are kept.
        t.setFillValue(!(el.group == 0x7FE0 && el.element == 0x0010));
        targets = new ArrayList<tagValue>(1);
        targets.add(t);
        all.add(t);
      }
      if (targets != null) {
        for (tagValue t : targets) {
          t.vrep = el.vr;
          t.len = el.len;
          t.fileOffset = el.tagPos;
          t.explicitVR = explicit;
          t.littleEndian = order == ByteOrder.LITTLE_ENDIAN;
          if (t.fillValue) {
            b.order(order);
            t.value = valueOf(s, b, el, explicit);
            b.order(saved);
          }
          found++;
        }
        // total counts tagValues, not distinct tags. The walk ends once all of them are filled.
        if (wanted != null && found >= total) {
          break;
        }
      }
      pos = el.next;
      // Leaves the meta group after its last element.
      if (meta && pos >= s.dataStart) {
        meta = false;
      }
    }
  }

  /** Position and size of one element. */
  private static class Element {
    int group;
    int element;
    int vr;
    int len;
    int tagPos;
    int valueStart;
    int valueLen;
    int next;
  }

  /** Reads one element header at pos and finds where the element ends. */
  private Element readElement(State s, ByteBuffer b, int pos, boolean explicit, int end) {
    if (pos + 8 > end) {
      return null;
    }
    Element el = new Element();
    el.tagPos = pos;
    el.group = b.getShort(pos) & 0xffff;
    el.element = b.getShort(pos + 2) & 0xffff;
    int p = pos + 4;
    // Item and delimiter tags (group FFFE) have no VR in any syntax, only a 32-bit length.
    if (el.group == 0xFFFE) {
      el.vr = 0;
      el.len = b.getInt(p);
      p += 4;
    } else if (explicit && isVRChars(b, p)) {
      el.vr = ((b.get(p) & 0xff) << 8) | (b.get(p + 1) & 0xff);
      if (tagValue.isLongVR(el.vr)) {
        // The long form needs 12 header bytes: VR, two reserved bytes and a 32-bit length.
        if (p + 8 > end) {
          return null;
        }
        el.len = b.getInt(p + 4);
        p += 8;
      } else {
        el.len = b.getShort(p + 2) & 0xffff;
        p += 4;
      }
    } else {
      el.vr = dict.getVR(el.group, el.element);
      el.len = b.getInt(p);
      p += 4;
      // An unknown tag with undefined length is taken as a sequence.
      if (el.vr == 0 && el.len == UNDEFINED) {
        el.vr = SQ;
      }
    }
    el.valueStart = p;
    if (el.len == UNDEFINED) {
      // valueLen then includes the closing delimitation item of 8 bytes.
      int after = skipUndefined(s, b, p, explicit, end);
      el.valueLen = Math.max(0, after - p);
      el.next = after;
    } else {
      // A negative length, or one beyond the end, is cut to the bytes left. For example, length
      // 1000 with 600 bytes left becomes 600, so truncated files still parse.
      if (el.len < 0 || p + (long) el.len > end) {
        el.len = end - p;
      }
      el.valueLen = el.len;
      el.next = p + el.len;
    }
    return el;
  }

  /** Returns the position after the sequence delimitation item of an undefined-length value. */
  private int skipUndefined(State s, ByteBuffer b, int p, boolean explicit, int end) {
    // Items of defined length are skipped by their length, and undefined ones element by element.
    // Anything that is not an item ends the scan at end.
    while (p + 8 <= end) {
      int g = b.getShort(p) & 0xffff;
      int e = b.getShort(p + 2) & 0xffff;
      int len = b.getInt(p + 4);
      if (g == 0xFFFE && e == 0xE0DD) {
        return p + 8;
      }
      if (g == 0xFFFE && e == 0xE000) {
        if (len == UNDEFINED) {
          p = skipItem(s, b, p + 8, explicit, end);
        } else {
          p = p + 8 + len;
        }
      } else {
        // not an item: malformed, stop here
        return end;
      }
    }
    return end;
  }

  /** Returns the position after the item delimitation of an undefined-length item. */
  private int skipItem(State s, ByteBuffer b, int p, boolean explicit, int end) {
    // Nested undefined lengths go through readElement, which calls skipUndefined again.
    while (p + 8 <= end) {
      int g = b.getShort(p) & 0xffff;
      int e = b.getShort(p + 2) & 0xffff;
      if (g == 0xFFFE && e == 0xE00D) {
        return p + 8;
      }
      Element el = readElement(s, b, p, explicit, end);
      if (el == null) {
        return end;
      }
      p = el.next;
    }
    return end;
  }

  private Object valueOf(State s, ByteBuffer b, Element el, boolean explicit) {
    if (el.vr == SQ) {
      return readSequence(s, b, el, explicit);
    }
    // An undefined length that is not SQ means encapsulated pixel data. Every item is kept, so
    // fragment 0 holds the basic offset table.
    if (el.len == UNDEFINED) {
      // encapsulated pixel data: the fragments
      List<byte[]> frags = new ArrayList<byte[]>();
      int p = el.valueStart;
      int end = el.next;
      while (p + 8 <= end) {
        int g = b.getShort(p) & 0xffff;
        int e = b.getShort(p + 2) & 0xffff;
        int len = b.getInt(p + 4);
        if (g != 0xFFFE || e != 0xE000 || len < 0) {
          break;
        }
        // The last fragment is cut to the bytes left in the value.
        byte[] f = new byte[Math.min(len, end - p - 8)];
        b.position(p + 8);
        b.get(f);
        frags.add(f);
        p += 8 + len;
      }
      return frags.toArray(new byte[frags.size()][]);
    }
    b.position(el.valueStart);
    int vr = el.vr;
    // Pixel data with VR UN is decoded as OW.
    if (el.group == 0x7FE0 && el.element == 0x0010 && vr == UN) {
      vr = OW;
    }
    if (el.valueLen == 0) {
      return null;
    }
    return tagValue.decodeValue(vr, b, el.valueLen, s.charsets);
  }

  /** A sequence as an array of items, each item the array of its elements. */
  private Object[] readSequence(State s, ByteBuffer b, Element el, boolean explicit) {
    List<tagValue[]> items = new ArrayList<tagValue[]>();
    int p = el.valueStart;
    // For undefined length, the end includes the delimitation item, where the loop stops.
    int end = el.len == UNDEFINED ? el.next : el.valueStart + el.valueLen;
    while (p + 8 <= end) {
      int g = b.getShort(p) & 0xffff;
      int e = b.getShort(p + 2) & 0xffff;
      int len = b.getInt(p + 4);
      if (g == 0xFFFE && e == 0xE0DD) {
        break;
      }
      if (g != 0xFFFE || e != 0xE000) {
        break;
      }
      int itemStart = p + 8;
      int itemEnd = len == UNDEFINED ? skipItem(s, b, itemStart, explicit, end) : itemStart + len;
      List<tagValue> elems = new ArrayList<tagValue>();
      int q = itemStart;
      while (q + 8 <= itemEnd) {
        int g2 = b.getShort(q) & 0xffff;
        int e2 = b.getShort(q + 2) & 0xffff;
        if (g2 == 0xFFFE && e2 == 0xE00D) {
          break;
        }
        // Bounded by itemEnd, so a sub-element cannot read past its item.
        Element sub = readElement(s, b, q, explicit, itemEnd);
        if (sub == null) {
          break;
        }
        tagValue t = new tagValue(sub.group, sub.element);
        t.vrep = sub.vr;
        t.len = sub.len;
        t.fileOffset = sub.tagPos;
        t.explicitVR = explicit;
        // Nested elements take the buffer's current order, which the caller set for the enclosing
        // element.
        t.littleEndian = b.order() == ByteOrder.LITTLE_ENDIAN;
        t.value = valueOf(s, b, sub, explicit);
        elems.add(t);
        q = sub.next;
      }
      items.add(elems.toArray(new tagValue[elems.size()]));
      p = itemEnd;
    }
    return items.toArray(new Object[items.size()]);
  }
}
