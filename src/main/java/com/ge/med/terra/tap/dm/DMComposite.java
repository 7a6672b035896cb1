package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiComposite;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/** One stored DICOM composite (an image file, a presentation state, a report) of a session. */
public class DMComposite implements DMTagValueInterface {
  DMiComposite peer;
  private final DMSession session;

  public DMComposite(DMiComposite peer, DMSession session) {
    this.peer = peer;
    this.session = session;
  }

  public DMiComposite getPeer() {
    return peer;
  }

  public DMSession getSession() {
    return session;
  }

  public String getID() {
    return peer.getID();
  }

  public String getFilePath() {
    return peer.getFilePath();
  }

  /** The value of a tag, or null; sequences are returned as DMSequence. */
  public Object getValue(DMTag tag) {
    return DMSequence.wrap(peer.getValue(tag));
  }

  public Object getValue(int group, int element) {
    return getValue(new DMTag(group, element));
  }

  /** One image per frame; the tags' values become image properties. */
  public DMImage[] getImages(DMTag[] tags) {
    return DMImage.wrap(peer.getImages(tags), session);
  }

  /**
   * Equality and hashCode use only the ID, not the session. A null ID compares as the text "null",
   * so two composites without an ID are equal.
   */
  public boolean equals(Object o) {
    return o instanceof DMComposite && String.valueOf(getID()).equals(String.valueOf(((DMComposite) o).getID()));
  }

  public int hashCode() {
    return String.valueOf(getID()).hashCode();
  }

  public String toString() {
    return "DMComposite[" + getID() + "]";
  }
}
