package com.ge.med.terra.tap.dm.dicomnetwork.JobManagement;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.dicomnetwork.NetworkSession;
import com.ge.med.terra.tap.dm.network.scp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Creates and runs the jobs of one NetworkSession. Rules: a queued command (queue=true) runs on
 * the manager's single worker thread in the order created; an unqueued one waits until
 * executeJob (NetworkJob.executeImmediately), which runs a job at once on a thread of its own and
 * takes it out of the queue; every job runs at most once. getJobs lists the jobs not finished.
 * After close no job starts: waiting jobs and jobs created later end CANCELLED, running ones are
 * told to stop. A finished job is reported to the session's listeners as DMEvent id 2 (message:
 * its status, source: the job).
 * <p>
 * The local AE title (calling title, and C-MOVE destination: a storage SCP that must be known to
 * the peer under that title) and its port come from the properties tap.dm.nw.scp.title (default
 * TAPSCP) and tap.dm.nw.scp.port (default 4006). When tap.dm.nw.scp.dir names a folder, the
 * manager runs that storage SCP itself (tap.dm.network.scp) until close, storing what it
 * receives into the folder.
 */
public class NetworkJobManager {

  /** DMEvent id of a finished job. */
  public static final int JOB_FINISHED_EVENT = 2;

  /**
   * Instance fields are set before the constructor body runs, so the constructor's SCP start
   * already sees this title and the port below.
   */
  public final String SCP_TITLE = getLocalTitle();
  /**
   * The property is trimmed, so surrounding spaces are allowed; a value that is not a number makes
   * construction throw NumberFormatException.
   */
  public final int SCP_PORT = Integer.parseInt(Tap.getProperty("tap.dm.nw.scp.port", "4006").trim());

  private final NetworkSession session;
  /**
   * A LinkedHashSet keeps creation order, which getJobs returns.
   */
  private final Set<NetworkJob> jobs = new LinkedHashSet<NetworkJob>();
  private final LinkedList<NetworkJob> queue = new LinkedList<NetworkJob>();
  /**
   * Created on the first queued job; there is at most one worker per manager.
   */
  private Thread worker = null;
  private boolean closed = false;
  private scp localScp = null;

  public NetworkJobManager(NetworkSession session) {
    this.session = session;
    String dir = Tap.getProperty("tap.dm.nw.scp.dir", null);
    // Without the property, no local SCP runs. A C-MOVE to the local title then needs an SCP
    // started elsewhere.
    if (dir != null) {
      try {
        localScp = new scp(SCP_TITLE, SCP_PORT, dir.trim(), null);
        localScp.setDaemon(true);
        localScp.start();
      } catch (IOException ex) {
        // A failed start is only logged. localScp stays null, so close skips end() and the manager
        // still runs jobs.
        Tap.log.log(Level.WARNING, "Local SCP " + SCP_TITLE + " not started on port " + SCP_PORT + ": ", ex);
      }
    }
  }

  /** The local AE title (tap.dm.nw.scp.title, default TAPSCP). */
  public static String getLocalTitle() {
    return Tap.getProperty("tap.dm.nw.scp.title", "TAPSCP").trim();
  }

  public NetworkJob createECHOJob(String cmd) {
    return create(cmd, NetworkCommand.ECHO);
  }

  public NetworkJob createFINDJob(String cmd) {
    return create(cmd, NetworkCommand.FIND);
  }

  public NetworkJob createMOVEJob(String cmd) {
    return create(cmd, NetworkCommand.RETRIEVE);
  }

  public NetworkJob createSTOREJob(String cmd) {
    return create(cmd, NetworkCommand.STORE);
  }

  private NetworkJob create(String str, String type) {
    // Parsing and the type check come before the job exists, so a mismatched command leaves
    // nothing registered.
    NetworkCommand cmd = NetworkCommand.parse(str);
    if (!cmd.getType().equals(type)) {
      throw new IllegalArgumentException("Not a " + type + " command: " + str);
    }
    NetworkJob job = new NetworkJob(session, cmd, this);
    // The closed check and registration happen under one lock with close. Either close sees the
    // job and cancels it, or the job is cancelled below.
    synchronized (this) {
      if (!closed) {
        jobs.add(job);
        // A job is queued only when its command asks for it and markQueued accepts; any other job
        // waits for executeJob.
        if (cmd.isQueued() && job.markQueued()) {
          queue.addLast(job);
          startWorker();
          // Wakes the worker waiting for the queue.
          notifyAll();
        }
        return job;
      }
    }
    // Cancels outside the lock, as close does, so the manager's monitor is never held while a job
    // is cancelled.
    job.cancel("session closed");
    return job;
  }

  /** Runs the job now on a thread of its own (unless it already ran or the manager is closed). */
  public void executeJob(final NetworkJob job) {
    boolean refused;
    synchronized (this) {
      // Taking the job out of the queue first keeps the worker from picking it up afterward.
      queue.remove(job);
      refused = closed;
    }
    if (refused) {
      job.cancel("session closed");
      return;
    }
    // Each call starts a new daemon thread, so immediate jobs run in parallel with the worker and
    // with each other.
    Thread t = new Thread(new Runnable() {
      public void run() {
        job.run();
      }
    }, "nwjob:" + job.getJobHandle());
    t.setDaemon(true);
    t.start();
  }

  /** The jobs created and not yet finished. */
  public synchronized Set<NetworkJob> getJobs() {
    return new LinkedHashSet<NetworkJob>(jobs);
  }

  /** Stops the worker; waiting jobs are cancelled, running ones told to stop. */
  public void close() {
    List<NetworkJob> open;
    synchronized (this) {
      // Setting closed and clearing the queue under the lock makes the worker stop at its next
      // check, and later creates cancel their jobs.
      closed = true;
      queue.clear();
      open = new ArrayList<NetworkJob>(jobs);
      // Wakes a worker blocked on an empty queue so it can see closed and exit.
      notifyAll();
    }
    // The snapshot lets cancel run without the lock while jobs remove themselves through finished.
    for (NetworkJob j : open) {
      j.cancel("session closed");
    }
    if (localScp != null) {
      localScp.end();
    }
  }

  /**
   * Callers hold the manager's lock, so only one worker is ever created.
   */
  private void startWorker() {
    if (worker != null) {
      return;
    }
    worker = new Thread(new Runnable() {
      public void run() {
        while (true) {
          NetworkJob next;
          synchronized (NetworkJobManager.this) {
            // The condition is rechecked in a loop, so a spurious or early wakeup only waits
            // again.
            while (queue.isEmpty() && !closed) {
              try {
                NetworkJobManager.this.wait();
              } catch (InterruptedException ex) {
                return;
              }
            }
            // Closed is checked before taking the next job, so no queued job starts after close.
            if (closed) {
              return;
            }
            next = queue.removeFirst();
          }
          // The job runs outside the lock, so creates and executeJob are not blocked; queued jobs
          // still run one at a time.
          next.run();
        }
      }
    }, "nwjobmgr:" + session.getCalledAE());
    worker.setDaemon(true);
    worker.start();
  }

  /** Called by a job when it ends. */
  void finished(NetworkJob job) {
    synchronized (this) {
      // The job also leaves the queue, so a job that ended early is never started by the worker.
      jobs.remove(job);
      queue.remove(job);
    }
    DMEvent e = new DMEvent(JOB_FINISHED_EVENT, job.getStatusString(), job);
    List<DMEventListener> listeners = session.getListenerList();
    DMEventListener[] ls;
    // The listener list is copied under its own lock and the copy is notified without the lock, so
    // listeners may add or remove listeners during dispatch.
    synchronized (listeners) {
      ls = listeners.toArray(new DMEventListener[listeners.size()]);
    }
    for (DMEventListener l : ls) {
      try {
        l.actionPerformed(e);
      } catch (RuntimeException ex) {
        Tap.log.log(Level.WARNING, "Listener failed on " + e + ": ", ex);
      }
    }
  }
}
