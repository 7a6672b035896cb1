/*
 * Implements DMiSession with no data: every lookup yields nothing, and every store, install,
 * listener or cache call returns without effect, so a caller can keep working against a session
 * that never changes.
 */
package com.ge.med.terra.tap.dm.sessionNull;

import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The empty session, used when no other can be made: it holds nothing, finds nothing and ignores
 * what is stored into it.
 */
public class nullSession implements DMiSession {
  public nullSession() {
  }

  public void init(String rep, String[] args) {
  }

  /**
   * Single lookups answer null, while the list queries answer empty arrays, so callers must check
   * for null here but can loop over the arrays directly.
   */
  public DMiComposite getComposite(String id) {
    return null;
  }

  public DMiComposite[] getComposites() {
    return new DMiComposite[0];
  }

  public int getNumberOfComposites() {
    return 0;
  }

  public DMiObject[] getChildren(DMQuery q) {
    return new DMiObject[0];
  }

  /**
   * The receiver is never called, so a caller waiting on it receives no objects.
   */
  public void getChildren(DMQuery q, DMiObjectReceiver cb) {
  }

  public DMiObject[] getRelated(String ieType, DMQuery q) {
    return new DMiObject[0];
  }

  public void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb) {
  }

  public DMiObject getDMiObject(String ieType, String id) {
    return null;
  }

  public void save(DMiObject o, Hashtable prop) {
  }

  public void save(DMiObject[] o, Hashtable prop) {
  }

  public void save(DMiComposite o, Hashtable prop) {
  }

  public void install(InputStream is) {
  }

  public void installFiles(File[] files, boolean destroy) {
  }

  /**
   * The listener is not kept, so no event is ever delivered to it.
   */
  public void addDMEventListener(int eventType, int freq, DMEventListener listener) {
  }

  public void removeDMEventListener(DMEventListener listener) {
  }

  /**
   * Both command calls answer null rather than a reply or a job.
   */
  public String[] send(String command) {
    return null;
  }

  public DMiJob asynSend(String command) {
    return null;
  }

  public DMiJob[] getJobs() {
    return new DMiJob[0];
  }

  public void ClearCache() {
  }

  public void close() {
  }
}
