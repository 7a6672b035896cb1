package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.AssociationIO;
import com.garberex.dicom.network.Command;
import com.garberex.dicom.network.Dimse;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.ULServiceMessage;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Local storage service provider (PS 3.4 B, C-STORE and C-ECHO as SCP): accepts associations
 * called with its AE title, stores each received object as a DICOM file and installs it into
 * the session given by setSession (or, without one, leaves it in the storage folder). Contexts are
 * accepted in Implicit VR Little Endian only. Each association is served by its own thread.
 */
public class scp extends Thread {

  /**
   * One session for every provider in the process, read and written under the class lock.
   */
  private static DMSession session = null;

  private final String aeTitle;
  private final File dir;
  private final ServerSocket server;
  private volatile boolean stopped = false;

  /**
   * Binds the port at once (IOException if it is taken). The properties are those of the
   * session; no setting of them applies to the provider.
   */
  public scp(String aeTitle, int port, String dir, Properties props) throws IOException {
    super("scp:" + aeTitle + ":" + port);
    // Titles compare trimmed, with null as empty, the same way serve treats the called title.
    this.aeTitle = aeTitle == null ? "" : aeTitle.trim();
    this.dir = new File(dir);
    this.server = new ServerSocket(port);
  }

  /** The session received objects are installed into, for all providers of the process. */
  public static synchronized void setSession(DMSession s) {
    session = s;
  }

  private static synchronized DMSession getSession() {
    return session;
  }

  /** Stops accepting; associations in progress finish. */
  public void end() {
    stopped = true;
    try {
      server.close();
    } catch (IOException ex) {
      // already closed
    }
  }

  public void run() {
    // end() sets stopped and closes the server socket; the blocked accept then throws
    // SocketException and the loop ends.
    while (!stopped) {
      try {
        final Socket s = server.accept();
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(s);
          }
        }, getName() + ":assoc");
        // Daemon threads do not keep the process alive, so associations in progress stop when the
        // process exits.
        t.setDaemon(true);
        t.start();
      } catch (SocketException ex) {
        // closed by end()
      } catch (IOException ex) {
        Tap.log.log(Level.WARNING, "scp accept failed: ", ex);
      }
    }
  }

  private void serve(Socket s) {
    try {
      // Bounds each read so an idle peer ends the association by timeout instead of holding the
      // thread.
      s.setSoTimeout(NWUtils.getTimeout());
      OutputStream out = s.getOutputStream();
      AssociationIO io = new AssociationIO(s.getInputStream(), out);
      ULServiceMessage m = io.read();
      if (!(m instanceof Request)) {
        NWUtils.writeAbort(out, 2, 2);
        return;
      }
      Request rq = (Request) m;
      // A wrong called title is rejected before any context is looked at.
      if (!aeTitle.equals(rq.getCalledTitle() == null ? "" : rq.getCalledTitle().trim())) {
        NWUtils.writeReject(out, 1, 1, 7);
        return;
      }
      int n = rq.getPresentationContexts();
      int[] results = new int[n];
      String[] ts = new String[n];
      for (int i = 0; i < n; i++) {
        UIDEntry as = rq.getAbstractSyntax(i);
        // Result 3 when the syntax is neither 4097 nor a storage class, 4 when it is but 8193 is
        // not offered, 0 when accepted.
        results[i] = 3;
        if (as != null && (as.getConstant() == 4097 || NWUtils.isStorageClass(as))) {
          results[i] = 4;
          for (int j = 0; j < rq.getTransferSyntaxes(i); j++) {
            if (rq.getTransferSyntax(i, j).getConstant() == 8193) {
              results[i] = 0;
            }
          }
        }
        // Every context, refused ones included, answers with this one transfer syntax UID.
        ts[i] = "1.2.840.10008.1.2";
      }
      NWUtils.writeAccept(out, rq, results, ts);
      while (true) {
        m = io.read();
        if (m instanceof Dimse) {
          Dimse d = (Dimse) m;
          Command c = d.getCommand();
          if (c.getCommandType() == Command.C_ECHO_REQUEST) {
            io.write(new Dimse(d.getPresentationContextId(), Command.createCEchoRes(c, 0), (DicomObject) null));
          } else if (c.getCommandType() == Command.C_STORE_REQUEST) {
            // A failed store is answered with 0xA700, and the association goes on.
            int status = store(d.getDataSet()) ? 0 : 0xa700;
            io.write(new Dimse(d.getPresentationContextId(), Command.createCStoreRes(c, status), (DicomObject) null));
          } else {
            // Any other command aborts the association.
            NWUtils.writeAbort(out, 2, 2);
            return;
          }
        } else if (m.getMessageType() == 1005) {
          // Type 1005 gets a release response. Any other non-DIMSE message ends the association
          // without an answer.
          NWUtils.writeReleaseResponse(out);
          return;
        } else {
          return;
        }
      }
    } catch (Throwable t) {
      // also the toolkit's refusal to decode commands without licence
      Tap.log.log(Level.WARNING, "scp association ended: ", t);
    } finally {
      // The socket is closed on every path, including the early returns above.
      try {
        s.close();
      } catch (IOException ex) {
        // nothing left
      }
    }
  }

  /** Writes the object as a DICOM file and installs it; false when that fails. */
  private boolean store(DicomObject ds) {
    try {
      DMSession ses = getSession();
      // With a session the file is temporary and handed over. Without one it stays in dir, named
      // from tag 63 with each character outside 0-9A-Za-z._- turned to "_". Thus "1.2/3" gives
      // "1.2_3.dcm", and a second object with the same value overwrites the first.
      File f = ses != null ? File.createTempFile("scp", ".dcm")
              : new File(dir, (ds.getS(63) + ".dcm").replaceAll("[^0-9A-Za-z._-]", "_"));
      OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
      try {
        ds.write(os, true, 8194, false);
      } finally {
        // Closed in finally so a failed write does not keep the file open.
        os.close();
      }
      if (ses != null) {
        // A failing installation also returns false, so the peer gets the failure status.
        ses.installFiles(new File[] {f}, true);
      }
      return true;
    } catch (Exception ex) {
      Tap.log.log(Level.WARNING, "scp could not store an object: ", ex);
      return false;
    }
  }
}
