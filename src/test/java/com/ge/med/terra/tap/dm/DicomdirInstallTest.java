package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Installing files into a writable DICOMDIR session, then reading the new DICOMDIR back; burning the
 * folder with mkisofs and the cdrecord stand-in (stubs/bin); the rules of the records written.
 */
public class DicomdirInstallTest {
  /**
   * Everything registered with temp() is deleted recursively after each test, even a failed one.
   */
  private final List<File> temps = new ArrayList<File>();

  @After
  public void deleteTemps() {
    for (File f : temps) {
      SimpleUtilities.deleteFilesRecursively(f);
      f.delete();
    }
  }
  @Test
  public void installedFilesAreListedWhenReopened() throws Exception {
    File dir = Files.createTempDirectory("dicomdir").toFile();
    try {
      File cd = SampleCd.folder();
      DMSession w = new DMSession("dicomdir", dir.getPath(), new String[] {"readonly=false"});
      // A whole series folder and one single image of another patient are installed in one call.
      w.installFiles(new File[] {new File(cd, "DICOM/PAT1/STD1/SER1"), new File(cd, "DICOM/PAT2/STD1/SER2/IMG1")});
      // a file already installed is not added twice
      w.installFiles(new File[] {new File(cd, "DICOM/PAT1/STD1/SER1/IMG3")});
      w.close();

      DMSession r = new DMSession(new String[] {"dicomdir", dir.getPath()});
      DMObject[] patients = r.getRelated("patient");
      assertEquals(2, patients.length);
      DMObject jane = SampleCd.find(patients, 0x0010, 0x0010, "DOE^JANE");
      assertEquals("19600101", jane.getValue(0x0010, 0x0030));
      DMObject[] series = jane.getRelated("series");
      assertEquals(1, series.length);
      assertEquals("CHEST AXIAL", series[0].getValue(0x0008, 0x103E));
      // The repeated install of IMG3 must not add a ninth image record to this series.
      assertEquals(8, series[0].getRelated("image").length);
      DMObject roe = SampleCd.find(patients, 0x0010, 0x0010, "ROE^RICHARD");
      assertEquals(8, roe.getRelated("series")[0].getImages(null).length);
      r.close();
    } finally {
      SimpleUtilities.deleteFilesRecursively(dir);
    }
  }

  @Test
  public void installFilesIntoSampleCdCopyAddsEachOnce() throws Exception {
    File cd = sampleCopy();
    File[] files = newFiles();
    DMSession w = writer(cd);
    // newFiles() gives three new T2 images for ROE^RICHARD and one image of a new patient.
    w.installFiles(files);
    // the same files again add nothing; an installed file before a new one does not stop its copy
    w.installFiles(files);
    // files[0] is already installed. The new IMG4 after it must still be copied and listed.
    w.installFiles(new File[] {files[0], newFile("IMG4", "2.25.2714.2.5.1.4")});
    w.close();

    DMSession r = new DMSession(new String[] {"dicomdir", cd.getPath()});
    DMObject[] patients = r.getRelated("patient");
    // The sample's two patients plus POE^EDGAR^A make three.
    assertEquals(3, patients.length);
    DMObject roe = SampleCd.find(patients, 0x0010, 0x0010, "ROE^RICHARD");
    assertEquals(3, roe.getRelated("series").length);
    DMObject t2 = SampleCd.find(roe.getRelated("series"), 0x0008, 0x103E, "T2 AXIAL");
    // T2 AXIAL holds IMG1..IMG3 plus IMG4 from the third call, each once.
    assertEquals(4, t2.getRelated("image").length);
    DMObject poe = SampleCd.find(patients, 0x0010, 0x0010, "POE^EDGAR^A");
    assertEquals("19751224", poe.getValue(0x0010, 0x0030));
    assertEquals("MV0005", poe.getValue(0x0010, 0x0020));
    // Five composites are added to the sample's 35: the four from newFiles() and IMG4. Each listed
    // path must exist on disk.
    assertEquals(35 + 5, r.getComposites().length);
    for (DMComposite c : r.getComposites()) {
      assertTrue(c.getFilePath(), new File(c.getFilePath()).isFile());
    }
    // New files are stored under generated PAn/STn/SEn/IMAn names, here T2's fourth image and the
    // new patient's image.
    assertTrue(new File(cd, "DICOM/PA1/ST1/SE3/IMA4").isFile());
    assertTrue(new File(cd, "DICOM/PA3/ST1/SE1/IMA1").isFile());
    r.close();
  }

  @Test
  public void installStreamAndSaveFromAnotherSession() throws Exception {
    // save copies the angio series from a read-only session of the sample. install adds one more
    // file read from a stream.
    File dir = temp(Files.createTempDirectory("dicomdir").toFile());
    DMSession src = new DMSession(new String[] {"dicomdir", SampleCd.folder().getPath()});
    DMObject angio = SampleCd.find(src.getRelated("series"), 0x0008, 0x103E, "ANGIO RUN");
    DMSession w = new DMSession("dicomdir", dir.getPath(), new String[] {"readonly=false"});
    w.save(angio);
    try (FileInputStream in = new FileInputStream(newFiles()[3])) {
      w.install(in);
    }
    w.close();
    src.close();

    DMSession r = new DMSession(new String[] {"dicomdir", dir.getPath()});
    DMObject[] patients = r.getRelated("patient");
    assertEquals(2, patients.length);
    DMObject[] series = SampleCd.find(patients, 0x0010, 0x0010, "ROE^RICHARD").getRelated("series");
    assertEquals("ANGIO RUN", series[0].getValue(0x0008, 0x103E));
    assertEquals(1, series[0].getRelated("image").length);
    assertEquals(1, SampleCd.find(patients, 0x0010, 0x0010, "POE^EDGAR^A").getRelated("image").length);
    r.close();
  }

  @Test
  public void makeCdBurnsTheFolderThroughMkisofsAndCdrecord() throws Exception {
    Assume.assumeTrue("mkisofs (Debian genisoimage) is not installed", onPath("mkisofs"));
    File bin = new File(SampleCd.folder().getParentFile(), "bin");
    Assume.assumeTrue(new File(bin, "cdrecord").canExecute());
    String out = System.getenv("CDRECORD_STANDIN_DIR");
    File burnt = temp(new File(out != null ? out : "/tmp/cdrecord-standin", "archive.iso"));
    temp(new File("archive.iso"));
    burnt.delete();
    File cd = sampleCopy();
    DMSession w = writer(cd);
    w.installFiles(newFiles());
    // The path= message points the session at the stubs' bin folder before makeCD runs.
    w.send("path=" + bin.getAbsolutePath());
    w.send("makeCD");

    assertTrue("the stand-in got no ISO", burnt.isFile());
    byte[] iso = Files.readAllBytes(burnt.toPath());
    // An ISO 9660 image has its first volume descriptor at sector 16, 16 * 2048 = 32768; byte
    // 32769 starts the "CD001" identifier.
    assertEquals("CD001", new String(iso, 32769, 5, StandardCharsets.US_ASCII));
    // The ISO must contain the exact bytes of the new patient's image file.
    assertTrue(indexOf(iso, Files.readAllBytes(new File(cd, "DICOM/PA3/ST1/SE1/IMA1").toPath())) > 0);
    // the session is open again after burning
    assertEquals(3, w.getRelated("patient").length);
    w.close();
    // The DICOMDIR is read only after close, so the bytes searched for are those of the closed
    // file.
    assertTrue("DICOMDIR is not on the CD", indexOf(iso, Files.readAllBytes(new File(cd, "DICOMDIR").toPath())) > 0);
  }

  @Test
  public void aNewDicomdirClosedEmptyEndsItsSequence() throws Exception {
    File dir = temp(Files.createTempDirectory("dicomdir").toFile());
    new DMSession("dicomdir", dir.getPath(), new String[] {"readonly=false"}).close();
    byte[] b = Files.readAllBytes(new File(dir, "DICOMDIR").toPath());
    // The last 8 bytes must be the little-endian sequence delimitation item, tag FFFE,E0DD, with
    // length 0. An empty new DICOMDIR must still end its record sequence this way.
    assertArrayEquals(new byte[] {(byte) 0xfe, (byte) 0xff, (byte) 0xdd, (byte) 0xe0, 0, 0, 0, 0},
        Arrays.copyOfRange(b, b.length - 8, b.length));
    DMSession r = new DMSession(new String[] {"dicomdir", dir.getPath()});
    assertEquals(0, r.getRelated("patient").length);
    r.close();
  }

  @Test
  public void saveOfAnUnreadableCompositeFails() throws Exception {
    File cd = sampleCopy();
    DMSession src = new DMSession(new String[] {"dicomdir", cd.getPath()});
    DMComposite c = SampleCd.find(src.getRelated("series"), 0x0008, 0x103E, "ANGIO RUN").getComposites()[0];
    // Deleting the composite's file makes it unreadable; save must then throw DMException rather
    // than write a record.
    assertTrue(new File(c.getFilePath()).delete());
    File dir = temp(Files.createTempDirectory("dicomdir").toFile());
    DMSession w = new DMSession("dicomdir", dir.getPath(), new String[] {"readonly=false"});
    try {
      w.save(c);
      fail("saved a composite that cannot be read");
    } catch (DMException expected) {
    } finally {
      w.close();
      src.close();
    }
  }

  @Test
  public void deletingTheFirstPatientTwiceEmptiesTheDicomdir() throws Exception {
    File cd = sampleCopy();
    // DicomdirSession is used directly here to reach the raw DICOMDIR and its first-patient
    // offset.
    com.ge.med.terra.tap.dm.dicomdir.DicomdirSession w = new com.ge.med.terra.tap.dm.dicomdir.DicomdirSession();
    w.init(cd.getPath(), new String[] {"readonly=false"});
    // Each pass deletes the record at the current first-patient offset, so that offset must move
    // to the next patient. Two passes must leave no patients.
    for (int i = 0; i < 2; i++) {
      int first = w.getDicomdir().getFirstPatientOffsetValue();
      w.getDMiObject("PATIENT", String.valueOf(first)).delete();
    }
    w.close();
    DMSession r = new DMSession(new String[] {"dicomdir", cd.getPath()});
    assertEquals(0, r.getRelated("patient").length);
    r.close();
  }

  /** Offsets in the header and records point at items of one valid sequence, level under level. */
  @Test
  public void recordsAreChainedLevelUnderLevel() throws Exception {
    // another writer in the same program first: its offsets must not reach the second DICOMDIR
    File other = temp(Files.createTempDirectory("dicomdir").toFile());
    // A finished writer for another folder runs first. Any offsets it leaves in shared state would
    // corrupt the chains checked below.
    DMSession o = new DMSession("dicomdir", other.getPath(), new String[] {"readonly=false"});
    o.installFiles(new File[] {new File(SampleCd.folder(), "DICOM/PAT1/STD1/SER1")});
    o.close();

    File cd = sampleCopy();
    // The header values before installing are kept to compare the last-root offset afterwards.
    Map<Integer, Map<Integer, Object>> before = records(new File(cd, "DICOMDIR"), null);
    DMSession w = writer(cd);
    File[] files = newFiles();
    w.installFiles(new File[] {files[0], files[1], files[2]});
    w.close();
    int[] seq = new int[1];
    Map<Integer, Map<Integer, Object>> recs = records(new File(cd, "DICOMDIR"), seq);
    // no patient added: the last root record stays the sample's last patient
    assertEquals(before.get(-1).get(0x00041202), recs.get(-1).get(0x00041202));
    w = writer(cd);
    w.installFiles(new File[] {files[3]});
    w.close();

    recs = records(new File(cd, "DICOMDIR"), seq);
    // A length of -1 is 0xFFFFFFFF read as an int, meaning undefined length.
    assertEquals("sequence of undefined length", -1, seq[0]);
    Map<Integer, Object> header = recs.remove(-1);
    // The LinkedHashMap keeps records in file order, so its first key is the first item. The
    // header's first-root offset, 0x00041200, must point there.
    assertEquals(recs.keySet().iterator().next(), header.get(0x00041200));
    List<Integer> roots = chain(recs, (Integer) header.get(0x00041200));
    assertEquals(3, roots.size());
    // The last of the three chained roots must match the header's last-root offset.
    assertEquals(roots.get(2), header.get(0x00041202));
    String[] levels = {"PATIENT", "STUDY", "SERIES", "IMAGE"};
    int reached = 0;
    List<Integer> level = roots;
    // Level by level, each record's type (0x00041430) must match its depth; SR DOCUMENT is also
    // allowed at the bottom. A lower-level offset (0x00041420) must be nonzero above the image
    // level and zero at it. The children gathered from those offsets form the next level.
    for (int l = 0; l < levels.length; l++) {
      List<Integer> next = new ArrayList<Integer>();
      for (int off : level) {
        Object type = recs.get(off).get(0x00041430);
        assertTrue(String.valueOf(type), levels[l].equals(type) || (l == 3 && "SR DOCUMENT".equals(type)));
        reached++;
        int child = (Integer) recs.get(off).get(0x00041420);
        assertEquals(l == 3, child == 0);
        if (child != 0) {
          next.addAll(chain(recs, child));
        }
      }
      level = next;
    }
    // reached counts visits. Equality with the record count means every record sits on exactly one
    // chain at one place in the tree.
    assertEquals("every record is reached once", recs.size(), reached);
    // new image records refer to their files as DICOM\PAn\STn\SEn\IMAn
    List<Object> ids = new ArrayList<Object>();
    // 0x00041500 is the referenced file ID; records without one add null, which containsAll
    // ignores.
    for (Map<Integer, Object> rec : recs.values()) {
      ids.add(rec.get(0x00041500));
    }
    assertTrue(ids.containsAll(Arrays.asList("DICOM\\PA1\\ST1\\SE3\\IMA1", "DICOM\\PA1\\ST1\\SE3\\IMA3",
        "DICOM\\PA3\\ST1\\SE1\\IMA1", "DICOM\\PAT2\\STD1\\SER1\\IMG1")));
    // The installed copy of the new patient's file must match the source file byte for byte.
    assertArrayEquals(Files.readAllBytes(files[3].toPath()),
        Files.readAllBytes(new File(cd, "DICOM/PA3/ST1/SE1/IMA1").toPath()));
  }

  private File temp(File f) {
    temps.add(f);
    return f;
  }

  private File sampleCopy() throws IOException {
    File cd = temp(Files.createTempDirectory("samplecd").toFile());
    File src = SampleCd.folder();
    Files.copy(new File(src, "DICOMDIR").toPath(), new File(cd, "DICOMDIR").toPath());
    for (File f : SimpleUtilities.getFilesRecursively(new File(src, "DICOM"))) {
      // Each file keeps its path relative to the sample folder; the + 1 drops the separator after
      // the folder path.
      File to = new File(cd, f.getPath().substring(src.getPath().length() + 1));
      to.getParentFile().mkdirs();
      Files.copy(f.toPath(), to.toPath());
    }
    return cd;
  }

  private static DMSession writer(File cd) {
    return new DMSession("dicomdir", cd.getPath(), new String[] {"readonly=false"});
  }

  /**
   * Files not on the sample CD, made from its MR images by replacing UIDs and names with others of
   * the same length: three of a new series "T2 AXIAL" of ROE^RICHARD's exam, one of a new patient.
   */
  private File[] newFiles() throws IOException {
    // Only files[3] passes a null sop, which selects the new-patient rewrite.
    return new File[] {newFile("IMG1", "2.25.2714.2.5.1.1"), newFile("IMG2", "2.25.2714.2.5.1.2"),
        newFile("IMG3", "2.25.2714.2.5.1.3"), newFile("IMG1", null)};
  }

  private File newFile(String img, String sop) throws IOException {
    String s = new String(Files.readAllBytes(new File(SampleCd.folder(), "DICOM/PAT2/STD1/SER1/" + img).toPath()),
        StandardCharsets.ISO_8859_1);
    if (sop != null) {
      // A non-null sop chooses the new-series rewrite. Every replacement has the same length as
      // the text it replaces, so element lengths in the file stay valid.
      s = s.replace("2.25.2714.2.1.", "2.25.2714.2.5.").replace("T1 AXIAL", "T2 AXIAL");
    } else {
      // The NUL-padded form also catches a UID that equals the bare prefix and is followed by
      // padding rather than a dot.
      s = s.replace("2.25.2714.2.", "2.25.2714.5.").replace("2.25.2714.2\0", "2.25.2714.5\0")
          .replace("ROE^RICHARD", "POE^EDGAR^A").replace("MV0002", "MV0005");
    }
    File f = temp(File.createTempFile("new", ".dcm"));
    Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
    return f;
  }

  private static boolean onPath(String prog) {
    // Searches each PATH entry for an executable file with the given name.
    for (String d : System.getenv("PATH").split(File.pathSeparator)) {
      if (new File(d, prog).canExecute()) {
        return true;
      }
    }
    return false;
  }

  private static int indexOf(byte[] in, byte[] part) {
    // A byte-by-byte search that returns the first index where part matches, or -1.
    outer:
    for (int i = 0; i + part.length <= in.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (in[i + j] != part[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /** Offsets of the records chained by next-record offsets from the first one. */
  private static List<Integer> chain(Map<Integer, Map<Integer, Object>> recs, int first) {
    List<Integer> list = new ArrayList<Integer>();
    // Follows next-record offsets (0x00041400) until 0. An offset that is not a record, or one
    // already seen in this chain, fails the assertion instead of looping.
    for (Integer off = first; off != 0; off = (Integer) recs.get(off).get(0x00041400)) {
      assertTrue("offset " + off + " is no record", recs.containsKey(off) && !list.contains(off));
      list.add(off);
    }
    return list;
  }

  /**
   * Reads an explicit VR little endian DICOMDIR on its own: the records by item offset (key -1 for
   * the data set's 0004 elements), each as tag to value (UL/US as Integer, text trimmed). seqLen[0]
   * gets the sequence length; the sequence must end at the file's end.
   */
  private static Map<Integer, Map<Integer, Object>> records(File f, int[] seqLen) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    Map<Integer, Map<Integer, Object>> recs = new LinkedHashMap<Integer, Map<Integer, Object>>();
    Map<Integer, Object> header = new TreeMap<Integer, Object>();
    recs.put(-1, header);
    // 132 skips the 128-byte preamble and the "DICM" marker.
    b.position(132);
    while (b.hasRemaining()) {
      // Tags are built as group << 16 | element, each half read little endian.
      int tag = (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
      if (tag == 0x00041220) {
        // Skips the "SQ" VR and its two reserved bytes before reading the 4-byte length.
        b.getInt();
        int len = b.getInt();
        if (seqLen != null) {
          seqLen[0] = len;
        }
        // With undefined length the sequence runs to the buffer's end, stopped early by its
        // delimitation item.
        int end = len == -1 ? b.limit() : b.position() + len;
        while (b.position() < end) {
          // The item's byte position in the file is used as its key, so record offsets read from
          // the tags can look records up directly.
          int item = b.position();
          int itag = (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
          int ilen = b.getInt();
          if (itag == 0xFFFEE0DD) {
            break;
          }
          assertEquals(0xFFFEE000, itag);
          Map<Integer, Object> rec = new TreeMap<Integer, Object>();
          // An undefined-length item is read until element() meets the item delimitation and
          // returns false.
          int iend = ilen == -1 ? Integer.MAX_VALUE : b.position() + ilen;
          while (b.position() < iend && element(b, rec)) {
          }
          recs.put(item, rec);
        }
        // The sequence must be the last thing in the file.
        assertEquals("data after the record sequence", b.limit(), b.position());
        return recs;
      }
      // Backs up over the tag just read so element() can read it again as a header element.
      b.position(b.position() - 4);
      element(b, header);
    }
    throw new AssertionError("no record sequence");
  }

  /** Reads one element into the map; false at an item delimiter. */
  private static boolean element(ByteBuffer b, Map<Integer, Object> into) {
    int tag = (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
    // An item delimitation has no VR; only its 4-byte length is skipped.
    if (tag == 0xFFFEE00D) {
      b.getInt();
      return false;
    }
    String vr = new String(new byte[] {b.get(), b.get()}, StandardCharsets.US_ASCII);
    int len;
    // In explicit VR, these VRs have two reserved bytes and a 4-byte length; all others have a
    // 2-byte length.
    if ("OB OW OF SQ UT UN".contains(vr)) {
      b.getShort();
      len = b.getInt();
    } else {
      len = b.getShort() & 0xffff;
    }
    byte[] v = new byte[len];
    b.get(v);
    ByteBuffer vb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
    // UL is stored as an int and US as an unsigned short. Anything else becomes text with NUL
    // padding turned into spaces and then trimmed.
    into.put(tag, "UL".equals(vr) ? Integer.valueOf(vb.getInt()) : "US".equals(vr) ? Integer.valueOf(vb.getShort() & 0xffff)
        : new String(v, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim());
    return true;
  }
}
