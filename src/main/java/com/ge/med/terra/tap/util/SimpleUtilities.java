package com.ge.med.terra.tap.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small file, byte and process helpers. */
public final class SimpleUtilities {
  private SimpleUtilities() {
  }

  /** All plain files under dir (recursively, sorted by path); a plain file gives itself. */
  public static File[] getFilesRecursively(File dir) {
    List<File> list = new ArrayList<File>();
    collect(dir, list);
    return list.toArray(new File[list.size()]);
  }

  private static void collect(File f, List<File> list) {
    // A null or missing start gives an empty result.
    if (f == null || !f.exists()) {
      return;
    }
    if (f.isFile()) {
      list.add(f);
      return;
    }
    File[] children = f.listFiles();
    // listFiles gives null on an I/O error or when the directory cannot be read; such a directory
    // is skipped.
    if (children == null) {
      return;
    }
    // Sorting each level keeps the result order the same from run to run.
    Arrays.sort(children);
    for (File c : children) {
      collect(c, list);
    }
  }

  /** Deletes a file or a directory with everything in it; returns whether it is gone. */
  public static boolean deleteFilesRecursively(File f) {
    if (f == null || !f.exists()) {
      // Something already absent counts as deleted.
      return true;
    }
    File[] children = f.isDirectory() ? f.listFiles() : null;
    if (children != null) {
      for (File c : children) {
        // Failures on children are not checked here; a directory left non-empty makes its own
        // delete return false.
        deleteFilesRecursively(c);
      }
    }
    return f.delete();
  }

  /** Pairs of bytes as 16-bit values in the given byte order. */
  public static short[] bytesToShort(byte[] b, boolean bigEndian) {
    // An odd trailing byte is ignored. With bytes {0x12, 0x34}, big-endian gives 0x1234 and
    // little-endian gives 0x3412.
    short[] s = new short[b.length / 2];
    for (int i = 0; i < s.length; i++) {
      int lo = b[2 * i] & 0xff;
      int hi = b[2 * i + 1] & 0xff;
      s[i] = bigEndian ? (short) ((lo << 8) | hi) : (short) ((hi << 8) | lo);
    }
    return s;
  }

  /** 16-bit values as pairs of bytes in the given byte order. */
  public static byte[] shortToByte(short[] s, boolean bigEndian) {
    byte[] b = new byte[s.length * 2];
    for (int i = 0; i < s.length; i++) {
      // The cast keeps the low 8 bits, so the sign of s[i] does not matter.
      byte hi = (byte) (s[i] >> 8);
      byte lo = (byte) s[i];
      b[2 * i] = bigEndian ? hi : lo;
      b[2 * i + 1] = bigEndian ? lo : hi;
    }
    return b;
  }

  public static String getTempDir() {
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * Gives 0 when no numeric id can be found.
   */
  public static int getProcessID() {
    try {
      return (int) ProcessHandle.current().pid();
    } catch (RuntimeException ex) {
      // The fallback takes the part of the runtime name before '@', or the whole name.
      String name = ManagementFactory.getRuntimeMXBean().getName();
      int at = name.indexOf('@');
      try {
        return Integer.parseInt(at > 0 ? name.substring(0, at) : name);
      } catch (NumberFormatException nfe) {
        return 0;
      }
    }
  }

  /** Loads a class through the given loader (or this class's), or returns null when it is absent. */
  public static Class loadClassFromLoader(String className, ClassLoader loader) {
    if (className == null) {
      return null;
    }
    ClassLoader l = loader != null ? loader : SimpleUtilities.class.getClassLoader();
    try {
      // The class is initialized on load. When the first loader cannot find it, the thread's
      // context loader is tried.
      return Class.forName(className, true, l);
    } catch (ClassNotFoundException ex) {
      try {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      } catch (ClassNotFoundException | RuntimeException ex2) {
        return null;
      }
    } catch (LinkageError err) {
      return null;
    }
  }

  /** Starts className's main in a new JVM with this JVM's class path. */
  public static Process callInNewJVM(String[] jvmArgs, String className, String[] args) throws IOException {
    // The child runs the same java executable and class path as this JVM. JVM options come before
    // the class name, and program arguments after it.
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    if (jvmArgs != null) {
      cmd.addAll(Arrays.asList(jvmArgs));
    }
    cmd.add(className);
    if (args != null) {
      cmd.addAll(Arrays.asList(args));
    }
    // The child's output is not read here; the caller must drain it, for example with map, or the
    // child may block once its pipe fills.
    return new ProcessBuilder(cmd).start();
  }

  /** Copies a stream to a print stream on a daemon thread until the stream ends. */
  public static void map(final PrintStream out, final InputStream in) {
    Thread t = new Thread("map") {
      public void run() {
        byte[] b = new byte[4096];
        try {
          // read gives -1 at end of stream. Each chunk is flushed so output appears as it arrives.
          for (int n; (n = in.read(b)) >= 0;) {
            out.write(b, 0, n);
            out.flush();
          }
        } catch (IOException ex) {
          // stream closed
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
