/*
 * Starts an XmServer in a new JVM on a free local port and connects a session to it, either on a
 * remote host through the CREATE_SERVER call or locally through createXmSession. Both paths probe
 * ports, start the fork from a launch thread, and then wait on the ForkXMS monitor. A reader
 * thread sets ready_ once a line of the child's stdout contains the start message. signalEnded
 * sets ended_ if the launch fails or the output ends first. The waiting thread loops until either
 * flag is true, then connects an XmSession and a TermService to that port.
 */
package com.ge.med.terra.jami.remote.session;

import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.clientServer.Utils;
import com.ge.med.terra.tap.util.clientServer.XmBasicService;
import com.ge.med.terra.tap.util.clientServer.XmSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.logging.Level;

public class ForkXMS extends XmBasicService {
    // METHOD IDS
    private static final byte CREATE_SERVER = 0;
    /**
     * Sizes the method name table; each method ID is the index of its name in methodNames, which
     * setMethods receives.
     */
    private static final byte NUM_METHODS = CREATE_SERVER + 1;

    /**
     * Static, so all instances share it; each constructor rewrites the single CREATE_SERVER entry
     * before calling setMethods.
     */
    private static final String[] methodNames = new String[NUM_METHODS];

    private XmSession xms_;
    private TermService ts;
    /**
     * Both flags are read and written only under the instance monitor, so the waiting thread and
     * the reader thread see each other's updates.
     */
    private transient boolean ready_;
    private transient boolean ended_;

    // asks the host behind xms to fork a render server and connects to it
    public ForkXMS(XmSession xms) {
        methodNames[CREATE_SERVER] = "createRenderServer";
        // The method table is registered before installInto, and installing comes before callSync
        // sends CREATE_SERVER over xms.
        setMethods(methodNames);
        ready_ = false;
        super.installInto(xms);
        try {
            // The reply is the 4-byte array built by createRenderServer on the remote host, for
            // example port 7853 written at offset 0.
            byte[] result = callSync(CREATE_SERVER, null);
            // the render server port is extracted from the payload.
            int port = Utils.getInt(result, 0);
            System.err.println("$$$$$$$$$$$$port after callsync = " + port
                    + " @ " + xms.getHostAddress());
            // connect to the hosting processor
            xms_ = XmSession
                    .factory("" + xms.getHostAddress() + ":" + port);
            ts = new TermService(xms_);
        } catch (Exception ex) {
            // If the call or the connection fails, xms_ and ts stay null.
            ex.printStackTrace();
        }
    }

    public void connectionList() {
        // Delegates straight to the base class connectionLost.
        super.connectionLost();
    }

    // Called remotely
    // This is executed on the remote host
    public byte[] createRenderServer(byte[] data)
     {
        // find a free port
        int port = 7851;
        // The level is saved here and raised to INFO so the fork messages are logged; it is
        // restored just before the port is returned.
        Level level = XpLog.logger().getLevel();
        XpLog.logger().setLevel(Level.INFO);
        try {
            // The loop exits only by exception: each port that accepts a session is in use and is
            // skipped. If 7851 and 7852 answer and 7853 refuses, 7853 is chosen in the catch
            // block.
            while (true) { // find a free port
                XmSession ses = new XmSession("localhost", port);
                ses.close();
                port++;
            }
        } catch (Exception ex) {
            // a port number is found.
            final int portno = port;
            byte[] ret = new byte[4];
            Utils.putInt(ret, 0, portno);
            // Resetting under the lock before the launch thread starts stops flags from an earlier
            // run from ending the wait early.
            synchronized (this) {
                ready_ = false;
                ended_ = false;
            }
            final String notificationMsg = "okey dokey server started";
            // The fork runs on its own thread so that this thread can block until the start
            // message appears.
            new Thread() {
                @Override
                public void run() {
                    try {
                        XpLog.logger().info(
                                "Forking new XmServer on port=" + portno);
                        String renderserverArg = XpPropertiesManager
                                .getProperty("jami.rendersession.arg");
                        // The child gets the port and the start message; the reader waits for a
                        // stdout line containing that same text.
                        String[] xmserverArgs = new String[] {
                                "-Xmx784M",
                                "-Dtap.server.port=" + portno,
                                "-Dtap.server.startmsg=" + notificationMsg,
                                "-Dcom.ge.med.idc.mprender.MultipassPolicy=profile,remotefast" };
                        // The optional configured argument is appended after the fixed ones.
                        if (renderserverArg != null) {
                            String[] tmpArgs = new String[xmserverArgs.length + 1];
                            System.arraycopy(xmserverArgs, 0, tmpArgs, 0,
                                    xmserverArgs.length);
                            tmpArgs[tmpArgs.length - 1] = renderserverArg;
                            xmserverArgs = tmpArgs;
                        }
                        Process proc = SimpleUtilities.callInNewJVM(
                                xmserverArgs,
                                "com.ge.med.terra.tap.util.clientServer.XmServer",
                                new String[] {});
                        // createTempFile creates the file, so exists is true and it is deleted;
                        // the PrintStream below creates it again.
                        File logFile = File.createTempFile("xjt_rendersession",
                                ".tmp");
                        if (logFile.exists())
                            logFile.delete();
                        XpLog.logger()
                                .info("Logging xmserver output to: " + logFile);
                        logFile.deleteOnExit();
                        PrintStream ps = new PrintStream(logFile);
                        // Stderr is copied to the log as is, while stdout goes through map with
                        // the pattern so the start message can be detected.
                        SimpleUtilities.map(ps, proc.getErrorStream());
                        map(ForkXMS.this, proc.getInputStream(), ps,
                                notificationMsg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A launch or log-file failure still wakes the waiter through ended_.
                        signalEnded(ForkXMS.this);
                    }
                }
            }.start();
            // wait for this thread to get signal from the notification thread
            synchronized (this) {
                // Waits with no timeout until the start message is seen or the launch or its
                // output ends.
                while (!ready_ && !ended_)
                    try {
                        // wait releases the monitor; the loop checks both flags again after every
                        // wakeup.
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            XpLog.logger().info(
                    "Forked XmServer listening on port=" + portno);
            XpLog.logger().setLevel(level);
            // The 4-byte port is returned whichever flag ended the wait.
            return ret;
        }
    }

    // creates the service without connecting it to a session
    public ForkXMS() {
        methodNames[CREATE_SERVER] = "createRenderServer";
        setMethods(methodNames);
        ready_ = false;
    }

    public XmSession getXmSession() {
        return xms_;
    }

    public void terminate() {
        // Needs ts, which is set only once a connection has been made.
        ts.terminate();
    }

    // copies the process output to os; when pattern is given, signals fxms
    // once a line containing it has been seen
    private static void map(final ForkXMS fxms, final InputStream is,
            final OutputStream os, final String pattern) {
        // Each call starts one daemon copier thread for one stream.
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean seen = false;
                try {
                    // With no pattern, raw bytes are copied until read returns -1.
                    if (pattern == null) {
                        byte[] buff = new byte[1024];
                        while (true) {
                            int n = is.read(buff);
                            if (n < 0)
                                break;// normal completion
                            os.write(buff, 0, n);
                        }
                    } else {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is));
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os));
                        while (true) {
                            String line = reader.readLine();
                            if (line != null) {
                                writer.write(line);
                                writer.newLine();
                                // Flushing each line keeps the output file current while the child
                                // is still running.
                                writer.flush();
                                // The check and the flag update happen under the fxms monitor, so
                                // notifyAll reaches threads waiting in createRenderServer or
                                // createXmSession.
                                synchronized (fxms) {
                                    if (line.indexOf(pattern) >= 0) {
                                        seen = true;
                                        fxms.ready_ = true;
                                        fxms.notifyAll();
                                    }
                                }
                            } else {
                                break;// end of stream
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any read or write exception ends the copying.
                    XpLog.logger().info("MapIO: communication lost");
                } finally {
                    // With a pattern, reaching end of stream or an error before the start message
                    // marks the launch as ended. After a match, or with no pattern, nothing is
                    // signalled.
                    if (pattern != null && !seen)
                        signalEnded(fxms);
                }
            }
        };
        t.setName("process reader thread");
        // As a daemon, the thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // wakes waiters when the launch or its output ended without the start message
    private static void signalEnded(ForkXMS fxms) {
        synchronized (fxms) {
            fxms.ended_ = true;
            fxms.notifyAll();
        }
    }

    // starts a local XmServer in a new JVM on a free port and connects to it
    public static ForkXMS createXmSession() {
        // The no-argument constructor does not install the service into any session.
        ForkXMS fxms = new ForkXMS();
        int port = 7851;
        try {
            while (true) { // find a free port
                XmSession ses = new XmSession("localhost", port);
                ses.close();
                port++;
            }
        } catch (Exception ex) {
            // a port number is found.
            final int portno = port;
            synchronized (fxms) {
                fxms.ready_ = false;
                fxms.ended_ = false;
            }
            final String notificationMsg = "okey dokey server started";
            new Thread() {
                @Override
                public void run() {
                    try {
                        XpLog.logger().info("createRenderServer(): executing....");
                        String renderserverArg = XpPropertiesManager
                                .getProperty("jami.rendersession.arg");
                        String[] xmserverArgs = new String[] {
                                "-Xmx784M",
                                "-Dtap.server.port=" + portno,
                                "-Dtap.server.startmsg=" + notificationMsg
                                };
                        // Here the configured argument goes second, and no MultipassPolicy
                        // property is passed.
                        if (renderserverArg != null) {
                            xmserverArgs = new String[] {
                                    "-Xmx784M",
                                    renderserverArg,
                                    "-Dtap.server.port=" + portno,
                                    "-Dtap.server.startmsg=" + notificationMsg };
                        }
                        Process proc = SimpleUtilities.callInNewJVM(
                                xmserverArgs,
                                "com.ge.med.terra.tap.util.clientServer.XmServer",
                                new String[] {});
                        // Child output is forwarded to this process's own stderr and stdout rather
                        // than to a temp file.
                        SimpleUtilities.map(System.err, proc.getErrorStream());
                        map(fxms, proc.getInputStream(), System.out,
                                notificationMsg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        signalEnded(fxms);
                    }
                }
            }.start();
            // wait for this thread to get signal from the
            // notification thread
            synchronized (fxms) {
                while (!fxms.ready_ && !fxms.ended_)
                    try {
                        fxms.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            // The wait ended through ended_ without the start message, so no connection is
            // attempted.
            if (!fxms.ready_)
                throw new IllegalStateException("XmServer did not start on port " + portno);
            // Connects locally to the forked port, and the TermService shares that session.
            XmSession xms = new XmSession("localhost", portno);
            fxms.xms_ = xms;
            fxms.ts = new TermService(xms);
            return fxms;
        }
    }
}
