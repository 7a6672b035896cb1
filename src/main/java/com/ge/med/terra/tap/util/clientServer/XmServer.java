package com.ge.med.terra.tap.util.clientServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server end of XmSessions: listens on the port of the system property "tap.server.port"
 * (default 5248), prints the property "tap.server.startmsg" once listening, and serves each
 * connection on its own thread.
 */
public final class XmServer {
  private XmServer() {
  }

  public static void main(String[] args) throws IOException {
    // A first command-line argument overrides the property.
    int port = Integer.getInteger("tap.server.port", 5248);
    if (args.length > 0) {
      port = Integer.parseInt(args[0]);
    }
    ServerSocket ss = new ServerSocket(port);
    String msg = System.getProperty("tap.server.startmsg", "XmServer listening on port " + port);
    // Flushed at once so a process reading this output knows the port is ready.
    System.out.println(msg);
    System.out.flush();
    // Runs until the process ends; a service's "terminate" call ends it.
    while (true) {
      final Socket s = ss.accept();
      final XmSession session = new XmSession(s);
      Thread t = new Thread("XmServer " + s.getRemoteSocketAddress()) {
        public void run() {
          session.serve();
        }
      };
      // Non-daemon, so open connections keep the process alive.
      t.setDaemon(false);
      t.start();
    }
  }
}
