package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.peer.DMiImage;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

/**
 * Common part of file images: the loaded pixels, handed out once the image manager has loaded
 * them, and painting as an icon.
 */
public abstract class fileImageBase implements DMiImage {
  /** The pixels, or null while not loaded. */
  protected volatile BufferedImage image;

  /** Blocks until the pixels are loaded; throws if loading failed. */
  protected abstract void waitForImage();

  /** Tells the image manager the image was used (for its least recently used order). */
  protected abstract void fileImageManagerAccess();

  public BufferedImage getPixelData() {
    fileImageManagerAccess();
    // Loops because image may be null again if the manager unloaded it between waitForImage and
    // this read.
    while (true) {
      waitForImage();
      BufferedImage im = image;
      if (im != null) {
        return im;
      }
    }
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.drawImage(getPixelData(), x, y, c);
  }

  /** Bytes the pixels take (or will take) in memory. */
  public int memorySize() {
    BufferedImage im = image;
    if (im != null) {
      DataBuffer db = im.getRaster().getDataBuffer();
      // Example: a 512x512 16-bit raster holds 262144 elements in one bank, so 262144*1*16/8 =
      // 524288 bytes.
      return db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
    }
    // While unloaded, the estimate is two bytes per pixel, as for 16-bit data.
    return getIconWidth() * getIconHeight() * 2;
  }
}
