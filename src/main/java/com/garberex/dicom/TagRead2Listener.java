package com.garberex.dicom;

/**
 * A TagReadListener that is also notified after the value of the data element was read.
 */
public interface TagRead2Listener extends TagReadListener {

    /**
     * Called once the value has been read; afterHeader comes first for the same element.
     */
    void afterData(TagReadEvent e);
}
