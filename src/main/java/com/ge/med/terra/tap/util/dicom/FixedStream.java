package com.ge.med.terra.tap.util.dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of fixed, known length: the whole source stream is read (and closed) when it is made,
 * so available() tells exactly how much is left and reads never come up short before the end.
 */
public class FixedStream extends ByteArrayInputStream {
  /**
   * The source is consumed fully here, and an IOException from reading or closing it comes out of
   * the constructor.
   */
  public FixedStream(InputStream in) throws IOException {
    super(readAll(in));
  }

  /**
   * Reads until read returns -1 (or 0), and closes the source stream even when reading fails.
   */
  private static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) > 0;) {
        out.write(b, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
