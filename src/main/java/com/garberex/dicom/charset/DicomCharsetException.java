package com.garberex.dicom.charset;

/**
 * Thrown when text cannot be encoded or decoded with the given DICOM character sets. Unchecked,
 * since the coder is called from value conversions that declare no exceptions.
 */
public class DicomCharsetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DicomCharsetException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the encoder's own exception still shows in the
     * stack trace.
     */
    public DicomCharsetException(String message, Throwable cause) {
        super(message, cause);
    }
}
