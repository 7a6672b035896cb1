package com.ge.med.terra.jami.remote.session;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.tap.util.clientServer.XmServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * A local XmServer forked by createXmSession, a second one forked by it through new ForkXMS(session),
 * and terminate() on both sessions ending both processes.
 */
public class ForkXMSTest {
  private final List<ProcessHandle> forked = new ArrayList<ProcessHandle>();

  @After
  public void killForked() {
    // Servers still running are added too, so a test failing before it recorded them leaves none
    // behind.
    forked.addAll(servers());
    forked.forEach(ProcessHandle::destroyForcibly);
  }

  @Test(timeout = 60000)
  public void terminateEndsBothForkedServers() throws Exception {
    ForkXMS local = ForkXMS.createXmSession();
    ForkXMS remote = new ForkXMS(local.getXmSession());
    // Both the local server and the one it forked descend from this JVM.
    forked.addAll(servers());
    assertEquals("forked XmServers", 2, forked.size());
    remote.terminate();
    local.terminate();
    for (ProcessHandle p : forked) {
      // throws TimeoutException while the server still runs
      p.onExit().get(20, TimeUnit.SECONDS);
    }
  }

  /**
   * createXmSession must throw once the server exits without starting, rather than wait for the
   * timeout.
   */
  @Test(timeout = 60000, expected = IllegalStateException.class)
  public void serverThatCannotStartEndsTheWait() {
    // the JVM refuses an unknown option and exits before it prints the start message
    System.setProperty("jami.rendersession.arg", "-XX:+NoSuchForkXMSTestOption");
    try {
      ForkXMS.createXmSession();
    } finally {
      // Cleared so later forks run without the bad option.
      System.clearProperty("jami.rendersession.arg");
    }
  }

  /** The XmServer JVMs under this one (the second is the first one's child). */
  private static List<ProcessHandle> servers() {
    // A process whose command line cannot be read counts as no server.
    return ProcessHandle.current().descendants()
        .filter(p -> p.info().commandLine().orElse("").contains(XmServer.class.getName()))
        .collect(Collectors.toList());
  }
}
