package com.garberex.dicom;

import java.util.EventListener;

/**
 * Notified by a DicomWriter before a data element is written. The listener decides through the
 * event whether the element is written as usual, and whether writing stops.
 */
public interface TagWriteListener extends EventListener {

    /**
     * Called before anything of the element, its header included, is written.
     */
    void beforeHeader(TagWriteEvent e);
}
