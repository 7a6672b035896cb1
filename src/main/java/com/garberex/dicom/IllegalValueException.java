package com.garberex.dicom;

/**
 * Thrown when a value does not fit the rules of the standard, e.g. a wrong PDU type or a missing
 * image attribute.
 */
public class IllegalValueException extends DicomException {

    private static final long serialVersionUID = 1L;

    /**
     * The detail is passed unchanged to the DicomException constructor.
     */
    public IllegalValueException(String detail) {
        super(detail);
    }
}
