package com.ge.med.terra.tap.dm.peer;

/** Receives objects one at a time from a peer; returning false stops the delivery. */
public interface DMiObjectReceiver {
  /**
   * Return true to keep receiving; fileSession's collecting receiver always returns true.
   */
  boolean gotOne(DMiObject o);
}
