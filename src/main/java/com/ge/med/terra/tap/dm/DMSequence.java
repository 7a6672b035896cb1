package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;

/**
 * A DICOM sequence value as handed to applications. Item values that are sequences are handed out
 * as DMSequence too.
 */
public class DMSequence {
  private final DMiSequence peer;

  public DMSequence(DMiSequence peer) {
    this.peer = peer;
  }

  public DMiSequence getPeer() {
    return peer;
  }

  public int getNumberOfItems() {
    return peer.getNumberOfItems();
  }

  /** Item n (0-based); values read through it wrap nested sequences as DMSequence. */
  public DMiSeqItem getItem(int n) {
    // A null item is handed back as null and is not wrapped.
    final DMiSeqItem item = peer.getItem(n);
    if (item == null) {
      return null;
    }
    // The view is made anew on each call. Nested sequence values come out as DMSequence at any
    // depth.
    return new DMiSeqItem() {
      public Object getValue(DMTag tag) {
        return wrap(item.getValue(tag));
      }

      public DMTag[] getTags() {
        return item.getTags();
      }
    };
  }

  /** The value of tag t in item itemNumber. */
  public Object getValue(int itemNumber, DMTag t) {
    return wrap(peer.getValue(itemNumber, t));
  }

  /** Wraps a peer sequence value; other values are returned as they are. */
  static Object wrap(Object v) {
    // A null value fails instanceof and is returned as null. Each call makes a new DMSequence, so
    // two reads give different objects.
    if (v instanceof DMiSequence) {
      return new DMSequence((DMiSequence) v);
    }
    return v;
  }

  public String toString() {
    return "DMSequence[" + getNumberOfItems() + " items]";
  }
}
