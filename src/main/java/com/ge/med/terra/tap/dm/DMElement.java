package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.util.dicom.tagValue;

/** An element to be filled by getValues: the tag asked for, and after the call its value. */
public class DMElement extends tagValue {
  /** The value's bytes as stored, for sessions that have them (else null). */
  public byte[] valueAsBytes;

  /**
   * Only the tag is fixed here. value and valueAsBytes are set later by getValues.
   */
  public DMElement(int group, int element) {
    super(group, element);
  }
}
