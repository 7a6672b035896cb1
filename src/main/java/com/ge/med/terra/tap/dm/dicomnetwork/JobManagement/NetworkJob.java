package com.ge.med.terra.tap.dm.dicomnetwork.JobManagement;

import com.garberex.dicom.DicomObject;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.dicomnetwork.NetworkObject;
import com.ge.med.terra.tap.dm.dicomnetwork.NetworkSession;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.BaseSCU;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.EchoSCU;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.FindSCU;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.MoveSCU;
import com.ge.med.terra.tap.dm.dicomnetwork.scu.StoreSCU;
import com.ge.med.terra.tap.dm.peer.DMiJob2;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * One network command of a NetworkSession, run once by its NetworkJobManager (queued) or at once
 * (executeImmediately). Properties: "JOB_COMPLETE" (Boolean), "RESULT" (echo: the status as
 * Integer; find: the matches as DMiObject[]; retrieve: int[] {completed, failed, warning}
 * sub-operations; store: Map of study UID to series UID to the SOP instance UIDs stored),
 * "STATUS" (as getStatusString) and "COMMAND" (the command string).
 */
public class NetworkJob implements DMiJob2 {

  public static final String CREATED = "CREATED";
  public static final String QUEUED = "QUEUED";
  public static final String RUNNING = "RUNNING";
  public static final String COMPLETE = "COMPLETE";
  public static final String FAILED = "FAILED";
  public static final String CANCELLED = "CANCELLED";

  /**
   * Shared by all jobs, so handles run echo:1, find:2 and so on across types.
   */
  private static final AtomicLong jobCount = new AtomicLong(0);

  private final String handle;
  private final NetworkSession session;
  private final NetworkCommand command;
  private final NetworkJobManager manager;
  private final AtomicLong progress = new AtomicLong(0);
  /**
   * Holds only the constants above, so == compares exactly. It changes under this object's lock.
   */
  private volatile String state = CREATED;
  private volatile String message = null;
  /**
   * Set outside the lock so a running job sees it at once.
   */
  private volatile boolean cancelRequested = false;
  private volatile Object result = null;

  NetworkJob(NetworkSession session, NetworkCommand command, NetworkJobManager manager) {
    this.session = session;
    this.command = command;
    this.manager = manager;
    this.handle = command.getType() + ":" + jobCount.incrementAndGet();
  }

  public String getJobHandle() {
    return handle;
  }

  /** The state, followed by a message for finished jobs that have one. */
  public String getStatusString() {
    String m = message;
    return m == null ? state : state + ": " + m;
  }

  public Object getProperty(String key) {
    if ("JOB_COMPLETE".equals(key)) {
      return Boolean.valueOf(isFinished());
    } else if ("RESULT".equals(key)) {
      return result;
    } else if ("STATUS".equals(key)) {
      return getStatusString();
    } else if ("COMMAND".equals(key)) {
      return command.getCommandArgString();
    }
    return null;
  }

  /** Runs the job now on its own thread, ahead of the queue; the caller then polls. */
  public void executeImmediately() {
    session.executeJob(this);
  }

  public long getJobProgress() {
    return progress.get();
  }

  /** Units of work done (matches, files, sub-operations), reported by the service users. */
  public void progress(long units) {
    progress.addAndGet(units);
  }

  /** True once the job was cancelled; running service users stop at their next step. */
  public boolean isCancelled() {
    return cancelRequested;
  }

  public boolean isFinished() {
    String s = state;
    // COMPLETE, FAILED and CANCELLED are final, and no state follows them.
    return s == COMPLETE || s == FAILED || s == CANCELLED;
  }

  synchronized boolean markQueued() {
    // Only a new job is queued. Returning false keeps it from entering the queue twice.
    if (state != CREATED) {
      return false;
    }
    state = QUEUED;
    return true;
  }

  /** Ends a job that has not finished: it is not started any more, or told to stop. */
  void cancel(String why) {
    // Set first so a job already running sees it and ends CANCELLED.
    cancelRequested = true;
    boolean ended;
    synchronized (this) {
      // Only a job not yet started ends here. A running one ends in run.
      ended = (state == CREATED || state == QUEUED) && transition(CANCELLED, why, null);
    }
    if (ended) {
      // Called outside the lock.
      manager.finished(this);
    }
  }

  private synchronized boolean start() {
    // Each job starts once. A second run, e.g. queued and also run at once, returns false.
    if (state != CREATED && state != QUEUED) {
      return false;
    }
    state = RUNNING;
    return true;
  }

  /** Sets the final state once; false if the job had already finished. */
  private synchronized boolean transition(String s, String msg, Object res) {
    // The first final state wins, so manager.finished runs once per job.
    if (isFinished()) {
      return false;
    }
    result = res;
    message = msg;
    state = s;
    return true;
  }

  private void finish(String s, String msg, Object res) {
    if (transition(s, msg, res)) {
      manager.finished(this);
    }
  }

  /** Runs the command unless the job already ran, runs or was cancelled. */
  void run() {
    if (!start()) {
      return;
    }
    try {
      String type = command.getType();
      BaseSCU scu;
      if (type.equals(NetworkCommand.ECHO)) {
        scu = new EchoSCU(session.getCalledAE(), session.getCalledHost(), session.getCalledPort());
      } else if (type.equals(NetworkCommand.FIND)) {
        scu = new FindSCU(session.getCalledAE(), session.getCalledHost(), session.getCalledPort());
      } else if (type.equals(NetworkCommand.RETRIEVE)) {
        MoveSCU move = new MoveSCU(session.getCalledAE(), session.getCalledHost(), session.getCalledPort());
        // The manager's title serves as both the move destination and the calling AE.
        move.setDestination(manager.SCP_TITLE);
        scu = move;
      } else {
        scu = new StoreSCU(session.getCalledAE(), session.getCalledHost(), session.getCalledPort());
      }
      scu.setCallingAE(manager.SCP_TITLE);
      scu.setSocketFactory(session.isSSLused() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
      Object res = scu.executeCmd(command, this);
      String msg = null;
      // Read after the command returns. A job cancelled while running keeps its result but ends
      // CANCELLED.
      String end = cancelRequested ? CANCELLED : COMPLETE;
      if (type.equals(NetworkCommand.FIND)) {
        DicomObject[] matches = (DicomObject[]) res;
        NetworkObject[] objs = new NetworkObject[matches.length];
        for (int i = 0; i < matches.length; i++) {
          // Matches become NetworkObjects at the command's level.
          objs[i] = new NetworkObject(command.getLevel(), session, matches[i]);
        }
        res = objs;
        msg = matches.length + " matches";
      } else if (type.equals(NetworkCommand.ECHO)) {
        int status = ((Integer) res).intValue();
        // A nonzero status fails the job, e.g. 272 gives "status 0x110".
        if (status != 0) {
          end = FAILED;
          msg = "status 0x" + Integer.toHexString(status);
        }
      } else if (type.equals(NetworkCommand.RETRIEVE)) {
        int[] counts = (int[]) res;
        msg = counts[0] + " completed, " + counts[1] + " failed, " + counts[2] + " warnings";
      } else {
        int failed = ((StoreSCU) scu).getFailed();
        // Failed files leave the job COMPLETE, with a message.
        if (failed > 0) {
          msg = failed + " of " + command.getFiles().length + " files failed";
        }
      }
      finish(end, msg, res);
    } catch (Throwable t) {
      Tap.log.log(Level.WARNING, "Network job " + handle + " failed: ", t);
      // Any throwable, including a bad result cast, ends the job FAILED with no result. A
      // throwable without a message gives "null".
      finish(FAILED, String.valueOf(t.getMessage()), null);
    }
  }

  public String toString() {
    return handle + " " + getStatusString();
  }
}
