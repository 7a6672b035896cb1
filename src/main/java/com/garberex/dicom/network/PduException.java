package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;

/**
 * Thrown when a PDU cannot be formatted or parsed.
 */
public class PduException extends DicomException {

    private static final long serialVersionUID = 1L;

    public PduException(String message) {
        super(message);
    }

    public PduException(Throwable cause) {
        // The message is the cause's toString, or "null" for a null cause; initCause keeps the
        // cause for stack traces.
        super(String.valueOf(cause));
        initCause(cause);
    }
}
