package com.ge.med.terra.tap.dm.network;

import com.garberex.dicom.DicomObject;

/**
 * Receives the matches of a C-FIND one at a time, as they arrive.
 */
public interface DicomObjectReceiver {

  /**
   * @return false to cancel the rest of the query (C-CANCEL), true to go on
   */
  boolean gotOne(DicomObject obj);
}
