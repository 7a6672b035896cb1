package com.ge.med.terra.tap.dm.network;

import com.ge.med.terra.tap.Tap;

import java.util.Properties;
import java.util.logging.Level;

/**
 * Base of the service class users of this package: the peer, the calling AE title and the
 * association currently open.
 */
abstract class nwUser {

  /** Status and result of a successful operation. */
  public static final int OK = 0;

  final String calledAE;
  final String calledHost;
  final int calledPort;
  final String callingAE;
  final Properties props;
  association assoc = null;

  nwUser(String calledAE, String calledHost, int calledPort, String callingAE, Properties props) {
    this.calledAE = calledAE;
    this.calledHost = calledHost;
    this.calledPort = calledPort;
    this.callingAE = callingAE;
    this.props = props;
  }

  /**
   * Opens an association proposing the abstract syntaxes; returns OK when the first one was
   * accepted, -1 otherwise (the association is then released).
   */
  int open(int[] abstractSyntaxes) throws Exception {
    // A previous association is aborted, not released, before a new one replaces it.
    if (assoc != null) {
      assoc.abort();
    }
    assoc = association.open(callingAE, calledAE, calledHost, calledPort, abstractSyntaxes,
            NWUtils.transferSyntaxes(props), null);
    // Only the first syntax decides. Others may still have been refused, so callers look up each
    // context themselves.
    if (assoc.presentationContext(abstractSyntaxes[0]) < 0) {
      Tap.log.log(Level.WARNING, calledAE + " accepted no presentation context for " + abstractSyntaxes[0]);
      // Released rather than aborted because negotiation itself succeeded. assoc is nulled so
      // callers see no association.
      assoc.release();
      assoc = null;
      return -1;
    }
    return OK;
  }

  public void releaseAssociation() {
    if (assoc != null) {
      assoc.release();
      assoc = null;
    }
  }

  public void abortAssociation() {
    if (assoc != null) {
      assoc.abort();
      assoc = null;
    }
  }

  /** Success (0000) and warning (0001, Bxxx) statuses count as OK. */
  static boolean isSuccess(int status) {
    // The mask admits every Bxxx status, e.g. 0xB000 and 0xB007.
    return status == 0 || status == 1 || (status & 0xf000) == 0xb000;
  }
}
