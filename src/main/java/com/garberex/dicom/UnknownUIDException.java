package com.garberex.dicom;

/**
 * Thrown when a UID string is not in the UID dictionary.
 */
public class UnknownUIDException extends DicomException {

    private static final long serialVersionUID = 1L;

    /**
     * detail becomes the exception message, passed unchanged to DicomException.
     */
    public UnknownUIDException(String detail) {
        super(detail);
    }
}
