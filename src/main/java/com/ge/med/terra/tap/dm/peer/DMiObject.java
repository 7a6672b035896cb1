package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMQuery;

/** Peer of a DMObject: one information entity (patient, study, series, image) of a session. */
public interface DMiObject extends DMiEntity {
  DMiComposite[] getComposites(DMQuery q);

  int getNumberOfComposites(DMQuery q);

  DMiObject[] getRelated(String ieType, DMQuery q);

  /**
   * Hands results to cb one at a time; delivery stops when cb.gotOne returns false.
   */
  void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb);

  int getNumberOfRelated(String ieType, DMQuery q);

  /**
   * The file session ignores locks: setLock does nothing and getLock returns 0.
   */
  void setLock(int lockType);

  int getLock();

  void attach();

  void detach();
}
