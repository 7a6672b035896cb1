/*
 * Reads pixel data through the data model from the sample CD and compares the samples with the
 * formulas in SampleCd. It covers an uncompressed CT series, a JPEG-lossless series read from disk
 * and over HTTP, and an eight-frame XA series. The tests share one session, opened before the
 * first test and closed after the last.
 */
package com.ge.med.terra.tap.dm;

import static org.junit.Assert.assertEquals;

import com.ge.med.terra.tap.dm.pesi.PesiComposite;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.Raster;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pixels read through DMImage equal what make-cd.sh wrote. */
public class ImagePixelsTest {
  private static DMSession session;

  @BeforeClass
  public static void open() {
    session = SampleCd.open();
  }

  @AfterClass
  public static void close() {
    session.close();
  }

  /**
   * Checks a whole 64x64 slice against SampleCd.ct. Masking with 0xffff compares each sample as
   * unsigned 16-bit. For example, at x = y = 0 the point lies outside the radius-28 disc, so ct
   * gives 24.
   */
  private static void assertSlice(DMImage img, int z) {
    assertEquals(64, img.getWidth());
    assertEquals(64, img.getHeight());
    Raster r = img.getPixelData().getRaster();
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        assertEquals("pixel " + x + "," + y, SampleCd.ct(z, y, x), r.getSample(x, y, 0) & 0xffff);
      }
    }
  }

  private static DMObject series(String uid) {
    // Takes the first series that matches the series-UID query; an empty result throws
    // ArrayIndexOutOfBoundsException.
    return session.getRelated("series", new DMQuery("(0x0020,0x000E) = " + uid))[0];
  }

  @Test
  public void uncompressedSliceReadsBack() {
    DMImage[] imgs = series("2.25.2714.1.1.0").getImages(null);
    // Instance numbers start at one and slices at zero, so instance 1 holds slice 0.
    assertSlice(SampleCd.image(imgs, 1), 0);
    assertSlice(SampleCd.image(imgs, 6), 5);
  }

  @Test
  public void jpegLosslessSliceReadsBack() {
    DMImage[] imgs = series("2.25.2714.1.3.0").getImages(null);
    assertEquals(DMUtils.TS_JPEGLossless, imgs[0].getValue(0x0002, 0x0010));
    assertSlice(SampleCd.image(imgs, 2), 1);
    assertSlice(SampleCd.image(imgs, 4), 3);
  }

  @Test(timeout = 20000)
  public void jpegLosslessSliceReadsBackOverHttp() throws Exception {
    final File file = new File(SampleCd.folder(), "DICOM/PAT1/STD1/SER3/IMG1");
    // Port 0 lets the system pick a free port, which is read back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] b = Files.readAllBytes(file.toPath());
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    try {
      final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/IMG1";
      // The subclass reports the URL as its file path, so fileImage fetches the bytes through the
      // server.
      Raster r = fileImage.getImages(new PesiComposite(file) {
        public String getFilePath() {
          return url;
        }
      }, null)[0].getPixelData().getRaster();
      for (int y = 0; y < 64; y++) {
        for (int x = 0; x < 64; x++) {
          assertEquals("pixel " + x + "," + y, SampleCd.ct(0, y, x), r.getSample(x, y, 0) & 0xffff);
        }
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void multiFrameFramesReadBack() {
    DMImage[] frames = series("2.25.2714.2.2.0").getImages(null);
    for (DMImage f : frames) {
      Raster r = f.getPixelData().getRaster();
      int n = f.getFrameNumber();
      // Frame numbers start at zero, while property "0,1" holds the one-based number. For frame 1
      // at y = 7, x = 5, xa gives (14 + 5 + 16) % 256 = 35.
      assertEquals(Integer.valueOf(n + 1), f.getProperty("0,1"));
      for (int y = 0; y < 64; y += 7) {
        for (int x = 0; x < 64; x += 5) {
          assertEquals(SampleCd.xa(n, y, x), r.getSample(x, y, 0));
        }
      }
    }
  }
}
