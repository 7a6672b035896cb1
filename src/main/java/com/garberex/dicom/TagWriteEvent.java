package com.garberex.dicom;

import java.io.OutputStream;
import java.util.EventObject;

/**
 * Event of a DicomWriter before one data element is written. The data write status tells the
 * writer what to do: 0 write the element, any other value leave it to the listener (3: the
 * element is skipped, refused while group lengths are written).
 */
public class TagWriteEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0, so the element is written as usual unless a listener changes it.
     */
    private int dataWriteStatus = 0;

    private boolean stopWriting = false;

    /**
     * The stream the element goes to, for a listener that takes the element over.
     */
    private final OutputStream out;

    private final long offset;

    public TagWriteEvent(DataElement dataElement, OutputStream out, long offset) {
        super(dataElement);
        this.out = out;
        this.offset = offset;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public long getOffset() {
        return offset;
    }

    public void setDataWriteStatus(int dataWriteStatus) {
        this.dataWriteStatus = dataWriteStatus;
    }

    public void setStopWriting(boolean stopWriting) {
        this.stopWriting = stopWriting;
    }

    public int getDataWriteStatus() {
        return dataWriteStatus;
    }

    public boolean isStopWriting() {
        return stopWriting;
    }
}
