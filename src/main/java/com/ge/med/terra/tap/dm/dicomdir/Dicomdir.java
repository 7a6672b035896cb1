/*
 * Maps a DICOMDIR file into memory and indexes its patient, study, series and image directory
 * records in four ID-keyed maps. The constructor resolves the path, reads the session and
 * file-meta settings, and maps the file. A new file gets a freshly written header and an empty
 * record sequence. An existing file has its header parsed and its record tree walked through
 * first-child and next-sibling offsets. Navigation, deletion and rewrite methods share the mapped
 * buffer, those maps, and the header positions of the first/last record offsets. close truncates
 * the file to the recorded end of data and drops the buffer, so it must be the final call.
 */
package com.ge.med.terra.tap.dm.dicomdir;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.DicomCharSet;
import com.ge.med.terra.tap.util.dicom.UidGenerator;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.version;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * The Dicomdir class represents the DICOMDIR as a mapped file and provides access to read-only and
 * writer capabilities.
 * <p>
 */
public class Dicomdir {
   /**
    * Level names in hierarchy order; a name's position in LEVEL_NAMES is the level index used for
    * both directoryEntities and deLevels.
    */
   public static final String PATIENT_LEVEL = "PATIENT";
   public static final String STUDY_LEVEL = "STUDY";
   public static final String SERIES_LEVEL = "SERIES";
   public static final String IMAGE_LEVEL = "IMAGE";
   public static final String[] LEVEL_NAMES = { PATIENT_LEVEL, STUDY_LEVEL, SERIES_LEVEL,
         IMAGE_LEVEL };

   /**
    * NONE and JPEG are the accepted values of the session "encoding" property; setEncoding maps
    * them to NON_COMPRESSION and JPEG_LOSSLESS.
    */
   public static final String NONE = "NONE";
   public static final String NON_COMPRESSION = "NonCompression";
   public static final String JPEG = "JPEG";
   public static final String JPEG_LOSSLESS = "JPEGLossLess";
   protected static final Locale LOCALE = Locale.ENGLISH;
   /**
    * Folder under the mount directory where deletePhysicalFiles stages files before deleting them,
    * so a failed move can be undone.
    */
   protected static final String REMOVE_FILES_DIR = "REMOVE";
   /**
    * DICOM delimiter tags: (FFFE,E000) starts an item, (FFFE,E00D) ends an item and (FFFE,E0DD)
    * ends a sequence; all three share group FFFE.
    */
   protected static final int ITEM_BEGIN_GROUP = 0xfffe;
   protected static final int ITEM_BEGIN_ELEMENT = 0xe000;
   protected static final int ITEM_END_GROUP = 0xfffe;
   protected static final int ITEM_END_ELEMENT = 0xe00d;
   protected static final int SEQ_END_GROUP = 0xfffe;
   protected static final int SEQ_END_ELEMENT = 0xe0dd;

   /**
    * Defaults used when the file name is not given and when the tap.dm.dicomdir.* properties are
    * absent or rejected.
    */
   private static final String DICOMDIR = "DICOMDIR";
   private static final String AE_TITLE = "TAP_SESSION";
   private static final String FILE_SET_ID = "TAP_DICOMDIR";
   private static final String TAP_VERSION = version.getVersion().getVersionString();
   /**
    * Default for padsize, parsed as a decimal int, so 40000000 extra bytes are mapped unless
    * tap.dm.dicomdir.map.padsize says otherwise.
    */
   private static final String PAD = "40000000";

   /**
    * File meta values written by writeHeader; they are filled and validated by
    * getFileMetaInformationProperties.
    */
   private String xferSyntax;
   private String implClassUID;
   private String implVerName;
   private String srcAETitle;
   private String fileSetID;

   private String filePath = null;
   private String dirMountPath = null;
   /**
    * Replaced in the constructor by setEncoding, which yields NON_COMPRESSION when no encoding
    * property is set.
    */
   private String encodingScheme = NON_COMPRESSION;

   /**
    * Starts true, so a session without a "readonly" property stays read-only; addDirectoryRecord
    * also forces it back to true on duplicate IDs.
    */
   private boolean readOnly = true;
   private boolean isNew = false;
   /**
    * Set from the transfer syntax property and then overwritten by readHeader for an existing
    * file, so the file's own encoding wins.
    */
   private boolean littleEndian;
   private boolean explicitVR;

   /**
    * Extra bytes mapped past the current file length in read-write mode so records can be appended
    * in place; close truncates the file back to actualFileLength.
    */
   private final int padsize = Integer.valueOf(Tap.getProperty("tap.dm.dicomdir.map.padsize", PAD));
   /**
    * Byte size of an existing file, taken in setupFilePath; after mapping, the buffer position is
    * set here so appends start at the old end of file.
    */
   private int fileLength;
   /**
    * Buffer offset where the directory record sequence content starts. For a new file it is the
    * position after the (0004,1220) header; for an existing one it comes from the first-record
    * offset value, or the last-record value if the first is missing.
    */
   private int initFileLength = 0;
   /**
    * End of valid data; close truncates the file to the larger of this and the buffer position.
    */
   private long actualFileLength = 0L;
   private MappedByteBuffer mb = null;
   private RandomAccessFile out;

   /**
    * (0004,1200) holds the offset of the first root record; firstPatientOffset is the buffer
    * position of that tag's 4-byte value, not the offset itself.
    */
   private tagValue firstDRTag = new tagValue(0x0004, 0x1200);
   private int firstPatientOffset = -1;
   /**
    * (0004,1202) holds the offset of the last root record; lastPatientOffset is the position of
    * its 4-byte value.
    */
   private tagValue lastDRTag = new tagValue(0x0004, 0x1202);
   private int lastPatientOffset = -1;

   /**
    * Filled in one pass by dicomParser.fill in readHeader; firstDRTag and lastDRTag are the same
    * instances as the fields, so filling them also gives their offsets and values.
    */
   private final tagValue[] headerTags = {new tagValue(0x0002, 0x0000),
         new tagValue(0x0002, 0x0001), new tagValue(0x0002, 0x0002), new tagValue(0x0002, 0x0003),
         new tagValue(0x0002, 0x0010), new tagValue(0x0002, 0x0012), new tagValue(0x0002, 0x0013),
         new tagValue(0x0002, 0x0016), new tagValue(0x0004, 0x1130), firstDRTag, lastDRTag,
         new tagValue(0x0004, 0x1212)};

   /**
    * One map per level, keyed by record ID, or by ID plus index when the ID repeats;
    * directoryEntities holds them in LEVEL_NAMES order.
    */
   private Map<String, DirectoryRecord> patientDE = new HashMap<String, DirectoryRecord>();
   private Map<String, DirectoryRecord> studyDE = new HashMap<String, DirectoryRecord>();
   private Map<String, DirectoryRecord> seriesDE = new HashMap<String, DirectoryRecord>();
   private Map<String, DirectoryRecord> imageDE = new HashMap<String, DirectoryRecord>();
   private List<Map<String, DirectoryRecord>> directoryEntities =
         new ArrayList<Map<String, DirectoryRecord>>(LEVEL_NAMES.length);
   private final DirectoryEntityLevel[] deLevels;

   /**
    * 
    * @param filePath - the file path or directory where the DICOMDIR file resides
    * @param sessionProps Dicomdir properties in addition to tap properties.
    */
   public Dicomdir(String filePath, Properties sessionProps) {
      // The adds must follow LEVEL_NAMES order, since every lookup indexes directoryEntities by
      // level index.
      directoryEntities.add(patientDE);
      directoryEntities.add(studyDE);
      directoryEntities.add(seriesDE);
      directoryEntities.add(imageDE);

      // setupFilePath sets isNew and fileLength, which createReader and createWriter depend on, so
      // it must run before mapping.
      this.filePath = setupFilePath(filePath);
      deLevels = createDirectoryEntityLevels();

      setSessionProperties(sessionProps);
      // Runs before the mapping so writeHeader has validated meta values and a byte order; for an
      // existing file readHeader later overrides the byte order and VR flags.
      getFileMetaInformationProperties();

      Tap.log.log(Level.INFO, "Session Read-Only = {0}", isReadOnly());

      // A read-only session on a file that does not exist fails here with IllegalStateException.
      if (isReadOnly()) {
         mb = createReader();
      } else {
         mb = createWriter();
      }

      Tap.log.log(Level.INFO, "Setting Explicit VR = {0}", explicitVR);
      Tap.log.log(Level.INFO, "Setting Little Endian = {0}", littleEndian);

      // A new file has no records yet, so the index is only built for an existing one; entities
      // must be loaded before loadTagsFromExistingDicomdir, which iterates them.
      if (!isNew()) {
         createDirectoryEntities();
         loadTagsFromExistingDicomdir();

         Tap.log.log(Level.INFO, "Number of patients found = " + getNumberOfPatients());
         Tap.log.log(Level.INFO, "Number of studies found = " + studyDE.size());
         Tap.log.log(Level.INFO, "Number of series found = " + seriesDE.size());
      }
   }

   private String setupFilePath(String path) {
      String ddir = null;
      // Converts separators to the platform's own: on Windows "D:/media" becomes "D:\media",
      // elsewhere backslashes become slashes.
      String newPath = File.separatorChar == '/' ? path.replace('\\', '/') : path.replace('/', '\\');
      File dicomDirFile = new File(newPath);
      Tap.log.log(Level.INFO, "The Mount Directory path specified = " + path);
      Tap.log.log(Level.INFO, "Does the file/directory exist ? " + dicomDirFile.exists());

      // A directory path means the file is the DICOMDIR inside it, e.g. "/mnt/cd" resolves to
      // "/mnt/cd/DICOMDIR"; any other path is used as the file itself and only warned about if its
      // name differs.
      if (dicomDirFile.isDirectory()) {
         ddir = DICOMDIR;
         dicomDirFile = new File(dicomDirFile, ddir);
      } else {
         ddir = dicomDirFile.getName();

         if (!ddir.equalsIgnoreCase(DICOMDIR)) {
            Tap.log.log(Level.WARNING, "DICOM Standard's recommended file name should be DICOMDIR");
         }
      }

      // The parent folder is the mount path that record file paths and the REMOVE staging folder
      // are resolved against.
      dirMountPath = dicomDirFile.getParent();
      Tap.log.log(Level.INFO, "DICOMDIR path = {0}", dicomDirFile.getAbsolutePath());
      Tap.log.log(Level.INFO, "Work Directory path = {0}", dirMountPath);

      // Only an existing regular file counts as existing; a missing path is marked new and will be
      // created by createWriter.
      if (dicomDirFile.isFile()) {
         isNew = false;
         fileLength = (int) dicomDirFile.length();
      } else {
         isNew = true;
      }

      Tap.log.log(Level.INFO, "New DICOMDIR = {0}", isNew);

      return dicomDirFile.getAbsolutePath();
   }

   /**
    * Builds one DirectoryEntityLevel per LEVEL_NAMES entry, keeping the same index order.
    */
   private static DirectoryEntityLevel[] createDirectoryEntityLevels() {
      int nLevels = LEVEL_NAMES.length;
      DirectoryEntityLevel[] archLevels = new DirectoryEntityLevel[nLevels];

      for (int i = 0; i < nLevels; i++) {
         archLevels[i] = new DirectoryEntityLevel(LEVEL_NAMES[i]);
      }
      return archLevels;
   }

   private void setSessionProperties(Properties props) {
      String compressionType = props.getProperty("encoding");

      encodingScheme = setEncoding(compressionType);
      // Only the text "true", in any case, keeps the session read-only; any other value, such as
      // "yes", makes it writable, and an absent property keeps the current value.
      readOnly = props.getProperty("readonly", String.valueOf(readOnly)).equalsIgnoreCase("true");
   }

   /**
    * Maps the whole existing file read-only; the byte order is not set, so the buffer starts
    * big-endian and readDirectoryRecord flips it when an item tag does not match.
    */
   private MappedByteBuffer createReader() {
      if (isNew) {
         throw new IllegalStateException("Need to create \"" + filePath
               + "\", but session is READ-ONLY");
      }

      MappedByteBuffer mb = null;

      try {
         // Parses the header first so the VR flag, endianness, first/last offsets and
         // initFileLength are known before any record is read.
         readHeader();

         // Map the existing file read-only
         out = new RandomAccessFile(filePath, "r");
         mb = out.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());

         // Leaves the position at the end of the file, the point from which close measures the
         // data length.
         mb.position(fileLength);
         return mb;
      } catch (IOException ioex) {
         throw new IllegalStateException("Error while opening \"" + filePath + "\": ", ioex);
      }
   }

   private MappedByteBuffer createWriter() {
      MappedByteBuffer mb = null;

      try {
         File archFile = new File(filePath);

         // New file: create missing parent folders and an empty file, then map it with padsize
         // bytes; mapping READ_WRITE past the end makes FileChannel grow the file to that size.
         if (isNew) {
            File parentFile = archFile.getParentFile();
            if (null != parentFile) {
               if (!parentFile.exists()) {
                  parentFile.mkdirs();
               }
            }

            archFile.createNewFile();
            out = new RandomAccessFile(archFile.getAbsolutePath(), "rw");
            mb =
                  out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length() + padsize);
            mb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // Writes preamble, meta group and empty sequence into the fresh mapping; this sets
            // firstPatientOffset, lastPatientOffset, initFileLength and actualFileLength.
            writeHeader(mb);
         } else {
            readHeader();

            // On unwritable media the file is mapped read-only even though the session flag stays
            // as configured; close checks the buffer's own read-only state before truncating.
            if (archFile.canWrite()) {
               out = new RandomAccessFile(archFile.getAbsolutePath(), "rw");
               mb = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length() + padsize);
               mb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

               // Appends start at the old end of file, inside the padded part of the mapping.
               mb.position(fileLength);
            } else {
               Tap.log
                     .log(Level.WARNING,
                           "Session cannot support writing into the mounted in DICOMDIR file, since media is read-only");

               out = new RandomAccessFile(filePath, "r");
               mb = out.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());

               mb.position(fileLength);
            }
         }

         return mb;
      } catch (IOException ioex) {
         throw new IllegalStateException("Error while creating writer for \"" + filePath + "\": ",
               ioex);
      }
   }

   private void readHeader() {
      dicomParser dp = new dicomParser();

      try {
         dp.setFile(filePath);
         dp.fill(headerTags);
      } catch (Exception ex) {
         throw new IllegalStateException("Error while parsing \"" + filePath + "\": ", ex);
      } finally {
         // Releases the parser's file in every case, including when parsing fails.
         dp.clearFile();
      }

      littleEndian = dp.isFileLittleEndian();
      explicitVR = dp.isExplicitVR();

      // Adds 8 to reach the value of the UL element: 2 bytes group, 2 element, 2 VR and 2 length.
      // A tag at offset 300 has its value at 308.
      firstPatientOffset = (int) firstDRTag.getOffset() + 8;
      lastPatientOffset = (int) lastDRTag.getOffset() + 8;
      // An offset of 8 or less means the first-record tag offset was 0 or less, so the last-record
      // value supplies initFileLength instead.
      if (firstPatientOffset <= 8) {
         initFileLength = ((Long) lastDRTag.value).intValue();
      } else {
         initFileLength = ((Long) firstDRTag.value).intValue();
      }
   }

   private void writeHeader(ByteBuffer mb) throws IOException {
      DicomCharSet[] dicomCharsets = DicomCharSet.getDefaultCharSet();
      // The 128-byte preamble is left all zero.
      byte[] preamble = new byte[128];
      // Minimum Requirements: Preamble - 128 bytes + DICM Prefix - 4 bytes
      mb.put(preamble, 0, preamble.length);
      mb.put("DICM".getBytes(dicomCharsets[0].getJavaCharsetName()));

      int groupLength = 0;

      // The group length value is patched in once the meta elements have been written
      DicomdirTagValue element = new DicomdirTagValue(2, 0, "UL", Long.valueOf(groupLength));
      // The meta group is always written explicit VR and little-endian whatever the transfer
      // syntax; its length starts as 0 and is patched once the following elements are written.
      element.write(mb, true, true, dicomCharsets);
      // Position of the group length value: the element's last len bytes, just written.
      int groupLengthValueOffset = mb.position() - element.len;

      List<DicomdirTagValue> fileMetaElements = new ArrayList<DicomdirTagValue>(7);

      fileMetaElements.add(new DicomdirTagValue(2, 1, "OB", new byte[] {0, 1}));

      fileMetaElements.add(new DicomdirTagValue(2, 2, "UI", "1.2.840.10008.1.3.10", dicomCharsets));
      fileMetaElements.add(new DicomdirTagValue(2, 3, "UI", UidGenerator.newInstanceUID(),
            dicomCharsets));
      fileMetaElements.add(new DicomdirTagValue(2, 0x0010, "UI", xferSyntax, dicomCharsets));
      fileMetaElements.add(new DicomdirTagValue(2, 0x0012, "UI", implClassUID, dicomCharsets));
      fileMetaElements.add(new DicomdirTagValue(2, 0x0013, "SH", implVerName, dicomCharsets));
      fileMetaElements.add(new DicomdirTagValue(2, 0x0016, "AE", srcAETitle, dicomCharsets));

      // The group length is the sum of the byte counts returned for the elements after
      // (0002,0000), which is what the patch below stores.
      for (DicomdirTagValue tag : fileMetaElements) {
         groupLength += tag.write(mb, true, true, dicomCharsets);
      }

      // Write group length - keeps track of the value and moves position back to stored value in
      // groupLengthValueOffset
      ByteOrder bodyOrder = mb.order();
      // The buffer's order follows the transfer syntax and may be big-endian, but the meta group
      // value must be little-endian, so the order is switched only for this write and then
      // restored.
      mb.order(ByteOrder.LITTLE_ENDIAN);
      writeValueAtOffset(mb, groupLengthValueOffset, groupLength);
      mb.order(bodyOrder);

      // Dicomdir Presentation Tag Defaults
      new DicomdirTagValue(0x0004, 0x1130, "CS", fileSetID, dicomCharsets).write(mb, explicitVR,
            littleEndian, dicomCharsets);
      // The first and last record offsets start as 0 because the sequence is empty.
      new DicomdirTagValue(0x0004, 0x1200, "UL", Long.valueOf(0)).write(mb, explicitVR,
            littleEndian, dicomCharsets);
      // The UL value is the last 4 bytes written, so its position is the current position minus 4;
      // deletePatient and the rewrite methods patch it there.
      firstPatientOffset = mb.position() - 4;
      new DicomdirTagValue(0x0004, 0x1202, "UL", Long.valueOf(0)).write(mb, explicitVR,
            littleEndian, dicomCharsets);
      lastPatientOffset = mb.position() - 4;
      new DicomdirTagValue(0x0004, 0x1212, "US", Integer.valueOf(0)).write(mb, explicitVR,
            littleEndian, dicomCharsets);

      // Write the seq tag @ x1220
      new DicomdirTagValue(0x0004, 0x1220, "SQ").write(mb, explicitVR, littleEndian, dicomCharsets);
      // Records begin right after the sequence header, at the place where the delimiter is about
      // to be written.
      initFileLength = mb.position();

      // Sequence end item - (fffe) (e0dd) (0)
      DicomdirTagValue.writeSeqEnd(mb);

      // The data length includes the sequence delimiter, but the position goes back to
      // initFileLength, the start of that delimiter.
      actualFileLength = mb.position();

      mb.position(initFileLength);
   }

   private void getFileMetaInformationProperties() {
      // Read the file meta information properties.
      xferSyntax = Tap.getProperty("tap.dm.dicomdir.transfersyntax", "1.2.840.10008.1.2.1");
      implClassUID = Tap.getProperty("tap.dm.dicomdir.implclassuid", "1.2.840.113619.6.311");
      implVerName = Tap.getProperty("tap.dm.dicomdir.implvername", TAP_VERSION);
      srcAETitle = Tap.getProperty("tap.dm.dicomdir.srcaetitle", AE_TITLE);
      fileSetID = Tap.getProperty("tap.dm.dicomdir.filesetid", FILE_SET_ID);

      // Only the two explicit VR transfer syntaxes are accepted; the first is little-endian and
      // the second big-endian, and anything else falls back to the first with a warning.
      if ("1.2.840.10008.1.2.1".equals(xferSyntax)) {
         littleEndian = true;
         explicitVR = true;
      } else if ("1.2.840.10008.1.2.2".equals(xferSyntax)) {
         littleEndian = false;
         explicitVR = true;
      } else { // Just log a warning, remain with Little Endian Transfer Syntax.
         Tap.log
               .log(Level.WARNING, "Illegal value for tap.dm.dicomdir.transfersyntax=" + xferSyntax
                     + " . Defaulting to Explicit Little Endian Transfer Syntax.");

         xferSyntax = "1.2.840.10008.1.2.1";
         littleEndian = true;
         explicitVR = true;
      }

      // The UID must be non-empty, digits and dots only, and at most 64 characters, the DICOM UI
      // length limit; the empty check is needed because isValidUID accepts "".
      if (implClassUID.equals("") || !isValidUID(implClassUID) || implClassUID.length() > 64) {
         Tap.log.log(Level.WARNING, "Illegal value for tap.dm.dicomdir.implclassuid="
               + implClassUID + " . Defaulting to TAP Implementation Class UID.");
         implClassUID = "1.2.840.113619.6.311";
      }
      // SH, AE and CS values are limited to 16 characters. A rejected version name falls back to
      // TAP_VERSION, cut to its first 9 characters when longer than 16; a 20-character version
      // gives its first 9.
      if (implVerName.equals("") || !isPureAscii(implVerName) || implVerName.length() > 16) {
         Tap.log.log(Level.WARNING, "Illegal value for tap.dm.dicomdir.implvername=" + implVerName
               + " . Defaulting to TAP Implementation Version Name.");
         if (TAP_VERSION.length() > 16) {
            implVerName = TAP_VERSION.substring(0, 9);
         } else {
            implVerName = TAP_VERSION;
         }
      }
      if (srcAETitle.equals("") || !isPureAscii(srcAETitle) || srcAETitle.length() > 16) {
         Tap.log.log(Level.WARNING, "Illegal value for tap.dm.dicomdir.srcaetitle=" + srcAETitle
               + " . Defaulting to TAP Application Title.");
         srcAETitle = AE_TITLE;
      }
      if (fileSetID.equals("") || !isPureAscii(fileSetID) || fileSetID.length() > 16) {
         Tap.log.log(Level.WARNING, "Illegal value for tap.dm.dicomdir.filesetid=" + fileSetID
               + " . Defaulting to TAP FileSet ID.");
         fileSetID = FILE_SET_ID;
      }
   }

   /**
    * Scans until the first character that is not a digit or '.'; "1.2.3" gives true, "1.2a" stops
    * at 'a' and gives false, and "" gives true because the loop never runs.
    */
   public static boolean isValidUID(String uid) {
      boolean valid = true;
      int index = 0;

      while (valid && index < uid.length()) {
         final char ch = uid.charAt(index);
         valid = Character.isDigit(ch) || '.' == ch;
         index++;
      }

      return valid;
   }

   public static boolean isPureAscii(String str) {
      // Encodes with the platform default charset, then decodes strictly as US-ASCII; a new
      // decoder reports malformed input, so any byte above 0x7F, such as either byte of a UTF-8
      // "é", throws and yields false.
      byte bytearray[] = str.getBytes();
      CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
      try {
         CharBuffer r = d.decode(ByteBuffer.wrap(bytearray));
         r.toString();
      } catch (CharacterCodingException e) {
         return false;
      }
      return true;
   }

   private void createDirectoryEntities() {
      // Get Patients first
      List<DirectoryRecord> patientDRs = createDirectoryRecords(PATIENT_LEVEL);

      if (patientDRs.size() == 0) {
         return;
      }

      int indexPat = 0;
      String refPath = null;

      for (DirectoryRecord patientDR : patientDRs) {
         indexPat++;
         // Indexes are 1-based positions among siblings under the same parent; addDirectoryRecord
         // uses them to make duplicate IDs unique.
         patientDR.setIndex(indexPat);

         DirectoryRecord[] studyDRs = getChildDirectoryRecords(patientDR, STUDY_LEVEL);
         int indexStud = 0;

         if (studyDRs.length > 0) {
            for (DirectoryRecord studyDR : studyDRs) {
               indexStud++;
               studyDR.setIndex(indexStud);

               DirectoryRecord[] seriesDRs = getChildDirectoryRecords(studyDR, SERIES_LEVEL);
               int indexSer = 0;

               if (seriesDRs.length > 0) {
                  for (DirectoryRecord seriesDR : seriesDRs) {
                     indexSer++;
                     seriesDR.setIndex(indexSer);

                     DirectoryRecord[] imageDRs = getChildDirectoryRecords(seriesDR, IMAGE_LEVEL);
                     int indexImg = 0;

                     if (imageDRs.length > 0) {
                        for (DirectoryRecord imageDR : imageDRs) {
                           indexImg++;
                           imageDR.setIndex(indexImg);

                           // Maps are filled bottom-up: images first, then their series, study and
                           // patient, each after its children are walked.
                           addDirectoryRecord(imageDE, imageDR);

                           // refPath ends up as the path from the last image visited, which is
                           // stored on the enclosing series, study and patient as their
                           // representative composite path.
                           refPath = imageDR.getRepCompositePath();
                        }
                     }

                     seriesDR.setRepCompositePath(refPath);
                     addDirectoryRecord(seriesDE, seriesDR);
                  }
               }
               studyDR.setRepCompositePath(refPath);
               addDirectoryRecord(studyDE, studyDR);

            }
         }

         patientDR.setRepCompositePath(refPath);
         addDirectoryRecord(patientDE, patientDR);
      }
   }

   private void addDirectoryRecord(Map<String, DirectoryRecord> deMap, DirectoryRecord dr) {
      String key = dr.getId();

      // A repeated ID forces the session read-only and stores the record under ID plus index; a
      // second "P1" with index 2 becomes key "P12".
      if (deMap.containsKey(key)) {
         String msg = readOnly ? "." : ". Making DICOMDIR read-only.";

         Tap.log.log(Level.WARNING, "Invalid DICOMDIR. Duplicate Directory Records found for ID: "
               + key + msg);

         // The entity maps are keyed by ID, so a DICOMDIR with duplicate IDs is not written to
         readOnly = true;
         key = key + dr.getIndex();
      }

      deMap.put(key, dr);
   }

   private void loadTagsFromExistingDicomdir() {
      // One list for all levels, so a record type is loaded only from the first record of that
      // type found, and HashMap order decides which record that is.
      List<String> uniqueTypes = new ArrayList<String>();

      for (int i = 0; i < LEVEL_NAMES.length; i++) {
         Set<String> keys = directoryEntities.get(i).keySet();

         for (String keyStr : keys) {
            DirectoryRecord dr = directoryEntities.get(i).get(keyStr);

            if (uniqueTypes.contains(dr.getType())) {
               continue;
            }

            uniqueTypes.add(dr.getType());

            DirectoryRecordType drType = deLevels[i].getDirectoryRecordType(dr.getType());

            Set<tagValue> tags = drType.getTags();

            // Group 0004 tags are the directory structure itself, so only the other tags of the
            // sample record are added to the record type's tag set.
            for (tagValue t : dr.getTags()) {
               if (0x0004 != t.group) {
                  DicomdirTagValue atv = new DicomdirTagValue(t, 3, false);
                  tags.add(atv);
               }
            }

            drType.setTags(tags);
         }
      }
   }

   /**
    * Returns the encoding scheme for the given compression type
    */
   protected String setEncoding(String compressionType) {
      String encode;

      // A null compression type means uncompressed; JPEG maps to lossless JPEG; any other value
      // throws IllegalArgumentException and so fails the constructor.
      if (compressionType != null) {
         if (compressionType.equalsIgnoreCase(JPEG)) {
            encode = JPEG_LOSSLESS;
         } else if (compressionType.equalsIgnoreCase(NONE)) {
            encode = NON_COMPRESSION;
         } else {
            throw new IllegalArgumentException("Compression scheme not supported: " + compressionType);
         }
      } else {
         encode = NON_COMPRESSION;
      }
      return encode;
   }

   /**
    * Returns location for this DICOMDIR file
    */
   public String getFilePath() {
      return filePath;
   }

   /**
    * Returns directory where this DICOMDIR file is located
    */
   public String getMountFilePath() {
      return dirMountPath;
   }

   public tagValue[] getHeaderTags() {
      return headerTags;
   }

   /**
    * Returns true read-only usages
    */
   public boolean isReadOnly() {
      return readOnly;
   }

   public DirectoryEntityLevel[] getDirectoryEntityLevels() {
      return deLevels;
   }

   /**
    * Returns the encoding scheme of this session
    */
   public String getEncoding() {
      return encodingScheme;
   }

   public boolean isNew() {
      return isNew;
   }

   public boolean isLittleEndian() {
      return littleEndian;
   }

   public boolean isExplicitVR() {
      return explicitVR;
   }

   protected ByteBuffer getBuffer() {
      return mb;
   }

   protected int getBufferPosition() {
      return mb.position();
   }

   public int getPadSize() {
      return padsize;
   }

   public int getInitFileLength() {
      return initFileLength;
   }

   public long getActualFileLength() {
      return actualFileLength;
   }

   protected void setActualFileLength(long newLength) {
      actualFileLength = newLength;
   }

   /**
    * Reads a 4-byte int at an absolute offset in the buffer's current byte order and restores the
    * position, so callers can peek at header fields mid-write.
    */
   protected static int readValueAtOffset(ByteBuffer mb, int offset) {
      int currPos = mb.position();
      mb.position(offset);
      int value = mb.getInt() & 0xffffffff;
      mb.position(currPos);
      return value;
   }

   /**
    * Writes a 4-byte int at an absolute offset and restores the position, so patching a header
    * field does not move the append point.
    */
   protected static void writeValueAtOffset(ByteBuffer mb, int offset, int value) {
      int curPos = mb.position();
      mb.position(offset);
      mb.putInt(value);
      mb.position(curPos);
   }

   /**
    * Returns the offset location within this file for the first top level object
    */
   public int getFirstPatientOffset() {
      return firstPatientOffset;
   }

   /**
    * Returns an int value of the location at firstPatientOffset
    */
   public int getFirstPatientOffsetValue() {
      // Reads the offset of the first root record stored in the header, as opposed to
      // firstPatientOffset, which is where that offset is stored.
      return readValueAtOffset(mb, firstPatientOffset);
   }

   protected void reWriteFirstPatientDROffset(int offset) {
      writeValueAtOffset(mb, firstPatientOffset, offset);
   }

   public int getLastPatientOffset() {
      return lastPatientOffset;
   }

   public int getLastPatientOffsetValue() {
      return readValueAtOffset(mb, lastPatientOffset);
   }

   protected void reWriteLastPatientDROffset(int offset) {
      writeValueAtOffset(mb, lastPatientOffset, offset);
   }

   /**
    * Records are appended after the last one and closed by a sequence delimiter, so a Directory
    * Record Sequence (0004,1220) of explicit length, as other writers make it, gets undefined
    * length.
    */
   protected void setUndefinedSequenceLength() {
      int lenSize = explicitVR ? 8 : 4;
      // Searches byte by byte from the (0004,1202) tag up to initFileLength for the (0004,1220)
      // tag, also matching the "SQ" VR in explicit VR, using the buffer's byte order.
      for (int pos = (int) lastDRTag.getOffset(); pos > 0 && pos + lenSize + 4 <= initFileLength; pos++) {
         if ((mb.getShort(pos) & 0xffff) == 0x0004 && (mb.getShort(pos + 2) & 0xffff) == 0x1220
               && (!explicitVR || (mb.get(pos + 4) == 'S' && mb.get(pos + 5) == 'Q'))) {
            // In explicit VR the SQ length follows 2 reserved bytes, at tag position + 8,
            // otherwise at + 4; -1 writes 0xFFFFFFFF, the undefined length. A tag found at 300
            // with explicit VR gets its length rewritten at 308.
            writeValueAtOffset(mb, pos + lenSize, -1);
            return;
         }
      }
   }

   public DirectoryRecord getDirectoryRecord(int levelIndex, String id) {
      return directoryEntities.get(levelIndex).get(id);
   }

   /**
    * Linear search of one level's map for the record starting at the given buffer offset; null
    * when none does.
    */
   public DirectoryRecord getDirectoryRecord(String level, long offset) {
      int levelIndex = DirectoryEntityLevel.getIndex(level);
      Map<String, DirectoryRecord> deMap = directoryEntities.get(levelIndex);
      Set<String> keys = deMap.keySet();
      DirectoryRecord dr = null;

      for (String key : keys) {
         dr = deMap.get(key);

         if (offset == dr.getOffset()) {
            return dr;
         }
      }

      return null;
   }

   private List<DirectoryRecord> createDirectoryRecords(String level) {
      DirectoryRecord[] siblings;
      DirectoryRecord dr;
      List<DirectoryRecord> list = new ArrayList<DirectoryRecord>();

      // The first record of the sequence sits at initFileLength; an unreadable one yields an empty
      // list.
      if ((dr = readDirectoryRecord(initFileLength, null)) == null) {
         return list;
      }

      siblings = getSiblingDirectoryRecords(dr, null);

      // Moves down one level per pass, replacing the sibling set with all their children, until
      // the first record has the requested level, has no level, or none remain; requesting STUDY
      // from root patients takes one pass.
      while (siblings.length > 0 && siblings[0].getLevel() != null
            && !level.equalsIgnoreCase(siblings[0].getLevel())) {
         List<DirectoryRecord> childList = new ArrayList<DirectoryRecord>();

         for (int i = 0; i < siblings.length; i++) {
            DirectoryRecord[] children = getChildDirectoryRecords(siblings[i]);

            if (children != null) {
               for (int j = 0; j < children.length; j++) {
                  childList.add(children[j]);
               }
            }
         }
         siblings = childList.toArray(new DirectoryRecord[childList.size()]);
      }

      list.addAll(Arrays.asList(siblings));
      return list;
   }

   public List<DirectoryRecord> getDirectoryRecords(String level) {
      // The level name is trimmed and upper-cased, so " study " works; records come back in
      // HashMap order.
      int levelIndex = DirectoryEntityLevel.getIndex(level.trim().toUpperCase(LOCALE));
      Map<String, DirectoryRecord> levelMap = directoryEntities.get(levelIndex);
      List<DirectoryRecord> list = new ArrayList<DirectoryRecord>();

      for (String key : levelMap.keySet()) {
         list.add(levelMap.get(key));
      }

      return list;
   }

   public DirectoryRecord readDirectoryRecord(long position, DirectoryRecord parent) {
      // At least 8 bytes, an item tag and its 4-byte length, must lie within the buffer.
      if (position < 0 || position + 8 > mb.limit()) {
         return null;
      }

      int currPos = mb.position();
      mb.position((int) position);
      int group = mb.getShort() & 0xffff;
      int element = mb.getShort() & 0xffff;

      // If the item tag does not match in the current order, the order is flipped and the tag
      // re-read. A successful flip stays in effect for later reads; on a second mismatch the order
      // is restored and null returned.
      if (group != ITEM_BEGIN_GROUP || element != ITEM_BEGIN_ELEMENT) {
         changeMBEndian();
         mb.position((int) position);
         group = mb.getShort() & 0xffff;
         element = mb.getShort() & 0xffff;

         if (group != ITEM_BEGIN_GROUP || element != ITEM_BEGIN_ELEMENT) {
            changeMBEndian();

            mb.position(currPos);
            return null;
         }
      }

      int itemlen = mb.getInt() & 0xffffffff;

      // A length of 0xFFFFFFFF is undefined length, so the item ends only at its delimiter;
      // otherwise item_end is the first byte past the item.
      int item_end = (0xFFFFFFFF != itemlen) ? mb.position() + itemlen : Integer.MAX_VALUE;

      group = mb.getShort() & 0xffff;
      element = mb.getShort() & 0xffff;

      // A sequence delimiter in place of the first element means the chain has reached the end of
      // the sequence and there is no record here.
      if (group == SEQ_END_GROUP && element == SEQ_END_ELEMENT) {
         // no item at the end of sequence
         mb.position(currPos);
         return null;
      }

      Set<DicomdirTagValue> tagList = new TreeSet<DicomdirTagValue>();
      DicomCharSet[] dicomCharsets = DicomCharSet.getDefaultCharSet();

      // Both delimiter tags share group FFFE, so this condition holds exactly while the group is
      // not FFFE; any FFFE tag ends the element loop.
      while ((group != ITEM_BEGIN_GROUP && element != ITEM_BEGIN_ELEMENT)
            || (group != ITEM_END_GROUP && element != ITEM_END_ELEMENT)) {
         DicomdirTagValue tv = new DicomdirTagValue(group, element, mb, dicomCharsets);

         tagList.add(tv);

         // (0008,0005) Specific Character Set switches the decoding charsets for the elements read
         // after it in this item.
         if (tv.group == 0x0008 && tv.element == 0x0005) {
            dicomCharsets = DicomCharSet.getDicomCharSets((String) tv.value);
         }

         // If the buffer runs out mid-item, the record is built from the tags read so far.
         if (!mb.hasRemaining()) {
            return new DirectoryRecord(position, this.mb, this.dirMountPath, tagList, parent);
         }

         group = mb.getShort() & 0xffff;
         element = mb.getShort() & 0xffff;

         // Stops when the last read passed the declared item end or reached a group 0 tag, which
         // marks unwritten padding.
         if ((mb.position() > item_end) || (group == 0)) {
            break;
         }
      }

      // Skip the length of the item delimitation
      mb.getInt();

      // Restores the caller's position; the record keeps only its own start offset.
      mb.position(currPos);
      return new DirectoryRecord(position, this.mb, this.dirMountPath, tagList, parent);
   }

   private void changeMBEndian() {
      if (mb.order() == ByteOrder.BIG_ENDIAN) {
         mb.order(ByteOrder.LITTLE_ENDIAN);
      } else {
         mb.order(ByteOrder.BIG_ENDIAN);
      }
   }

   public DirectoryRecord[] getChildDirectoryRecords(DirectoryRecord parent) {
      List<DirectoryRecord> children = new ArrayList<DirectoryRecord>();
      // The child level is one below the parent; an IMAGE parent has none and gets an empty array.
      int childLevelIdx = DirectoryEntityLevel.getIndex(parent.getLevel()) + 1;

      if (childLevelIdx < LEVEL_NAMES.length) {
         // Only look into down level
         Map<String, DirectoryRecord> childDEMap = directoryEntities.get(childLevelIdx);

         for (Map.Entry<String, DirectoryRecord> entry : childDEMap.entrySet()) {
            DirectoryRecord childDR = entry.getValue();

            if (childDR.getParentDR().isOffsetMatch(parent)) {
               children.add(childDR);
            }
         }

         if (children.size() == 0) {
            DirectoryRecord repChild = getRepChildDirectoryRecord(parent);

            if (repChild == null) {
               return new DirectoryRecord[0];
            }

            children.add(repChild);
            // retrieve siblings of repChild
            DirectoryRecord nextSibling = repChild;
            // Tracks visited offsets so a corrupt loop of sibling offsets ends: a chain
            // 500→900→500 stops after reading 900.
            Set<Long> visited = new HashSet<Long>();
            visited.add(Long.valueOf(repChild.getOffset()));

            while (nextSibling.getNextSiblingOffset() > 0
                  && visited.add(Long.valueOf(nextSibling.getNextSiblingOffset()))) {
               nextSibling =
                     readDirectoryRecord(nextSibling.getNextSiblingOffset(), parent);
               if (nextSibling == null) {
                  break;
               }
               children.add(nextSibling);
            }
         }
      }

      return children.toArray(new DirectoryRecord[children.size()]);
   }

   public DirectoryRecord[] getChildDirectoryRecords(DirectoryRecord parent, String level) {
      DirectoryRecord[] children = getChildDirectoryRecords(parent);
      List<DirectoryRecord> childList;

      // Descends level by level until the first child has the requested level; asking a patient
      // for SERIES returns every series under all its studies.
      while (children.length > 0 && null != children[0].getLevel()
            && !level.equalsIgnoreCase(children[0].getLevel())) {
         childList = new ArrayList<DirectoryRecord>();

         for (int i = 0; i < children.length; i++) {
            DirectoryRecord[] lowerChildren = getChildDirectoryRecords(children[i]);

            for (int j = 0; j < lowerChildren.length; j++) {
               childList.add(lowerChildren[j]);
            }
         }

         children = childList.toArray(new DirectoryRecord[childList.size()]);
      }
      return children;
   }

   /**
    * Returns the first child directory record of the parent, or null if it has none
    */
   public DirectoryRecord getRepChildDirectoryRecord(DirectoryRecord parent) {
      // A first-child offset of 0 or less means the record has no children.
      if (parent.getFirstChildOffset() > 0) {
         return readDirectoryRecord(parent.getFirstChildOffset(), parent);
      }
      return null;
   }

   /**
    * Method identifies all the composites down the hierarchy of the parent.
    *
    * @param parent The parent directory record.
    * @return The directory records of the composites.
    */
   public DirectoryRecord[] getAllCompositeDirectoryRecords(DirectoryRecord parent) {
      // A record for which hasFilePathTag is true is itself the composite and is returned alone.
      if (parent.hasFilePathTag()) {
         return new DirectoryRecord[] {parent};
      }

      List<DirectoryRecord> compList = new ArrayList<DirectoryRecord>();
      List<String> childLevels = DirectoryEntityLevel.getChildLevels(parent.getLevel());

      // Collects, from each level below the parent, the descendants for which hasFilePathTag is
      // true.
      for (String childLevel : childLevels) {
         DirectoryRecord[] children = getChildDirectoryRecords(parent, childLevel);

         for (DirectoryRecord child : children) {
            if (child.hasFilePathTag()) {
               compList.add(child);
            }
         }
      }

      return compList.toArray(new DirectoryRecord[compList.size()]);
   }

   public DirectoryRecord[] getSiblingDirectoryRecordsFromFirst(DirectoryRecord dr) {
      DirectoryRecord[] siblings;
      List<DirectoryRecord> sibList = new ArrayList<DirectoryRecord>();

      // When records are indexed, siblings come from the maps: root records get all patients,
      // others get their parent's children.
      if (directoryEntities.get(0).size() > 0) {
         DirectoryRecord parentDR = dr.getParentDR();

         if (null == parentDR) {
            Set<String> keys = directoryEntities.get(0).keySet();

            for (String key : keys) {
               sibList.add(directoryEntities.get(0).get(key));
            }

            return sibList.toArray(new DirectoryRecord[sibList.size()]);
         } else {
            return this.getChildDirectoryRecords(parentDR);
         }

      } else {
         DirectoryRecord firstDR = null;

         // With nothing indexed, the chain is read from the file: patients start at the header's
         // first-record offset; other levels start at the first child of the parent found by
         // getParentDirectoryRecord.
         if (PATIENT_LEVEL.equalsIgnoreCase(dr.getLevel())) {
            int firstPatientOffset = getFirstPatientOffsetValue();
            firstDR = readDirectoryRecord(firstPatientOffset, null);
         } else {
            if (STUDY_LEVEL.equalsIgnoreCase(dr.getLevel())) {
               firstDR = getParentDirectoryRecord(dr, PATIENT_LEVEL);
            } else if (SERIES_LEVEL.equalsIgnoreCase(dr.getLevel())) {
               firstDR = getParentDirectoryRecord(dr, STUDY_LEVEL);
            } else if (IMAGE_LEVEL.equalsIgnoreCase(dr.getLevel())) {
               firstDR = getParentDirectoryRecord(dr, SERIES_LEVEL);
            }

            if (firstDR == null) {
               return null;
            }

            firstDR = readDirectoryRecord(firstDR.getFirstChildOffset(), null);
         }

         if (firstDR == null) {
            return null;
         }

         siblings = getSiblingDirectoryRecords(firstDR, null);
      }

      return siblings;
   }

   /**
    * Returns dr followed by each record reached through next-sibling offsets, stopping at offset
    * 0, an unreadable record or an already visited offset.
    */
   public DirectoryRecord[] getSiblingDirectoryRecords(DirectoryRecord dr,
         DirectoryRecord parent) {
      DirectoryRecord sibling = dr;
      ArrayList<DirectoryRecord> siblingList = new ArrayList<DirectoryRecord>();
      siblingList.add(sibling);
      Set<Long> visited = new HashSet<Long>();
      visited.add(Long.valueOf(sibling.getOffset()));
      while (sibling.getNextSiblingOffset() > 0
            && visited.add(Long.valueOf(sibling.getNextSiblingOffset()))) {
         sibling = readDirectoryRecord(sibling.getNextSiblingOffset(), parent);
         if (sibling == null) {
            break;
         }
         siblingList.add(sibling);
      }
      return siblingList.toArray(new DirectoryRecord[siblingList.size()]);
   }

   public DirectoryRecord getParentDirectoryRecord(DirectoryRecord child, String parentLevel) {
      DirectoryRecord childDR = child;

      // Swaps in the indexed copy of the child by ID, whose parent links are set, before walking
      // upward.
      if (PATIENT_LEVEL.equalsIgnoreCase(child.getLevel())) {
         childDR = patientDE.get(child.getId());
      } else if (STUDY_LEVEL.equalsIgnoreCase(child.getLevel())) {
         childDR = studyDE.get(child.getId());
      } else if (SERIES_LEVEL.equalsIgnoreCase(child.getLevel())) {
         childDR = seriesDE.get(child.getId());
      } else if (IMAGE_LEVEL.equalsIgnoreCase(child.getLevel())) {
         childDR = imageDE.get(child.getId());
      }

      int index = DirectoryEntityLevel.getIndex(parentLevel);
      int numParentLevels = DirectoryEntityLevel.getParentLevels(childDR.getLevel()).size();
      DirectoryRecord parentDR = childDR.getParentDR();

      // Walks up one parent per step from the level just above the child. For an IMAGE child whose
      // getParentLevels has size 3 and target STUDY (index 1): level 2 gives the series and moves
      // up, level 1 returns the study.
      for (int level = numParentLevels - 1; level >= index; level--) {
         parentDR = childDR.getParentDR();

         if (null == parentDR) {
            return null;
         }

         if (level == index) {
            return parentDR;
         }
         childDR = childDR.getParentDR();
      }

      return null;
   }

   protected void removeDirectoryRecordAndChildren(int levelIndex, DirectoryRecord dr) {
      List<DirectoryRecord> drsToRemove = new ArrayList<DirectoryRecord>();

      // Start from top down
      drsToRemove.add(dr);

      int numChildLevels = DirectoryEntityLevel.getChildLevels(LEVEL_NAMES[levelIndex]).size();

      // If down-level children exist
      for (int j = levelIndex + 1; j <= levelIndex + numChildLevels; j++) {
         Set<String> childKeys = directoryEntities.get(j).keySet();

         for (String key : childKeys) {
            // parent - children
            if (drsToRemove.contains(directoryEntities.get(j).get(key).getParentDR())) {
               drsToRemove.add(directoryEntities.get(j).get(key));
            }
         }
      }

      for (DirectoryRecord toRemove : drsToRemove) {
         int thisLevel = DirectoryEntityLevel.getIndex(toRemove.getLevel());

         // Removes by ID; afterwards the first remaining record at that level whose next-sibling
         // offset equals dr's offset is linked to dr's next sibling.
         directoryEntities.get(thisLevel).remove(toRemove.getId());
         Set<String> keys = directoryEntities.get(thisLevel).keySet();

         for (String key : keys) {
            if (directoryEntities.get(thisLevel).get(key)
                  .getNextSiblingOffset() == dr.getOffset()) {
               directoryEntities.get(thisLevel).get(key)
                     .setNextSiblingOffset(dr.getNextSiblingOffset());
               break;
            }
         }
      }
   }

   protected void insertDirectoryRecord(int levelIndex, DirectoryRecord dr) {
      // Keyed by ID, so a record with an existing ID replaces the earlier one.
      directoryEntities.get(levelIndex).put(dr.getId(), dr);
   }

   protected int getNumberOfPatients() {
      return patientDE.size();
   }

   public List<Map<String, DirectoryRecord>> getDirectoryEntities() {
      return directoryEntities;
   }

   /**
    * Writes the sequence end right after the header and resets the actual file length.
    *
    * @throws IOException
    */
   protected void updateMBAfterDeleteAll() throws IOException {
      // Rewrites the sequence delimiter at the start of the record area, leaving the position
      // after it so close truncates the file there.
      mb.position(initFileLength);

      // Sequence end item - (fffe) (e0dd) (0)
      DicomdirTagValue.writeSeqEnd(mb);

      actualFileLength = mb.position();
   }

   /**
    * Maps the file read-write again with padsize spare bytes in the session's byte order, placing
    * the position at pos; on failure the current buffer stays in use and a warning is logged.
    */
   protected void reMapFile(int pos) {
      try {
         out = new RandomAccessFile(new File(filePath).getAbsolutePath(), "rw");
         mb = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length() + padsize);
         mb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
         mb.position(pos);
      } catch (IOException ioex) {
         Tap.log.log(Level.WARNING, "Unable to remap DICOMDIR buffer at position " + pos
               + " to be read-write.");
      }
   }

   public void close() {
      RandomAccessFile thisFile = null;

      try {
         // The buffer position, or the recorded length if further, is taken as the true end of
         // data. Anything that moves the position must leave it at the end of the written content
         // before closing, or the truncate below cuts or keeps the wrong bytes.
         actualFileLength = Math.max(mb.position(), actualFileLength);
         Tap.log.log(Level.INFO, "Closing the file at file length: " + actualFileLength);
         // Clears the list of level maps; the patient, study, series and image maps stay
         // referenced by their own fields.
         directoryEntities.clear();

         if (this.mb.isDirect()) {
            unmap(mb);
         }

         System.gc();

         // Only a writable mapping has the padsize tail to cut off; a read-only one leaves the
         // file length as is.
         if (!mb.isReadOnly()) {
            // adjust the file length
            out.getChannel().truncate(actualFileLength);
         }

         mb = null;
         out.close();
         out = null;
      } catch (IOException ioex) {
         Tap.log.log(Level.WARNING, "Error closing the DICOMDIR handler: ", ioex);
      } finally {
         if (null != thisFile) {
            try {
               thisFile.close();
            } catch (IOException ioex) {
               // not much we can do at this point
            }
            thisFile = null;
         }
      }
   }

   /** Releases a mapping at once (through the JDK's supported unmapping hook). */
   private static void unmap(MappedByteBuffer buffer) {
      try {
         java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
         f.setAccessible(true);
         ((sun.misc.Unsafe) f.get(null)).invokeCleaner(buffer);
      } catch (Exception ex) {
         Tap.log.log(Level.FINE, "Unable to unmap the DICOMDIR buffer: ", ex);
      }
   }

   /**
    * Records one staged move so it can be reversed if a later move fails.
    */
   private class MovedFile {
      public File oldFile;
      public File newFile;
      public MovedFile(File oldFile, File newFile) {
         this.oldFile = oldFile;
         this.newFile = newFile;
      }
   }

   protected void deletePatient(DirectoryRecord patientDR) {
      DirectoryRecord[] sibDRs;
      boolean deleteAll = false;

      // Three cases. For a patient that is not first, the predecessor's next-sibling offset is
      // rewritten in the file to skip it. For the only patient, the header's first-record offset
      // points to initFileLength and the data length drops back. Otherwise the header points at
      // the second patient. Patients at 500→900→1300: deleting 900 links 500 to 1300.
      if (getFirstPatientOffsetValue() != patientDR.getOffset()) {
         sibDRs = getSiblingDirectoryRecordsFromFirst(patientDR);

         for (int i = 0; i < sibDRs.length; i++) {
            if (sibDRs[i].getNextSiblingOffset() == patientDR.getOffset()) {
               sibDRs[i].writeNextSiblingOffsetToDICOMDIR(patientDR.getNextSiblingOffset());
               break;
            }
         }
      } else if (0 == patientDR.getNextSiblingOffset()) {
         reWriteFirstPatientDROffset(initFileLength);
         deleteAll = true;
         actualFileLength = initFileLength;
      } else {
         reWriteFirstPatientDROffset((int) patientDR.getNextSiblingOffset());
      }

      // Files are moved before the index is changed, because the composites are found through the
      // record's tags.
      deletePhysicalFiles(patientDR);

      removeDirectoryRecordAndChildren(DirectoryEntityLevel.getIndex(patientDR.getLevel()),
            patientDR);

      // After the last patient goes, the sequence delimiter is rewritten at the start of the
      // record area so the file holds an empty sequence.
      if (deleteAll) {
         try {
            updateMBAfterDeleteAll();
         } catch (IOException ioex) {
            Tap.log.log(Level.WARNING, "Unable to delete Directory Record: ", ioex);
         }
      }
   }

   protected void deletePhysicalFiles(DirectoryRecord dr) {
      // To delete physical media, must get all the composites for this record
      DicomdirObject obj = new DicomdirObject(dr.getLevel(), this, dr.getOffset(), dr.getTags());
      DMiComposite[] cmps = obj.getComposites(null);

      // Move files to the removed directory
      List<MovedFile> moved = new ArrayList<MovedFile>();
      File mountDir = new File(this.getMountFilePath());
      // Each composite path is made relative by dropping the mount path prefix, then placed under
      // REMOVE; mount "/media" and file "/media/P1/IM1" give "/media/REMOVE/P1/IM1".
      int baseIndex = mountDir.getAbsolutePath().length();
      boolean fileMove = true;

      for (int i = 0; i < cmps.length; i++) {
         String fileName = cmps[i].getFilePath();
         String mvFile = mountDir.getAbsolutePath() + File.separator + REMOVE_FILES_DIR
               + fileName.substring(baseIndex, fileName.length());
         File finalFile = new File(mvFile);
         File parentFile = finalFile.getParentFile();

         if (null != parentFile) {
            if (!parentFile.exists()) {
               parentFile.mkdirs();
            }
         }

         File oldFile = new File(fileName);

         // Stops at the first rename that fails; the else branch below then moves back the files
         // already staged.
         if (!oldFile.renameTo(finalFile)) {
            fileMove = false;
            break;
         } else {
            moved.add(new MovedFile(oldFile, finalFile));
         }
      }

      // Only after every move succeeds are the staged files deleted and empty folders pruned,
      // starting from the first composite's folder.
      if (fileMove && cmps.length > 0) { // Only if all files moved fine, we need to delete files up the hierarchy
         String fileName = cmps[0].getFilePath(); // Get any of the files of this directory record
         File parentFile = new File(fileName).getParentFile();
         File[] listFiles = SimpleUtilities.getFilesRecursively(parentFile);

         // Move up the hierarchy until a non-empty folder is found
         while (listFiles.length <= 0) {
            File tmp = parentFile.getParentFile();

            parentFile.delete();

            listFiles = SimpleUtilities.getFilesRecursively(tmp);
            parentFile = tmp;

            if (listFiles.length == 0) {
               SimpleUtilities.deleteFilesRecursively(tmp);
            }
         }

         // The staged copies are removed by deleting the whole REMOVE folder.
         SimpleUtilities.deleteFilesRecursively(new File(mountDir.getAbsolutePath() + File.separator
               + REMOVE_FILES_DIR));
      } else {
         // Move the already moved files back to their original location
         for (int i = 0; i < moved.size(); i++) {
            MovedFile f = moved.get(i);
            f.newFile.renameTo(f.oldFile);
         }
      }
   }
}
