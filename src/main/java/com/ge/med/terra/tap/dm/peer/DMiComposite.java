package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/** Peer of a DMComposite: one stored DICOM composite (usually a file). */
public interface DMiComposite {
  String getID();

  String getType();

  String getFilePath();

  InputStream getInputStream();

  Object getValue(DMTag tag);

  void getValues(DMElement[] elements);

  void setValues(DMElement[] elements);

  DMTag[] getTags();

  void delete();

  BufferedImage[] getPixelData(DMTag[] tags);

  DMiImage[] getImages(DMTag[] tags);
}
