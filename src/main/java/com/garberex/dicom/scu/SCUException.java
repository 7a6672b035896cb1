package com.garberex.dicom.scu;

/**
 * Thrown when a service class user operation fails: no association, a refused presentation
 * context, a failed DIMSE exchange.
 */
public class SCUException extends Exception {

    /**
     * Fixed serial version keeps serialized forms of this exception compatible between builds.
     */
    private static final long serialVersionUID = 1L;

    public SCUException(String message) {
        super(message);
    }

    public SCUException(String message, Throwable cause) {
        super(message, cause);
    }
}
