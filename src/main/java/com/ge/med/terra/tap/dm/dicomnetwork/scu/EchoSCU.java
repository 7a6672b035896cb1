/*
 * Checks that a peer answers by opening an association through BaseSCU.open, sending one C-ECHO
 * request and returning the response status. After a reply the association is released; on any
 * failure it is aborted and the exception is passed on.
 */
package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.network.Command;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.network.NWUtils;
import com.ge.med.terra.tap.dm.network.association;

/**
 * Verification service user (C-ECHO, PS 3.7 9.1.5).
 */
public class EchoSCU extends BaseSCU {

  public EchoSCU(String calledAE, String calledHost, int calledPort) {
    super(calledAE, calledHost, calledPort);
  }

  /** Sends one C-ECHO; the result is the response status as Integer (0 success). */
  public Object executeCmd(NetworkCommand cmd, NetworkJob job) throws Exception {
    association a = open(new int[] {4097});
    try {
      int id = NWUtils.nextMessageID();
      // open has already refused the association unless this syntax was accepted, so this context
      // id is valid.
      a.send(a.presentationContext(4097), Command.createCEchoReq(id, 4097), null);
      int status = a.readResponse(id).getCommand().getStatus();
      if (job != null) {
        job.progress(1);
      }
      a.release();
      return Integer.valueOf(status);
    } catch (Exception ex) {
      a.abort();
      throw ex;
    }
  }
}
