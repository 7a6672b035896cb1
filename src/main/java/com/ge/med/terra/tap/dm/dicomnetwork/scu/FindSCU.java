package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.network.NWUtils;
import com.ge.med.terra.tap.dm.network.association;

import java.util.ArrayList;
import java.util.List;

/**
 * Query service user (C-FIND, PS 3.7 9.1.2): the modality worklist model for worklist commands,
 * Patient Root for PATIENT level, else Study Root. A command without identifier queries with the
 * default keys of its level.
 */
public class FindSCU extends BaseSCU {

  public FindSCU(String calledAE, String calledHost, int calledPort) {
    super(calledAE, calledHost, calledPort);
  }

  /** The information model of a command's query. */
  static int infoModel(NetworkCommand cmd) {
    // Worklist is checked first, so a worklist command's level is ignored.
    if (cmd.isMwl()) {
      return 4139;
    }
    return cmd.getLevel().equals("PATIENT") ? 4132 : 4135;
  }

  /**
   * Queries with the command's identifier; the result is the matches as DicomObject[]. Each
   * match counts one unit of progress; a job that is cancelled meanwhile sends C-CANCEL.
   */
  public Object executeCmd(NetworkCommand cmd, NetworkJob job) throws Exception {
    int model = infoModel(cmd);
    List<DicomObject> matches = new ArrayList<DicomObject>();
    association a = open(new int[] {model});
    try {
      int pcId = a.presentationContext(model);
      int id = NWUtils.nextMessageID();
      Command rq = Command.createCFindReq(id, model, Command.MEDIUM_PRIORITY);
      DicomObject keys = cmd.getKeys();
      if (keys == null) {
        // With no identifier, the default keys are chosen by the same worklist/level split as the
        // model.
        keys = cmd.isMwl() ? DicomQueryObject.formMWLQuery() : DicomQueryObject.formNetworkQuery(cmd.getLevel());
      }
      a.send(pcId, rq, keys);
      boolean cancelled = false;
      while (true) {
        Dimse rsp = a.readResponse(id);
        int status = rsp.getCommand().getStatus();
        // These are the pending statuses; each response may carry one match, and reading goes on
        // until a final status.
        if (status == 0xff00 || status == 0xff01) {
          DicomObject match = rsp.getDataSet();
          // A pending response without a data set still counts for progress but adds no match.
          if (match != null) {
            matches.add(match);
          }
          if (job != null) {
            job.progress(1);
            // C-CANCEL is sent once. The loop keeps reading until the final response, and the
            // matches so far are returned.
            if (!cancelled && job.isCancelled()) {
              cancelled = true;
              a.send(pcId, Command.createCCancel(rq), null);
            }
          }
          continue;
        }
        // Released before the status check, so the association is closed on failure too.
        a.release();
        // 0 (success) and 0xfe00 (cancelled) both return the matches collected.
        if (status != 0 && status != 0xfe00) {
          throw new DicomException("C-FIND failed with status 0x" + Integer.toHexString(status));
        }
        return matches.toArray(new DicomObject[matches.size()]);
      }
    } catch (Exception ex) {
      a.abort();
      throw ex;
    }
  }
}
