package com.ge.med.terra.tap.dm.peer;

import java.io.InputStream;

/** Peer of a DMComposite: one stored DICOM composite (usually a file). */
public interface DMiComposite extends DMiEntity {
  /**
   * Where the composite is stored; PesiCompositeBase shows it in toString and passes it to the
   * pixel reader.
   */
  String getFilePath();

  /**
   * fileSession.save copies this stream whole and then closes it.
   */
  InputStream getInputStream();
}
