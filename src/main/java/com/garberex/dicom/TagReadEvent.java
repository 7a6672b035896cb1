package com.garberex.dicom;

import java.io.InputStream;
import java.util.EventObject;

/**
 * Event of a DicomReader about one data element. The data read status tells the reader what to
 * do with the value after the header: 0 read it, 1 skip it but keep the element, 2 skip it and
 * drop the element, 3 drop the element, the listener has consumed the value from the stream.
 */
public class TagReadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient InputStream in;

    private final long offset;

    private int dataReadStatus = 0;

    private boolean stopReading = false;

    public TagReadEvent(DataElement dataElement, InputStream in, long offset) {
        super(dataElement);
        this.in = in;
        this.offset = offset;
    }

    public DataElement getDataElement() {
        return (DataElement) getSource();
    }

    public int getGroup() {
        return getDataElement().getGroup();
    }

    public int getElement() {
        return getDataElement().getElement();
    }

    /** the stream the element is read from, positioned after the header */
    public InputStream getInputStream() {
        return in;
    }

    /** the offset of the element's header in the stream */
    public long getOffset() {
        return offset;
    }

    public int getDataReadStatus() {
        return dataReadStatus;
    }

    public void setDataReadStatus(int dataReadStatus) {
        if (dataReadStatus < 0 || dataReadStatus > 3)
            throw new IllegalArgumentException("data read status must be 0..3: " + dataReadStatus);
        this.dataReadStatus = dataReadStatus;
    }

    public boolean isStopReading() {
        return stopReading;
    }

    public void setStopReading(boolean stopReading) {
        this.stopReading = stopReading;
    }
}
