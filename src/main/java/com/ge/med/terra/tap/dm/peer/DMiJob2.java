package com.ge.med.terra.tap.dm.peer;

/** A job that reports progress. */
public interface DMiJob2 extends DMiJob {
  /** Progress count that grows while the job works (e.g. results received). */
  long getJobProgress();
}
