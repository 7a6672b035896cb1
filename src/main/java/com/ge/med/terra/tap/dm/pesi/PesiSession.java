package com.ge.med.terra.tap.dm.pesi;

import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.sessionFile.fileSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A session on a folder of DICOM files that remembers where each SOP instance was found: its
 * composites note the path (relative to the folder) by the hash of each SOP Instance UID read.
 */
public class PesiSession extends fileSession {
  /** Relative file path by SOP Instance UID hash. */
  final Map<Integer, String> SOPcache = new HashMap<Integer, String>();
  /** The session folder. */
  File rootDir;

  public PesiSession() {
  }

  public void init(String rep, String[] args) {
    // A null repository means the current folder; the path is made absolute so the relative paths
    // in SOPcache have a fixed base.
    rootDir = new File(rep == null ? "." : rep).getAbsoluteFile();
    super.init(rootDir.getPath(), args);
  }

  protected DMiComposite makeComposite(File f) {
    // Passes the session so the composite can note its path in SOPcache.
    return new PesiComposite(f.getAbsoluteFile(), this);
  }
}
