package com.garberex.dicom;

import java.util.EventListener;

/**
 * Notified by a DicomReader after an item of a sequence was read.
 */
public interface SequenceItemReadListener extends EventListener {

    /**
     * Called after the item was read, with the sequence element as the event source.
     */
    void afterSequenceItem(SequenceItemReadEvent e);
}
