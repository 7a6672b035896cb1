/*
 * Tests rules that DMSession applies itself, with three kinds of peer. A nullSession subclass
 * records the files it is asked to install, which shows how folders are expanded. An unknown
 * session class name must yield a session that returns no objects. Two network tests follow: one
 * runs a local scp that refuses one association and accepts the next; the other uses a
 * networkSession subclass that pauses its job mid-save and must still store every composite of a
 * series.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.med.terra.tap.dm.network.networkJob;
import com.ge.med.terra.tap.dm.network.networkSession;
import com.ge.med.terra.tap.dm.network.scp;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.sessionNull.nullSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** DMSession's own rules: installing folders, falling back to the null session; saving to a network peer. */
public class DMSessionTest {
  @Test
  public void installingAFolderInstallsEachFileInIt() throws Exception {
    // A temp file is created and deleted only to get a fresh name; mkdirs then turns that name
    // into a directory holding a nested subfolder.
    File dir = File.createTempFile("inst", "");
    dir.delete();
    new File(dir, "a/b").mkdirs();
    File f1 = new File(dir, "a/one.dcm");
    File f2 = new File(dir, "a/b/two.dcm");
    f1.createNewFile();
    f2.createNewFile();
    final List<File> got = new ArrayList<File>();
    // The nullSession subclass receives the expanded file list and records it in order.
    DMSession s = new DMSession(new nullSession() {
      public void installFiles(File[] files, boolean destroy) {
        for (File f : files) {
          got.add(f);
        }
      }
    });
    File single = File.createTempFile("single", ".dcm");
    // The folder is expected to expand into its files, deeper file two.dcm first and then one.dcm,
    // followed by the plain file argument.
    s.installFiles(new File[] {dir, single}, false);
    assertEquals(3, got.size());
    assertEquals(f2, got.get(0));
    assertEquals(f1, got.get(1));
    assertEquals(single, got.get(2));
    // Cleanup goes from the innermost entries outward, because File.delete removes a directory
    // only when it is empty.
    f2.delete();
    f1.delete();
    single.delete();
    new File(dir, "a/b").delete();
    new File(dir, "a").delete();
    dir.delete();
  }

  @Test
  public void unknownTypeGivesAnEmptySession() {
    // An unknown class name must not fail. The session answers with no patients and a null
    // composite.
    DMSession s = new DMSession(new String[] {"no.such.SessionClass", "x"});
    assertEquals(0, s.getRelated("patient").length);
    assertNull(s.getComposite("x"));
  }

  private static int freePort() throws Exception {
    // Port 0 makes the system choose a free port. The socket is closed so the test's scp can bind
    // that port.
    ServerSocket ss = new ServerSocket(0);
    int port = ss.getLocalPort();
    ss.close();
    return port;
  }

  private static String[] networkArgs(int port) {
    // These arguments point the calling side at the local scp and set tap.dm.nw.createSCP to
    // false.
    return new String[] {"calledAE=STORESCP", "calledHost=127.0.0.1", "calledPort=" + port,
      "callingAE=TAPTEST", "tap.dm.nw.createSCP=false"};
  }

  @Test
  public void networkStoreAssociatesAgainAfterARefusal() throws Exception {
    int port = freePort();
    scp peer = new scp("STORESCP", port, System.getProperty("java.io.tmpdir"), null);
    // As a daemon thread, the peer does not keep the JVM running if end() is never reached.
    peer.setDaemon(true);
    peer.start();
    DMSession s = new DMSession("network", "store", networkArgs(port));
    try {
      // The first association proposes a SOP class the storage peer refuses and expects TS_UNKOWN.
      // The second, on the same session, proposes CT Image Storage and expects TS_ILE, so a
      // refusal must not block the next association.
      s.send(DMUtils.MSG_REUSE_NETWORK_ASSOCIATION);
      // a query class: the storage provider refuses it
      assertEquals(DMUtils.TS_UNKOWN, s.send(DMUtils.MSG_MAKE_NETWORK_ASSOCIATION + "=1.2.840.10008.5.1.4.1.2.2.1")[0]);
      // CT Image Storage: accepted
      assertEquals(DMUtils.TS_ILE, s.send(DMUtils.MSG_MAKE_NETWORK_ASSOCIATION + "=1.2.840.10008.5.1.4.1.1.2")[0]);
      s.send(DMUtils.MSG_CLOSE_NETWORK_ASSOCIATION);
    } finally {
      // The session and the peer are both closed even when an assertion fails.
      s.close();
      peer.end();
    }
  }

  @Test
  public void pausedNetworkSaveStoresEveryComposite() throws Exception {
    final List<Object> saved = new ArrayList<Object>();
    // The overridden save is the per-composite one. On the first composite it sets the session's
    // first job to state 3 and starts a thread that calls executeImmediately 300 ms later. The
    // remaining composites are saved only if the save loop waits for that resume rather than
    // dropping them.
    final networkSession nw = new networkSession() {
      public void save(DMiComposite o, Hashtable prop) {
        saved.add(o);
        if (saved.size() == 1) {
          final networkJob j = (networkJob) getJobs()[0];
          j.setState(3);
          new Thread() {
            public void run() {
              try {
                Thread.sleep(300);
              } catch (InterruptedException ex) {
                // resume now
              }
              j.executeImmediately();
            }
          }.start();
        }
      }
    };
    nw.init("store", networkArgs(freePort()));
    final DMiComposite[] comps = new DMiComposite[3];
    for (int i = 0; i < comps.length; i++) {
      // Each composite proxy answers equals by identity and returns null for everything else. The
      // final list comparison therefore matches the exact proxies in order.
      comps[i] = (DMiComposite) Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[] {DMiComposite.class}, (p, m, a) -> m.getName().equals("equals") ? p == a[0] : null);
    }
    // The series proxy returns the three composites from getComposites. The outer save(series,
    // ...) is the DMiObject overload, which is expected to call the overridden per-composite save
    // once for each.
    DMiObject series = (DMiObject) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DMiObject.class}, (p, m, a) -> m.getName().equals("getComposites") ? comps : null);
    try {
      nw.save(series, new Hashtable());
      assertEquals(Arrays.asList((Object[]) comps), saved);
    } finally {
      nw.close();
    }
  }
}
