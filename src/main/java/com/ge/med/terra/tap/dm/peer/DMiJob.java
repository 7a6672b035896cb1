package com.ge.med.terra.tap.dm.peer;

/**
 * Peer of a DMJob: a command running asynchronously in a session. Its properties include
 * "JOB_COMPLETE" (Boolean) and "RESULT".
 */
public interface DMiJob {
  /**
   * fileSession never makes jobs: its asynSend returns null and getJobs returns an empty array.
   */
  String getJobHandle();

  String getStatusString();

  Object getProperty(String key);

  /** Runs the job now instead of waiting for its turn. */
  void executeImmediately();
}
