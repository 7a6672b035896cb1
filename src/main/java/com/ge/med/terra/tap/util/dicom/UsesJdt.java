package com.ge.med.terra.tap.util.dicom;

import com.garberex.dicom.DicomObject;

/** A stream that already holds its composite as a parsed toolkit data set. */
public interface UsesJdt {
  /**
   * Returns the data set the stream already holds, so its composite can be used without parsing
   * the bytes again.
   */
  DicomObject getDicomObject();
}
