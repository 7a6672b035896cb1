package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.image.BufferedImage;

/** Peer of a DMObject: one information entity (patient, study, series, image) of a session. */
public interface DMiObject {
  String getID();

  String getType();

  Object getValue(DMTag t);

  void getValues(DMElement[] elements);

  void setValues(DMElement[] elements);

  DMTag[] getTags();

  DMiComposite[] getComposites(DMQuery q);

  int getNumberOfComposites(DMQuery q);

  DMiObject[] getRelated(String ieType, DMQuery q);

  void getRelated(String ieType, DMQuery q, DMiObjectReceiver cb);

  int getNumberOfRelated(String ieType, DMQuery q);

  BufferedImage[] getPixelData(DMTag[] tags);

  DMiImage[] getImages(DMTag[] tags);

  void delete();

  void setLock(int lockType);

  int getLock();

  void attach();

  void detach();
}
