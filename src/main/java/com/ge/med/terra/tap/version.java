package com.ge.med.terra.tap;

/**
 * Version of the tap library. The string can be set with the system property "tap.version".
 */
public class version {
  /**
   * The property is read once, when the class loads, so changing it later has no effect.
   */
  private static final version VERSION = new version(System.getProperty("tap.version", "TAP 3.0.0"));

  private final String versionString;

  private version(String s) {
    versionString = s;
  }

  public static version getVersion() {
    return VERSION;
  }

  public String getVersionString() {
    return versionString;
  }

  public String toString() {
    return versionString;
  }

  /**
   * Prints the version string on the command line.
   */
  public static void main(String[] args) {
    System.out.println(getVersion().getVersionString());
  }
}
