package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;

import java.util.Properties;

/**
 * Verification service user (C-ECHO, PS 3.7 9.1.5): one association per echo.
 */
public class cecho extends nwUser {

  public cecho(String calledAE, String calledHost, int calledPort, String callingAE,
          Properties props) {
    super(calledAE, calledHost, calledPort, callingAE, props);
  }

  /**
   * Sends one C-ECHO and returns its status (0 success), -1 when the verification class was not
   * accepted. Connection failures throw.
   */
  public int doEcho() throws Exception {
    // Each echo opens its own association and releases or aborts it before returning.
    if (open(new int[] {4097}) != OK) {
      return -1;
    }
    try {
      int id = NWUtils.nextMessageID();
      assoc.send(assoc.presentationContext(4097), Command.createCEchoReq(id, 4097), null);
      Dimse rsp = assoc.readResponse(id);
      int status = rsp.getCommand().getStatus();
      releaseAssociation();
      return status;
    } catch (Exception ex) {
      // Any failure, including a read timeout, aborts the association before rethrowing, so no
      // socket stays open.
      abortAssociation();
      throw ex;
    }
  }
}
