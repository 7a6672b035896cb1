package com.garberex.dicom;

import java.util.EventListener;

/**
 * Notified by a DicomReader after the header of a data element was read. The listener decides
 * through the event whether the value is read, skipped or left to it, and whether reading stops.
 */
public interface TagReadListener extends EventListener {

    /**
     * Called before the value is read, while the stream still stands at the value.
     */
    void afterHeader(TagReadEvent e);
}
