/*
 * Sends the files of a store command to the peer one at a time over a single association that
 * proposes each storage class from NWUtils.storageClasses, and gathers what was stored into a
 * study to series to SOP instance map. Files that cannot be read, whose SOP class has no accepted
 * context, or that the peer refuses are logged and counted in failed without ending the run. Any
 * other exception aborts the association and is rethrown.
 */
package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.SOPClass;
import com.garberex.dicom.network.Command;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.network.NWUtils;
import com.ge.med.terra.tap.dm.network.association;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Storage service user (C-STORE, PS 3.7 9.1.1) of the command's files over one association that
 * proposes all storage classes.
 */
public class StoreSCU extends BaseSCU {

  /**
   * Reset at the start of each executeCmd, so it counts only the latest run.
   */
  private int failed = 0;

  public StoreSCU(String calledAE, String calledHost, int calledPort) {
    super(calledAE, calledHost, calledPort);
  }

  /** Files that could not be read or were refused in the last executeCmd. */
  public int getFailed() {
    return failed;
  }

  /**
   * Stores each file; the result maps Study Instance UID to Series Instance UID to the SOP
   * Instance UIDs stored. Each file counts one unit of progress; a cancelled job stops.
   */
  public Object executeCmd(NetworkCommand cmd, NetworkJob job) throws Exception {
    Map<String, Map<String, List<String>>> stored = new LinkedHashMap<String, Map<String, List<String>>>();
    File[] files = cmd.getFiles();
    failed = 0;
    // With no files no association is opened; the empty map is returned and failed is 0.
    if (files.length == 0) {
      return stored;
    }
    association a = association.open(callingAE, calledAE, calledHost, calledPort,
            NWUtils.storageClasses(0), TRANSFER_SYNTAXES, socketFactory);
    try {
      // Cancellation is checked before each file, so a file already sent is finished first, and
      // the association is then released normally.
      for (int i = 0; i < files.length && (job == null || !job.isCancelled()); i++) {
        DicomObject ds = read(files[i]);
        int pcId = -1;
        int sopClass = 0;
        if (ds != null) {
          try {
            // A missing or unknown SOP class UID, like a class without an accepted context, leaves
            // pcId at -1.
            sopClass = SOPClass.getUIDEntry(ds.getS(62)).getConstant();
            pcId = a.presentationContext(sopClass);
          } catch (Exception ex) {
            pcId = -1;
          }
          if (pcId < 0) {
            Tap.log.warning("C-STORE of " + files[i] + ": SOP class " + ds.get(62) + " not accepted");
          }
        }
        // pcId is -1 both for an unreadable file and for an unaccepted class, so either one counts
        // as a failure.
        if (pcId < 0) {
          failed++;
        } else {
          int id = NWUtils.nextMessageID();
          a.send(pcId, Command.createCStoreReq(id, sopClass, Command.MEDIUM_PRIORITY, ds.getS(63)), ds);
          int status = a.readResponse(id).getCommand().getStatus();
          // Status 0, status 1 and any 0xBxxx warning count as stored; for example 0xB007 & 0xF000
          // gives 0xB000.
          if (status == 0 || status == 1 || (status & 0xf000) == 0xb000) {
            add(stored, String.valueOf(ds.get(425)), String.valueOf(ds.get(426)), ds.getS(63));
          } else {
            failed++;
            Tap.log.warning("C-STORE of " + files[i] + " refused, status 0x" + Integer.toHexString(status));
          }
        }
        // Progress advances by one per file whether it was stored or failed.
        if (job != null) {
          job.progress(1);
        }
      }
      a.release();
    } catch (Exception ex) {
      a.abort();
      throw ex;
    }
    return stored;
  }

  /** The file's data set, null (logged) when it cannot be read. */
  private static DicomObject read(File f) {
    try {
      DicomObject ds = new DicomObject();
      InputStream in = new BufferedInputStream(new FileInputStream(f));
      try {
        ds.read(in);
      } finally {
        in.close();
      }
      return ds;
    } catch (Exception ex) {
      Tap.log.log(Level.WARNING, "Cannot read " + f + " to store it: ", ex);
      return null;
    }
  }

  /**
   * Creates the inner map and list on first use; LinkedHashMap keeps studies and series in the
   * order first stored, and a SOP UID stored twice appears twice.
   */
  private static void add(Map<String, Map<String, List<String>>> stored, String study, String series,
          String sop) {
    Map<String, List<String>> s = stored.get(study);
    if (s == null) {
      s = new LinkedHashMap<String, List<String>>();
      stored.put(study, s);
    }
    List<String> l = s.get(series);
    if (l == null) {
      l = new ArrayList<String>();
      s.put(series, l);
    }
    l.add(sop);
  }
}
