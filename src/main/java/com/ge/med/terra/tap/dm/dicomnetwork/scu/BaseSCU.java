package com.ge.med.terra.tap.dm.dicomnetwork.scu;

import com.garberex.dicom.DicomException;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkCommand;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJob;
import com.ge.med.terra.tap.dm.dicomnetwork.JobManagement.NetworkJobManager;
import com.ge.med.terra.tap.dm.network.association;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * Base of the service class users of the network session: the peer, the calling AE title (the
 * local title of NetworkJobManager unless set) and the socket factory (plain unless set, e.g. to
 * an SSLSocketFactory for TLS).
 */
public abstract class BaseSCU {

  /** Transfer syntaxes proposed: Implicit and Explicit VR Little Endian. */
  protected static final int[] TRANSFER_SYNTAXES = {8193, 8194};

  protected final String calledAE;
  protected final String calledHost;
  protected final int calledPort;
  /**
   * Read once at construction; a later change of the property needs setCallingAE.
   */
  protected String callingAE = NetworkJobManager.getLocalTitle();
  protected SocketFactory socketFactory = SocketFactory.getDefault();

  protected BaseSCU(String calledAE, String calledHost, int calledPort) {
    this.calledAE = calledAE;
    this.calledHost = calledHost;
    this.calledPort = calledPort;
  }

  public void setSocketFactory(SocketFactory factory) {
    // Null restores the plain default factory instead of leaving the field null.
    socketFactory = factory != null ? factory : SocketFactory.getDefault();
  }

  public void setCallingAE(String ae) {
    callingAE = ae;
  }

  /**
   * Runs the command against the peer and returns its result; the job, when given, is told of the
   * progress.
   */
  public abstract Object executeCmd(NetworkCommand cmd, NetworkJob job) throws Exception;

  /** Opens an association; DicomException when the first abstract syntax is not accepted. */
  protected association open(int[] abstractSyntaxes) throws IOException, DicomException {
    association a = association.open(callingAE, calledAE, calledHost, calledPort, abstractSyntaxes,
            TRANSFER_SYNTAXES, socketFactory);
    // Only the first abstract syntax must be accepted; other proposed ones may be rejected. The
    // association is released before throwing, so it is not left open.
    if (a.presentationContext(abstractSyntaxes[0]) < 0) {
      a.release();
      throw new DicomException(calledAE + " did not accept abstract syntax " + abstractSyntaxes[0]);
    }
    return a;
  }
}
