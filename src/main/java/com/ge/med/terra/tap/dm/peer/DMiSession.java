/*
 * Declares what one kind of data source implements for its DMSession: opening a repository,
 * finding composites and objects, saving and installing DICOM data, events, commands and jobs. In
 * the document, fileSession implements it over a folder of files; objects come back either as
 * arrays or one at a time through a DMiObjectReceiver.
 */
package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Peer of a DMSession: the implementation of one kind of data source. */
public interface DMiSession {
  /** Opens the repository rep with the session's extra arguments (may be null). */
  void init(String rep, String[] args);

  DMiComposite getComposite(String id);

  DMiComposite[] getComposites();

  int getNumberOfComposites();

  DMiObject[] getChildren(DMQuery q);

  void getChildren(DMQuery q, DMiObjectReceiver cb);

  DMiObject[] getRelated(String ieType, DMQuery q);

  void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb);

  /**
   * In fileSession, ieType is a level name and a patient's id is its name, ID and birth date
   * values joined; other levels use their UIDs.
   */
  DMiObject getDMiObject(String ieType, String id);

  void save(DMiObject o, Hashtable prop);

  void save(DMiObject[] o, Hashtable prop);

  void save(DMiComposite o, Hashtable prop);

  void install(InputStream is) throws IOException;

  void installFiles(File[] files, boolean destroy) throws FileNotFoundException, IOException;

  /**
   * fileSession ignores eventType and freq and keeps every listener it is given.
   */
  void addDMEventListener(int eventType, int freq, DMEventListener listener);

  void removeDMEventListener(DMEventListener listener);

  String[] send(String command);

  DMiJob asynSend(String command);

  DMiJob[] getJobs();

  void ClearCache();

  void close();
}
