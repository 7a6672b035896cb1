package com.garberex.dicom.scu;

/**
 * The state of one C-STORE item: not sent yet, stored (with or without warning), refused by the
 * peer, failed with an exception, or not a DICOM file.
 */
public enum Status {
    PENDING, SUCCESS, WARNING, FAILURE, EXCEPTION, NODICOM
}
