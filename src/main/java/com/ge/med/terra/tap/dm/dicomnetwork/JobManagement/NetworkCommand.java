package com.ge.med.terra.tap.dm.dicomnetwork.JobManagement;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.DicomQueryObject;
import com.ge.med.terra.tap.util.dicom.DicomData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A network service request as the command string a session's asynSend takes: the keyword
 * (echo, find, retrieve, store) followed by ";name=value" arguments whose values are URL-encoded
 * (UTF-8):
 * <br><code>queue</code> - true: the job manager runs the job in its queue; false: the job waits
 * for executeImmediately
 * <br><code>level</code> - PATIENT, STUDY (or EXAM), SERIES or IMAGE (find, retrieve)
 * <br><code>mwl</code> - true for a modality worklist query (find)
 * <br><code>keys</code> - the query identifier, Base64 of its Explicit VR Little Endian encoding
 * (find, retrieve)
 * <br><code>uid</code> - a patient ID, study, series or image UID to retrieve at the level, repeatable
 * <br><code>study</code>, <code>series</code> - the study (and series) UID above a SERIES or IMAGE
 * level retrieve
 * <br><code>file</code> - a file to store, repeatable
 * <br>e.g. <code>retrieve;level=STUDY;uid=1.2.3</code> or <code>store;queue=true;file=%2Ftmp%2Fa.dcm</code>
 */
public class NetworkCommand {

  public static final String ECHO = "echo";
  public static final String FIND = "find";
  public static final String RETRIEVE = "retrieve";
  public static final String STORE = "store";

  private final String type;
  /**
   * The defaults are queued and STUDY level. parse keeps them for arguments not given.
   */
  private boolean queued = true;
  private String level = "STUDY";
  private boolean mwl = false;
  private byte[] keys = null;
  private final List<String> uids = new ArrayList<String>();
  private String studyUID = null;
  private String seriesUID = null;
  private final List<File> files = new ArrayList<File>();

  private NetworkCommand(String type) {
    this.type = type;
  }

  public static NetworkCommand createNetworkCommandForECHO(boolean queued) {
    NetworkCommand c = new NetworkCommand(ECHO);
    c.queued = queued;
    return c;
  }

  /**
   * A C-FIND at the level: the default return keys of the level (or of the worklist) with the
   * query's conditions written over them.
   */
  public static NetworkCommand createNetworkCommandForFIND(String ieType, DMQuery q, boolean mwl,
          boolean queued) throws DicomException, IOException {
    NetworkCommand c = new NetworkCommand(FIND);
    c.queued = queued;
    c.mwl = mwl;
    c.level = normalizeLevel(ieType);
    // The defaults come first and the query's conditions are written over them, so a condition
    // replaces the default for its tag.
    DicomObject dataSet = mwl ? DicomQueryObject.formMWLQuery() : DicomQueryObject.formNetworkQuery(ieType);
    if (q != null) {
      q.writeDicom(new DicomData(dataSet));
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Stored as bytes so the keys can travel in the command string. getKeys reads them back.
    dataSet.write(bos, false, 8194, false);
    c.keys = bos.toByteArray();
    return c;
  }

  public static NetworkCommand createNetworkCommandForSTORE(File[] files, boolean queued) {
    NetworkCommand c = new NetworkCommand(STORE);
    c.queued = queued;
    // Files are kept in the given order.
    for (int i = 0; i < files.length; i++) {
      c.files.add(files[i]);
    }
    return c;
  }

  /** "EXAM" becomes "STUDY"; other levels are upper-cased. */
  static String normalizeLevel(String ieType) {
    // A null level means PATIENT, and " exam " becomes STUDY.
    String l = ieType == null ? "PATIENT" : ieType.trim().toUpperCase();
    return l.equals("EXAM") ? "STUDY" : l;
  }

  /** Reads a command string; IllegalArgumentException for an unknown keyword or argument. */
  public static NetworkCommand parse(String str) {
    // Values are URL-encoded, so a ';' in a value arrives as %3B and never splits here.
    String[] parts = str.trim().split(";");
    String kw = parts[0].trim();
    if (!kw.equals(ECHO) && !kw.equals(FIND) && !kw.equals(RETRIEVE) && !kw.equals(STORE)) {
      throw new IllegalArgumentException("Unknown network command: " + kw);
    }
    NetworkCommand c = new NetworkCommand(kw);
    for (int i = 1; i < parts.length; i++) {
      // Empty parts, e.g. from a trailing ';', are skipped.
      if (parts[i].trim().length() == 0) {
        continue;
      }
      // Splits at the first '=' only, so Base64 padding after it stays in the value.
      int eq = parts[i].indexOf('=');
      if (eq < 0) {
        throw new IllegalArgumentException("Argument without value in network command: " + parts[i]);
      }
      String name = parts[i].substring(0, eq).trim();
      String value = decode(parts[i].substring(eq + 1));
      if (name.equals("queue")) {
        // Anything but "true" (in any case) gives false.
        c.queued = Boolean.parseBoolean(value);
      } else if (name.equals("level")) {
        c.level = normalizeLevel(value);
      } else if (name.equals("mwl")) {
        c.mwl = Boolean.parseBoolean(value);
      } else if (name.equals("keys")) {
        c.keys = Base64.getDecoder().decode(value);
      } else if (name.equals("uid")) {
        // uid is repeatable: each one adds a UID, in order.
        c.uids.add(value);
      } else if (name.equals("study")) {
        c.studyUID = value;
      } else if (name.equals("series")) {
        c.seriesUID = value;
      } else if (name.equals("file")) {
        c.files.add(new File(value));
      } else {
        throw new IllegalArgumentException("Unknown argument in network command: " + name);
      }
    }
    return c;
  }

  /** The command as the string asynSend takes; parse gives an equal command back. */
  public String getCommandArgString() {
    StringBuilder sb = new StringBuilder(type);
    // queue is always written. level is written only for find and retrieve, and mwl only for find.
    sb.append(";queue=").append(queued);
    if (type.equals(FIND) || type.equals(RETRIEVE)) {
      sb.append(";level=").append(encode(level));
    }
    if (type.equals(FIND)) {
      sb.append(";mwl=").append(mwl);
    }
    if (keys != null) {
      // Base64 may hold '+' and '/'. URL-encoding keeps '+' from decoding back as a space.
      sb.append(";keys=").append(encode(Base64.getEncoder().encodeToString(keys)));
    }
    for (String uid : uids) {
      sb.append(";uid=").append(encode(uid));
    }
    if (studyUID != null) {
      sb.append(";study=").append(encode(studyUID));
    }
    if (seriesUID != null) {
      sb.append(";series=").append(encode(seriesUID));
    }
    for (File f : files) {
      // For example, /tmp/a.dcm is written as %2Ftmp%2Fa.dcm.
      sb.append(";file=").append(encode(f.getPath()));
    }
    return sb.toString();
  }

  public String getType() {
    return type;
  }

  public boolean isQueued() {
    return queued;
  }

  public String getLevel() {
    return level;
  }

  public boolean isMwl() {
    return mwl;
  }

  /** The query identifier, a new object each call; null when the command has none. */
  public DicomObject getKeys() throws DicomException, IOException {
    if (keys == null) {
      return null;
    }
    // A new object each call, so callers may change it freely.
    DicomObject o = new DicomObject();
    o.read(new ByteArrayInputStream(keys), 8194, true);
    return o;
  }

  public String[] getUIDs() {
    return uids.toArray(new String[uids.size()]);
  }

  public String getStudyUID() {
    return studyUID;
  }

  public String getSeriesUID() {
    return seriesUID;
  }

  public File[] getFiles() {
    return files.toArray(new File[files.size()]);
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always supported, so this is not expected to happen.
      throw new IllegalStateException(ex);
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public String toString() {
    return getCommandArgString();
  }
}
