package com.ge.med.terra.tap;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide settings and the logger of the tap library. Properties set here win over system
 * properties of the same name.
 */
public final class Tap {
  /**
   * Numeric levels: a smaller number means a more severe level.
   */
  public static final int LEVEL_SEVERE = 1;
  public static final int LEVEL_WARNING = 2;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_CONFIG = 4;
  public static final int LEVEL_FINE = 5;
  public static final int LEVEL_FINER = 6;
  public static final int LEVEL_FINEST = 7;

  public static final Logger log = Logger.getLogger("com.ge.med.terra.tap");

  /** Numeric log level, read from the system property "tap.logLevel" (default LEVEL_INFO). */
  public static int logLevel = parseLevel(System.getProperty("tap.logLevel"));

  private static final Properties props = new Properties();

  private Tap() {
  }

  /**
   * A number is used as given, without range limits, e.g. "9" gives 9. A java.util.logging level
   * name maps to the constant of the nearest level at or below it. Null or an unknown text keeps
   * LEVEL_INFO.
   */
  private static int parseLevel(String s) {
    int level = LEVEL_INFO;
    if (s != null) {
      try {
        level = Integer.parseInt(s.trim());
      } catch (NumberFormatException ex) {
        try {
          Level l = Level.parse(s.trim().toUpperCase());
          // For example, "ALL" gives LEVEL_FINEST and "OFF" gives LEVEL_SEVERE.
          level = l.intValue() >= Level.SEVERE.intValue() ? LEVEL_SEVERE
              : l.intValue() >= Level.WARNING.intValue() ? LEVEL_WARNING
              : l.intValue() >= Level.INFO.intValue() ? LEVEL_INFO
              : l.intValue() >= Level.CONFIG.intValue() ? LEVEL_CONFIG
              : l.intValue() >= Level.FINE.intValue() ? LEVEL_FINE
              : l.intValue() >= Level.FINER.intValue() ? LEVEL_FINER : LEVEL_FINEST;
        } catch (IllegalArgumentException ex2) {
          // keep the default
        }
      }
    }
    return level;
  }

  /** Returns the tap property, else the system property, else def. */
  public static String getProperty(String key, String def) {
    synchronized (props) {
      // A tap property set to any non-null value, even an empty one, hides the system property of
      // the same name.
      String v = props.getProperty(key);
      if (v != null) {
        return v;
      }
    }
    return System.getProperty(key, def);
  }

  public static void setProperty(String key, String value) {
    synchronized (props) {
      // Properties cannot hold null, so null removes the key and lets getProperty fall back to the
      // system property again.
      if (value == null) {
        props.remove(key);
      } else {
        props.setProperty(key, value);
      }
    }
  }
}
