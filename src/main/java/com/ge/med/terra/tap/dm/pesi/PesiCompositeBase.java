package com.ge.med.terra.tap.dm.pesi;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.sessionFile.dicomImageGen;
import com.ge.med.terra.tap.util.dicom.dicomParser;

import java.awt.image.BufferedImage;
import java.util.logging.Level;

/** Common part of file composites: the shared parser and pixel data read whole from the file. */
public abstract class PesiCompositeBase {
  /** Shared by all composites; each thread's file stays its own (see dicomParser). */
  protected static final dicomParser parser = new dicomParser();

  public abstract String getFilePath();

  /** One image per frame, with the values of the given tags as properties. */
  public BufferedImage[] getPixelData(DMTag[] tags) {
    try {
      // dicomImageGen may return null; callers always get an array, empty when nothing could be
      // read.
      BufferedImage[] b = dicomImageGen.getImages(getFilePath(), tags);
      return b == null ? new BufferedImage[0] : b;
    } catch (Exception ex) {
      // A failure is logged and gives an empty array rather than an exception.
      Tap.log.log(Level.WARNING, getFilePath() + ": Unable to get pixel data: ", ex);
      return new BufferedImage[0];
    }
  }

  public String toString() {
    return "[path=" + getFilePath() + "]";
  }
}
