/*
 * Starts a server session on a free local port in its own thread and calls a public byte[] method
 * of a class that is not an XmBasicService. The call must fail with "not a service", and the
 * class's constructor must never have run.
 */
package com.ge.med.terra.tap.util.clientServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class XmSessionTest {

  /** Not a service, but with a public byte[] method a client could name. */
  public static class NotAService {
    /**
     * Set only by the constructor, so it stays false unless the server makes an instance.
     */
    static boolean made;

    public NotAService() {
      made = true;
    }

    public byte[] run(byte[] data) {
      return data;
    }
  }

  /**
   * The timeout fails the test instead of letting it hang if the server never answers.
   */
  @Test(timeout = 20000)
  public void aClassThatIsNotAServiceIsRefused() throws Exception {
    // Port 0 lets the system pick a free port.
    try (ServerSocket ss = new ServerSocket(0)) {
      new Thread(() -> {
        try {
          // accept blocks until the client below connects; serve then answers calls until the
          // client closes.
          new XmSession(ss.accept()).serve();
        } catch (IOException ex) {
          // server socket closed
        }
      }).start();
      XmSession client = new XmSession("localhost", ss.getLocalPort());
      try {
        // The server refuses the class and answers FAILED with its message, which call raises as
        // an IOException.
        client.call(NotAService.class.getName(), "run", new byte[] {1});
        fail("the call was served");
      } catch (IOException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains("not a service"));
      } finally {
        client.close();
      }
      // dispatch loads the class without initialising it and refuses it before making an instance,
      // so the constructor never set the flag.
      assertFalse(NotAService.made);
    }
  }
}
