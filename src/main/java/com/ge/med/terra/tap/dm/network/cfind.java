package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.ge.med.terra.tap.Tap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Query service user (C-FIND, PS 3.7 9.1.2) of one information model: the modality worklist for
 * "mwl" repositories, else Patient Root or Study Root query/retrieve as the property
 * tap.dm.nw.queryModel says ("patient", the default, or "study"). The association stays open
 * between queries until releaseAssociation.
 */
public class cfind extends nwUser {

  private final int infoModel;
  private final List<DicomObject> objects = new ArrayList<DicomObject>();

  public cfind(String calledAE, String calledHost, int calledPort, String callingAE,
          String repType, Properties props) {
    super(calledAE, calledHost, calledPort, callingAE, props);
    if (repType != null && repType.equalsIgnoreCase("mwl")) {
      infoModel = 4139;
    } else {
      // The caller's properties win over the application-wide setting. Any value but "study",
      // ignoring case and surrounding spaces, selects patient root.
      String model = props != null ? props.getProperty("tap.dm.nw.queryModel") : null;
      if (model == null) {
        model = Tap.getProperty("tap.dm.nw.queryModel", "patient");
      }
      infoModel = model.trim().equalsIgnoreCase("study") ? 4135 : 4132;
    }
  }

  /** The information model SOP class constant (4132 patient root, 4135 study root, 4139 worklist). */
  public int getQueryRetrieveInfoModel() {
    return infoModel;
  }

  /** Opens the association unless one is open; OK (0) when the model was accepted. */
  public int makeAssociation() throws Exception {
    if (assoc != null && assoc.isOpen()) {
      return OK;
    }
    return open(new int[] {infoModel});
  }

  /** The transfer syntax accepted for the model, -1 without association. */
  public int getTransferSyntax() {
    return assoc == null ? -1 : assoc.transferSyntax(infoModel);
  }

  /** Queries and keeps all matches for getObjects; returns the final status. */
  public int doFind(DicomObject dataSet) throws Exception {
    // Cleared before the query so getObjects never mixes matches of two calls. The lock is the
    // same one getObjects takes.
    synchronized (objects) {
      objects.clear();
    }
    return doFind(dataSet, new DicomObjectReceiver() {
      public boolean gotOne(DicomObject obj) {
        synchronized (objects) {
          objects.add(obj);
        }
        return true;
      }
    });
  }

  /** The matches of the last doFind(DicomObject). */
  public DicomObject[] getObjects() {
    synchronized (objects) {
      return objects.toArray(new DicomObject[objects.size()]);
    }
  }

  /**
   * Queries and hands each match to the receiver as it arrives; a receiver answering false
   * cancels the query (C-CANCEL). Returns the final status (0 success, 0xFE00 cancelled); a
   * failure status throws DicomException.
   */
  public int doFind(DicomObject dataSet, DicomObjectReceiver receiver) throws Exception {
    // Reopens a released or aborted association, so doFind works again after releaseAssociation.
    if (assoc == null || !assoc.isOpen()) {
      if (makeAssociation() != OK) {
        throw new DicomException("C-FIND association refused by " + calledAE);
      }
    }
    int pcId = assoc.presentationContext(infoModel);
    int id = NWUtils.nextMessageID();
    Command rq = Command.createCFindReq(id, infoModel, Command.MEDIUM_PRIORITY);
    try {
      assoc.send(pcId, rq, dataSet);
      boolean cancelled = false;
      while (true) {
        Dimse rsp = assoc.readResponse(id);
        int status = rsp.getCommand().getStatus();
        // Pending statuses carry one match each; the loop keeps reading until a non-pending status
        // arrives.
        if (status == 0xff00 || status == 0xff01) {
          DicomObject match = rsp.getDataSet();
          // After the cancel, matches still arriving are dropped, and the peer's final status ends
          // the loop. A null data set is skipped without asking the receiver.
          if (match != null && !cancelled && !receiver.gotOne(match)) {
            cancelled = true;
            // C-CANCEL is sent once, on the request's context; its effect is still read through
            // readResponse.
            assoc.send(pcId, Command.createCCancel(rq), null);
          }
          continue;
        }
        if (status != 0 && status != 0xfe00) {
          throw new DicomException("C-FIND failed with status 0x" + Integer.toHexString(status));
        }
        return status;
      }
    } catch (IOException ex) {
      // A lost connection aborts the association, so the next doFind opens a new one. A failure
      // status throws DicomException and leaves the association open.
      Tap.log.log(Level.WARNING, "C-FIND association lost: ", ex);
      abortAssociation();
      throw ex;
    }
  }
}
