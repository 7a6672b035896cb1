package com.garberex.dicom.scu;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.IOException;

/**
 * One object to store with C-STORE: its SOP class, SOP instance, transfer syntax and the state of
 * its storing.
 */
public interface CStoreItemRequest {

    Status PENDING = Status.PENDING;

    Status SUCCESS = Status.SUCCESS;

    Status WARNING = Status.WARNING;

    Status FAILURE = Status.FAILURE;

    Status EXCEPTION = Status.EXCEPTION;

    Status NODICOM = Status.NODICOM;

    /** a name for messages, e.g. the file path */
    String getName();

    String getSopClass();

    String getSopInstanceUID();

    String getTransferSyntax();

    /** the size in bytes, -1 if unknown */
    long getSize();

    Status getStatus();

    void setStatus(Status status);

    Throwable getThrowable();

    void setThrowable(Throwable throwable);

    DicomObject readDicomObject() throws DicomException, IOException;
}
