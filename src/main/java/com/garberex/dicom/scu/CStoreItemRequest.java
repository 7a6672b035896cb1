package com.garberex.dicom.scu;

/**
 * One object to store with C-STORE: its SOP class, SOP instance, transfer syntax and the state of
 * its storing.
 */
public interface CStoreItemRequest {

    /**
     * Aliases of the Status constants, so that implementers can use them unqualified.
     */
    Status PENDING = Status.PENDING;

    Status EXCEPTION = Status.EXCEPTION;

    Status NODICOM = Status.NODICOM;
}
