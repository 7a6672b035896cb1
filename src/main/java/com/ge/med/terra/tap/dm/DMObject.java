package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;

/**
 * An information entity of a session: a patient, study ("exam"), series or image. It wraps the
 * session's peer object; two DMObjects are equal when they have the same type and ID.
 */
public class DMObject implements DMTagValueInterface {
  DMiObject peer;
  private final DMSession session;

  public DMObject(DMiObject peer, DMSession session) {
    this.peer = peer;
    this.session = session;
  }

  public DMiObject getPeer() {
    return peer;
  }

  public DMSession getSession() {
    return session;
  }

  public String getID() {
    return peer.getID();
  }

  /** The entity type, e.g. "PATIENT", "STUDY", "SERIES" or "IMAGE" (case as the session gives it). */
  public String getType() {
    return peer.getType();
  }

  /** The value of a tag, or null; sequences are returned as DMSequence. */
  public Object getValue(DMTag t) {
    return DMSequence.wrap(peer.getValue(t));
  }

  public Object getValue(int group, int element) {
    return getValue(new DMTag(group, element));
  }

  /**
   * The peer fills the values in place. Each value is then wrapped, so sequences come back as
   * DMSequence, as getValue returns them.
   */
  public void getValues(DMElement[] elements) {
    peer.getValues(elements);
    for (DMElement e : elements) {
      e.value = DMSequence.wrap(e.value);
    }
  }

  public void setValues(DMElement[] elements) {
    peer.setValues(elements);
  }

  public DMComposite[] getComposites() {
    return getComposites(null);
  }

  public DMComposite[] getComposites(DMQuery q) {
    // A null query is passed on to the peer. A null result becomes an empty array.
    DMiComposite[] ci = peer.getComposites(q);
    if (ci == null) {
      return new DMComposite[0];
    }
    DMComposite[] c = new DMComposite[ci.length];
    for (int i = 0; i < c.length; i++) {
      c[i] = new DMComposite(ci[i], session);
    }
    return c;
  }

  public int getNumberOfComposites() {
    return getNumberOfComposites(null);
  }

  public int getNumberOfComposites(DMQuery q) {
    return peer.getNumberOfComposites(q);
  }

  /** The related objects of a type: children below this one, or the ancestor above. */
  public DMObject[] getRelated(String ieType) {
    return getRelated(ieType, null);
  }

  public DMObject[] getRelated(String ieType, DMQuery q) {
    DMiObject[] oi = peer.getRelated(ieType, q);
    // A null result from the peer becomes an empty array.
    if (oi == null) {
      return new DMObject[0];
    }
    DMObject[] o = new DMObject[oi.length];
    for (int i = 0; i < o.length; i++) {
      o[i] = new DMObject(oi[i], session);
    }
    return o;
  }

  public int getNumberOfRelated(String ieType) {
    return getNumberOfRelated(ieType, null);
  }

  public int getNumberOfRelated(String ieType, DMQuery q) {
    return peer.getNumberOfRelated(ieType, q);
  }

  public DMImage[] getImages() {
    return getImages(null);
  }

  /** The frames of all composites under this object; the tags' values become image properties. */
  public DMImage[] getImages(DMTag[] tags) {
    return DMImage.wrap(peer.getImages(tags), session);
  }

  public BufferedImage[] getPixelData(DMTag[] tags) {
    return peer.getPixelData(tags);
  }

  public void setLock(int lockType) {
    peer.setLock(lockType);
  }

  public int getLock() {
    return peer.getLock();
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DMObject)) {
      return false;
    }
    DMObject d = (DMObject) o;
    // The type is compared ignoring case and the ID exactly; null compares as "null". hashCode
    // uses only the ID, which stays consistent because equal objects have equal IDs.
    return String.valueOf(getType()).equalsIgnoreCase(String.valueOf(d.getType()))
        && String.valueOf(getID()).equals(String.valueOf(d.getID()));
  }

  public int hashCode() {
    return String.valueOf(getID()).hashCode();
  }

  public String toString() {
    return "DMObject[type=" + getType() + ", id=" + getID() + "]";
  }
}
