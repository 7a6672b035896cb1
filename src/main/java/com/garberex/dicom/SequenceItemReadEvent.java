package com.garberex.dicom;

import java.util.EventObject;

/**
 * Event of a DicomReader after an item of the sequence element was read.
 */
public class SequenceItemReadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    SequenceItemReadEvent(DataElement dataElement, DicomObject sequenceItem, MultiVRInputStream in) {
        // The event source is the sequence data element, not the item.
        super(dataElement);
    }
}
