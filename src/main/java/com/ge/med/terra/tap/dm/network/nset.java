package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;

/**
 * N-SET service user (PS 3.7 10.1.3) for Modality Performed Procedure Steps: the object's SOP
 * Instance UID names the instance updated.
 */
public class nset extends nwUser {

  public nset(String calledAE, String calledHost, int calledPort, String callingAE) {
    super(calledAE, calledHost, calledPort, callingAE, null);
  }

  /** Opens the association for the MPPS class; OK (0) when accepted. */
  public int makeAssociation() throws Exception {
    return open(new int[] {4099});
  }

  /** Sends the N-SET; OK (0) on success or warning, else the status. */
  public int doNSet(DicomObject dataSet) throws Exception {
    // makeAssociation must have returned OK first; assoc is used here without a check.
    int id = NWUtils.nextMessageID();
    // The instance named must be one the peer already holds, as created by an earlier N-CREATE.
    Command rq = Command.createNSetReq(id, 4099, dataSet.getS(63));
    assoc.send(assoc.presentationContext(4099), rq, dataSet);
    Dimse rsp = assoc.readResponse(id);
    int status = rsp.getCommand().getStatus();
    return isSuccess(status) ? OK : status;
  }
}
