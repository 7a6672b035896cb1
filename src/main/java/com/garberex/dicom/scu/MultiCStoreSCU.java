package com.garberex.dicom.scu;

/**
 * Stores a list of items with C-STORE; afterwards each item tells its status.
 */
public interface MultiCStoreSCU {

    CStoreItemRequest[] getItemRequests();

    /** Stores every item that is still pending. */
    void execute();
}
