package com.ge.med.terra.tap.dm.sessionFile;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSeqItem;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.tagValue;

/**
 * A sequence read from a file by the tap parser: its items are arrays of elements. Nested
 * sequences are handed out as fileSequence too.
 */
public class fileSequence implements DMiSequence {
  /**
   * The VR code of SQ, used to tell nested sequences from plain values.
   */
  private static final int SQ = tagValue.vrCode("SQ");
  private final Object[] items;

  /** The sequence held by a filled SQ element. */
  public fileSequence(tagValue tv) {
    // Any value that is not an item array gives an empty sequence.
    this(tv.value instanceof Object[] ? (Object[]) tv.value : new Object[0]);
  }

  /** A sequence from parsed items, each a tagValue[]. */
  public fileSequence(Object[] items) {
    // Null gives an empty sequence, so items is never null.
    this.items = items == null ? new Object[0] : items;
  }

  public int getNumberOfItems() {
    return items.length;
  }

  public DMiSeqItem getItem(int n) {
    if (n < 0 || n >= items.length) {
      return null;
    }
    // An item that is not a tagValue[] reads as an item with no elements.
    final tagValue[] elems = items[n] instanceof tagValue[] ? (tagValue[]) items[n] : new tagValue[0];
    return new DMiSeqItem() {
      public Object getValue(DMTag tag) {
        return valueOf(elems, tag);
      }

      public DMTag[] getTags() {
        DMTag[] t = new DMTag[elems.length];
        for (int i = 0; i < t.length; i++) {
          // New tags are built on each call; none are cached.
          t[i] = new DMTag(elems[i].group, elems[i].element, elems[i].vrString());
        }
        return t;
      }
    };
  }

  public Object getValue(int itemNumber, DMTag t) {
    if (itemNumber < 0 || itemNumber >= items.length || !(items[itemNumber] instanceof tagValue[])) {
      return null;
    }
    return valueOf((tagValue[]) items[itemNumber], t);
  }

  private static Object valueOf(tagValue[] elems, DMTag tag) {
    for (tagValue e : elems) {
      // The first element with a matching group and element wins; the VR is not compared.
      if (e.group == tag.getGroup() && e.element == tag.getElement()) {
        // Either the SQ VR or a value already parsed as items marks a nested sequence.
        if (e.vrep == SQ || e.value instanceof tagValue[][]) {
          return new fileSequence(e);
        }
        return e.value;
      }
    }
    return null;
  }

  public String toString() {
    return "fileSequence[" + items.length + " items]";
  }
}
