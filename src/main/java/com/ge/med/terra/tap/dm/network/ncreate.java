package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;

/**
 * N-CREATE service user (PS 3.7 10.1.5) for Modality Performed Procedure Steps: the object's
 * SOP Instance UID becomes the affected instance of the request.
 */
public class ncreate extends nwUser {

  public ncreate(String calledAE, String calledHost, int calledPort, String callingAE) {
    super(calledAE, calledHost, calledPort, callingAE, null);
  }

  /** Opens the association for the MPPS class; OK (0) when accepted. */
  public int makeAssociation() throws Exception {
    return open(new int[] {4099});
  }

  /** Sends the N-CREATE; OK (0) on success or warning, else the status. */
  public int doNCreate(DicomObject dataSet) throws Exception {
    // makeAssociation must have returned OK first; assoc is used here without a check.
    int id = NWUtils.nextMessageID();
    Object uid = dataSet.get(63);
    // A missing tag 63 sends null as the affected instance.
    Command rq = Command.createNCreateReq(id, 4099, uid == null ? null : uid.toString(), true);
    assoc.send(assoc.presentationContext(4099), rq, dataSet);
    Dimse rsp = assoc.readResponse(id);
    int status = rsp.getCommand().getStatus();
    return isSuccess(status) ? OK : status;
  }
}
