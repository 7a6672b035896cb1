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

    /**
     * Starts at 0, so a listener that sets nothing lets the reader read the value as usual.
     */
    private int dataReadStatus = 0;

    private boolean stopReading = false;

    /**
     * Transient: a deserialized event has no stream, and getInputStream then returns null.
     */
    private final transient InputStream in;

    private final long offset;

    public TagReadEvent(DataElement dataElement, InputStream in, long offset) {
        super(dataElement);
        this.in = in;
        this.offset = offset;
    }

    public InputStream getInputStream() {
        return in;
    }

    public long getOffset() {
        return offset;
    }

    public void setDataReadStatus(int dataReadStatus) {
        this.dataReadStatus = dataReadStatus;
    }

    public void setStopReading(boolean stopReading) {
        this.stopReading = stopReading;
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

    public int getDataReadStatus() {
        return dataReadStatus;
    }

    public boolean isStopReading() {
        return stopReading;
    }
}
