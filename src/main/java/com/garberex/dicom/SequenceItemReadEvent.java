package com.garberex.dicom;

import java.io.InputStream;
import java.util.EventObject;

/**
 * Event of a DicomReader after an item of the sequence element was read.
 */
public class SequenceItemReadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DicomObject sequenceItem;

    private final transient InputStream in;

    SequenceItemReadEvent(DataElement dataElement, DicomObject sequenceItem, MultiVRInputStream in) {
        super(dataElement);
        this.sequenceItem = sequenceItem;
        this.in = in;
    }

    /** the sequence element */
    public DataElement getDataElement() {
        return (DataElement) getSource();
    }

    public DicomObject getSequenceItem() {
        return sequenceItem;
    }

    public InputStream getInputStream() {
        return in;
    }
}
