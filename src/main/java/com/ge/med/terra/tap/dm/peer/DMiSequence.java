package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;

/** A DICOM sequence: numbered items of elements. */
public interface DMiSequence {
  int getNumberOfItems();

  /**
   * n is 0-based; fileSequence returns null when n is out of range.
   */
  DMiSeqItem getItem(int n);

  /** The value of tag t in item itemNumber (0-based), or null. */
  Object getValue(int itemNumber, DMTag t);
}
