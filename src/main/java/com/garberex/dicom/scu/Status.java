package com.garberex.dicom.scu;

/**
 * The state of one C-STORE item: not sent yet, failed with an exception, or not a DICOM file.
 */
public enum Status {
    /**
     * Constant order fixes the ordinal() values, so add new states at the end.
     */
    PENDING, EXCEPTION, NODICOM
}
