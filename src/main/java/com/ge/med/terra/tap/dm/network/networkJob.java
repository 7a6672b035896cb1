package com.ge.med.terra.tap.dm.network;

import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A save of one object, run by the job thread of a networkSession. States: 2 waiting (new jobs),
 * 1 running, 3 paused, 0 done, 4 failed, 6 stopped. The session's job thread sets the final state
 * directly on the field, so waiters poll it.
 */
public class networkJob implements DMiJob {

  /**
   * Shared by all jobs and incremented under the class lock, so handles are unique within the
   * process, e.g. nwjob:1, nwjob:2.
   */
  private static int jobCount = 0;

  /** The object whose composites are stored. */
  DMiObject objectToSave;
  /** Composites to store and stored so far. */
  int total = 0;
  int done = 0;
  /**
   * volatile because the job thread writes it directly, without the job's lock or a notifyAll.
   */
  volatile int state = 2;

  private final String handle;
  private final Map<String, Object> props = new HashMap<String, Object>();
  private Exception failure = null;

  public networkJob(DMiObject o) {
    objectToSave = o;
    synchronized (networkJob.class) {
      handle = "nwjob:" + (++jobCount);
    }
  }

  public int getState() {
    return state;
  }

  public synchronized void setState(int s) {
    state = s;
    notifyAll();
  }

  public synchronized void setProperty(String key, Object value) {
    props.put(key, value);
  }

  /** One more composite is stored. */
  public synchronized void completed() {
    notifyAll();
  }

  /** The job stops with the exception. */
  public synchronized void fail(Exception e) {
    failure = e;
    setState(4);
  }

  /**
   * Done, failed and stopped are the final states.
   */
  private boolean finished() {
    return state == 0 || state == 4 || state == 6;
  }

  /** Blocks until the job is done, failed or stopped. */
  public synchronized void waitForCompletion() {
    while (!finished()) {
      try {
        // A timed wait, because direct writes to state wake nobody. The loop rechecks every 100
        // ms.
        wait(100);
      } catch (InterruptedException ex) {
        // Returns with the interrupt flag restored and the job possibly unfinished, so callers
        // must check the state.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Blocks while the job is paused. */
  public synchronized void waitForResume() {
    while (state == 3) {
      try {
        wait(100);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public String getJobHandle() {
    return handle;
  }

  public String getStatusString() {
    switch (state) {
      case 0:
        return "COMPLETE";
      case 1:
        return "RUNNING " + done + "/" + total;
      case 2:
        return "WAITING";
      case 3:
        return "PAUSED";
      case 4:
        return "FAILED" + (failure != null ? ": " + failure.getMessage() : "");
      case 6:
        return "STOPPED";
      default:
        return "STATE " + state;
    }
  }

  /** "JOB_COMPLETE" (Boolean), "ERROR" (the failure), else the properties given to setProperty. */
  public synchronized Object getProperty(String key) {
    if ("JOB_COMPLETE".equals(key)) {
      return Boolean.valueOf(finished());
    }
    if ("ERROR".equals(key)) {
      return failure;
    }
    return props.get(key);
  }

  /** A paused job goes on; waiting and running jobs are run by the session's job thread anyway. */
  public void executeImmediately() {
    // Only a paused job changes; going back to waiting also ends waitForResume.
    if (state == 3) {
      setState(2);
    }
  }
}
