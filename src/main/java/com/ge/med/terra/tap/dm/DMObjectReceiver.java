package com.ge.med.terra.tap.dm;

/** Receives objects one at a time; returning false stops the delivery. */
public interface DMObjectReceiver {
  boolean gotOne(DMObject o);
}
