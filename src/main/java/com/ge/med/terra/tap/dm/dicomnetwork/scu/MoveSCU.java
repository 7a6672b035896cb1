package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.network.NWUtils;
import com.ge.med.terra.tap.dm.network.association;

/**
 * Retrieve service user (C-MOVE, PS 3.7 9.1.4) of the Patient Root (PATIENT level) or Study Root
 * model: the peer sends the objects to the move destination, the local AE title unless set.
 */
public class MoveSCU extends BaseSCU {

  private String destination;

  public MoveSCU(String calledAE, String calledHost, int calledPort) {
    super(calledAE, calledHost, calledPort);
    // Copied at construction, so a later setCallingAE does not change the destination; only
    // setDestination does.
    destination = callingAE;
  }

  public void setDestination(String ae) {
    destination = ae;
  }

  /**
   * Moves what the command's identifier names (or, without one, the UIDs of its level); the
   * result is int[] {completed, failed, warning} sub-operations. Each completed, failed or
   * warned sub-operation counts one unit of progress.
   */
  public Object executeCmd(NetworkCommand cmd, NetworkJob job) throws Exception {
    int model = cmd.getLevel().equals("PATIENT") ? 4133 : 4136;
    DicomObject keys = cmd.getKeys();
    if (keys == null) {
      keys = identifier(cmd);
    }
    association a = open(new int[] {model});
    try {
      int id = NWUtils.nextMessageID();
      a.send(a.presentationContext(model), Command.createCMoveReq(id, model, Command.MEDIUM_PRIORITY,
              destination), keys);
      long reported = 0;
      int[] counts = new int[3];
      while (true) {
        Dimse rsp = a.readResponse(id);
        Command c = rsp.getCommand();
        int status = c.getStatus();
        // Taking the maximum keeps a count from falling when a response omits the attribute
        // (optional gives 0). Example: completed 3 then absent stays 3.
        counts[0] = Math.max(counts[0], optional(c, 20));
        counts[1] = Math.max(counts[1], optional(c, 21));
        counts[2] = Math.max(counts[2], optional(c, 22));
        // Summed as long so three large counts cannot overflow int.
        long done = (long) counts[0] + counts[1] + counts[2];
        // Only the increase is reported. Example: totals 3 then 6 give progress(3) twice; a
        // repeated total of 6 reports nothing.
        if (job != null && done > reported) {
          job.progress(done - reported);
          reported = done;
        }
        // Only 0xff00 continues; every other status is final.
        if (status == 0xff00) {
          continue;
        }
        a.release();
        // Warning statuses 0xBxxx return the counts like success; failed sub-operations show in
        // counts[1].
        if (status != 0 && status != 0xfe00 && (status & 0xf000) != 0xb000) {
          throw new DicomException("C-MOVE failed with status 0x" + Integer.toHexString(status)
                  + ", " + counts[1] + " sub-operations failed");
        }
        return counts;
      }
    } catch (Exception ex) {
      a.abort();
      throw ex;
    }
  }

  /** A sub-operation count of the response, 0 when absent. */
  private static int optional(Command c, int tag) {
    Object o = c.get(tag);
    return o instanceof Integer ? ((Integer) o).intValue() : 0;
  }

  /** Level, the level's unique keys, and for lower levels the study (and series) UID. */
  private static DicomObject identifier(NetworkCommand cmd) throws DicomException {
    DicomObject ds = new DicomObject();
    String level = cmd.getLevel();
    ds.set(78, level);
    String[] uids = cmd.getUIDs();
    // Empty UIDs throw before any association is opened.
    if (uids.length == 0) {
      throw new DicomException("retrieve without keys or UIDs");
    }
    StringBuilder list = new StringBuilder();
    for (int i = 0; i < uids.length; i++) {
      // Joined as one multi-valued string with the backslash separator. Example: {"1.2", "1.3"}
      // gives "1.2\1.3".
      list.append(i > 0 ? "\\" : "").append(uids[i]);
    }
    // Level matching is exact and case-sensitive; any level other than PATIENT, STUDY or SERIES
    // takes key 63.
    int key = level.equals("PATIENT") ? 148 : level.equals("STUDY") ? 425 : level.equals("SERIES") ? 426 : 63;
    ds.set(key, list.toString());
    // The study UID is added at every level but STUDY, including PATIENT.
    if (cmd.getStudyUID() != null && key != 425) {
      ds.set(425, cmd.getStudyUID());
    }
    // The series UID is added only with instance keys.
    if (cmd.getSeriesUID() != null && key == 63) {
      ds.set(426, cmd.getSeriesUID());
    }
    return ds;
  }
}
