package com.ge.med.terra.tap.dm.peer;

import com.ge.med.terra.tap.dm.DMTag;

/** One item of a DICOM sequence. Nested sequences are returned as DMiSequence. */
public interface DMiSeqItem {
  /**
   * Null when the tag is absent; SQ values come back as sequences.
   */
  Object getValue(DMTag tag);

  DMTag[] getTags();
}
