package com.ge.med.terra.tap.util.clientServer;

/** Big-endian packing of numbers into the byte arrays that services exchange. */
public final class Utils {
  private Utils() {
  }

  /**
   * Reads 4 bytes from off, most significant first; {0, 0, 1, 2} gives 258.
   */
  public static int getInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  public static void putInt(byte[] b, int off, int v) {
    // Unsigned shifts write the sign bits as they are, so getInt gives back the same value,
    // negatives included.
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }
}
