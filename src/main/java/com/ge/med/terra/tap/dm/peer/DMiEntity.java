package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;

/** What the peers of DMObject and DMComposite share: identity, tag values, pixels and images. */
public interface DMiEntity {
  String getID();

  String getType();

  Object getValue(DMTag tag);

  /**
   * The file session's objects read these values from their representative file.
   */
  void getValues(DMElement[] elements);

  void setValues(DMElement[] elements);

  DMTag[] getTags();

  /**
   * The file session's objects throw UnsupportedOperationException here, as they do on setValues.
   */
  void delete();

  BufferedImage[] getPixelData(DMTag[] tags);

  DMiImage[] getImages(DMTag[] tags);
}
