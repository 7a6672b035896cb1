package com.ge.med.terra.tap.util.clientServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection between a client and an XmServer. The client sends calls (service class, method
 * name, bytes) one at a time and waits for each answer; the server end runs them on service
 * objects it makes per connection. A method named "terminate" that the service lacks ends the
 * server process.
 */
public class XmSession {
  private static final int CALL = 1;
  private static final int REPLY = 2;
  private static final int FAILED = 3;

  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final List<XmBasicService> installed = new ArrayList<XmBasicService>();
  private final Map<String, Object> servants = new HashMap<String, Object>();

  /** Connects to the server at host:port; throws UncheckedIOException when nothing listens there. */
  public XmSession(String host, int port) {
    this(connect(host, port));
  }

  private static Socket connect(String host, int port) {
    try {
      return new Socket(host, port);
    } catch (IOException ex) {
      throw new UncheckedIOException("No XmServer at " + host + ":" + port, ex);
    }
  }


  /** The session over a connected socket (the server end of an accepted connection). */
  XmSession(Socket s) {
    socket = s;
    try {
      in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** A session to "host:port" (a bare host uses port 5248), or null when it cannot connect. */
  public static XmSession factory(String address) {
    String host = address;
    int port = 5248;
    int colon = address.lastIndexOf(':');
    if (colon >= 0) {
      host = address.substring(0, colon);
      port = Integer.parseInt(address.substring(colon + 1).trim());
    }
    try {
      return new XmSession(host, port);
    } catch (UncheckedIOException ex) {
      return null;
    }
  }

  public String getHostAddress() {
    return socket.getInetAddress().getHostAddress();
  }

  public int getPort() {
    return socket.getPort();
  }

  synchronized void install(XmBasicService s) {
    installed.add(s);
  }

  /** Runs a call at the other end and returns its answer. */
  synchronized byte[] call(String service, String method, byte[] data) throws IOException {
    try {
      out.writeByte(CALL);
      out.writeUTF(service);
      out.writeUTF(method);
      writeBytes(data);
      out.flush();
      int kind = in.readByte();
      if (kind == REPLY) {
        return readBytes();
      }
      throw new IOException("Remote " + service + "." + method + " failed: " + in.readUTF());
    } catch (EOFException ex) {
      lost();
      throw ex;
    }
  }

  private void writeBytes(byte[] b) throws IOException {
    if (b == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(b.length);
      out.write(b);
    }
  }

  private byte[] readBytes() throws IOException {
    int n = in.readInt();
    if (n < 0) {
      return null;
    }
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }

  /** Server side: answers calls until the client goes away. */
  void serve() {
    try {
      while (true) {
        int kind;
        try {
          kind = in.readByte();
        } catch (EOFException ex) {
          break;
        }
        if (kind != CALL) {
          break;
        }
        String service = in.readUTF();
        String method = in.readUTF();
        byte[] data = readBytes();
        try {
          byte[] r = dispatch(service, method, data);
          out.writeByte(REPLY);
          writeBytes(r);
          out.flush();
        } catch (Throwable t) {
          Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
          out.writeByte(FAILED);
          out.writeUTF(String.valueOf(c));
          out.flush();
        }
      }
    } catch (IOException ex) {
      // connection closed
    } finally {
      lost();
    }
  }

  private byte[] dispatch(String service, String method, byte[] data) throws Exception {
    Object servant;
    synchronized (servants) {
      servant = servants.get(service);
      if (servant == null) {
        // Only service classes are served; any other class is refused before it is initialised.
        Class<?> c = Class.forName(service, false, XmSession.class.getClassLoader());
        if (!XmBasicService.class.isAssignableFrom(c)) {
          throw new ClassNotFoundException("not a service: " + service);
        }
        servant = c.getDeclaredConstructor().newInstance();
        servants.put(service, servant);
      }
    }
    Method m;
    try {
      m = servant.getClass().getMethod(method, byte[].class);
    } catch (NoSuchMethodException ex) {
      if ("terminate".equals(method)) {
        out.writeByte(REPLY);
        writeBytes(null);
        out.flush();
        System.exit(0);
      }
      throw ex;
    }
    return (byte[]) m.invoke(servant, (Object) data);
  }

  private void lost() {
    List<XmBasicService> l;
    synchronized (this) {
      l = new ArrayList<XmBasicService>(installed);
      installed.clear();
    }
    for (XmBasicService s : l) {
      s.connectionLost();
    }
    try {
      socket.close();
    } catch (IOException ex) {
      // ignore
    }
  }

  public void close() {
    lost();
  }

  public String toString() {
    return "XmSession[" + getHostAddress() + ":" + getPort() + "]";
  }
}
