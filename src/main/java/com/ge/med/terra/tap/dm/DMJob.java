package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiJob;

/** A command running asynchronously in a session. */
public class DMJob {
  private final DMiJob peer;

  public DMJob(DMiJob peer) {
    this.peer = peer;
  }

  public DMiJob getPeer() {
    return peer;
  }

  public String getJobHandle() {
    return peer.getJobHandle();
  }

  public String getStatusString() {
    return peer.getStatusString();
  }

  public Object getProperty(String key) {
    return peer.getProperty(key);
  }

  public void executeImmediately() {
    peer.executeImmediately();
  }
}
