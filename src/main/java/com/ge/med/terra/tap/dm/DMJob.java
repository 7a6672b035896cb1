package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiJob;

/** A command running asynchronously in a session. */
public class DMJob {
  public DMJob(DMiJob peer) {
  }
}
