package com.ge.med.terra.tap.dm.peer;

/** Creates uninitialised sessions of one type. */
public interface DMiSessionFactory {
  /**
   * Each call gives a new session, which needs init before use.
   */
  DMiSession createSession();
}
