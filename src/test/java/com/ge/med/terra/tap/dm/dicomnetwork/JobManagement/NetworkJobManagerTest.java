/*
 * Checks that a STORE command string survives a round trip, and how NetworkSession handles jobs.
 * An unqueued job waits until close cancels it, a job sent after close is cancelled at once, and a
 * queued job runs on the worker a single time. No test here connects to the peer that session()
 * names.
 */
package com.ge.med.terra.tap.dm.dicomnetwork.JobManagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.dicomnetwork.NetworkSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Queue rules of the job manager and the command strings; no job here opens a connection. */
public class NetworkJobManagerTest {

  private static NetworkSession session() {
    NetworkSession s = new NetworkSession();
    s.init("qr", new String[] {"PEER", "127.0.0.1", "104"});
    return s;
  }

  @Test
  public void storeCommandKeepsItsFiles() {
    // The names contain a space, a semicolon, an equals sign and a percent sign. The semicolon and
    // equals sign also appear in command syntax such as "echo;queue=true", yet the files must come
    // back from parse unchanged.
    File[] files = {new File("/tmp/a b;c=d.dcm"), new File("/tmp/%e.dcm")};
    String str = NetworkCommand.createNetworkCommandForSTORE(files, true).getCommandArgString();
    assertTrue(str.startsWith("store"));
    NetworkCommand back = NetworkCommand.parse(str);
    assertEquals(NetworkCommand.STORE, back.getType());
    assertTrue(back.isQueued());
    assertArrayEquals(files, back.getFiles());
  }

  @Test
  public void unqueuedJobWaitsAndIsCancelledOnClose() {
    NetworkSession s = session();
    final List<DMEvent> events = new ArrayList<DMEvent>();
    s.addDMEventListener(0, 0, new DMEventListener() {
      public void actionPerformed(DMEvent e) {
        events.add(e);
      }
    });
    // An echo built with queue set to false stays in the CREATED state and is not started.
    NetworkJob job = (NetworkJob) s.asynSend(NetworkCommand.createNetworkCommandForECHO(false).getCommandArgString());
    assertEquals(NetworkJob.CREATED, job.getStatusString());
    assertFalse((Boolean) job.getProperty("JOB_COMPLETE"));
    assertEquals(1, s.getJobs().length);

    // Closing cancels the waiting job, marks it complete, removes it from the job list and fires
    // one JOB_FINISHED_EVENT.
    s.close();
    assertTrue((Boolean) job.getProperty("JOB_COMPLETE"));
    assertTrue(job.getStatusString().startsWith(NetworkJob.CANCELLED));
    assertEquals(0, s.getJobs().length);
    assertEquals(1, events.size());
    assertEquals(NetworkJobManager.JOB_FINISHED_EVENT, events.get(0).getID());

    NetworkJob late = (NetworkJob) s.asynSend("echo;queue=true");
    assertTrue(late.getStatusString().startsWith(NetworkJob.CANCELLED));
  }

  @Test
  public void queuedJobRunsOnTheWorker() throws Exception {
    NetworkSession s = session();
    // a store of no files needs no association
    NetworkJob job = (NetworkJob) s.asynSend("store;queue=true");
    // Polls for at most 100 rounds of 20 ms, about two seconds in all.
    for (int i = 0; i < 100 && !(Boolean) job.getProperty("JOB_COMPLETE"); i++) {
      Thread.sleep(20);
    }
    assertEquals(NetworkJob.COMPLETE, job.getStatusString());
    assertTrue(((Map<?, ?>) job.getProperty("RESULT")).isEmpty());
    // Asking a finished job to run again leaves it COMPLETE. The sleep gives any second run time
    // to show.
    job.executeImmediately(); // a job runs once
    Thread.sleep(50);
    assertEquals(NetworkJob.COMPLETE, job.getStatusString());
    s.close();
  }
}
