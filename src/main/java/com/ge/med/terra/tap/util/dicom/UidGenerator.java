package com.ge.med.terra.tap.util.dicom;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes new DICOM UIDs: the root (the "BH" prefix) followed by the time in milliseconds, a random
 * number fixed per process and a counter, cut to the 64 characters a UI value allows. When that
 * would be too long, the counter and the process number come before the time, so the time is cut.
 */
public class UidGenerator {
  /** The implementation's UID root, also used for the DICOMDIR's implementation class UID. */
  public static final String DEFAULT_ROOT = "1.2.840.113619.6.311";
  /**
   * Shared by all instances, so two UIDs made in the same millisecond still differ.
   */
  private static final AtomicLong COUNTER = new AtomicLong();
  /**
   * A non-negative 31-bit number of at most 10 digits.
   */
  private static final long PROCESS = (new SecureRandom().nextLong() & 0x7fffffffL);
  private static final UidGenerator DEFAULT = new UidGenerator();

  private String bh = DEFAULT_ROOT;

  public UidGenerator() {
  }

  public String getBH() {
    return bh;
  }

  /**
   * Trailing dots are dropped. A root that is null, empty or has anything but digits and dots is
   * ignored, and the old root is kept.
   */
  public void setBH(String root) {
    if (root != null) {
      root = root.trim();
      while (root.endsWith(".")) {
        root = root.substring(0, root.length() - 1);
      }
      if (root.length() > 0 && root.matches("[0-9.]+")) {
        bh = root;
      }
    }
  }

  public String newUID() {
    long count = COUNTER.incrementAndGet();
    long now = System.currentTimeMillis();
    String uid = bh + "." + now + "." + PROCESS + "." + count;
    // With the default 20-character root: 20 + a 13-digit time + a 10-digit process number +
    // separators = 46 + the counter digits, so it fits. Only long roots reach this branch.
    if (uid.length() > 64) {
      uid = bh + "." + count + "." + PROCESS + "." + now;
      uid = uid.substring(0, 64);
      // A UID must not end with a dot, which the cut can leave.
      while (uid.endsWith(".")) {
        uid = uid.substring(0, uid.length() - 1);
      }
    }
    return uid;
  }

  /** A new UID under the default root. */
  public static String newInstanceUID() {
    return DEFAULT.newUID();
  }
}
