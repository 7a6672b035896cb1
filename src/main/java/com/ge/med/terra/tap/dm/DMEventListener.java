package com.ge.med.terra.tap.dm;

/** Receives the events of a session. */
public interface DMEventListener {
  /**
   * Called once per session event; DMEvent's id gives the kind.
   */
  void actionPerformed(DMEvent e);
}
